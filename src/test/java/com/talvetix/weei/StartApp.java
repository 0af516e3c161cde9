package com.talvetix.weei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): starts the app as Robolectric hosts it, past the splash,
 * then taps the view ids given in -Dtaps (comma-separated), in order. After the start and after
 * each tap it prints the texts on screen and saves a PNG under target/screenshots/. Not a test:
 * surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity current = host.launch(new Intent(host.app, MainActivity.class)).get();
        show(current, "0-start");
        int step = 1;
        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.trim().isEmpty()) continue;
            int id = current.getResources().getIdentifier(name.trim(), "id", current.getPackageName());
            View view = current.getWindow().getDecorView().findViewById(id);
            System.out.println("== tap " + name + (view == null ? ": no such view on screen" : ""));
            if (view != null) view.performClick();
            host.pump(3000);
            Intent started = shadowOf(host.app).getNextStartedActivity();
            if (started != null) {
                System.out.println("== started: " + started + " " + started.getExtras());
                current = host.open(started, current);
                host.pump(2000);
            }
            show(current, step++ + "-" + name.trim());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(decor, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " texts: " + texts);
        System.out.println("== screenshot: " + AppHost.screenshot(decor, name));
    }
}
