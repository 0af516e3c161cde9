package com.talvetix.weei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.talvetix.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * What the device does for the app under Robolectric: the stand-in server, the media service
 * started and bound in-process (Robolectric runs no service by itself), media players that
 * prepare every source, a Wi-Fi connection, and a clock that moves while background work
 * finishes.
 */
public final class AppHost {

    /** The audio pre-roll that the stand-in server's pre-roll reply names. */
    public static final String PREROLL = "http://127.0.0.1:8765/audio/preroll.mp3";

    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaService mediaService;

    public AppHost() throws Exception {
        StandInServer.start();
        // The live streams last an hour, the pre-roll two seconds, anything else a minute.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 200));
        for (int stream : new int[] {R.string.settings_stream_link, R.string.settings_stream_providence_link,
                R.string.settings_stream_springfield_link, R.string.settings_stream_worcester_link}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(stream)), new ShadowMediaPlayer.MediaInfo(3_600_000, 200));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREROLL), new ShadowMediaPlayer.MediaInfo(2_000, 200));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mediaService = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                mediaService.onBind(null));
    }

    /** As if the listener had answered the rewards sign-on with "remind me later" a day ago. */
    public AppHost skipRewardsGate() {
        app.getSharedPreferences("triton", Context.MODE_PRIVATE).edit()
                .putLong("RemindMe", System.currentTimeMillis() + 86_400_000L).commit();
        return this;
    }

    public ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pump(4000);
        return controller;
    }

    /**
     * Opens an activity of this app that the current one started, as the device would; any other
     * intent (a chooser, the dialer) stays with the current activity.
     */
    @SuppressWarnings("unchecked")
    public Activity open(Intent started, Activity current) throws Exception {
        ComponentName component = started.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) return current;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Lets about this much time pass: service commands reach the service, the main looper runs
     * what is due, and background threads get real time to finish.
     */
    public void pump(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                mediaService.onStartCommand(command, 0, 0);
            }
            // The clock moves 100 ms at a time, then what is due runs; a bounded count, since a view
            // that polls by re-posting itself (ScrollingTextView) is always due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int task = 0; task < 1000 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            Thread.sleep(50);
        }
    }

    /** Every shown TextView's text, and what each WebView was given, in layout order. */
    public static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            ShadowWebView.LoadData data = shadowOf((WebView) view).getLastLoadData();
            texts.add("[web: " + (data != null ? data.data : shadowOf((WebView) view).getLastLoadedUrl()) + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** The texts of the alert dialog fragment tagged "alert" in this manager, if one is there. */
    public static List<String> alertTexts(FragmentManager manager) {
        List<String> texts = new ArrayList<>();
        DialogFragment alert = (DialogFragment) manager.findFragmentByTag("alert");
        if (alert != null) collectTexts(alert.getDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Draws the window into a PNG. */
    /** Writes a feed to a temporary file and gives its address, for feeds the stand-ins don't serve. */
    public static String feedFile(String body, Charset charset) throws Exception {
        File file = File.createTempFile("feed", ".xml");
        Files.write(file.toPath(), body.getBytes(charset));
        return file.toURI().toString();
    }

    public static File screenshot(View decor, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
