/*
 * Builds a themed alert dialog entirely from fragment arguments, so the framework can rebuild it
 * from the same Bundle. The static factories store either resource IDs or strings. onCreateDialog
 * reads them back, prefers strings over resources and wires the buttons. Button clicks go to
 * AlertDialogFragmentListener, while back press or outside-touch cancellation goes to
 * AlertDialogFragmentCancelListener. Listeners are plain fields, not arguments, so they are null
 * after the fragment is recreated and must be set again.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

public class AlertDialogFragment extends DialogFragment {

	/**
	 * A title resource of 0 means no title, because onCreateDialog only applies a nonzero title
	 * resource.
	 */
	public static AlertDialogFragment newInstance(int messageResource, boolean showCancel) {
		return newInstance(0, messageResource, showCancel);
	}

	public static AlertDialogFragment newInstance(int titleResource, int messageResource, boolean showCancel) {
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putInt("messageResource", messageResource);
		args.putBoolean("showCancel", showCancel);
		alert.setArguments(args);
		return alert;
	}
	
	/**
	 * A null title leaves the dialog untitled: the title resource key is absent here, so getInt
	 * yields 0 and no resource title is used either.
	 */
	public static AlertDialogFragment newInstance(String message, boolean showCancel) {
		return newInstance(null, message, showCancel);
	}
	
	public static AlertDialogFragment newInstance(String title, String message, boolean showCancel) {
		AlertDialogFragment alert = new AlertDialogFragment();
		Bundle args = new Bundle(3);
		args.putString("titleString", title);
		args.putString("messageString", message);
		args.putBoolean("showCancel", showCancel);
		alert.setArguments(args);
		return alert;
	}
	
	private AlertDialogFragmentListener _listener;
	private AlertDialogFragmentCancelListener _cancelListener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int titleResource = args.getInt("titleResource");
		String titleString = args.getString("titleString");
		int messageResource = args.getInt("messageResource");
		String messageString = args.getString("messageString");
		boolean showCancel = args.getBoolean("showCancel");
        // Neither factory stores this key, so OK applies unless a caller adds the key to the
        // arguments; a stored 0 is also mapped back to OK on the next line.
        int positiveResource = args.getInt("positiveResource", android.R.string.ok);
        positiveResource = positiveResource != 0 ? positiveResource: android.R.string.ok;

        // Wraps the context in the fragment's theme when setStyle supplied one, so the builder
        // inflates with that style.
        Context context = getTheme() == 0 ? getContext() : new ContextThemeWrapper(getContext(), getTheme());
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setPositiveButton(positiveResource, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With a listener set, the listener decides what follows and dismiss is not called
				// here; without one, the fragment dismisses itself.
				if (_listener != null) {
					_listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
				} else {
					dismiss();
				}
			}
		});

		// A string from the String factories wins; the int factories leave it null, so the
		// resource is used only if it is nonzero.
		if (titleString != null) {
			builder.setTitle(titleString);
		} else if (titleResource != 0){
			builder.setTitle(titleResource); 
		}
		
		if (messageString != null) {
			builder.setMessage(messageString);
		} else if (messageResource != 0){
			builder.setMessage(messageResource);
		}
		
		if (showCancel) {
            int negativeResource = args.getInt("negativeResource", android.R.string.cancel);
            builder.setNegativeButton(negativeResource, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (_listener != null) {
						_listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
					} else {
						dismiss();
					}
				}
			});
		}	
		
		return builder.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (_cancelListener != null) {
			_cancelListener.onCancelled(this);
		}
	}	
	
	public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
		_listener = listener;
	}

	public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
		_cancelListener = listener;
	}
	
	public interface AlertDialogFragmentListener {
		public void onAlertDialogPositiveButton(AlertDialogFragment dialog);
		public void onAlertDialogNegativeButton(AlertDialogFragment dialog);
	}
	
	public interface AlertDialogFragmentCancelListener {
		public void onCancelled(AlertDialogFragment dialog);
	}


}
