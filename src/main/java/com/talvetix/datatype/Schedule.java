/*
 * Loads a weekly show schedule from XML and answers which show is on air now in station time.
 * ScheduleLoader groups each parsed show under its day value and records the US/Eastern offset at
 * load time. getCurrentShow shifts the device clock by the difference between that offset and the
 * local one, then formats the weekday and time. It finds the current show by comparing HH:mm:ss
 * strings for that day's shows.
 */
package com.talvetix.datatype;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.talvetix.loader.CachedXmlLoader;
import com.talvetix.xml.GenericXmlItemHandler;
import com.talvetix.xml.ValueIdentifier;
import com.talvetix.xml.XmlItemHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Container for the schedule details, with the shows grouped by day.
 * 
 */
public class Schedule {

	public static class ScheduleLoader extends CachedXmlLoader<Schedule> {

		public ScheduleLoader(Context context, String query) {
			super(context, "schedule", 0L, query, new GenericXmlItemHandler("show", EXPECTED_TAGS, SINGLE_TAGS));
		}

		@Override
		protected Schedule createFromXmlHandler(XmlItemHandler xmlItemHandler) {
			// This is the offset in milliseconds at the moment of loading. It is stored in the
			// Schedule and reused by every later getCurrentShow call.
			final int timeZoneOffset = TimeZone.getTimeZone("US/Eastern").getOffset(new Date().getTime());
			final HashMap<String, List<Show>> shows = new HashMap<String, List<Show>>(7);
			for (int i = 0; i < xmlItemHandler.size(); i++) {
				String day = xmlItemHandler.getValueForIndex(i, XML_DAY);
				String endTime = xmlItemHandler.getValueForIndex(i, XML_STOP_TIME);
				// A show ending at midnight is stored as "24:00:00" so it sorts after every time
				// of that day. Stored as "00:00:00", it would compare below its own start and
				// never match.
				if ("00:00:00".equals(endTime)) endTime = "24:00:00";
				Show show = new Show(xmlItemHandler.getValueForIndex(i, XML_TITLE), xmlItemHandler.getValueForIndex(i, XML_IMAGE_LINK),
						xmlItemHandler.getValueForIndex(i, XML_START_TIME), endTime);
				// Day strings are used as given. They must equal the English full weekday names
				// that DAY_FORMAT produces, such as "Monday", for getCurrentShow to find them.
				if (!shows.containsKey(day)) shows.put(day, new ArrayList<Show>(6));
				shows.get(day).add(show);
			}
			return new Schedule(timeZoneOffset, shows);
		}

	}

	private static final ValueIdentifier XML_TIME_ZONE = new ValueIdentifier("show_schedule", "timezone");
	private static final ValueIdentifier XML_DAY = new ValueIdentifier("day", "value");
	private static final List<ValueIdentifier> SINGLE_TAGS = Arrays.asList(XML_TIME_ZONE, XML_DAY);

	private static final ValueIdentifier XML_TITLE = ValueIdentifier.valueIdentifierForItemAttribute("title");
	private static final ValueIdentifier XML_IMAGE_LINK = ValueIdentifier.valueIdentifierForItemAttribute("image_url");
	private static final ValueIdentifier XML_START_TIME = ValueIdentifier.valueIdentifierForItemAttribute("time_start");
	private static final ValueIdentifier XML_STOP_TIME = ValueIdentifier.valueIdentifierForItemAttribute("time_end");
	private static final List<ValueIdentifier> EXPECTED_TAGS = Arrays.asList(XML_TITLE, XML_IMAGE_LINK, XML_START_TIME, XML_STOP_TIME);

	private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("EEEE", Locale.US);
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private final int _timeZoneOffset;
	private final HashMap<String, List<Show>> _shows;

	private Schedule(int timeZoneOffset, HashMap<String, List<Show>> shows) {
		_timeZoneOffset = timeZoneOffset;
		_shows = shows;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public Show getCurrentShow() {
		if (_shows == null) return null;
		if (_shows.size() == 0) return null;

		Show retval = null;
		Calendar cal = Calendar.getInstance();
		int localTzOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		// Shifts the clock by station offset minus local offset, so the local-zone formatting
		// below shows station wall time. With station at -4 h and local at +1 h, it adds
		// -18,000,000 ms, turning a local 15:00 into 10:00.
		cal.add(Calendar.MILLISECOND, _timeZoneOffset - localTzOffset);
		String day = DAY_FORMAT.format(cal.getTime());
		String now = TIME_FORMAT.format(cal.getTime());
		List<Show> showsDaily = _shows.get(day);
		if (showsDaily != null) {
			for (Show show : showsDaily) {
				// Zero-padded HH:mm:ss strings sort the same way as the times they hold, so start
				// <= now < end selects a show. The first match in list order wins.
				if (show.getStartTime().compareTo(now) <= 0 && show.getEndTime().compareTo(now) > 0) {
					retval = show;
					break;
				}
			}
		}
		if (retval != null) {
			// Remaining time in milliseconds. An end of "24:00:00" and a now of "23:30:00" give
			// 86,400,000 - 84,600,000 = 1,800,000.
			retval.setTimeRemaining(parseTime(retval.getEndTime()) - parseTime(now));
		}

		return retval;
	}

	/**
	 * Parses a HH:mm:ss string and returns the millisecond value.
	 */
	private static long parseTime(String time) {
		// Each part multiplies the running total by 60 before adding. "01:02:03" gives 1, then 62,
		// then 3723 seconds, returned as 3,723,000 ms.
		long retval = 0;
		final String[] timeSplit = time.split(":");
		for (int i = 0; i < timeSplit.length; i++) {
			retval *= 60;
			retval += Integer.parseInt(timeSplit[i]);
		}
		return retval * 1000;
	}
}
