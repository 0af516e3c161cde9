/*
 * Shows a dialog that asks how the user wants to be alerted, by email, text or Twitter, together
 * with contact details and a name. newInstance stores the initial choice in the fragment
 * arguments, and onCreateDialog inflates the layout and fills the fields and radio buttons from
 * them. The view click handler unchecks the other buttons and matches the contact field's keyboard
 * to the choice. Pressing a dialog button reports the result to the listener set by setListener,
 * with NONE and nulls when the user declines.
 */
package com.talvetix.ldr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talvetix.weei.R;

public class LdrAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    public enum ContactType {
        NONE, EMAIL, TEXT, TWITTER
    }

    private LdrAlertDialogListener _listener;
    private EditText _contactField, _nameField;
    private RadioButton _emailButton, _textButton, _twitterButton;

    /**
     * contactType is stored by name and rebuilt with valueOf in onCreateDialog, so the choice
     * survives recreation of the fragment.
     */
    public static LdrAlertDialogFragment newInstance(ContactType contactType, String contactInfo, String name) {
        LdrAlertDialogFragment frag = new LdrAlertDialogFragment();
        Bundle args = new Bundle(3);
        args.putString("contactType", contactType.name());
        args.putString("contactInfo", contactInfo);
        args.putString("name", name);
        frag.setArguments(args);
        return frag;
    }

    public interface LdrAlertDialogListener {
        public void onComplete(LdrAlertDialogFragment fragment, ContactType contactType,
                               String contactInfo, String name);
    }

    /**
     * Not kept in the arguments, so it has to be set again after the fragment is recreated;
     * without it a button press just dismisses the dialog.
     */
    public void setListener(LdrAlertDialogListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get layout
        View layout = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_ldr_record, null);

        // parse arguments
        ContactType contactType = ContactType.EMAIL;
        // Defaults used only when no arguments were set, as when the fragment is built without
        // newInstance.
        String contactInfo = "", name = "";
        Bundle args = getArguments();
        if (args != null) {
            contactType = ContactType.valueOf(args.getString("contactType"));
            contactInfo = args.getString("contactInfo");
            name = args.getString("name");
        }

        // set contact
        _contactField = (EditText) layout.findViewById(R.id.contactField);
        _contactField.setText(contactInfo);

        // set name
        _nameField = (EditText) layout.findViewById(R.id.nameField);
        _nameField.setText(name);

        // configure buttons
        _emailButton = (RadioButton) layout.findViewById(R.id.emailButton);
        _emailButton.setOnClickListener(this);
        // NONE, as reported after a decline, also preselects email, so reopening after a decline
        // starts on email.
        _emailButton.setChecked(contactType == ContactType.EMAIL || contactType == ContactType.NONE);

        _textButton = (RadioButton) layout.findViewById(R.id.textButton);
        _textButton.setOnClickListener(this);
        if (contactType == ContactType.TEXT) {
            _textButton.setChecked(true);
            // Only the text and Twitter choices change the input type here; for email the field
            // keeps the type from the layout until the email button is clicked.
            _contactField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        _twitterButton = (RadioButton) layout.findViewById(R.id.twitterButton);
        _twitterButton.setOnClickListener(this);
        if (contactType == ContactType.TWITTER) {
            _twitterButton.setChecked(true);
            _contactField.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(layout)
            .setTitle(R.string.record_ldr_title)
            .setPositiveButton(R.string.record_ldr_alert_me, this)
            .setNegativeButton(R.string.record_ldr_no_thanks, this);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // The other buttons are unchecked by hand so only the clicked one stays checked; a click
        // on an already checked RadioButton leaves it checked, so the isChecked test passes for
        // the clicked button.
        switch (v.getId()) {
            case R.id.emailButton:
                if (_emailButton.isChecked()) {
                    _textButton.setChecked(false);
                    _twitterButton.setChecked(false);
                    _contactField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                }
                break;
            case R.id.textButton:
                if (_textButton.isChecked()) {
                    _emailButton.setChecked(false);
                    _twitterButton.setChecked(false);
                    _contactField.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                break;
            case R.id.twitterButton:
                if (_twitterButton.isChecked()) {
                    _emailButton.setChecked(false);
                    _textButton.setChecked(false);
                    _contactField.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (_listener != null) {
            // Any button other than the negative one counts as acceptance.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                _listener.onComplete(LdrAlertDialogFragment.this, ContactType.NONE, null, null);
            } else {
                _listener.onComplete(LdrAlertDialogFragment.this, getSelectedContactType(),
                        _contactField.getText().toString(), _nameField.getText().toString());
            }
        }
        else {
            // no listener, just close
            dismiss();
        }
    }

    /**
     * Checks email first, then text, then Twitter, so an accepted dialog with nothing checked
     * reports NONE.
     */
    private ContactType getSelectedContactType() {
        ContactType contactType = ContactType.NONE;
        if (_emailButton.isChecked()) {
            contactType = ContactType.EMAIL;
        } else if (_textButton.isChecked()) {
            contactType = ContactType.TEXT;
        } else if (_twitterButton.isChecked()) {
            contactType = ContactType.TWITTER;
        }
        return contactType;
    }

}
