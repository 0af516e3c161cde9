/*
 * Shows a podcast feed as a list loaded through the host's request queue, and plays its episodes
 * through a MediaService that onStart starts and binds and onStop unbinds. Local broadcasts from
 * the service (buffering, playing, paused, stopped) and the bound service's own state drive
 * showPlaying and showStopped. These two update the play button and seek bar of the playing row,
 * which the adapter hands over in onNewPlayView. _isMediaInitialized records whether the service's
 * current stream was started or recognized by this list. checkMediaStatus matches the adapter's
 * playing position to the service's stream URL whenever the service connects, the feed loads or a
 * new play view appears, while a self-posting Runnable moves the seek bar once a second during
 * playback.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.datatype.PodcastFeedItem;
import com.talvetix.datatype.PodcastFeedRequest;

import java.util.List;

public class AudioListFragment extends ListWithProgressFragment implements View.OnClickListener,
      SeekBar.OnSeekBarChangeListener, Response.ErrorListener, Response.Listener<List<PodcastFeedItem>>,
      PodcastFeedItemAdapter.PodcastFeedListener {
   private static final String TAG = AudioListFragment.class.getSimpleName();

   /**
    * Host activity, cast in onAttach; supplies the request queue used for feed loading and the
    * share action.
    */
   private IAppFeatureProvider _provider;
   private PodcastFeedItemAdapter _podcastAdapter;

   /**
    * Bound service instance; null before the connection arrives, after a disconnect and after
    * onStop, so every use is guarded by a null check.
    */
   private MediaService _mediaService;

   private String _name;
   private String _feedUrl;
   private String _imageUrl;

   /**
    * Controls of the currently playing row, supplied by the adapter through onNewPlayView; both
    * stay null until then.
    */
   private ImageButton _playingPlayButton;
   private SeekBar _playingSeekBar;

   /**
    * True once this list has started a podcast stream or found the service already holding one of
    * its items; a STOPPED broadcast or a broadcast for another stream type resets it, and
    * showStopped clears the seek bar only when it is false.
    */
   private boolean _isMediaInitialized = false;

   private Handler _handler = new Handler();
   /**
    * Copies the service's position into the seek bar and reposts itself every 1000 ms, but only
    * while both the service and the seek bar exist, so the chain ends by itself once either is
    * gone.
    */
   private Runnable _counterUpdater = new Runnable() {
      @Override
      public void run() {
         // Dropping any pending copy first keeps a single chain alive even when the runnable is
         // also posted from elsewhere.
         _handler.removeCallbacks(this);
         if (_mediaService != null && _playingSeekBar != null) {
            _playingSeekBar.setProgress(_mediaService.getCurrentPosition());
            _handler.postDelayed(this, 1000);
         }
      }
   };

   private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName,
                                     IBinder binder) {
         // On connect the UI is matched to whatever the service is already doing, for example a
         // podcast started before this fragment was shown.
         _mediaService = ((MediaService.LocalBinder) binder).getService();

         checkMediaStatus();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         _mediaService = null;
      }
   };

   private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // A missing stream-type extra leaves streamType null, which never equals PODCAST, so the
         // podcast-only branches below fall through to the reset path.
         MediaService.StreamType streamType;
         String streamTypeName = intent.getStringExtra("com.quavaren.media.STREAM_TYPE");
         if (streamTypeName == null) {
            streamType = null;
         } else {
            streamType = MediaService.StreamType.valueOf(streamTypeName);
         }

         switch (intent.getAction()) {
            case "com.quavaren.media.BUFFERING":
               // Our podcast is buffering: the button shows selected but the position counter is
               // not started; any other stream means this list's item is no longer playing.
               if (_isMediaInitialized && streamType == MediaService.StreamType.PODCAST) {
                  showPlaying(true);
               } else {
                  _isMediaInitialized = false;
                  showStopped(false);
               }
               break;
            case "com.quavaren.media.BUFFERING_UPDATE":
               if (_isMediaInitialized && streamType == MediaService.StreamType.PODCAST &&
                     _playingSeekBar != null) {
                  int max = _playingSeekBar.getMax();
                  // The buffered percentage is scaled onto the seek bar range, e.g. max 300000 and
                  // 40 percent gives 300000 * 40 / 100 = 120000.
                  _playingSeekBar.setSecondaryProgress(max * intent.getIntExtra(
                        "com.quavaren.media.BUFFERING_PERCENT", 0) / 100);
               }
               break;
            case "com.quavaren.media.PLAYING":
               if (_isMediaInitialized && streamType == MediaService.StreamType.PODCAST) {
                  showPlaying(false);
                  if (_mediaService != null && _playingSeekBar != null) {
                     // The duration becomes the seek bar maximum so progress values share units
                     // with getCurrentPosition and seekTo.
                     _playingSeekBar.setMax(_mediaService.getDuration());
                  }
               } else {
                  _isMediaInitialized = false;
                  showStopped(false);
               }
               break;
            case "com.quavaren.media.PAUSED":
               // A pause leaves _isMediaInitialized set, so the play button later resumes instead
               // of restarting, and the seek bar keeps its position.
               showStopped(true);
               break;
            case "com.quavaren.media.STOPPED":
               _isMediaInitialized = false;
               showStopped(true);
               break;
         }
      }
   };

   public AudioListFragment() {
      super(R.layout.fragment_audio_list);
   }

   /**
    * The three argument keys must match those read in onAttach.
    */
   public static AudioListFragment newInstance(String listName, String feed, String imageUrl) {
      AudioListFragment fragment = new AudioListFragment();
      Bundle args = new Bundle(3);
      args.putString("listName", listName);
      args.putString("feed", feed);
      args.putString("image", imageUrl);
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      try {
         // A host that does not implement IAppFeatureProvider fails here with a message naming the
         // activity.
         _provider = (IAppFeatureProvider) activity;
      } catch (ClassCastException ex) {
         throw new ClassCastException(activity.toString() + " must implemement IAppFeatureProvider.");
      }

      // Requires the fragment to have been created through newInstance so that the arguments
      // bundle exists.
      Bundle args = getArguments();
      _name = args.getString("listName");
      _feedUrl = args.getString("feed");
      _imageUrl = args.getString("image");
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      // No header is set when the base class produces no view.
      if (view == null) {
         return null;
      }

      ((TextView) view.findViewById(R.id.audioListHeader)).setText(_name);

      setHasOptionsMenu(true);

      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // Created here, before onStart, so the first update() response already has an adapter to
      // fill.
      _podcastAdapter = new PodcastFeedItemAdapter(getActivity(), this, this);
      setListAdapter(_podcastAdapter);
   }

   @Override
   public void onStart() {
      super.onStart();

      Context context = getActivity();

      Intent serviceIntent = new Intent(context, MediaService.class);
      // Starting the service as well as binding keeps playback running after onStop unbinds.
      context.startService(serviceIntent);
      context.bindService(serviceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.quavaren.media.BUFFERING");
      intentFilter.addAction("com.quavaren.media.BUFFERING_UPDATE");
      intentFilter.addAction("com.quavaren.media.PLAYING");
      intentFilter.addAction("com.quavaren.media.PAUSED");
      intentFilter.addAction("com.quavaren.media.STOPPED");
      // Registered for each start and unregistered in onStop, so player broadcasts only reach a
      // started fragment.
      LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, intentFilter);

      // The feed is reloaded on every start.
      update();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Feed requests are tagged with this fragment, so this drops any still pending and no
      // response arrives after stop.
      _provider.getRequestQueue().cancelAll(this);

      Context context = getActivity();

      LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);

      // onStart always binds, so this unbinds even before the connection was made. Clearing the
      // field makes later calls treat the service as absent.
      context.unbindService(_mediaServiceConnection);
      _mediaService = null;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.refresh, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      if (item.getItemId() == R.id.action_refresh) {
         update();
      } else {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id) {
      // Only a tap on a different row starts playback; tapping the playing row does nothing here,
      // and its play button handles pause and resume.
      if (_mediaService != null && position != _podcastAdapter.getPlayingPosition()) {
         if (_playingSeekBar != null) {
            // The old row's seek bar is cleared before the playing position moves to the new row.
            _playingSeekBar.setProgress(0);
            _playingSeekBar.setSecondaryProgress(0);
         }
         _podcastAdapter.setPlayingPosition(position);
         PodcastFeedItem entry = _podcastAdapter.getItem(position);
         // Set before playPodcast so the BUFFERING and PLAYING broadcasts for the new stream pass
         // the checks in the receiver.
         _isMediaInitialized = true;
         MediaService.playPodcast(getActivity(), Uri.parse(entry.getMediaLink()), _name, _imageUrl);
         getListView().setSelection(position);
      }
   }

   @Override
   public void onClick(View v) {
      // The play button toggles playback; any other clicked view tagged with a feed item is a
      // share action.
      if (v == _playingPlayButton) {
         doTogglePlayButton();
      } else if (v.getTag() instanceof PodcastFeedItem) {
         doShare((PodcastFeedItem) v.getTag());
      }
   }

   @Override
   public void onErrorResponse(VolleyError error) {
      Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
      // On failure the list is emptied and shown, so the progress view never stays up.
      _podcastAdapter.clear();

      // Animated only when the fragment is resumed; otherwise the list is swapped in without
      // animation.
      if (isResumed()) {
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }
   }

   @Override
   public void onResponse(List<PodcastFeedItem> response) {
      _podcastAdapter.setData(response);
      // The new data may contain the item the service is streaming, so the playing position is
      // worked out again.
      checkMediaStatus();

      if (isResumed()) {
         setListShown(true);
      } else {
         setListShownNoAnimation(true);
      }
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags seek; the counter's setProgress calls arrive with fromUser false and so
      // cause no seek.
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
   public void onNewPlayView(ImageButton playButton, SeekBar seekBar) {
      _playingPlayButton = playButton;
      playButton.setOnClickListener(this);
      _playingSeekBar = seekBar;
      seekBar.setOnSeekBarChangeListener(this);

      checkMediaStatus();
   }

   /**
    * Four cases: no service clears the playing position; no playing item searches the list for the
    * service's stream URL; a playing item whose link equals that URL is synced to playing or
    * paused; any other playing item is shown stopped. E.g. the service streams item 3's link and
    * nothing is marked, so the loop marks row 3 and scrolls to it.
    */
   private void checkMediaStatus() {
      if (_podcastAdapter != null) {
         if (_mediaService == null) {
            // Without a bound service no row can be shown as playing.
            _podcastAdapter.setPlayingPosition(-1);
         } else {
            String streamUrl = _mediaService.getStreamUrl();

            PodcastFeedItem playingItem = _podcastAdapter.getPlayingItem();
            if (playingItem == null) {
               // No item, so find it in the list.
               int count = _podcastAdapter.getCount();
               for (int i = 0; i < count; i++) {
                  String link = _podcastAdapter.getItem(i).getMediaLink();
                  if (link.equals(streamUrl)) {
                     _podcastAdapter.setPlayingPosition(i);
                     getListView().setSelection(i);
                     break;
                  }
               }
            } else if (playingItem.getMediaLink().equals(streamUrl)) { // Check if playing item matches loaded stream
               if (_mediaService.isPlaying()) {
                  if (_playingSeekBar != null) {
                     _playingSeekBar.setMax(_mediaService.getDuration());
                  }
                  _isMediaInitialized = true;
                  showPlaying(false);
               } else {
                  // A paused stream counts as initialized, so its duration and position are
                  // restored on the seek bar; an idle one is shown stopped and its seek bar is
                  // cleared.
                  _isMediaInitialized = _mediaService.isPaused();
                  if (_isMediaInitialized && _playingSeekBar != null) {
                     _playingSeekBar.setMax(_mediaService.getDuration());
                     _playingSeekBar.setProgress(_mediaService.getCurrentPosition());
                  }
                  showStopped(false);
               }
               getListView().setSelection(_podcastAdapter.getPlayingPosition());
            } else { // Playing item does not match loaded stream
               _isMediaInitialized = false;
               showStopped(false);
            }

         }
      }
   }

   /**
    * Acts only when some row is marked playing; the button is selected in both states, but the
    * position counter runs only once buffering ends.
    */
   private void showPlaying(boolean buffering) {
      if (_podcastAdapter.getPlayingPosition() >= 0) {
         if (!buffering) {
            // Removing before posting keeps exactly one pending counter run.
            _handler.removeCallbacks(_counterUpdater);
            _handler.post(_counterUpdater);
         }
         if (_playingPlayButton != null) {
            _playingPlayButton.setSelected(true);
         }
      }
   }

   private void showStopped(boolean notifyProvider) {
      // Stops the counter and deselects the button; the seek bar is reset only when no stream is
      // initialized, so a pause keeps its position.
      _handler.removeCallbacks(_counterUpdater);
      if (_playingPlayButton != null) {
         _playingPlayButton.setSelected(false);
         if (!_isMediaInitialized) {
            _playingSeekBar.setProgress(0);
            _playingSeekBar.setSecondaryProgress(0);
         }
      }
   }

   private void doTogglePlayButton() {
      if (_mediaService != null && _playingPlayButton != null) {
         // A selected button means playing, so it pauses; otherwise it plays the marked item from
         // scratch or resumes a paused stream.
         if (_playingPlayButton.isSelected()) {
            MediaService.pause(getActivity());
         } else {
            if (!_isMediaInitialized) {
               _isMediaInitialized = true;
               PodcastFeedItem item = _podcastAdapter.getPlayingItem();
               MediaService.playPodcast(getActivity(), Uri.parse(item.getMediaLink()), _name, _imageUrl);
            } else {
               MediaService.resume(getActivity());
            }
         }
      }
   }

   private void update() {
      // Shows the progress view, cancels any earlier request from this fragment so only the newest
      // response lands, then queues a tagged one.
      if (isResumed()) {
         setListShown(false);
      } else {
         setListShownNoAnimation(false);
      }

      _provider.getRequestQueue().cancelAll(this);
      PodcastFeedRequest request = new PodcastFeedRequest(_feedUrl, this, this);
      request.setTag(this);
      _provider.getRequestQueue().add(request);
   }

   private void doShare(PodcastFeedItem item) {
      _provider.shareItem(item.getTitle(), item.getLink());
   }
}
