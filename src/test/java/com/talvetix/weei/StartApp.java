package com.talvetix.weei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see the README): starts the app as Robolectric hosts it, past the splash,
 * then taps the view ids given in -Dtaps (comma-separated; "android:button1" for a framework id; "showsGrid@0" for a list's first row; words that name no
 * id tap the first view showing them), in
 * order, in the dialog on top if one shows ("back" presses back). After the start and after
 * each tap it prints the texts on screen and saves a PNG under target/screenshots/. Not a test:
 * surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        AppHost host = new AppHost();
        ActivityController<MainActivity> main = host.launch(new Intent(host.app, MainActivity.class));
        Activity current = main.get();
        Intent opened = null;
        show(current, "0-start");
        int step = 1;
        for (String tap : System.getProperty("taps", "").split(",")) {
            String name = tap.trim();
            if (name.isEmpty()) continue;
            boolean back = name.equals("back");
            String[] item = name.split("@");
            String[] parts = item[0].split(":");
            int id = current.getResources().getIdentifier(parts[parts.length - 1], "id",
                    parts.length > 1 ? parts[0] : current.getPackageName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            View decor = (dialog != null && dialog.isShowing() ? dialog.getWindow() : current.getWindow()).getDecorView();
            View view = id != 0 ? decor.findViewById(id) : withText(decor, name);
            if (view instanceof AdapterView && item.length > 1) view = ((AdapterView<?>) view).getChildAt(Integer.parseInt(item[1]));
            System.out.println("== tap " + name + (view == null && !back ? ": no such view on screen" : ""));
            if (back) current.onBackPressed();
            else if (view != null && view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (view != null) view.performClick();
            host.pump(3000);
            Intent started = shadowOf(host.app).getNextStartedActivity();
            if (started != null) {
                System.out.println("== started: " + started + " " + started.getExtras());
                Activity next = host.open(started, current);
                if (next != current && current == main.get()) {
                    main.pause().stop();
                    opened = started;
                }
                current = next;
                host.pump(2000);
            }
            if (current != main.get() && current.isFinishing()) {
                // back to MainActivity in the platform's order: restart, start, result, resume
                main.restart();
                shadowOf(main.get()).receiveResult(opened, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                main.resume();
                current = main.get();
                host.pump(2000);
            }
            show(current, step++ + "-" + name);
            System.out.println("== media service: " + (host.mediaService.isPlaying() ? "playing " : "not playing ")
                    + host.mediaService.getStreamType() + " " + host.mediaService.getStreamUrl());
        }
    }

    /** The first view on screen whose text holds the given words, for rows that have no id. */
    private static View withText(View view, String words) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), words);
            if (found != null) return found;
        }
        return null;
    }

    private static void show(Activity activity, String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("dialog", dialog.getWindow().getDecorView(), name + "-dialog");
        }
        show(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), name);
    }

    private static void show(String title, View decor, String name) throws Exception {
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(decor, texts);
        System.out.println("== " + title + " texts: " + texts);
        System.out.println("== screenshot: " + AppHost.screenshot(decor, name));
    }
}
