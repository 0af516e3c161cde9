/*
 * Runs the app's single screen: it builds the navigation drawer and action bar, shows a timed
 * splash, and places the player and banner ad fragments while each drawer item swaps a screen into
 * the main content container. It also serves the fragments as their shared provider of the Volley
 * request queue, image loader, image cache, sharing and analytics tagging, sending events to both
 * Localytics and Quantcast. At startup it asks for one location fix and uses the distance to
 * configured centers to choose a regional stream for the player. A Triton client runs a sign-in
 * session, and while its login is active the menu is hidden and Back sends the task to the
 * background.
 */
package com.talvetix.weei;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quavaren.localytics.CustomConstants;
import com.quavaren.media.MediaService;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.cache.ImageCacheManager;
import com.talvetix.core.AlarmFragment;
import com.talvetix.core.BannerAdFragment;
import com.talvetix.core.FacebookLifecycleHelper;
import com.talvetix.core.RecordFragment;
import com.talvetix.triton.TritonClient;
import com.talvetix.triton.TritonFeatureProvider;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.SplashDialogFragment;
import com.talvetix.view.TwitterShareActivity;
import com.localytics.android.Localytics;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Acts as the host that fragments call back into through the provider and interceptor interfaces,
 * so the menu handling, back-button routing and analytics all pass through this one activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, BannerAdFragment.BannerAdClickListener,
		BackButtonInterceptorInterface, IAppFeatureProvider, com.talvetix.core.IAppFeatureProvider, TritonFeatureProvider
{
	private static final String TAG = MainActivity.class.getSimpleName();

	private DrawerLayout _drawerLayout;
	private ActionBarDrawerToggle _drawerToggle;
	/**
	 * Stays non-null until the delayed dismiss in dismissSplash runs; while it is non-null
	 * onBackPressed ignores Back.
	 */
	private SplashDialogFragment _splashFragment;
	private PlayerFragment _playerFragment;
	private BannerAdFragment _bannerAdFragment;
	private FacebookLifecycleHelper _facebookHelper;
	private RequestQueue _requestQueue;
	private ImageLoader _imageLoader;
	private ImageCacheManager _imageCacheManager;
	private GoogleApiClient _googleApiClient;
	private TritonClient _tritonClient;
	/**
	 * Set only when a Facebook share dialog is presented, then handed to the helper in
	 * onActivityResult so the result of that dialog reaches its onError or onComplete.
	 */
	private FacebookDialog.Callback _facebookCallback;
	/**
	 * Starts as Home, so the first tap on Home neither tags an event nor refreshes the banner ad
	 * in menuClick.
	 */
	private int _lastMenuId = R.id.menuHome;
	/**
	 * True between loginStarted and loginFinished; while it is true onPrepareOptionsMenu hides
	 * every item and Back moves the task to the background instead of leaving.
	 */
	private boolean _isTritonLoginActive = false;
	/**
	 * Used as a stack: addFirst pushes and peekFirst reads, so only the most recently added
	 * interceptor gets Back; the 3 is just an initial capacity and the deque grows past it.
	 */
	private ArrayDeque<OnBackButtonInterceptedInterface> _backButtonInterceptors =
			new ArrayDeque<OnBackButtonInterceptedInterface>(3);
	/**
	 * Built as a field on the thread that creates the activity, so its posts (splash dismissal and
	 * playNow) run on the main thread.
	 */
	private Handler _handler = new Handler();

	/**
	 * Order matters here: the player fragment is added before playIfAsked posts playNow, and the
	 * drawer and action bar must exist before showHome and menuClick use them.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_main );

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( dm );
		Log.d( TAG, "Display Metrics: dpi=" + dm.densityDpi + ", h=" + dm.heightPixels + ", w=" + dm.widthPixels );

		// A long press on the Contact item shows build details in a toast; a short press goes
		// through onClick like the other menu items.
		findViewById(R.id.menuContact).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				boolean result = true;
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), PackageManager.GET_META_DATA );
					int version = packageInfo.applicationInfo.metaData.getInt( "com.quavaren.medialibrary.version" );
					// With versionName "2.1", versionCode 15 and a metadata value of 7, this
					// yields "Version 2.1 (15/M07)"; a missing metadata key reads as 0 and shows
					// "M00".
					String msg = String.format( Locale.US, "Version %s (%d/M%02d)", packageInfo.versionName, packageInfo.versionCode, version );
					Toast.makeText( MainActivity.this, msg, Toast.LENGTH_LONG ).show();
				}
				catch( PackageManager.NameNotFoundException ignore ) { result = false; }

				// False when the package lookup fails, which leaves the long press unconsumed.
				return result;
			}
		});

		_drawerLayout = (DrawerLayout) findViewById( R.id.drawerLayout );
		// Opening or closing the drawer invalidates the menu so that onPrepareOptionsMenu runs
		// again and hides or shows the items.
		_drawerToggle = new ActionBarDrawerToggle( this, _drawerLayout, R.string.drawer_open, R.string.drawer_close )
		{
			@Override
			public void onDrawerClosed( View drawerView )
			{
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened( View drawerView )
			{
				supportInvalidateOptionsMenu();
			}
		};
		_drawerLayout.setDrawerListener( _drawerToggle );

		final ActionBar actionBar = getSupportActionBar();
		if( actionBar != null )
		{
			// From API 23 the context's getColor is used; older releases fall back to the
			// deprecated Resources.getColor.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			{
				actionBar.setBackgroundDrawable( new ColorDrawable( getColor( R.color.action_bar_background ) ) );
			}
			else
			{
				@SuppressWarnings("deprecation") int color = getResources().getColor( R.color.action_bar_background );
				actionBar.setBackgroundDrawable( new ColorDrawable( color ) );
			}
			actionBar.setIcon( R.drawable.ic_transparent );
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setHomeButtonEnabled( true );
			actionBar.setDisplayShowTitleEnabled( false );
			ImageView logo = new ImageView( this );
			logo.setImageResource( R.drawable.logo );
			// The title is turned off and the logo image is shown as a custom view that fills the
			// bar's height.
			actionBar.setCustomView( logo, new ActionBar.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
			actionBar.setDisplayShowCustomEnabled( true );
		}

		// Shown at once; dismissSplash clears it after its fixed delay, whatever the load state.
		_splashFragment = SplashDialogFragment.newInstance( R.drawable.splash, Color.BLACK, Color.WHITE );
		_splashFragment.show( getSupportFragmentManager(), "splash" );
		dismissSplash();

		// Also runs on every onResume, so on a first launch it runs twice before onPause closes
		// the session.
		initializeLocalytics();

		// Labels are built now, so the streaming label reflects that nothing is streaming yet.
		QuantcastClient.activityStart( this, getString( R.string.settings_quantcast_api_key ), null, buildQuantcastLabels( null ) );

		_facebookHelper = new FacebookLifecycleHelper( this, new Session.StatusCallback() {
			@Override
			public void call( Session session, SessionState state, Exception e )
			{
				Log.d( TAG, "Facebook Session Status Callback: " + state.name() );
			}
		});
		_facebookHelper.onCreate( savedInstanceState );

		// The fragments receive this queue and image loader through getRequestQueue and
		// getImageLoader.
		_requestQueue = QuavaRenVolley.newRequestQueue( this );
		_imageLoader = new ImageLoader( _requestQueue, QuavaRenVolley.getSharedImageCache() );
		// The library screens' image cache: 4 MB in memory, 10 MB on disk.
		_imageCacheManager = new ImageCacheManager( this, 4 * 1024, 10 * 1024 * 1024, R.drawable.ic_transparent );

		// The player and banner ad live in their own containers and are never replaced; only
		// mainContentContainer changes as the user moves between screens.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		_playerFragment = new PlayerFragment();
		transaction.add( R.id.mainPlayerContainer, _playerFragment, "player" );
		_bannerAdFragment = BannerAdFragment.newInstance( getString( R.string.settings_live247_link ) );
		_bannerAdFragment.setBannerAdClickListener( this );
		transaction.add( R.id.mainBannerAdContainer, _bannerAdFragment, "banner ad" );
		transaction.commit();

		// Home goes in without a back-stack entry, so it is the base that the back stack returns
		// to.
		showHome();

		// Starts the one-shot location request only when the device has location turned on.
		initializeLocation();

		ContactFragment.generateNielsenAppInfo( this );

		_tritonClient = new TritonClient( this, this, R.id.mainTritonContainer, getSharedPreferences( "triton", MODE_PRIVATE ),
				getString( R.string.settings_triton_site_id ), getString( R.string.settings_triton_partner_name ) );
		// Starting the session leads to onSessionStarted or onSessionError on this activity.
		_tritonClient.startSession();

		// Handles a launch intent that asks for immediate playback; onNewIntent does the same for
		// later intents.
		playIfAsked( getIntent() );
	}

	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate( savedInstanceState );

		// Brings the drawer indicator in line with any drawer state restored after a recreate.
		_drawerToggle.syncState();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The Facebook app-activation event is sent only when an active Facebook session exists;
		// Localytics is then set up again to pair with the closeSession and upload in onPause.
		_facebookHelper.onResume();
		Session session = Session.getActiveSession();
		if( session != null ) AppEventsLogger.activateApp( this, session.getApplicationId() );

		// Localytics
		initializeLocalytics();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		_facebookHelper.onPause();

		// Localytics
		Localytics.dismissCurrentInAppMessage();
		Localytics.clearInAppMessageDisplayActivity();
		// Closes the session opened in initializeLocalytics and uploads the queued events before
		// the activity leaves the foreground.
		Localytics.closeSession();
		Localytics.upload();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		_facebookHelper.onStop();

		// Labels are rebuilt at stop time, so they report whether the player is streaming at that
		// moment.
		QuantcastClient.activityStop( buildQuantcastLabels( null ) );
	}

	@Override
	protected void onDestroy()
	{
		// Location updates are removed while the activity is still valid, before super.onDestroy.
		disconnectLocation();

		super.onDestroy();

		_facebookHelper.onDestroy();
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);

		// Replaces the stored intent so that later getIntent calls, such as Localytics' push
		// handling in onResume, see the new intent and not the launch one.
		setIntent(intent);
		playIfAsked( intent );
	}

	/**
	 * The alarm starts the app with "playNow": the live stream plays once the player is on screen.
	 */
	private void playIfAsked( Intent intent )
	{
		if( intent.getBooleanExtra( "playNow", false ) )
		{
			// Posting defers playNow until after the current callback, so the player fragment
			// transaction committed in onCreate has already run by then.
			_handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					_playerFragment.playNow();
				}
			} );
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		_facebookHelper.onSaveInstanceState( outState );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		_drawerToggle.onConfigurationChanged( newConfig );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Every item is hidden while the drawer is open or a Triton login is active; loginStarted,
		// loginFinished and the drawer callbacks invalidate the menu to re-evaluate this.
		boolean visible = !_isTritonLoginActive && !_drawerLayout.isDrawerOpen( GravityCompat.START );
		for( int i = 0; i < menu.size(); ++i ) menu.getItem( i ).setVisible( visible );

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = true;

		// The drawer toggle handles the home/up icon first; only items it does not consume reach
		// the checks below.
		if( !_drawerToggle.onOptionsItemSelected( item ) )
		{
			if( item.getItemId() == R.id.action_info )
			{
				// The info action behaves like tapping Contact in the drawer, including the
				// analytics tag and closing the drawer.
				menuClick( R.id.menuContact, getString( R.string.menu_contact ), null );
				showContact();
			}
			else if( item.getItemId() == R.id.action_quit )
			{
				doQuit();
			}
			else
			{
				result = super.onOptionsItemSelected( item );
			}
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		// Back does nothing at all while the splash is showing.
		if( _splashFragment == null )
		{
			if( !_backButtonInterceptors.isEmpty() )
			{
				// Only the top interceptor is called and it is not removed here; it stays in the
				// deque until removeBackButtonInterceptor takes it out.
				_backButtonInterceptors.peekFirst().onBackButtonIntercepted();
			}
			else if( _isTritonLoginActive )
			{
				// During a Triton login Back keeps the login screen in place and hides the app
				// instead of popping fragments.
				moveTaskToBack( true );
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Passes the callback stored by the last Facebook share so the helper can route that
		// dialog's result to it.
		_facebookHelper.onActivityResult( requestCode, resultCode, data, _facebookCallback );
	}

	@Override
	public void onConnectionFailed( ConnectionResult connectionResult )
	{
		// Nulling the client means disconnectLocation later skips it; no retry is made, so the
		// stream choice stays at its default.
		_googleApiClient = null;
		Log.w( TAG, "Unable to connect to Google Play Services: " + connectionResult.getErrorCode() );
	}

	@Override
	public void onConnected( Bundle bundle )
	{
		// Any earlier request for this listener is removed before a new one is made, so a
		// reconnect does not leave two requests active.
		LocationServices.FusedLocationApi.removeLocationUpdates( _googleApiClient, this );

		LocationRequest request = LocationRequest.create();
		request.setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY );
		request.setInterval( 500 );
		request.setFastestInterval( 500 );
		// One update only, at balanced power: the activity needs a single fix to choose a stream,
		// not tracking.
		request.setNumUpdates( 1 );

		// Either fine or coarse permission is enough; without both, no request is made and the
		// client stays connected until onDestroy.
		if( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
						== PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION )
						== PackageManager.PERMISSION_GRANTED)
		{
			LocationServices.FusedLocationApi.requestLocationUpdates( _googleApiClient, request, this );
		}
	}

	@Override
	public void onConnectionSuspended( int i )
	{
		_googleApiClient = null;
		Log.i( TAG, "Google Play Services connection suspended: " + i );
	}

	@Override
	public void onLocationChanged( Location location )
	{
		Log.d( TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() +
				", Age: " + (System.currentTimeMillis() - location.getTime()) );
		// Disconnects on the first fix, before the stream is chosen, so no further updates arrive.
		disconnectLocation();
		setStreamForLocation(location);
	}

	@Override
	public void onClick( View v )
	{
		// Each drawer item tags the menu change and closes the drawer through menuClick, then
		// shows its screen; the cast to TextView assumes every drawer item is a TextView whose
		// text becomes the analytics label.
		switch( v.getId() )
		{
			case R.id.menuHome:
				menuClick( R.id.menuHome, ((TextView) v).getText().toString(), null );
				showHome();
				break;

			case R.id.menuAudio:
				menuClick( R.id.menuAudio, ((TextView)v).getText().toString(), getString( R.string.quantcast_audio_label_latest ) );
				showAudio();
				break;

			case R.id.menuOpenMic:
				menuClick( R.id.menuOpenMic, ((TextView)v).getText().toString(), null );
				showOpenMic();
				break;

			case R.id.menuAffiliates:
				menuClick( R.id.menuAffiliates, ((TextView)v).getText().toString(), null );
				showAffiliates();
				break;

			case R.id.menuShows:
				menuClick( R.id.menuShows, ((TextView)v).getText().toString(), null );
				showShows();
				break;

			case R.id.menuContact:
				menuClick( R.id.menuContact, ((TextView)v).getText().toString(), null );
				showContact();
				break;

			case R.id.menuScores:
				menuClick( R.id.menuScores, ((TextView)v).getText().toString(), null );
				showScreen( new ScoresFragment(), "scores" );
				break;

			case R.id.menuTeam:
				menuClick( R.id.menuTeam, ((TextView)v).getText().toString(), null );
				// The bundle carries resource ids rather than resolved strings or colors, so the
				// team screen resolves them itself.
				Bundle team = new Bundle();
				team.putInt( "teamName", R.string.team_name );
				team.putInt( "teamFeeds", R.array.settings_team_feeds );
				team.putInt( "teamTab", R.drawable.team_tab );
				team.putInt( "teamColor", R.color.team_text );
				team.putString( "sport", "nfl" );
				team.putInt( "TeamBar", R.drawable.title_line );
				Fragment teamFragment = new TeamFragment();
				teamFragment.setArguments( team );
				showScreen( teamFragment, "team" );
				break;

			case R.id.menuBlog:
				menuClick( R.id.menuBlog, ((TextView)v).getText().toString(), null );
				showScreen( new BlogFragment(), "blog" );
				break;

			case R.id.menuOpinion:
				menuClick( R.id.menuOpinion, ((TextView)v).getText().toString(), null );
				showScreen( new OpinionFragment(), "opinion" );
				break;

			case R.id.menuRewards:
				menuClick( R.id.menuRewards, ((TextView)v).getText().toString(), null );
				// Opens rewards only when it is not already the resumed screen; the fragment
				// itself comes from the Triton client.
				Fragment rewards = getSupportFragmentManager().findFragmentByTag( "rewards" );
				if( rewards == null || !rewards.isResumed() )
				{
					showFragment( _tritonClient.newRewardsFragment(), "rewards", true );
				}
				break;

			case R.id.menuAlarm:
				menuClick( R.id.menuAlarm, ((TextView)v).getText().toString(), null );
				showScreen( new AlarmFragment(), "alarm" );
				break;

			case R.id.menuVideo:
				menuClick( R.id.menuVideo, ((TextView)v).getText().toString(), null );
				showScreen( new VideoFragment(), "video" );
				break;
		}
	}

	@Override
	public void tagEvent( int eventId, int quantcastEvent )
	{
		tagEvent( eventId, quantcastEvent, null, null );
	}

	/**
	 * With eventId > 0 the Localytics name is the resource string plus the label; with eventId 0
	 * the label alone is used, and nothing is sent when both are missing. Quantcast is tagged only
	 * when quantcastEvent > 0, joining the label in the same way and adding the standard labels.
	 */
	@Override
	public void tagEvent( int eventId, int quantcastEvent, String label, String[] quantcastLabels )
	{
		// Localytics
		if( eventId > 0 )
		{
			// For example a menu string "Menu: " with label "Shows" tags "Menu: Shows".
			Localytics.tagEvent( label != null ? (getString( eventId ) + label) : getString( eventId ) );
		}
		else if( label != null )
		{
			Localytics.tagEvent( label );
		}

		// Quantcast
		if( quantcastEvent > 0 )
		{
			if( label != null )
			{
				QuantcastClient.logEvent( getString( quantcastEvent ) + label, buildQuantcastLabels( quantcastLabels ) );
			}
			else
			{
				QuantcastClient.logEvent( getString( quantcastEvent ), buildQuantcastLabels( quantcastLabels ) );
			}
		}
	}

	@Override
	public void tagEvent( int eventId, String label )
	{
		// Localytics only, with the label always appended to the resource string.
		Localytics.tagEvent( getString( eventId ) + label );
	}

	@Override
	public ImageCacheManager getImageCacheManager()
	{
		return _imageCacheManager;
	}

	@Override
	public void tagEvent( String localyticsEvent, String quantcastEvent, String[] quantcastLabels )
	{
		Localytics.tagEvent( localyticsEvent );
		// Sends each name to its own service; the Quantcast call also carries the four standard
		// labels before any extras.
		QuantcastClient.logEvent( quantcastEvent, buildQuantcastLabels( quantcastLabels ) );
	}

	@Override
	public void shareItem( String title, final String link )
	{
		// The option order in share_options must match the indices handled below: 0 Facebook, 1
		// Twitter, 2 email; any other index does nothing.
		ListDialogFragment list = ListDialogFragment.newInstance( R.string.share_dialog_title, getResources().getStringArray( R.array.share_options ), true );
		list.setListDialogFragmentListener( new ListDialogFragment.ListDialogFragmentListener()
		{
			@Override
			public void onListItemSelected( ListDialogFragment dialogFragment, int which )
			{
				switch( which )
				{
					case 0:
						doShareByFacebook( title, link );
						break;

					case 1:
						doShareByTwitter( title, link );
						break;

					case 2:
						doShareByEmail( title, link );
						break;
				}
			}
		} );
		list.show( getSupportFragmentManager(), "list" );
	}

	@Override
	public void shareTweet( String message )
	{
		// Passes the message with the Twitter keys and callback URL from resources to the share
		// activity, which does the posting.
		Intent tweet = new Intent( this, TwitterShareActivity.class );
		tweet.putExtra( "message", message );
		tweet.putExtra( "_consumerKey", getString( R.string.settings_twitter_key ) );
		tweet.putExtra( "_consumerSecret", getString( R.string.settings_twitter_secret ) );
		tweet.putExtra( "callbackUrl", getString( R.string.settings_twitter_callback_url ) );
		startActivity( tweet );
	}

	@Override
	public RequestQueue getRequestQueue()
	{
		return _requestQueue;
	}

	@Override
	public ImageLoader getImageLoader()
	{
		return _imageLoader;
	}

	@Override
	public void showOnDemand()
	{
		// A resumed audio screen is switched to its on-demand view in place; otherwise a new audio
		// screen opens on that view and clears the back stack.
		AudioFragment audio = (AudioFragment) getSupportFragmentManager().findFragmentByTag( "audio" );
		if( audio != null && audio.isResumed() )
		{
			audio.showOnDemand();
		}
		else
		{
			showFragment( AudioFragment.newOnDemandInstance(), "audio", true );
		}
	}

	@Override
	public void showPodcasts()
	{
		AudioFragment audio = (AudioFragment) getSupportFragmentManager().findFragmentByTag( "audio" );
		if( audio != null && audio.isResumed() )
		{
			audio.showPodcasts();
		}
		else
		{
			showFragment( AudioFragment.newPodcastsInstance(), "audio", true );
		}
	}

	/**
	 * Unlike showFragment this keeps the back stack and slides the new screen in, so Back returns
	 * to the screen that opened it.
	 */
	@Override
	public void showSubFragment( Fragment fragment, String fragmentTag )
	{
		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations( R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right );
		transaction.replace( R.id.mainContentContainer, fragment, fragmentTag );
		transaction.addToBackStack( null );
		Log.d( TAG, "Fragment replaced and added to backstack: " + fragmentTag );
		transaction.commit();
	}

	@Override
	public void onSessionStarted( boolean needsSignOn )
	{
		// The welcome and sign-in flow is shown only when the session reports that sign-on is
		// needed.
		if( needsSignOn ) _tritonClient.showWelcome();
	}

	@Override
	public void onSessionError( String message )
	{
		AlertDialogFragment.newInstance( message, false ).show( getSupportFragmentManager(), "alert" );
	}

	@Override
	public void loginStarted()
	{
		// Invalidating the menu makes onPrepareOptionsMenu hide the items for the rest of the
		// login.
		_isTritonLoginActive = true;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void loginFinished( boolean isSuccessful )
	{
		_isTritonLoginActive = false;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBannerAdClick( String link )
	{
		// An eventId of 0 with a null label skips Localytics, so a banner click is tagged in
		// Quantcast only.
		tagEvent( 0, R.string.quantcast_banner_click, null, null );
	}

	@Override
	public void addBackButtonInterceptor( OnBackButtonInterceptedInterface interceptor )
	{
		// The newest interceptor goes to the front and receives Back before any older one.
		_backButtonInterceptors.addFirst( interceptor );
	}

	@Override
	public void removeBackButtonInterceptor( OnBackButtonInterceptedInterface interceptor )
	{
		// Removes the given interceptor wherever it sits in the deque; one that was never added is
		// ignored.
		_backButtonInterceptors.remove( interceptor );
	}

	private void dismissSplash()
	{
		// After 3.5 seconds the splash closes and the field is nulled, which lets onBackPressed
		// handle Back again; dismissAllowingStateLoss lets this run even after the state has been
		// saved.
		_handler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				if( _splashFragment != null )
				{
					_splashFragment.dismissAllowingStateLoss();
					_splashFragment = null;
				}
			}
		}, 3500 );
	}

	private void showHome()
	{
		Fragment home = getSupportFragmentManager().findFragmentByTag( "home" );
		// A new home screen is made only when none is resumed, so a repeated Home tap does not
		// reload it.
		if( home == null || !home.isResumed() )
		{
			home = new HomeFragment();
			// Clears the stack and adds no entry, which makes this home screen the base that later
			// Back presses return to.
			showFragment( home, "home", true, false );
		}
	}

	private void showAudio()
	{
		Fragment audio = getSupportFragmentManager().findFragmentByTag( "audio" );
		if( audio == null || !audio.isResumed() )
		{
			showFragment( AudioFragment.newInstance(), "audio", true );
		}
	}

	private void showOpenMic()
	{
		Fragment openMic = getSupportFragmentManager().findFragmentByTag( "open mic" );
		if( openMic == null || !openMic.isResumed() )
		{
			showFragment( RecordFragment.newInstance( getString( R.string.settings_open_mic_email ) ), "open mic", true );
		}
	}

	private void showAffiliates()
	{
		Resources resources = getResources();
		// choices and assetIds are indexed in parallel with the same which, so both arrays must
		// list the affiliates in the same order as the switch below.
		final String[] choices = resources.getStringArray( R.array.affiliate_choices );
		final String[] assetIds = resources.getStringArray( R.array.settings_nielsen_asset_ids );

		ListDialogFragment select = ListDialogFragment.newInstance( R.string.menu_affiliates, choices, true );

		select.setListDialogFragmentListener( new ListDialogFragment.ListDialogFragmentListener()
		{
			@Override
			public void onListItemSelected( ListDialogFragment dialogFragment, int which )
			{
				if( _playerFragment != null )
				{
					// Index 0 and any index outside 1 to 3 keep the default stream link.
					int link = R.string.settings_stream_link;
					switch( which )
					{
						case 0: link = R.string.settings_stream_link; break;
						case 1: link = R.string.settings_stream_providence_link; break;
						case 2: link = R.string.settings_stream_springfield_link; break;
						case 3: link = R.string.settings_stream_worcester_link; break;
					}
					// A manual pick passes true as the last argument, while the location-based
					// pick in setStreamForLocation passes false.
					_playerFragment.setStreamLink( getString( link ), choices[which], assetIds[which], true );
				}
			}
		});

		select.show( getSupportFragmentManager(), "list" );
	}

	private void showShows()
	{
		Fragment shows = getSupportFragmentManager().findFragmentByTag( "shows" );
		if( shows == null || !shows.isResumed() )
		{
			showFragment( new ShowsFragment(), "shows", true );
		}
	}

	private void showContact()
	{
		Fragment contact = getSupportFragmentManager().findFragmentByTag( "contact" );
		if( contact == null || !contact.isResumed() )
		{
			showFragment( new ContactFragment(), "contact", true );
		}
	}

	/**
	 * Shows the passed screen only when no fragment with that tag is resumed; otherwise the new
	 * instance is discarded and the current screen stays.
	 */
	private void showScreen( Fragment screen, String tag )
	{
		Fragment shown = getSupportFragmentManager().findFragmentByTag( tag );
		if( shown == null || !shown.isResumed() )
		{
			showFragment( screen, tag, true );
		}
	}

	private void showFragment( Fragment fragment, String tag, boolean clearBackStack )
	{
		showFragment( fragment, tag, clearBackStack, true );
	}

	/**
	 * Every caller passes clearBackStack true, so each top-level screen pops all earlier entries
	 * first, leaving the home screen laid down by showHome as the base.
	 */
	private void showFragment( Fragment fragment, String tag, boolean clearBackStack, boolean addToBackStack )
	{
		if( clearBackStack )
		{
			clearBackStack();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Fades both entering and leaving, for push and pop alike, unlike the slide used by
		// showSubFragment.
		transaction.setCustomAnimations( android.R.anim.fade_in, android.R.anim.fade_out,
				android.R.anim.fade_in, android.R.anim.fade_out );
		transaction.replace( R.id.mainContentContainer, fragment, tag );
		if( addToBackStack )
		{
			// The entry has no name; clearBackStack finds it through the id of the first entry.
			transaction.addToBackStack( null );
			Log.d( TAG, "Fragment replaced and added to backstack: " + tag );
		}
		else
		{
			Log.d( TAG, "Fragment replaced without adding to backstack: " + tag );
		}
		transaction.commit();
	}

	/**
	 * The tag and banner-ad refresh fire only when the selected item differs from the last one,
	 * with dots removed from the label (for example "A.B" becomes "AB"); the drawer is closed on
	 * every call.
	 */
	private void menuClick( int menuId, String menuString, String quantcast )
	{
		if( menuId != _lastMenuId )
		{
			_lastMenuId = menuId;

			if( _bannerAdFragment != null ) _bannerAdFragment.refresh();

			// Localytics/Quantcast
			tagEvent( R.string.localytics_menu, R.string.quantcast_menu,
					menuString.replace( ".", "" ), quantcast == null ? null : new String[]{quantcast} );
		}

		// Close drawer
		_drawerLayout.closeDrawers();
	}

	private void doShareByFacebook( String title, String link )
	{
		// Without an active session no share happens at all.
		Session session = Session.getActiveSession();
		if( session != null )
		{
			// Preferred path: the native share dialog, whose result later comes back through
			// onActivityResult.
			if( FacebookDialog.canPresentShareDialog( this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG ) )
			{
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder( this )
						.setLink( link )
						.setName( title )
						.setCaption( "" )
						.setDescription( getString( R.string.share_facebook_description_format, getString( R.string.app_name ) ) )
						.build();
				// Stored in a field so onActivityResult can pass it to the helper when the dialog
				// returns.
				_facebookCallback = new FacebookDialog.Callback()
				{
					@Override
					public void onError( FacebookDialog.PendingCall pendingCall, Exception e, Bundle bundle )
					{
						Log.e( TAG, "Error from Facebook Share Dialog: " + e.getMessage(), e );
					}

					@Override
					public void onComplete( FacebookDialog.PendingCall pendingCall, Bundle bundle )
					{
						Log.d( TAG, "Facebook Share Dialog Completed" );
					}
				};
				_facebookHelper.trackPendingDialogCall( shareDialog.present() );
			}
			else if( session.isOpened() )
			{
				// Fallback when the share dialog cannot be shown but the session is open: a web
				// feed dialog with the same link, title and description.
				Log.w( TAG, "Cannot present Facebook Dialog" );

				// no share dialog - post feed
				Bundle params = new Bundle( 5 );
				params.putString( "link", link );
				params.putString( "source", link );
				params.putString( "name", title );
				params.putString( "caption", "" );
				params.putString( "description", getString( R.string.share_facebook_description_format, getString( R.string.app_name ) ) );

				WebDialog feedDialog = (
						new WebDialog.FeedDialogBuilder( this, session, params ) )
						.setOnCompleteListener( new WebDialog.OnCompleteListener()
						{
							@Override
							public void onComplete( Bundle values, FacebookException e )
							{
								if( e == null )
								{
									Log.d( TAG, "Facebook Feed Dialog Completed" );
								}
								else
								{
									Log.e( TAG, "Error from Facebook Feed Dialog: " + e.getMessage(), e );
								}
							}
						} )
						.build();
				feedDialog.show();
			}
			else
			{
				// open new session and call this method again
				if( session.isClosed() )
				{
					// create a new one to be opened
					session = _facebookHelper.startNewSession();
				}
				// The session is opened for read with a callback that calls this method again once
				// it is open, so the share then goes down one of the two paths above.
				session.openForRead( new Session.OpenRequest( this ).setCallback( new Session.StatusCallback()
				{
					@Override
					public void call( Session session, SessionState sessionState, Exception e )
					{
						if( sessionState.isOpened() )
						{
							// try again
							doShareByFacebook( title, link );
						}
						else if( e != null )
						{
							Log.e( TAG, "Exception opening Facebook session: " + e.getMessage(), e );
						}
					}
				} ) );
			}
		}
	}

	private void doShareByTwitter( String title, String link )
	{
		// The format receives the app name, the title and the link in that order.
		String message = getString( R.string.share_twitter_format, getString( R.string.app_name ), title, link );
		shareTweet( message );
	}

	private void doShareByEmail( String title, String link )
	{
		String subject = getString( R.string.share_email_subject_format, getString( R.string.app_name ) );
		String message = getString( R.string.share_email_message_format, title, link );

		Intent email = new Intent( android.content.Intent.ACTION_SEND );
		email.setType( "text/html" );
		email.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
		// The body is converted from HTML so that formatting in the message resource is kept in
		// the email text.
		email.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml( message ) );
		this.startActivity( Intent.createChooser( email, getString( R.string.share_choose_email ) ) );
	}

	private void doQuit()
	{
		// Stops the media service before finishing the activity.
		MediaService.stop( this );
		finish();
	}

	/**
	 * Always returns the four standard labels (app, genre, logged-out and streaming state)
	 * followed by any extras; with one extra label the array has 5 entries and the extra is at
	 * index 4.
	 */
	private String[] buildQuantcastLabels( String[] extraLabels )
	{
		int numLabels = 4;
		if( extraLabels != null ) numLabels += extraLabels.length;
		String[] labels = new String[numLabels];
		labels[0] = getString( R.string.quantcast_label_app );
		labels[1] = getString( R.string.quantcast_label_genre );
		labels[2] = getString( R.string.quantcast_label_logged_out );

		// Streaming
		labels[3] = (_playerFragment != null && _playerFragment.isStreaming()) ?
				getString( R.string.quantcast_label_streaming ) :
				getString( R.string.quantcast_label_not_streaming );

		if( extraLabels != null )
		{
			// Copies numLabels - 4 entries, which equals extraLabels.length.
			System.arraycopy( extraLabels, 0, labels, 4, numLabels - 4 );
		}

		return labels;
	}

	private void clearBackStack()
	{
		// Clear the back stack
		FragmentManager fragmentManager = getSupportFragmentManager();
		Log.d( TAG, "Clearing back stack with " + fragmentManager.getBackStackEntryCount() + "entries." );
		// Popping the first entry inclusively removes it and every entry above it, returning the
		// container to its state before any entry was added.
		if( fragmentManager.getBackStackEntryCount() > 0 )
		{
			FragmentManager.BackStackEntry firstEntry = fragmentManager.getBackStackEntryAt( 0 );
			fragmentManager.popBackStack( firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE );
		}
	}

	private void initializeLocalytics()
	{
		// Opens a session and sets up push, the custom dimension and in-app messages; getIntent
		// lets Localytics see push-open and test-mode extras in the current intent.
		CustomConstants.initialize();
		Localytics.registerPush( getString( R.string.settings_google_project_number ) );
		Localytics.openSession();
		Localytics.setCustomDimension( 0, getString( R.string.settings_localytics_format ) );
		Localytics.handlePushNotificationOpened( getIntent() );
		Localytics.upload();
		Localytics.setInAppMessageDisplayActivity( this );
		Localytics.handleTestMode( getIntent() );
	}

	private void initializeLocation()
	{
		// The client is built and connected only when location is on; otherwise no fix is
		// requested and the player keeps its default stream.
		if( isLocationEnabled() )
		{
			_googleApiClient = new GoogleApiClient.Builder( this )
					.addConnectionCallbacks( this )
					.addOnConnectionFailedListener( this )
					.addApi( LocationServices.API )
					.build();
			// The connection result arrives in onConnected, onConnectionFailed or
			// onConnectionSuspended.
			_googleApiClient.connect();
		}
	}

	private void disconnectLocation()
	{
		// Safe to call more than once: the client is nulled after the first call, and failures and
		// suspensions null it as well.
		if( _googleApiClient != null )
		{
			LocationServices.FusedLocationApi.removeLocationUpdates( _googleApiClient, this );
			_googleApiClient.disconnect();
			_googleApiClient = null;
		}
	}

	/**
	 * Nothing changes when the fix is inside the first center's radius or 1000 miles or more away.
	 * In between, the three regional centers are checked in order (Providence, Worcester,
	 * Springfield) and the first whose radius contains the fix sets the stream; if none does,
	 * nothing changes.
	 */
	private void setStreamForLocation( Location location )
	{
		Resources resources = getResources();
		final String[] choices = resources.getStringArray( R.array.affiliate_choices );
		final String[] assetIds = resources.getStringArray( R.array.settings_nielsen_asset_ids );

		// Boston
		double lat = loadCoordinate( resources, R.integer.settings_boston_lat );
		double lon = loadCoordinate( resources, R.integer.settings_boston_lon );
		// Radii are read as whole miles and compared with the converted distance.
		double radius = resources.getInteger( R.integer.settings_boston_radius );
		float[] distance = new float[1];
		Location.distanceBetween( location.getLatitude(), location.getLongitude(), lat, lon, distance );
		// distanceBetween writes meters into distance[0]; the factor turns them into miles, so
		// 1609.344 meters becomes about 1.0 mile.
		double miles = distance[0] * 0.0006213709712028503;
		// For example, with a 30-mile radius a fix 45 miles away goes on to the regional checks,
		// while one 20 miles away keeps the current stream.
		if( miles > radius && miles < 1000 )
		{
			// Providence
			lat = loadCoordinate( resources, R.integer.settings_providence_lat );
			lon = loadCoordinate( resources, R.integer.settings_providence_lon );
			radius = resources.getInteger( R.integer.settings_providence_radius );
			Location.distanceBetween( location.getLatitude(), location.getLongitude(), lat, lon, distance );
			miles = distance[0] * 0.0006213709712028503;
			if( miles <= radius )
			{
				// Index 1 matches the Providence entry that showAffiliates uses for the same link.
				_playerFragment.setStreamLink( getString( R.string.settings_stream_providence_link ), choices[1], assetIds[1], false );
			}
			else
			{
				// Worcester
				lat = loadCoordinate( resources, R.integer.settings_worcester_lat );
				lon = loadCoordinate( resources, R.integer.settings_worcester_lon );
				radius = resources.getInteger( R.integer.settings_worcester_radius );
				Location.distanceBetween( location.getLatitude(), location.getLongitude(), lat, lon, distance );
				miles = distance[0] * 0.0006213709712028503;
				if( miles <= radius )
				{
					// Index 3 pairs with the Worcester link, as in showAffiliates.
					_playerFragment.setStreamLink( getString( R.string.settings_stream_worcester_link ), choices[3], assetIds[3], false );
				}
				else
				{
					// Springfield
					lat = loadCoordinate( resources, R.integer.settings_springfield_lat );
					lon = loadCoordinate( resources, R.integer.settings_springfield_lon );
					radius = resources.getInteger( R.integer.settings_springfield_radius );
					Location.distanceBetween( location.getLatitude(), location.getLongitude(), lat, lon, distance );
					miles = distance[0] * 0.0006213709712028503;
					if( miles <= radius )
					{
						// Index 2 pairs with the Springfield link, as in showAffiliates.
						_playerFragment.setStreamLink( getString( R.string.settings_stream_springfield_link ), choices[2], assetIds[2], false );
					}
				}
			}
		}
	}

	@TargetApi( Build.VERSION_CODES.KITKAT )
	private boolean isLocationEnabled()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			try
			{
				// On API 19 and later the location mode decides: any mode other than off counts as
				// enabled.
				int mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
				return mode != Settings.Secure.LOCATION_MODE_OFF;
			}
			catch( Settings.SettingNotFoundException ignore )
			{
			}
		}

		// Preferred method failed. Try older (deprecated) method.
		String locationProviders =
				Settings.Secure.getString( getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED );
		// Any non-empty list of allowed providers counts as enabled; a null or empty string means
		// off.
		return !TextUtils.isEmpty(locationProviders);
	}

	private static double loadCoordinate( Resources resources, int integerId )
	{
		// Coordinates are stored as integers scaled by 10000, so a stored value of 423601 is read
		// as 42.3601 degrees.
		return resources.getInteger( integerId ) / 10000.0;
	}
}
