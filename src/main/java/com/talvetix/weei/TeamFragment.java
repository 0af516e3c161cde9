/*
 * Shows one team's page: a header and three tab buttons tinted from the arguments, a child score
 * fragment, and a list that holds either news items or podcast episodes. Choosing a tab calls
 * update(), which cancels this fragment's pending requests and queues a Volley request for one of
 * three feed URLs. The news response (this) or the podcast response (_podcastListener) puts its
 * adapter on the list and sets _podcastMode. In podcast mode, clicking a row plays it through
 * MediaService, which is bound in onStart and unbound in onStop. Its local broadcasts, together
 * with checkMediaStatus, keep the playing row's button and seek bar in step.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.NewsFeedItem;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.datatype.PodcastFeedRequest;

import java.util.List;
import java.util.Locale;

public class TeamFragment extends ListWithProgressFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Response.ErrorListener, Response.Listener<List<NewsFeedItem>>, PodcastFeedItemAdapter.PodcastFeedListener {

	private static final String TAG = TeamFragment.class.getSimpleName();

	/**
	 * True only while the podcast adapter is on the list. The two response listeners set it, and
	 * onListItemClick reads it to choose between starting playback and opening a story.
	 */
	private boolean _podcastMode = false;
	/**
	 * True once this fragment has started a podcast, or has found the marked episode playing or
	 * paused. Broadcasts for other stream types and STOPPED clear it. doTogglePlayButton reads it
	 * to choose between starting afresh and resuming, and showStopped keeps the seek bar progress
	 * only while it is true.
	 */
	private boolean _isMediaInitialized = false;

	/**
	 * Non-null only between onServiceConnected and onStop or onServiceDisconnected, so every use
	 * checks for null first.
	 */
	private MediaService _mediaService;

	private IAppFeatureProvider _provider;
	private NewsFeedItemAdapter _feedAdapter;
	private PodcastFeedItemAdapter _podcastAdapter;

	/**
	 * update() indexes this by tab: 0 is blogs, 1 is columns, 2 is podcasts. The "teamFeeds" array
	 * therefore needs at least three entries.
	 */
	private String[] _feeds;
	private String _teamName;
	private int _teamColor;

	private Button _blogsButton;
	private Button _columnsButton;
	private Button _audioButton;

	/**
	 * The controls of the row handed over through onNewPlayView. Both stay null until that call,
	 * which always sets them together.
	 */
	private ImageButton _playingPlayButton;
	private SeekBar _playingSeekBar;

	private Handler _handler = new Handler();
	/**
	 * Moves the seek bar to the service's position once a second. It stops rescheduling as soon as
	 * the service or the seek bar is null, and showStopped removes it.
	 */
	private Runnable _counterUpdater = new Runnable() {

		@Override
		public void run() {
			// Drops any other queued copy first, so only one chain of updates ever runs.
			_handler.removeCallbacks(this);
			if (_mediaService != null && _playingSeekBar != null) {
				_playingSeekBar.setProgress(_mediaService.getCurrentPosition());
				_handler.postDelayed(this, 1000);
			}
		}
	};

	public TeamFragment() {
		super(R.layout.fragment_team);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_provider = (IAppFeatureProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implemement IAppFeatureProvider.");
		}

		// Requires arguments carrying the "teamName" string id and the "teamFeeds" array id; a
		// fragment created without arguments throws NullPointerException here.
		Bundle args = getArguments();
		_teamName = getString(args.getInt("teamName"));
		_feeds = getResources().getStringArray(args.getInt("teamFeeds"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// A null view from the base class leaves nothing to wire up.
		if (view == null)
			return null;

		_blogsButton = (Button) view.findViewById(R.id.teamBlogsButton);
		_blogsButton.setOnClickListener(this);

		_columnsButton = (Button) view.findViewById(R.id.teamColumnsButton);
		_columnsButton.setOnClickListener(this);

		_audioButton = (Button) view.findViewById(R.id.teamAudioButton);
		_audioButton.setOnClickListener(this);

		Bundle args = getArguments();

		int teamTabResource = args.getInt("teamTab");
		// The "teamColor" argument is a color state list. The text views get the whole list, while
		// _teamColor keeps its default color for StoryFragment.
		ColorStateList teamColor = getResources()
				.getColorStateList(args.getInt("teamColor"));
		if (teamColor != null)
			_teamColor = teamColor.getDefaultColor();

		TextView textView = (TextView) view.findViewById(R.id.teamHeader);
		textView.setText(_teamName);
		textView.setTextColor(teamColor);

		_blogsButton.setBackgroundResource(teamTabResource);
		_blogsButton.setTextColor(teamColor);

		_columnsButton.setBackgroundResource(teamTabResource);
		_columnsButton.setTextColor(teamColor);

		_audioButton.setBackgroundResource(teamTabResource);
		_audioButton.setTextColor(teamColor);

		// Added once: when the view is created again, the child manager brings the scroller back.
		if (getChildFragmentManager().findFragmentByTag("team scores") == null)
			getChildFragmentManager().beginTransaction()
				.add(R.id.teamScoresContainer,
						ScoreViewFragment.newInstance(args.getString("sport")),
						"team scores").commit();

		// The blogs tab starts selected, so the first update() in onStart loads _feeds[0].
		_blogsButton.setSelected(true);

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both adapters are built once here and later swapped by the response listeners; the news
		// adapter shows first. The podcast adapter gets this fragment for its row callbacks.
		_feedAdapter = new NewsFeedItemAdapter(getActivity());
		_podcastAdapter = new PodcastFeedItemAdapter(getActivity(), this, this);
		setListAdapter(_feedAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = getActivity();
		Intent service = new Intent(context, MediaService.class);
		// Starting the service as well as binding it keeps the service alive after onStop unbinds,
		// so playback can outlast this fragment.
		context.startService(service);
		context.bindService(service, _mediaServiceConnection,
				Context.BIND_AUTO_CREATE);

		// These are the five player actions _playerReceiver handles. LocalBroadcastManager
		// delivers only broadcasts sent within this process.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quavaren.media.BUFFERING");
		filter.addAction("com.quavaren.media.BUFFERING_UPDATE");
		filter.addAction("com.quavaren.media.PLAYING");
		filter.addAction("com.quavaren.media.PAUSED");
		filter.addAction("com.quavaren.media.STOPPED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				_playerReceiver, filter);

		// Reloads the selected tab's feed every time the fragment starts.
		update();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Drops requests tagged with this fragment, so no listener fires after stop.
		_provider.getRequestQueue().cancelAll(this);

		Context context = getActivity();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				_playerReceiver);
		// onStart always binds, so this unbinds even before the service connected.
		context.unbindService(_mediaServiceConnection);
		// Unbinding does not call onServiceDisconnected, so the field is cleared here. The next
		// tick of the counter updater then stops as well.
		_mediaService = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.action_refresh) {
			update();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (_podcastMode) {
			if (_mediaService != null) {
				// Clicking the row that is already playing does nothing, so its stream is not
				// restarted.
				if (position == _podcastAdapter.getPlayingPosition())
					return;

				// Clears the controls of the row that was playing before the new row takes over.
				if (_playingSeekBar != null) {
					_playingSeekBar.setProgress(0);
					_playingSeekBar.setSecondaryProgress(0);
				}

				_podcastAdapter.setPlayingPosition(position);
				PodcastFeedItem item = _podcastAdapter.getItem(position);
				// Set before playPodcast so the BUFFERING and PLAYING broadcasts that follow count
				// as this fragment's podcast.
				_isMediaInitialized = true;
				MediaService.playPodcast(getActivity(),
						Uri.parse(item.getMediaLink()), item.getTitle());
				getListView().setSelection(position);
			}
		} else {
			NewsFeedItem item = _feedAdapter.getItem(position);

			StoryFragment fragment = StoryFragment.newInstance(_teamName,
					_teamColor, getArguments().getInt("TeamBar"), item);
			_provider.showSubFragment(fragment, "news story");
		}
	}

	@Override
	public void onClick(View v) {
		// Routes three kinds of source: the playing row's button, the tab buttons, and share
		// buttons tagged with a PodcastFeedItem. A tab that is already selected is ignored, so
		// clicking it again does not reload.
		if (v == _playingPlayButton) {
			doTogglePlayButton();
		} else if (!v.isSelected()) {
			// For a team named "Sox" and the label "Blogs", the event strings are "SOX: Blogs" and
			// "SOX.Blogs". The third string joins a string resource, the unchanged name and the
			// label.
			String tagPrefix = _teamName.toUpperCase(Locale.US);
			switch (v.getId()) {
			case R.id.teamBlogsButton:
				_blogsButton.setSelected(true);
				_columnsButton.setSelected(false);
				_audioButton.setSelected(false);

				String blogsLabel = ((TextView) v).getText().toString();
				_provider.tagEvent(
						tagPrefix + ": " + blogsLabel,
						tagPrefix + "." + blogsLabel,
						new String[] { getString(R.string.quantcast_team)
								+ _teamName + "." + blogsLabel });
				update();
				break;
			case R.id.teamColumnsButton:
				_blogsButton.setSelected(false);
				_columnsButton.setSelected(true);
				_audioButton.setSelected(false);

				String columnsLabel = ((TextView) v).getText().toString();
				_provider.tagEvent(
						tagPrefix + ": " + columnsLabel,
						tagPrefix + "." + columnsLabel,
						new String[] { getString(R.string.quantcast_team)
								+ _teamName + "." + columnsLabel });
				update();
				break;
			case R.id.teamAudioButton:
				_blogsButton.setSelected(false);
				_columnsButton.setSelected(false);
				_audioButton.setSelected(true);

				String audioLabel = ((TextView) v).getText().toString();
				_provider.tagEvent(
						tagPrefix + ": " + audioLabel,
						tagPrefix + "." + audioLabel,
						new String[] { getString(R.string.quantcast_team)
								+ _teamName + "." + audioLabel });
				update();
				break;
			default:
				// Any other view that reaches here is a row's share button, which carries its item
				// as its tag.
				if (v.getTag() instanceof PodcastFeedItem)
					doShare((PodcastFeedItem) v.getTag());
				break;
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
		// On failure both adapters are emptied and the list is shown, so an empty list replaces
		// the progress view.
		_feedAdapter.clear();
		_podcastAdapter.clear();
		// The change is animated only while resumed; earlier calls, such as the one from onStart,
		// switch without animation.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onResponse(List<NewsFeedItem> response) {
		// A news response always puts the news adapter back on the list and leaves podcast mode.
		setListAdapter(_feedAdapter);
		_podcastMode = false;
		_feedAdapter.setData(response);
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The ticker's setProgress calls also arrive here with fromUser false, so only drags by
		// the user seek the stream.
		if (fromUser && _mediaService != null) {
			_mediaService.seekTo(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onNewPlayView(ImageButton playView, SeekBar seekBar) {
		// The podcast adapter passes in the controls of the row it marks; checkMediaStatus then
		// brings them up to date with the service.
		_playingPlayButton = playView;
		playView.setOnClickListener(this);

		_playingSeekBar = seekBar;
		seekBar.setOnSeekBarChangeListener(this);

		checkMediaStatus();
	}

	private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The LocalBinder cast works only because the service runs in this process.
			_mediaService = ((MediaService.LocalBinder) service).getService();
			checkMediaStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			_mediaService = null;
		}
	};

	private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The stream type extra may be missing, which gives a null type that fails every
			// PODCAST test below. An unknown name makes valueOf throw IllegalArgumentException.
			String sType = intent
					.getStringExtra("com.quavaren.media.STREAM_TYPE");
			MediaService.StreamType type = (sType == null) ? null : MediaService.StreamType
					.valueOf(sType);
			switch (intent.getAction()) {
			case "com.quavaren.media.BUFFERING":
				// If the buffering stream is not a podcast started here, it is shown as stopped.
				// Otherwise the button shows playing, but the ticker is not started.
				if (!_isMediaInitialized
						|| type != MediaService.StreamType.PODCAST) {
					_isMediaInitialized = false;
					showStopped(false);
				} else {
					showPlaying(true);
				}
				break;
			case "com.quavaren.media.BUFFERING_UPDATE":
				if (_isMediaInitialized
						&& type == MediaService.StreamType.PODCAST
						&& _playingSeekBar != null) {
					int bufferingPercent = intent.getIntExtra(
							"com.quavaren.media.BUFFERING_PERCENT", 0);
					int max = _playingSeekBar.getMax();
					// For example, 40 percent buffered with a max of 180000 gives 40 * 180000 /
					// 100 = 72000 as the secondary progress.
					_playingSeekBar.setSecondaryProgress(bufferingPercent * max
							/ 100);
				}
				break;
			case "com.quavaren.media.PLAYING":
				if (_isMediaInitialized
						&& type == MediaService.StreamType.PODCAST) {
					showPlaying(false);
					if (_mediaService != null && _playingSeekBar != null) {
						// The duration becomes the seek bar maximum, so ticker positions and
						// buffering progress share one scale.
						_playingSeekBar.setMax(_mediaService.getDuration());
					}
				} else {
					_isMediaInitialized = false;
					showStopped(false);
				}
				break;
			case "com.quavaren.media.PAUSED":
				// PAUSED keeps _isMediaInitialized, so the position stays visible and the next
				// toggle resumes.
				showStopped(true);
				break;
			case "com.quavaren.media.STOPPED":
				// STOPPED clears the flag, so showStopped resets both progress bars and the next
				// toggle starts the stream again.
				_isMediaInitialized = false;
				showStopped(true);
				break;
			}
		}

	};

	/**
	 * Matches the podcast adapter and the playing row's controls to the service state. Without a
	 * service, no row is marked (-1). With nothing marked, it marks and scrolls to the first item
	 * whose media link equals the stream URL. A marked item with that URL gets the playing or
	 * paused display, and a marked item with any other URL is shown as stopped.
	 */
	private void checkMediaStatus() {
		// The adapter is null until onActivityCreated; the service can connect before that.
		if (_podcastAdapter != null) {
			if (_mediaService == null) {
				_podcastAdapter.setPlayingPosition(-1);
			} else {
				String url = _mediaService.getStreamUrl();
				PodcastFeedItem playingItem = _podcastAdapter.getPlayingItem();
				if (playingItem == null) {
					// nothing marked yet: look for the item the service is streaming
					for (int i = 0; i < _podcastAdapter.getCount(); i++) {
						PodcastFeedItem item = _podcastAdapter.getItem(i);
						String mediaLink = item.getMediaLink();
						if (mediaLink.equals(url)) {
							_podcastAdapter.setPlayingPosition(i);
							getListView().setSelection(i);
							return;
						}
					}
				} else if (playingItem.getMediaLink().equals(url)) {
					if (_mediaService.isPlaying()) {
						if (_playingSeekBar != null) {
							_playingSeekBar.setMax(_mediaService.getDuration());
						}
						_isMediaInitialized = true;
						showPlaying(false);
					} else {
						// When the service is not playing, the flag stays set only if it is
						// paused. A paused episode therefore resumes on toggle, while a stopped
						// one starts again.
						_isMediaInitialized = _mediaService.isPaused();
						if (_isMediaInitialized && _playingSeekBar != null) {
							_playingSeekBar.setMax(_mediaService.getDuration());
							_playingSeekBar.setProgress(_mediaService
									.getCurrentPosition());
						}
						showStopped(false);
					}
					getListView().setSelection(
							_podcastAdapter.getPlayingPosition());
				} else {
					_isMediaInitialized = false;
					showStopped(false);
				}
			}
		}
	}

	private void showPlaying(boolean buffering) {
		// Acts only when a row is marked. The ticker starts only for real playback (buffering
		// false), and it is removed before posting so only one copy runs.
		if (_podcastAdapter.getPlayingPosition() >= 0) {
			if (!buffering) {
				_handler.removeCallbacks(_counterUpdater);
				_handler.post(_counterUpdater);
			}
			if (_playingPlayButton != null) {
				_playingPlayButton.setSelected(true);
			}
		}
	}

	/**
	 * Stops the ticker and deselects the button. The progress bars are cleared only once the
	 * stream no longer counts as started, so a pause keeps the position in view.
	 */
	private void showStopped(boolean canShowAd) {
		_handler.removeCallbacks(_counterUpdater);

		if (_playingPlayButton != null) {
			_playingPlayButton.setSelected(false);
			if (!_isMediaInitialized) {
				// The seek bar is non-null whenever the play button is, since onNewPlayView sets
				// both together.
				_playingSeekBar.setProgress(0);
				_playingSeekBar.setSecondaryProgress(0);
			}
		}
	}

	private void doTogglePlayButton() {
		if (_mediaService != null && _playingPlayButton != null) {
			// A selected button means playing, so the click pauses. Otherwise the marked item is
			// started if nothing was started yet, or resumed.
			if (_playingPlayButton.isSelected()) {
				MediaService.pause(getActivity());
			} else if (!_isMediaInitialized) {
				_isMediaInitialized = true;
				PodcastFeedItem item = _podcastAdapter.getPlayingItem();
				MediaService.playPodcast(getActivity(),
						Uri.parse(item.getMediaLink()), item.getTitle());
			} else {
				MediaService.resume(getActivity());
			}
		}
	}

	private void update() {
		if (isResumed()) {
			setListShown(false);
		} else {
			setListShownNoAnimation(false);
		}

		// Cancelling first stops a slower response for a previous tab from replacing the list for
		// the newly selected one.
		_provider.getRequestQueue().cancelAll(this);
		Request<?> request;
		if (_blogsButton.isSelected()) {
			// Blog and column results go to this fragment's onResponse, podcast results go to
			// _podcastListener, and every error goes to onErrorResponse.
			request = new BlogFeedRequest(_feeds[0], this, this);
		} else if (_columnsButton.isSelected()) {
			request = new ColumnsFeedRequest(_feeds[1], this, this);
		} else {
			request = new PodcastFeedRequest(_feeds[2], _podcastListener, this);
		}
		// The tag lets cancelAll(this) in update and onStop find this request.
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	private void doShare(PodcastFeedItem item) {
		_provider.shareItem(item.getTitle(), item.getLink());
	}

	private Response.Listener<List<PodcastFeedItem>> _podcastListener = new Response.Listener<List<PodcastFeedItem>>() {

		@Override
		public void onResponse(List<PodcastFeedItem> response) {
			setListAdapter(_podcastAdapter);
			_podcastMode = true;
			_podcastAdapter.setData(response);
			// Runs after setData, so an episode the service is already streaming gets marked in
			// the new list.
			checkMediaStatus();

			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		}
	};
}
