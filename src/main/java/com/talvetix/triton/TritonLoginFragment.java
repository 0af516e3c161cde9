/*
 * Drives a multi-screen sign-in UI held in a ViewFlipper: a welcome screen, an email login form,
 * an email sign-up form, and a Facebook sign-up form that collects the remaining profile fields.
 * Each factory picks the starting child and stores it in the arguments, which onAttach reads.
 * onCreateView inflates the flipper, binds every widget and routes all clicks to onClick. onClick
 * switches screens, reports analytics events through the host activity, and hands validated input
 * to the TritonClient supplied by setClient. Each submit checks its fields in a fixed order and
 * shows only the first failing message in an alert dialog.
 */
package com.talvetix.triton;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.DatePickerFragment;
import com.talvetix.weei.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TritonLoginFragment extends Fragment implements View.OnClickListener {

  private static final String
    TAG = TritonLoginFragment.class.getSimpleName();

  /**
   * Root of the inflated layout. Its displayed child index selects the screen: 0 welcome, 1 login,
   * 2 email sign-up, 3 Facebook sign-up, as used by the factories and onClick.
   */
  private ViewFlipper
    _view;

  /**
   * Host activity, cast in onAttach; it receives every analytics event this fragment tags.
   */
  private TritonFeatureProvider
    _provider;

  /**
   * Must be set through setClient before any button that calls it is pressed; only onCreateView
   * tolerates it being null.
   */
  private TritonClient
    _client;

  /**
   * Child index the flipper starts on. It also decides whether the Facebook cancel button returns
   * to the welcome screen or closes the login.
   */
  private int
    _initialFlip;

  // Login
  private EditText
    _loginEmail,
    _loginPassword;

  // Email Sign-up
  private EditText
    _emailEmail,
    _emailPassword,
    _emailConfirmPassword,
    _emailZipcode;
  private ToggleButton
    _emailFemaleButton,
    _emailMaleButton;
  private CheckBox
    _emailReceiveNewsBox;
  private Button
    _emailSetBirthdayButton;

  // Facebook Email-collection
  private String
    _facebookId,
    _facebookEmail;
  private EditText
    _facebookZipcode;
  private ToggleButton
    _facebookFemaleButton,
    _facebookMaleButton;
  private CheckBox
    _facebookReceiveNewsBox;
  private Button
    _facebookSetBirthdayButton;

  /**
   * Opens on child 0, the welcome screen.
   */
  public static TritonLoginFragment newWelcomeInstance() {
    return newInstance(0);
  }

  /**
   * Starts on child 1, the email login form.
   */
  public static TritonLoginFragment newLoginInstance() {
    return newInstance(1);
  }

  /**
   * Starts on child 3, the Facebook sign-up form; the stored Facebook id and email stay null until
   * showFacebookSignUpDialog runs.
   */
  public static TritonLoginFragment newFacebookRegistrationInstance() {
    return newInstance(3);
  }

  /**
   * Keeps the start index in the arguments bundle rather than in a field, so onAttach can read it
   * later; if the key is missing, it defaults to 0.
   */
  private static TritonLoginFragment newInstance(int startWith) {
    TritonLoginFragment fragment = new TritonLoginFragment();
    Bundle args = new Bundle(1);
    args.putInt("startWith", startWith);
    fragment.setArguments(args);
    return fragment;
  }

  public void setClient(TritonClient client) {
    _client = client;
  }

  /**
   * Prefills the Facebook sign-up form and flips to it. It writes the views directly, so it only
   * works after onCreateView has run. Any gender other than "M", null included, checks the female
   * button, whose listener then unchecks male. An empty zip or birthday leaves the field's
   * existing text. The birthday is written in the "DOB: " form that doFacebookSubmit parses, so it
   * passes validation only as four, two and two digits, such as 1990-07-04.
   */
  public void showFacebookSignUpDialog(String fbId, String fbEmail, String fbGender, String zip, String fbBirthday) {
    // Kept for createFacebookMember in doFacebookSubmit, since the form has no fields for them.
    _facebookId = fbId;
    _facebookEmail = fbEmail;
    if (!TextUtils.isEmpty(zip)) {
      _facebookZipcode.setText(zip);
    }
    if ("M".equals(fbGender)) {
      _facebookMaleButton.setChecked(true);
    } else {
      _facebookFemaleButton.setChecked(true);
    }
    if (!TextUtils.isEmpty(fbBirthday)) {
      _facebookSetBirthdayButton.setText("DOB: " + fbBirthday);
    }
    _view.setDisplayedChild(3);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails fast with a descriptive ClassCastException when the host does not implement
    // TritonFeatureProvider.
    try {
      _provider = (TritonFeatureProvider)activity;
    } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
                + " must implement TritonFeatureProvider.");
    }
    // Read here; onCreateView then applies it to the freshly inflated flipper.
    _initialFlip = getArguments().getInt("startWith", 0);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    _view = (ViewFlipper)inflater.inflate(R.layout.fragment_triton_login, container, false);
    // Avoid passing touches to other views behind login
    _view.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
    _view.setDisplayedChild(_initialFlip);
    String siteName = null;
    if (_client != null) {
      siteName = _client.getSiteName();
    }
    // Falls back to an empty name so the receive-mail label never formats the text "null" when
    // there is no client or name.
    if (siteName == null) {
      siteName = "";
    }

    // Welcomes
    _view.findViewById(R.id.tritonWelcomeEmailButton).setOnClickListener(this);
    _view.findViewById(R.id.tritonWelcomeFacebookButton).setOnClickListener(this);
    _view.findViewById(R.id.tritonWelcomeRemindMeButton).setOnClickListener(this);
    _view.findViewById(R.id.tritonWelcomeJustListenButton).setOnClickListener(this);

    // Login
    _loginEmail = (EditText)_view.findViewById(R.id.tritonLoginEmail);
    _loginPassword = (EditText)_view.findViewById(R.id.tritonLoginPassword);
    _view.findViewById(R.id.tritonLoginLogInButton).setOnClickListener(this);
    _view.findViewById(R.id.tritonLoginForgotPassword).setOnClickListener(this);
    _view.findViewById(R.id.tritonLoginSignUpButton).setOnClickListener(this);

    // Email Sign-up
    _emailEmail = (EditText)_view.findViewById(R.id.tritonSignupEmailEmail);
    _emailPassword = (EditText)_view.findViewById(R.id.tritonSignupEmailPassword);
    _emailConfirmPassword = (EditText)_view.findViewById(R.id.tritonSignupEmailConfirmPassword);
    _emailZipcode = (EditText)_view.findViewById(R.id.tritonSignupEmailZipCode);
    _emailFemaleButton = (ToggleButton)_view.findViewById(R.id.tritonSignupEmailFemale);
    _emailMaleButton = (ToggleButton)_view.findViewById(R.id.tritonSignupEmailMale);
    // Toggle Sex
    CompoundButton.OnCheckedChangeListener emailToggleSex = new CompoundButton.OnCheckedChangeListener() {
      // Re-entrancy guard: setChecked on the other button fires this same listener, and the flag
      // turns that nested call into a no-op.
      private boolean forceCheck = false;
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!forceCheck) {
          forceCheck = true;
          if (buttonView == _emailFemaleButton) {
            // Keeps the pair opposite: checking female unchecks male, and unchecking female checks
            // male.
            _emailMaleButton.setChecked(!isChecked);
          } else {
            _emailFemaleButton.setChecked(!isChecked);
          }
          forceCheck = false;
        }
      }
    };
    // One listener instance serves both buttons so they share the same guard flag.
    _emailFemaleButton.setOnCheckedChangeListener(emailToggleSex);
    _emailMaleButton.setOnCheckedChangeListener(emailToggleSex);
    _emailReceiveNewsBox = (CheckBox)_view.findViewById(R.id.tritonSignupEmailReceiveNews);
    _emailReceiveNewsBox.setText(getString(R.string.triton_receive_mail_format, siteName));
    _emailSetBirthdayButton = (Button)_view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);
    _emailSetBirthdayButton.setOnClickListener(this);
    _view.findViewById(R.id.tritonSignupEmailSubmitButton).setOnClickListener(this);

    // Facebook Email-collection
    _facebookZipcode = (EditText)_view.findViewById(R.id.tritonSignupFacebookZipCode);
    _facebookFemaleButton = (ToggleButton)_view.findViewById(R.id.tritonSignupFacebookFemale);
    _facebookMaleButton = (ToggleButton)_view.findViewById(R.id.tritonSignupFacebookMale);
    // Toggle Sex
    CompoundButton.OnCheckedChangeListener facebookToggleSex = new CompoundButton.OnCheckedChangeListener() {
      // Same guard as the email pair, held separately so each pair has its own flag.
      private boolean forceCheck = false;
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!forceCheck) {
          forceCheck = true;
          if (buttonView == _facebookFemaleButton) {
            _facebookMaleButton.setChecked(!isChecked);
          } else {
            _facebookFemaleButton.setChecked(!isChecked);
          }
          forceCheck = false;
        }
      }
    };
    _facebookFemaleButton.setOnCheckedChangeListener(facebookToggleSex);
    _facebookMaleButton.setOnCheckedChangeListener(facebookToggleSex);
    _facebookReceiveNewsBox = (CheckBox)_view.findViewById(R.id.tritonSignupFacebookReceiveNews);
    _facebookReceiveNewsBox.setText(getString(R.string.triton_receive_mail_format, siteName));
    _facebookSetBirthdayButton = (Button)_view.findViewById(R.id.tritonSignupFacebookSetBirthdayButton);
    _facebookSetBirthdayButton.setOnClickListener(this);
    _view.findViewById(R.id.tritonSignupFacebookSubmitButton).setOnClickListener(this);
    _view.findViewById(R.id.tritonSignupFacebookCancelButton).setOnClickListener(this);
    return _view;
  }

  /**
   * Dispatches by view id. The moves from welcome to login and from login to sign-up stay inside
   * the flipper. Logins, sign-ups, reminders and password recovery go to _client. Most paths first
   * hide the soft keyboard, using whichever form field is at hand for its window token.
   */
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.tritonWelcomeEmailButton:
        _provider.tagEvent(R.string.localytics_triton_login_email, R.string.quantcast_triton_login_email);
        _view.setDisplayedChild(1);
        break;

      case R.id.tritonLoginSignUpButton:
        setImeVisibility(false, _loginEmail);
        _provider.tagEvent(R.string.localytics_triton_signup_email, R.string.quantcast_triton_signup_email);
        _view.setDisplayedChild(2);
        break;

      case R.id.tritonSignupEmailSubmitButton:
        setImeVisibility(false, _emailEmail);
        doEmailSubmit();
        break;

      case R.id.tritonSignupEmailSetBirthdayButton:
        doSetBirthday((Button)v);
        break;

      case R.id.tritonSignupFacebookSetBirthdayButton:
        doSetBirthday((Button)v);
        break;

      case R.id.tritonSignupFacebookCancelButton:
        setImeVisibility(false, _facebookZipcode);
        // A fragment opened on the welcome screen returns there. One opened directly on another
        // screen has no welcome to return to, so the client closes the login instead.
        if (_initialFlip == 0) {
          _view.setDisplayedChild(0);
        } else {
          _client.closeLogin();
        }
        break;

      case R.id.tritonWelcomeFacebookButton:
        _provider.tagEvent(R.string.localytics_triton_login_facebook, R.string.quantcast_triton_login_facebook);
        _client.facebookStartLogin();
        break;

      case R.id.tritonWelcomeRemindMeButton:
        _provider.tagEvent(R.string.localytics_triton_remind_me, R.string.quantcast_triton_remind_me);
        // The two welcome shortcuts differ only in the event tagged and the value passed to
        // remindLater.
        _client.remindLater(30);
        break;

      case R.id.tritonWelcomeJustListenButton:
        _provider.tagEvent(R.string.localytics_triton_just_listen, R.string.quantcast_triton_just_listen);
        _client.remindLater(60);
        break;

      case R.id.tritonSignupFacebookSubmitButton:
        setImeVisibility(false, _facebookZipcode);
        doFacebookSubmit();
        break;

      case R.id.tritonLoginLogInButton:
        setImeVisibility(false, _loginEmail);
        doLogIn();
        break;

      case R.id.tritonLoginForgotPassword:
        // Show forgot password
        setImeVisibility(false, _loginEmail);
        // Passes the email field itself, not its text, to the client.
        _client.showRecoverPassword(_loginEmail);
        break;
    }
  }

  /**
   * Opens a date picker seeded from the button's current "DOB: " text, or from today's date if the
   * text does not match. The picked date is written back onto the same button. The submit methods
   * later parse that label, so it is the only place the chosen date is kept.
   */
  private void doSetBirthday(final Button button) {
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    Pattern pattern = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");
    Matcher matcher = pattern.matcher(button.getText().toString());
    if (matcher.matches()) {
      try {
        year = Integer.parseInt(matcher.group(1));
        // The picker is given zero-based months, like Calendar.MONTH, and the listener adds one
        // back. "DOB: 1990-07-04" seeds 1990, 6, 4, and picking that date again writes the same
        // text.
        month = Integer.parseInt(matcher.group(2)) - 1;
        day = Integer.parseInt(matcher.group(3));
      } catch (NumberFormatException nfe) {
        Log.w(TAG, "NumberFormatException parsing DOB.");
      }
    }
    DatePickerFragment dialog = DatePickerFragment.newInstance(0, year, month, day);
    dialog.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
      @Override
      public void onDateSet(int year, int month, int day) {
        // Locale.US keeps the digits ASCII, so the \d patterns here and in the submit methods
        // match this text again. Zero padding gives the fixed two-digit month and day they
        // require.
        button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, (month + 1), day));
      }
    });
    dialog.show(getChildFragmentManager(), "dialog");
  }

  /**
   * Checks the email with TritonClient.validateEmail, then checks that a password was entered.
   * Only the first failure is shown, and the credentials reach the client only when both checks
   * pass.
   */
  private void doLogIn() {
    int alertMessage = 0;
    String email = _loginEmail.getText().toString();
    String password = _loginPassword.getText().toString();
    if (!TritonClient.validateEmail(email)) {
      alertMessage = R.string.triton_enter_valid_email;
    } else if (TextUtils.isEmpty(password)) {
      alertMessage = R.string.triton_enter_password;
    }
    if (alertMessage != 0) {
      AlertDialogFragment.newInstance(alertMessage, false).show(
          getChildFragmentManager(), "alert");
    } else {
      _client.verifyMemberCredentials(email, password);
    }
  }

  /**
   * Validates the zip and then the birthday, showing only the first failure. Gender comes from the
   * female button alone, so a pair with neither checked counts as "M". The form has no password
   * field, so a value from generateRandomPassword(8) is sent to createFacebookMember with the id
   * and email stored by showFacebookSignUpDialog.
   */
  private void doFacebookSubmit() {
    int alertMessage = 0;
    String gender;
    if (_facebookFemaleButton.isChecked()) {
      gender = "F";
    } else {
      gender = "M";
    }
    // Validate Zip
    String zip = _facebookZipcode.getText().toString();
    // Exactly five ASCII digits: "02134" passes, while "2134" and "02134-1234" fail.
    if (!Pattern.matches("^\\d{5}$", zip)) {
      alertMessage = R.string.triton_enter_valid_zip;
    }
    String mailings;
    if (_facebookReceiveNewsBox.isChecked()) {
      // The mailing flag is sent as the string "true" or "false", not as a boolean.
      mailings = "true";
    } else {
      mailings = "false";
    }
    String dob = _facebookSetBirthdayButton.getText().toString();
    Pattern pattern = Pattern.compile("^DOB: (\\d{4}-\\d{2}-\\d{2})$");
    Matcher matcher = pattern.matcher(dob);
    if (matcher.matches()) {
      // Group 1 drops the "DOB: " prefix, so "DOB: 1990-07-04" becomes "1990-07-04". A label the
      // picker never set does not match.
      dob = matcher.group(1);
    } else if (alertMessage == 0) {
      alertMessage = R.string.triton_enter_birthday;
    }
    if (alertMessage != 0) {
      AlertDialogFragment.newInstance(alertMessage, false).show(
          getChildFragmentManager(), "alert");
    } else {
      String password = _client.generateRandomPassword(8);
      _client.createFacebookMember(_facebookId, _facebookEmail, password, gender, zip, mailings, dob);
    }
  }

  /**
   * Runs its checks in the order email, password, confirmation, zip, birthday. Once alertMessage
   * is set, each later check is skipped, so the user sees one message at a time. Gender and the
   * mailing flag are read regardless, since they cannot fail.
   */
  private void doEmailSubmit() {
    int alertMessage = 0;
    String email = _emailEmail.getText().toString();
    if (!TritonClient.validateEmail(email)) {
      alertMessage = R.string.triton_enter_valid_email;
    }
    String password = _emailPassword.getText().toString();
    if (alertMessage == 0 && TextUtils.isEmpty(password)) {
      alertMessage = R.string.triton_enter_password;
    }
    String confirmPassword = _emailConfirmPassword.getText().toString();
    // Reached only when the password is non-empty, so a filled password with an empty confirmation
    // is reported as a mismatch.
    if (alertMessage == 0 && !password.equals(confirmPassword)) {
      alertMessage = R.string.triton_password_mismatch;
    }
    String gender;
    if (_emailFemaleButton.isChecked()) {
      gender = "F";
    } else {
      gender = "M";
    }
    String zip = _emailZipcode.getText().toString();
    if (alertMessage == 0 && !Pattern.matches("^\\d{5}$", zip)) {
      alertMessage = R.string.triton_enter_valid_zip;
    }
    String mailings;
    if (_emailReceiveNewsBox.isChecked()) {
      mailings = "true";
    } else {
      mailings = "false";
    }
    String dob = _emailSetBirthdayButton.getText().toString();
    Pattern pattern = Pattern.compile("^DOB: (\\d{4}-\\d{2}-\\d{2})$");
    Matcher matcher = pattern.matcher(dob);
    if (matcher.matches()) {
      dob = matcher.group(1);
    } else if (alertMessage == 0) {
      alertMessage = R.string.triton_enter_birthday;
    }
    if (alertMessage != 0) {
      AlertDialogFragment.newInstance(alertMessage, false).show(
          getChildFragmentManager(), "alert");
    } else {
      _client.createMember(email, password, gender, zip, mailings, dob);
    }
  }

  /**
   * Shows or hides the soft keyboard for the given view; hiding uses that view's window token.
   * Every caller in this class passes false. Nothing happens if the input method manager is
   * unavailable.
   */
  private void setImeVisibility(boolean isVisible, View view) {
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      if (isVisible) {
        imm.showSoftInput(view, 0);
      } else {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }
}
