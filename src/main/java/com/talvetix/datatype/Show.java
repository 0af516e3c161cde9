package com.talvetix.datatype;

/**
 * One show of the schedule: its title, image and "HH:mm:ss" start and end times, and, once it is
 * found to be on air, the milliseconds it has left.
 */
public class Show {

	private final String _title;
	private final String _imageLink;
	private final String _startTime;
	private final String _endTime;
	private long _timeRemaining;

	public Show(String title, String imageLink, String startTime, String endTime) {
		_title = title;
		_imageLink = imageLink;
		_startTime = startTime;
		_endTime = endTime;
	}

	public String getTitle() {
		return _title;
	}

	public String getImageLink() {
		return _imageLink;
	}

	public String getStartTime() {
		return _startTime;
	}

	public String getEndTime() {
		return _endTime;
	}

	public long getTimeRemaining() {
		return _timeRemaining;
	}

	public void setTimeRemaining(long timeRemaining) {
		_timeRemaining = timeRemaining;
	}
}
