package com.talvetix.weei;

import android.support.v4.app.DialogFragment;

/**
 * The dialog of the app's own (X-app) pre-roll, which the player dismisses once that ad closes.
 */
public class PrerollXappDialogFragment extends DialogFragment {
}
