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
import android.widget.ProgressBar;

import com.talvetix.dialoglibrary.R;

/**
 * Dialog fragment to display a progress bar.
 */
public class ProgressDialogFragment extends DialogFragment
{
    /**
     * Cached so values set before the dialog exists are applied when the progress bar is inflated.
     */
    private int _max;
    private int _progress;
    private boolean _isIndeterminate;
    private ProgressBar _progressBar;
    private ProgressDialogFragmentListener _listener;

    public ProgressDialogFragment()
    {
        // Matches ProgressBar's own default range of 0 to 100.
        _max = 100;
        _progress = 0;
        _isIndeterminate = false;
    }

    /**
     * Creates a new instance of ProgressDialogFragment that may be used to present itself.
     * @param title Title shown for the dialog.
     * @return ProgressDialogFragment newly instantiated.
     */
    public static ProgressDialogFragment newInstance(int title)
    {
        Bundle args;
        ProgressDialogFragment fragment;

        fragment = new ProgressDialogFragment();

        // The title resource id lives in the arguments so it survives fragment recreation;
        // onCreateDialog reads it back.
        args = new Bundle(1);
        args.putInt("title", title);
        fragment.setArguments(args);

        return fragment;
    }

    public void setProgressDialogFragmentListener(ProgressDialogFragmentListener listener)
    {
        _listener = listener;
    }

    /**
     * Sets the maximum value on the progress bar.
     * @param max Maximum to set.
     */
    public void setMax(int max)
    {
        // Before onCreateDialog there is no progress bar, so the value is only stored.
        _max = max;

        if (_progressBar != null)
        {
            _progressBar.setMax(max);
        }
    }

    /**
     * Updates the progress bar with the new progress.
     * @param progress Progress to set.
     */
    public void setProgress(int progress)
    {
        _progress = progress;

        if (_progressBar != null)
        {
            _progressBar.setProgress(progress);
        }
    }

    /**
     * Sets whether the progress bar should displays its indeterminate progress spinner.
     * @param isIndeterminate Whether the progress bar should display indeterminate progress.
     */
    public void setIndeterminate(boolean isIndeterminate)
    {
        _isIndeterminate = isIndeterminate;

        if (_progressBar != null)
        {
            _progressBar.setIndeterminate(isIndeterminate);
        }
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
        LayoutInflater inflater;

        // Theme 0 means no style was set, so the fragment's own context is used unwrapped.
        if (getTheme() == 0)
        {
            context = getContext();
        }
        else
        {
            context = new ContextThemeWrapper(getContext(), getTheme());
        }
        inflater = LayoutInflater.from(context);
        // Inflated without a parent because it becomes the dialog's whole content view.
        _progressBar = (ProgressBar)inflater.inflate(R.layout.dialog_fragment_progress, null);
        // Max is set before progress because ProgressBar clamps progress to max; with max 500 and
        // progress 250, the reverse order would leave 100.
        _progressBar.setMax(_max);
        _progressBar.setProgress(_progress);
        _progressBar.setIndeterminate(_isIndeterminate);
        builder = new AlertDialog.Builder(context).setView(_progressBar).setTitle(getArguments().getInt("title"));

        dialog = builder.create();

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Only back press or an outside touch reaches here; dismiss() does not.
        if (_listener != null)
        {
            _listener.onCancelled(this);
        }
    }

    /**
     * Interface definition for a callback to be invoked when something happens to the ProgressDialogFragment instance.
     */
    public interface ProgressDialogFragmentListener
    {
        /**
         * Called when the progress dialog has been cancelled.
         * @param fragment Progress dialog that was cancelled.
         */
        void onCancelled(ProgressDialogFragment fragment);
    }
}
