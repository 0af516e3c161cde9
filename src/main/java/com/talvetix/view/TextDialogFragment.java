package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;

import com.talvetix.dialoglibrary.R;

/**
 * DialogFragment that shows a dialog to enter user defined text.
 * Configure by setting the fragment's arguments before showing.
 * Supports interaction with the callback using TextDialogFragmentListener.
 */
public class TextDialogFragment extends DialogFragment
{
    /**
     * Listener that receives events that occur with a TextDialogFragment instance.
     */
    private TextDialogFragmentListener _listener;
    /**
     * Configurator that receives configuration of a TextDialogFragment instance.
     */
    private TextDialogConfigurator _configurator;
    /**
     * EditText in which the user can input text.
     */
    private EditText _textField;

    public void setTextDialogFragmentListener(TextDialogFragmentListener listener)
    {
        _listener = listener;
    }

    /**
     * Set before showing; the configurator runs when the dialog is created.
     */
    public void setTextDialogConfigurator(TextDialogConfigurator configurator)
    {
        _configurator = configurator;
    }

    /**
     * @inheritDoc
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        Context context;
        Bundle arguments;
        LayoutInflater inflater;

        // Keys read: "title" or "titleString", "message", "pos", "neg" and "ssi". Arguments must
        // be set before showing.
        arguments = getArguments();

        if (getTheme() == 0)
        {
            context = getContext();
        }
        else
        {
            context = new ContextThemeWrapper(getContext(), getTheme());
        }
        inflater = LayoutInflater.from(context);

        _textField = (EditText)inflater.inflate(R.layout.dialog_fragment_text, null);

        // Runs before the field is placed in the dialog, so the configurator can set hint, input
        // type or initial text.
        if (_configurator != null)
        {
            _configurator.onConfigureTextDialog(this, _textField);
        }

        // Button labels fall back to the system Cancel and OK strings when no resource is given.
        builder = new AlertDialog.Builder(context).setView(_textField).setNegativeButton(arguments.containsKey("neg") ? arguments.getInt("neg") : android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // A button click dismisses rather than cancels, so onCancel does not also fire
                // here and the listener hears one cancellation.
                if (_listener != null)
                {
                    _listener.onTextDialogCancelled(TextDialogFragment.this);
                }
            }
        }).setPositiveButton(arguments.containsKey("pos") ? arguments.getInt("pos") : android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (_listener != null)
                {
                    // Text is read at click time, so it reflects the final input.
                    _listener.onTextDialogComplete(TextDialogFragment.this, _textField.getText().toString());
                }
            }
        });

        // A title resource takes precedence over a title string.
        if (arguments.containsKey("title"))
        {
            builder.setTitle(arguments.getInt("title"));
        }
        else if (arguments.containsKey("titleString"))
        {
            builder.setTitle(arguments.getString("titleString"));
        }

        if (arguments.containsKey("message"))
        {
            builder.setMessage(arguments.getInt("message"));
        }

        dialog = builder.create();

        // A missing "ssi" key reads as false, so the keyboard is only forced open on request.
        if (arguments.getBoolean("ssi") && dialog.getWindow() != null)
        {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return dialog;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        if (_listener != null)
        {
            _listener.onTextDialogCancelled(this);
        }
    }
    
    /**
     * Provides configuration to be done on the text dialog fragment.
     */
    public interface TextDialogConfigurator
    {
        /**
         * Provides configuration to be done on the text dialog fragment.
         * @param dialogFragment TextDialogFragment to be configured.
         * @param textField EditText in which the user can input text.
         */
        void onConfigureTextDialog(TextDialogFragment dialogFragment, EditText textField);
    }

    /**
     * Implemented by any potential listeners for events that occur with a TextDialogFragment instance.
     */
    public interface TextDialogFragmentListener
    {
        /**
         * Called when the user has completed his input in a text dialog.
         * @param fragment Text dialog the user completed input.
         * @param userInput Text that the user input.
         */
        void onTextDialogComplete(TextDialogFragment fragment, String userInput);

        /**
         * Called when the user cancels a text dialog.
         * @param fragment Text dialog the user cancelled.
         */
        void onTextDialogCancelled(TextDialogFragment fragment);
    }
}
