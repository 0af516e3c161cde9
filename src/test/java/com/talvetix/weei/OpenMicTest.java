package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.talvetix.core.RecordFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenMicTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().skipRewardsGate();
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump(300);
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.recordingStatus)).getText().toString();
    }

    @Test
    public void aClipIsRecordedPreviewedAndSentByEmail() throws Exception {
        tap(R.id.menuOpenMic);
        tap(R.id.recordButton);
        assertTrue(activity.findViewById(R.id.recordButton).isSelected());
        assertEquals("Recording… 10", status());
        tap(R.id.recordButton);
        assertFalse(activity.findViewById(R.id.recordButton).isSelected());

        tap(R.id.previewButton);
        host.pump(500);
        File clip = new File(activity.getExternalFilesDir(null), activity.getString(R.string.record_filename));
        assertEquals(MediaService.StreamType.PODCAST, host.mediaService.getStreamType());
        assertEquals(Uri.fromFile(clip).toString(), host.mediaService.getStreamUrl());
        tap(R.id.previewButton);
        assertFalse(host.mediaService.isPlaying());

        tap(R.id.sendButton);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/3gpp", email.getType());
        assertEquals(Arrays.asList("openmic@station.example", "producer@station.example"),
                Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Open mic from the WEEI app", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.fromFile(clip), email.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theCountdownsEndStopsTheRecorder() throws Exception {
        tap(R.id.menuOpenMic);
        tap(R.id.recordButton);
        host.pump(5000);
        assertTrue(activity.findViewById(R.id.recordButton).isSelected());
        host.pump(6000);
        assertFalse(activity.findViewById(R.id.recordButton).isSelected());
        assertEquals("", status());
    }

    private RecordFragment showUploadMode() throws Exception {
        Bundle args = new Bundle();
        args.putBoolean("ldr", true);
        args.putString("contentLink", "http://127.0.0.1:8765/pages/terms.html");
        args.putString("exampleLink", "http://127.0.0.1:8765/audio/episode1.mp3");
        args.putString("postLink", "http://127.0.0.1:8765/openmic/upload");
        RecordFragment fragment = new RecordFragment();
        fragment.setArguments(args);
        activity.showSubFragment(fragment, "open mic upload");
        host.pump(500);
        return fragment;
    }

    /** Records a clip, writing what the device's recorder would have written. */
    private void record(RecordFragment fragment, String clip) throws Exception {
        tap(R.id.recordButton);
        tap(R.id.recordButton);
        File file = new File(activity.getExternalFilesDir(null), activity.getString(R.string.record_ldr_filename));
        Files.write(file.toPath(), clip.getBytes("ISO-8859-1"));
    }

    private void send(RecordFragment fragment, String contact, String name) throws Exception {
        tap(R.id.sendButton);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("alertOptions")).getDialog();
        ((EditText) dialog.findViewById(R.id.contactField)).setText(contact);
        ((EditText) dialog.findViewById(R.id.nameField)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(1500);
    }

    @Test
    public void anUploadSucceedsOrShowsItsErrorAndAMissingContactIsRefused() throws Exception {
        RecordFragment fragment = showUploadMode();
        record(fragment, "\u0000\u0001clip");

        send(fragment, "", "Pat");
        assertTrue(AppHost.alertTexts(fragment.getChildFragmentManager()).contains(activity.getString(R.string.record_ldr_incomplete)));

        send(fragment, "pat@example.com", "Pat");
        assertEquals(activity.getString(R.string.record_ldr_sent), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        record(fragment, "");
        send(fragment, "pat@example.com", "Pat");
        assertTrue(AppHost.alertTexts(fragment.getChildFragmentManager()).contains(activity.getString(R.string.record_ldr_error_sending)));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // "No thanks" sends the clip without a contact
        record(fragment, "\u0000\u0001clip");
        tap(R.id.sendButton);
        AlertDialog options = (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager()
                .findFragmentByTag("alertOptions")).getDialog();
        assertEquals("No thanks", options.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Back from text to email, the field takes text again.
        options.findViewById(R.id.textButton).performClick();
        options.findViewById(R.id.emailButton).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) options.findViewById(R.id.contactField)).getInputType());
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump(1500);
        assertEquals(activity.getString(R.string.record_ldr_sent), ShadowToast.getTextOfLatestToast());
    }
}
