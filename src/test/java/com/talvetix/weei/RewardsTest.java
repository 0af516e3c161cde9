/*
 * Robolectric tests of the rewards gate and the account flows, plus XmlLoadTask. AppHost is built
 * here without skipping the rewards gate. Each test seeds the "triton" SharedPreferences before
 * launch, and MainActivity decides from MemberID, Email and RemindMe whether the "triton login"
 * fragment shows. The tests tap through sign-up, login, log-out, redeem and password recovery,
 * pumping 1500 after each tap. They then check saved preferences, alert fragment texts and started
 * activities.
 */
package com.talvetix.weei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.TextView;

import com.talvetix.activity.WebActivity;
import com.talvetix.triton.XmlLoadHandler;
import com.talvetix.triton.XmlLoadTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private AppHost host;
    private SharedPreferences saved;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The same preferences the app uses, read and written directly to set up and check state
        // around launch.
        saved = host.app.getSharedPreferences("triton", Context.MODE_PRIVATE);
    }

    private void launch() throws Exception {
        activity = host.launch(new Intent(host.app, MainActivity.class)).get();
    }

    private boolean gateShows() {
        // The gate counts as showing exactly when a fragment tagged "triton login" is in the
        // activity's manager.
        return activity.getSupportFragmentManager().findFragmentByTag("triton login") != null;
    }

    private boolean optionsShow() {
        // Builds a throwaway menu through a PopupMenu anchored on menuHome and runs the activity's
        // menu callbacks on it. The result is whether the first item is visible.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.menuHome)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.getItem(0).isVisible();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump(1500);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private List<String> alert() {
        // Texts of alerts shown by the activity's support fragment manager.
        return AppHost.alertTexts(activity.getSupportFragmentManager());
    }

    @Test
    public void theGateShowsWithoutAMemberOrAFutureReminder() throws Exception {
        // 86_400_000 ms is one day, so this reminder ran out two days ago and the gate shows.
        saved.edit().putLong("RemindMe", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        launch();
        assertTrue(gateShows());
        // Options stay hidden while the gate is up.
        assertFalse(optionsShow());
        activity.onBackPressed();
        // Back does not finish the activity while the gate is up.
        assertFalse(activity.isFinishing());

        tap(R.id.tritonWelcomeRemindMeButton);
        assertFalse(gateShows());
        // Remind-me pushes the reminder more than 29 days ahead, and with the gate gone the
        // options return.
        assertTrue(saved.getLong("RemindMe", 0) > System.currentTimeMillis() + 29 * 86_400_000L);
        assertTrue(optionsShow());
    }

    @Test
    public void aSavedMemberOrAFutureReminderStartsWithoutTheGate() throws Exception {
        // A saved MemberID with an Email is enough to skip the gate.
        saved.edit().putString("MemberID", "1000").putString("Email", "pat@example.com").commit();
        launch();
        assertFalse(gateShows());

        // clear() drops the member first, so only a reminder one day ahead keeps the gate away.
        saved.edit().clear().putLong("RemindMe", System.currentTimeMillis() + 86_400_000L).commit();
        launch();
        assertFalse(gateShows());
    }

    @Test
    public void aSignUpLogsInAndAWrongPasswordShowsTheServicesMessage() throws Exception {
        launch();
        tap(R.id.tritonWelcomeEmailButton);
        tap(R.id.tritonLoginSignUpButton);
        type(R.id.tritonSignupEmailEmail, "sam@example.com");
        type(R.id.tritonSignupEmailPassword, "secret1");
        type(R.id.tritonSignupEmailConfirmPassword, "secret1");
        type(R.id.tritonSignupEmailZipCode, "02134");
        ((TextView) activity.findViewById(R.id.tritonSignupEmailSetBirthdayButton)).setText("DOB: 1990-07-04");
        tap(R.id.tritonSignupEmailSubmitButton);
        // A successful sign-up closes the gate and saves Email and a non-empty MemberID, but no
        // Password.
        assertFalse(gateShows());
        assertEquals("sam@example.com", saved.getString("Email", null));
        String memberId = saved.getString("MemberID", "");
        assertFalse(memberId.isEmpty());
        assertFalse(saved.contains("Password"));

        activity.findViewById(R.id.menuRewards).performClick();
        host.pump(1000);
        assertEquals("sam@example.com", ((TextView) activity.findViewById(R.id.tritonRewardsLoggedInEmail)).getText().toString());
        tap(R.id.tritonRewardsRedeemButton);
        Intent redeem = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), redeem.getComponent().getClassName());
        // The redeem link must carry a token built from the member id; the assertion message shows
        // the whole link on failure.
        assertTrue(redeem.getStringExtra("link"), redeem.getStringExtra("link").contains("token=token-" + memberId));

        tap(R.id.tritonRewardsLogOutButton);
        assertTrue(activity.findViewById(R.id.tritonRewardsLoggedOutContainer).isShown());
        tap(R.id.tritonRewardsEmailButton);
        type(R.id.tritonLoginEmail, "sam@example.com");
        type(R.id.tritonLoginPassword, "wrong");
        // A wrong password reopens the gate, puts the service's message in an alert and leaves
        // MemberID empty.
        tap(R.id.tritonLoginLogInButton);
        assertTrue(gateShows());
        assertTrue(alert().toString(), alert().contains("The password is wrong."));
        assertEquals("", saved.getString("MemberID", ""));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
        // The failed-login alert was dismissed above so it cannot satisfy the recovery check
        // below.
        tap(R.id.tritonLoginForgotPassword);
        AlertDialog recover = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        AppHost.collectTexts(recover.getWindow().getDecorView(), texts);
        // The recovery dialog is prefilled with the email typed for login.
        assertTrue(texts.toString(), texts.contains("sam@example.com"));
        recover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump(1500);
        assertTrue(alert().toString(), alert().contains(activity.getString(R.string.triton_recover_sent_message)));
    }

    @Test
    public void anXmlLoadParsesItsDocumentForItsHandler() throws Exception {
        // Collects the element names the handler sees, followed by one outcome tag, so their order
        // shows that parsing ran before the callback.
        List<String> seen = new ArrayList<>();
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                seen.add(qName);
            }
        };
        new XmlLoadTask("http://127.0.0.1:8765/feeds/ticker.xml", handler, new XmlLoadHandler() {
            // "loaded" is recorded only if the task hands back the very handler instance it parsed
            // with.
            public void onXmlLoaded(DefaultHandler loaded) { seen.add(loaded == handler ? "loaded" : "other"); }
            public void onNetworkError(DefaultHandler loaded) { seen.add("network error"); }
            public void onParseError(DefaultHandler loaded) { seen.add("parse error"); }
        }).execute();
        host.pump(2000);
        // The root element ticker comes first and the success callback comes last.
        assertEquals("ticker", seen.get(0));
        assertEquals("loaded", seen.get(seen.size() - 1));
    }
}
