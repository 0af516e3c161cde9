package com.talvetix.weei;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.datatype.PodcastFeedItem;

import java.util.List;

/**
 * An <tt>ArrayAdapter</tt> for podcast episodes: title, date and a share button on every row, and
 * the play button and seek bar on the playing row only, whose views go to the listener.
 */
public class PodcastFeedItemAdapter extends ArrayAdapter<PodcastFeedItem> {

	public interface PodcastFeedListener {
		void onNewPlayView(ImageButton playButton, SeekBar seekBar);
	}

	private final LayoutInflater _inflater;
	private final PodcastFeedListener _listener;
	private final View.OnClickListener _shareListener;
	private int _playingPosition = -1;

	/**
	 * @param shareListener gets the clicks of the share buttons, whose tag is their item; with
	 *            null, no share button shows
	 */
	public PodcastFeedItemAdapter(Context context, PodcastFeedListener listener, View.OnClickListener shareListener) {
		super(context, R.layout.podcast_list_item);
		_inflater = LayoutInflater.from(context);
		_listener = listener;
		_shareListener = shareListener;
	}

	/**
	 * Replaces the items; null leaves the adapter empty. No row is playing afterwards.
	 */
	public void setData(List<PodcastFeedItem> data) {
		_playingPosition = -1;
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	/** The playing row, or -1 for none. */
	public int getPlayingPosition() {
		return _playingPosition;
	}

	public void setPlayingPosition(int position) {
		_playingPosition = position;
		notifyDataSetChanged();
	}

	/** The playing row's item, or null. */
	public PodcastFeedItem getPlayingItem() {
		return (_playingPosition >= 0 && _playingPosition < getCount()) ? getItem(_playingPosition) : null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.podcast_list_item, parent, false);
		}
		PodcastFeedItem item = getItem(position);

		((TextView) convertView.findViewById(R.id.podcastItemTitle)).setText(item.getTitle());
		((TextView) convertView.findViewById(R.id.podcastItemDate)).setText(item.getDateString());

		View share = convertView.findViewById(R.id.podcastItemShare);
		share.setTag(item);
		share.setOnClickListener(_shareListener);
		share.setVisibility(_shareListener == null ? View.GONE : View.VISIBLE);

		ImageButton play = (ImageButton) convertView.findViewById(R.id.podcastItemPlay);
		SeekBar seekBar = (SeekBar) convertView.findViewById(R.id.podcastItemSeekBar);
		if (position == _playingPosition) {
			play.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.VISIBLE);
			_listener.onNewPlayView(play, seekBar);
		} else {
			play.setVisibility(View.GONE);
			play.setSelected(false);
			seekBar.setVisibility(View.GONE);
		}

		return convertView;
	}
}
