/*
 * Records a short microphone clip to a file in the app's external files directory, lets the user
 * preview it, and sends it either by email through a share chooser or, in LDR mode, by uploading
 * it with HttpPostFileTask after a contact-details dialog. Playback goes through a bound
 * MediaService, and its stopped broadcast resets the UI. The flags _isRecording, _isPlaying and
 * _hasRecorded decide which transitions are allowed. In LDR mode, a live stream that was playing
 * is remembered before recording or playback and restarted afterwards. onStart binds and
 * registers, onPause stops everything and releases the recorder, and onStop undoes what onStart
 * did.
 */
package com.talvetix.core;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quavaren.media.MediaService;
import com.talvetix.ldr.HttpPostFileTask;
import com.talvetix.ldr.LdrAlertDialogFragment;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.weei.R;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click handler for every button, the upload callback for
 * HttpPostFileTask and the result listener for the LDR contact dialog.
 */
public class RecordFragment extends Fragment implements View.OnClickListener, HttpPostFileTask.HttpPostFileTaskListener,
		LdrAlertDialogFragment.LdrAlertDialogListener {
	
	private static final String TAG = RecordFragment.class.getSimpleName();

    /**
     * Created lazily in startRecording and reused across takes; it is released and nulled in
     * onPause or when prepare fails.
     */
    private MediaRecorder _mediaRecorder;
    
    private ImageButton _recordButton;
    private ImageButton _previewButton;
    private TextView _recordingStatus;
    private ImageButton _playExampleButton;
    /**
     * Read only from the "ldr" argument; newInstance never sets it, so fragments built there use
     * the email mode, its layout, file name and 3GPP format.
     */
    private boolean _isLdr = false;
    private String _contentLink;
    private String _exampleLink;
    private String _postLink;
    /**
     * Every take records to this one path, so preview and send always use the latest recording.
     */
    private String _filePath;

    private String _songId;

    private String _emailAddress;

    /**
     * Null until the service connects and again after onStop; record, preview and example actions
     * check it before calling MediaService.
     */
    private MediaService _mediaService;
    /**
     * Filled by checkMainStreamStatus and consumed and cleared by restartMainStream, so a captured
     * stream is restarted at most once.
     */
    private String _restartLiveStream = null;
    private String _restartLiveStreamName = null;

    private boolean _isRecording = false;
    private boolean _isPlaying = false;
    /**
     * Set when a recording stops and cleared after a successful LDR upload; preview and send do
     * nothing while it is false.
     */
    private boolean _hasRecorded = false;
    
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {		
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
        	_mediaService = ((MediaService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
        	_mediaService = null;
        }
    };
	
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        // Handles the stopped broadcast sent by MediaService.
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Any stopped broadcast counts, whether preview, example or another stream ended it.
        	onStopped();
        }
    };
    
    /**
     * Bound to the looper of the thread that constructs the fragment; the countdown runs there and
     * updates views directly.
     */
    private Handler _handler = new Handler();
    private int _countdownTime = 0;
    /**
     * Starting at 10, the first run shows 10 immediately and each later run comes one second after
     * the one before it, showing 9, 8 and so on down to 0. The run after 0 stops the recording, so
     * a take lasts about ten seconds.
     */
    private Runnable _countdownUpdater = new Runnable() {
        public void run() {
            // Clears any pending copy of this runnable so only one tick is ever queued.
            _handler.removeCallbacks(this);
            _recordingStatus.setText(getString(R.string.record_status_format, _countdownTime));
            _countdownTime--;
            if (_countdownTime < 0) {
            	stopRecording();
            } else {
	            _handler.postDelayed(this, 1000);
            }
        }
    };
    
    private ProgressDialogFragment _progressFragment;
    
    /**
     * Only the email address goes into the arguments; "ldr" is absent, so getBoolean returns false
     * and the email path is used.
     */
    public static RecordFragment newInstance(String emailAddress) {
    	RecordFragment frag = new RecordFragment();
    	Bundle bundle = new Bundle(1);
    	bundle.putString("emailAddress", emailAddress);
    	frag.setArguments(bundle);
    	
    	return frag;
    }
    
    @Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	
    	Bundle args = getArguments();
    	if (args != null) {
    		_isLdr = args.getBoolean("ldr");
    		if (_isLdr) {
    			_contentLink = args.getString("contentLink");
    	    	_exampleLink = args.getString("exampleLink");
    	    	_postLink = args.getString("postLink");
    	    	_songId = args.getString("songId");
    		} else {
    			_emailAddress = getArguments().getString("emailAddress");
    		}
    	}
    	
    	// The LDR and plain modes use different file names in the same directory, so their
    	// recordings do not share a file.
    	File file = new File(getActivity().getExternalFilesDir(null), getString(_isLdr ? R.string.record_ldr_filename : R.string.record_filename));
    	_filePath = file.getPath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(_isLdr ? R.layout.fragment_record_ldr : R.layout.fragment_record,
                container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		// Prevent touch events from passing through to views
        		// behind the Record button.
        		return true;
        	}

        });

        _recordButton = (ImageButton) view.findViewById(R.id.recordButton);
        _recordButton.setOnClickListener(this);
        
        _previewButton = (ImageButton) view.findViewById(R.id.previewButton);
        _previewButton.setOnClickListener(this);
        
        // The send button is not kept in a field because nothing changes its state.
        view.findViewById(R.id.sendButton).setOnClickListener(this);
        
        _recordingStatus = (TextView) view.findViewById(R.id.recordingStatus);
        
        // _playExampleButton stays null outside LDR mode, which is why onStopped and stopPlaying
        // check it before use.
        if (_isLdr) {
        	WebView webView = (WebView) view.findViewById(R.id.recordWebView);
        	webView.loadUrl(_contentLink);
        	
        	_playExampleButton = (ImageButton) view.findViewById(R.id.playExampleButton);
        	_playExampleButton.setOnClickListener(this);
        	
        	Bundle args = getArguments();
        	// The disclaimer colour and background are applied only when the headerText key is
        	// present; getInt returns 0 for any missing colour or resource key.
        	if (args.containsKey("headerText")) {
        		String headerText = args.getString("headerText");
        		if (!TextUtils.isEmpty(headerText)) {
        			TextView header = (TextView) view.findViewById(R.id.recordHeader);
                	header.setText(headerText);
                	header.setBackgroundColor(args.getInt("headerBackgroundColor"));
                	header.setVisibility(View.VISIBLE);
        		}
            	
            	((TextView)view.findViewById(R.id.disclaimer)).setTextColor(args.getInt("textColor"));

    			view.setBackgroundResource(args.getInt("backgroundResource"));
        	}
        }
        
        return view;
    } 

    @Override
    public void onStart() {
    	super.onStart();

    	// Binding here pairs with the unbind in onStop, so _mediaService is available only between
    	// onStart and onStop.
    	bindToMediaService();
    	
        LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getActivity());
        lbManager.registerReceiver(_playerReceiver,
        		new IntentFilter("com.quavaren.media.STOPPED"));
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	// Cancelling the tick first stops the countdown from calling stopRecording again after the
    	// recorder has been released below.
    	_handler.removeCallbacks(_countdownUpdater);
    	
        stopPlaying();
        // Stopping runs before release because MediaRecorder.stop needs a recorder that has not
        // been released.
        stopRecording();
        
        if (_mediaRecorder != null) {
	        _mediaRecorder.release();
	        _mediaRecorder = null;
        }
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	LocalBroadcastManager lbManager = LocalBroadcastManager.getInstance(getActivity());
        lbManager.unregisterReceiver(_playerReceiver);

    	// onStart always binds, so the binding is released even before the service connected.
    	getActivity().unbindService(_mediaServiceConnection);
    	// Cleared by hand because onServiceDisconnected is not called for a normal unbind.
    	_mediaService = null;
    }
    
    public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.recordButton:
			doToggleRecording();
    		break;
		case R.id.previewButton:
			doTogglePreview();
			break;
		case R.id.sendButton:
			doSendRecording();
			break;
		case R.id.playExampleButton:
			doToggleExample();
			break;
    	}
    }

    private void onStopped() {
		// The live stream is restarted only if this fragment's playback was running, and this
		// check must come before _isPlaying is cleared.
		if (_isPlaying && _isLdr) {
			restartMainStream();
		}
    	
		_isPlaying = false;
		_previewButton.setSelected(false);
		if (_playExampleButton != null) {
			_playExampleButton.setSelected(false);
		}
    }
    
    /**
     * A contact type other than NONE needs both contact and name. If either is missing, an alert
     * is shown and confirming it reopens the options dialog with what was entered.
     */
    public void onComplete(LdrAlertDialogFragment dialog, final LdrAlertDialogFragment.ContactType type, final String contact, final String name) {
    	if (type != LdrAlertDialogFragment.ContactType.NONE &&
    			(contact == null || contact.length() == 0 || name == null || name.length() == 0)) {
    		// Contact info missing; show alert and once it's confirmed, go
    		// back to the contact options dialog again to retry.
    		AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_incomplete, false);
    		alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				public void onAlertDialogPositiveButton(AlertDialogFragment alert) {
					LdrAlertDialogFragment dialog = LdrAlertDialogFragment.newInstance(type, contact, name);
    				dialog.setListener(RecordFragment.this);
    				dialog.show(getChildFragmentManager(), "alertOptions");					
				}
				
				public void onAlertDialogNegativeButton(AlertDialogFragment alert) {
					// do nothing
				}
			});
    		alert.show(getChildFragmentManager(), "alert");
    	} else {
    		// This stays null when the type is NONE and there is no song id; with NONE and a song
    		// id, only song_id is sent.
    		HashMap<String,String> postParams = null;
    		if (type != LdrAlertDialogFragment.ContactType.NONE) {
    			postParams = new HashMap<String,String>(4);
	    		switch (type) {
	    		case EMAIL:
	    			postParams.put("service", "email");
	    			break;
	    		case TEXT:
	    			postParams.put("service", "sms");
	    			break;
	    		case TWITTER:
	    			postParams.put("service", "twitter");
	    			break;
	    		}
	    		postParams.put("contact", contact);
	    		postParams.put("name", name);
	    		if (!TextUtils.isEmpty(_songId)) {
	    			postParams.put("song_id", _songId);
	    		}
    		} else if (!TextUtils.isEmpty(_songId)) {
    			postParams = new HashMap<String,String>(1);
    			postParams.put("song_id", _songId);
    		}
    		
	    	_progressFragment = ProgressDialogFragment.newInstance(R.string.record_ldr_sending);
	    	_progressFragment.setMax(100);
	    	_progressFragment.show(getChildFragmentManager(), "progress");
	    	// Uploads the recording under the form field "audio" with type audio/x-caf; progress,
	    	// error and completion return through this fragment's callbacks.
	    	new HttpPostFileTask(_postLink, "audio", "audio/x-caf", _filePath, postParams, this).execute();
    	}
    }
    
    public void onError(HttpPostFileTask task) {
    	dismissProgressFragment();

    	// Only the dialog is shown here; the task gives no error details to log.
    	AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_error_sending, false);
    	alert.show(getChildFragmentManager(), "alert");
    }
    
    /**
     * A reply counts as successful only if it has save_open_mic with success true. An error
     * object, success false, any other shape or bad JSON is logged and shown as a send error.
     */
    public void onComplete(HttpPostFileTask task, String result) {
    	dismissProgressFragment();
    	
    	String error = null;
    	try {
	    	JSONObject json = new JSONObject(result);
	    	if (json.has("error")) {
	    		JSONObject jsonError = json.getJSONObject("error");
	    		error = "Server reported error: " + jsonError.getString("message");
	    	} else if (json.has("save_open_mic")) {
	    		JSONObject jsonInfo = json.getJSONObject("save_open_mic");
	    		boolean success = jsonInfo.getBoolean("success");
	    		if (!success) {
	    			error = "Server reported success was false: " + result;
	    		}
	    	} else {
	    		error = "Unknown response format: " + result;
	    	}
    	} catch (JSONException ex) {
    		error = "JSONException parsing response: " + result;
    	}
	
    	if (error != null) {
	    	Log.e(TAG, error);
	    	
	    	AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_error_sending, false);
	    	alert.show(getChildFragmentManager(), "alert");
    	} else {
    		// Clear the recording
    		_hasRecorded = false;
    		Toast.makeText(getActivity(), R.string.record_ldr_sent, Toast.LENGTH_SHORT).show();
		}
    }

    public void onProgress(HttpPostFileTask task, int progress) {
    	if (_progressFragment != null) {
    		// Setting the progress to 100 will actually cause the ProgressDialog to
    		// stop being indeterminate, even if indeterminate is set to true. So,
    		// set indeterminate before the upload is complete, and then don't set
    		// the progress there.
    		if (progress == 100) {
    			_progressFragment.setIndeterminate(true);
    		} else {
    			_progressFragment.setProgress(progress);
    		}
    	}
    }

    private void dismissProgressFragment() {
    	// The progress dialog may already have been dismissed.
    	if (_progressFragment != null) {
    		_progressFragment.dismiss();
    		_progressFragment = null;
    	}
    }

    private void doToggleRecording() {
    	if (_isRecording) {
    		stopRecording();
    	} else {
    		startRecording();
    	}
    }
    
	/**
	 * LDR recordings are AAC in an MPEG-4 container, which needs API 10 or
	 * higher; other recordings are AMR-NB in a 3GPP container.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void startRecording() {
		// The LDR format needs API 10 (GINGERBREAD_MR1), so older devices get an alert and no
		// recorder is created.
		if (_isLdr && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_ldr_not_supported_title, R.string.record_ldr_not_supported_message, false);
			alert.show(getChildFragmentManager(), "alert");
		} else {
			// Service playback stops before the microphone is taken, and a playing live stream is
			// captured first so stopRecording can restart it.
			if (_mediaService != null) {
				if (_isLdr) {
					checkMainStreamStatus();
				}

				MediaService.stop(getActivity());
			}
			
			_isPlaying = false;
			
			if (_mediaRecorder == null) {
				_mediaRecorder = new MediaRecorder();
			}
			
			// MediaRecorder needs this order: source, then output format, then file and encoder,
			// all before prepare.
			_mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			_mediaRecorder.setOutputFormat(_isLdr ? MediaRecorder.OutputFormat.MPEG_4 : MediaRecorder.OutputFormat.THREE_GPP);
			_mediaRecorder.setOutputFile(_filePath);
			_mediaRecorder.setAudioEncoder(_isLdr ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
			
			try {
				_mediaRecorder.prepare();
			} catch (Exception ex) {
				Log.e(TAG, "Exception while preparing MediaRecorder: " + ex.getMessage(), ex);
				
				// A recorder that failed to prepare is released and dropped, so the next attempt
				// creates a new one.
				_mediaRecorder.release();
				_mediaRecorder = null;
				
				AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.record_error, false);
		    	alert.show(getChildFragmentManager(), "alert");
				
				return;
			}
	        
			_mediaRecorder.start();
			_isRecording = true;
			_recordButton.setSelected(true);
	
	        _countdownTime = 10;
	        _handler.post(_countdownUpdater);
		}
	}
	
	/**
	 * This does nothing unless a recording is running, so onPause, the countdown, preview, example
	 * and send can all call it.
	 */
	private void stopRecording() {
		if (_isRecording) {
			_isRecording = false;
			
			_handler.removeCallbacks(_countdownUpdater);
			
			// The flag is cleared and the countdown cancelled before stopping, so a tick that was
			// already queued cannot stop the recorder a second time.
			_mediaRecorder.stop();
			_recordingStatus.setText("");
			_recordButton.setSelected(false);
			_hasRecorded = true;
			
			if (_isLdr) {
				// In LDR mode, a stream captured in startRecording resumes as soon as recording
				// ends.
				restartMainStream();
			}
		}
	}

	private void doTogglePreview() {
    	if (_isPlaying) {
    		stopPlaying();
    	} else {
    		startPlaying();
    	}
	}
	
	private void startPlaying() {
		// Stopping first means a preview started during a take plays the file that was just
		// finished.
		stopRecording();
		
		if (_mediaService != null && _hasRecorded) {
			if (_isLdr) {
				checkMainStreamStatus();
			}
			
			MediaService.stop(getActivity());
			// Plays the recorded file through MediaService; the stopped broadcast later clears the
			// button state through onStopped.
			MediaService.playPodcast(getActivity(), Uri.fromFile(new File(_filePath)),
					"Recorded Audio");
			_isPlaying = true;
			_previewButton.setSelected(true);
		}
	}
	
    private void stopPlaying() {
    	// Without a bound service the flags stay as they are, because the service cannot be told
    	// to stop.
    	if (_isPlaying && _mediaService != null) {
    		MediaService.stop(getActivity());
    		_isPlaying = false;
    		_previewButton.setSelected(false);
    		if (_playExampleButton != null) {
    			_playExampleButton.setSelected(false);
    		}
    		
    		if (_isLdr) {
    			restartMainStream();
    		}
    	}
    }

	private void doToggleExample() {
    	// Example and preview share _isPlaying, so pressing the example button while a preview
    	// plays only stops the preview.
    	if (_isPlaying) {
    		stopPlaying();
    	} else {
    		startPlayingExample();
    	}
	}
	
    private void startPlayingExample() {
		stopRecording();
		
		if (_mediaService != null) {
			// Called without an LDR check because the example button exists only in the LDR
			// layout.
			checkMainStreamStatus();
			
			MediaService.stop(getActivity());
			MediaService.playPodcast(getActivity(), Uri.parse(_exampleLink),
					"Example");
			_isPlaying = true;
			_playExampleButton.setSelected(true);
		}
	}
    
    private void checkMainStreamStatus() {
    	// Only a playing live stream is captured; otherwise the fields keep whatever they already
    	// held.
    	if (_mediaService != null && _mediaService.isPlaying()) {
			// Remember live stream if we're playing one.
			if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM) {
				_restartLiveStream = _mediaService.getStreamUrl();
				_restartLiveStreamName = _mediaService.getStreamName();
			}
		}
    }
    
    private void restartMainStream() {
    	// The fields are cleared even when nothing restarts, so a stale stream cannot come back
    	// after a later action.
    	if (_mediaService != null && _restartLiveStream != null) {
			MediaService.playStream(getActivity(), Uri.parse(_restartLiveStream),
					_restartLiveStreamName);
		}
    	
    	_restartLiveStream = null;
    	_restartLiveStreamName = null;
    }

    private void doSendRecording() {
    	// Stopping first lets a take still in progress be sent, because stopRecording sets
    	// _hasRecorded.
    	stopRecording();
		
    	if (_hasRecorded) {
			if (_isLdr) {
				LdrAlertDialogFragment dialog = new LdrAlertDialogFragment();
				dialog.setListener(this);
				dialog.show(getChildFragmentManager(), "alertOptions");
			} else {
		    	Uri uri = Uri.fromFile(new File(_filePath));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				
				// Matches the THREE_GPP container and AMR-NB encoder used outside LDR mode.
				shareIntent.setType("audio/3gpp");
				
				shareIntent.putExtra(Intent.EXTRA_TEXT, "");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(
						R.string.record_email_subject_format, getString(R.string.app_name)));
				// A comma-separated address string becomes the recipient array, so "a,b" gives two
				// recipients.
				shareIntent.putExtra(Intent.EXTRA_EMAIL, _emailAddress.split(","));
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_choose_email)));
			}
    	}
    }

    private void bindToMediaService() {
    	// Start the media service so it outlives the binding, then bind to it.
        Context context = getActivity(); 
        
        Intent intent = new Intent(context, MediaService.class);
        // The service is started as well as bound, so unbinding in onStop does not end its
        // playback.
        context.startService(intent);
        context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
}
