/*
 * Shows a list in an alert dialog in one of three modes chosen by arguments: multi-choice with
 * checkboxes, single-choice with radio buttons, or a plain list. newInstance stores only the
 * title, items and showCancel; the mode flags, checked state, message and a text title must be
 * added to the arguments by the caller. onCreateDialog records the mode and selection in fields,
 * and the two onClick methods use them to route results. Picks go to ListDialogFragmentListener,
 * checked sets go to the multi-choice listener, and the cancel button or a cancellation goes to
 * ListDialogCancelListener.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

public class ListDialogFragment extends DialogFragment
implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	
	public static ListDialogFragment newInstance(int titleResource, String[] items, boolean showCancel) {
		ListDialogFragment alert = new ListDialogFragment();
		Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putStringArray("items", items);
		args.putBoolean("showCancel", showCancel);
		alert.setArguments(args);
		return alert;
	}
	
	private boolean _isSingleChoice;
	private boolean _isMultiChoice;
    private boolean _closeOnSelection;
	private ListDialogFragmentListener _listener;
	private ListDialogFragmentMultiChoiceListener _multiChoiceListener;
	private ListDialogCancelListener _cancelListener;
	/**
	 * Indices of checked items in multi-choice mode, in the order they were checked; this same
	 * list object is handed to the listener.
	 */
	private ArrayList<Integer> _selectedItems;
	/**
	 * Index of the checked row in single-choice mode, updated on every tap.
	 */
	private int _selectedItem;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
        _isMultiChoice = args.getBoolean("multiChoice", false);
        _isSingleChoice = args.getBoolean("singleChoice", false);
		int titleResource = args.getInt("titleResource");
		int messageResource = args.getInt("messageResource");

        Context context = getTheme() == 0 ? getContext() : new ContextThemeWrapper(getContext(), getTheme());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (_isMultiChoice) {
			boolean[] checkedItems = args.getBooleanArray("checkedItems");
			String[] items = args.getStringArray("items");
			_selectedItems = new ArrayList<Integer>(items != null ? items.length : 0);
			// Seeds the selection from the initial checks, so an unchanged dialog still reports
			// them; for example, [false, true, true] gives [1, 2].
			if (checkedItems != null) {
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						_selectedItems.add(i);
					}
				}
			}

			builder.setMultiChoiceItems(items, checkedItems, this)
        	.setPositiveButton(android.R.string.ok, this);
		} else if (_isSingleChoice) {
			// A missing key yields 0, which preselects the first item; -1 would leave no item
			// checked.
			_selectedItem = args.getInt("checkedItem");
            _closeOnSelection = args.getBoolean("closeOnSelection");
			builder.setSingleChoiceItems(args.getStringArray("items"), _selectedItem,
                    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_selectedItem = which;
                    // With closeOnSelection, the tap itself reports the choice and dismisses;
                    // without it, the choice is only recorded and is reported when OK is pressed.
                    if (_closeOnSelection) {
                        if (_listener != null) {
						    _listener.onListItemSelected(ListDialogFragment.this, which);
                        }
                        dismiss();
                    }
				}
			});
            if (!_closeOnSelection) {
                builder.setPositiveButton(android.R.string.ok, this);
            }
		} else {
			// Plain mode: tapping a row reaches onClick with that row's index as which.
			builder.setItems(args.getStringArray("items"), this);
		}

		// A title resource beats a title string, and the message below follows the same rule.
		if (titleResource != 0) {
			builder.setTitle(titleResource);
		} else if (args.containsKey("title")) {
			builder.setTitle(args.getString("title"));
		}

		if (messageResource != 0) {
			builder.setMessage(messageResource);
		} else if (args.containsKey("message")) {
			builder.setMessage(args.getString("message"));
		}

		if (args.getBoolean("showCancel")) {
			builder.setNegativeButton(android.R.string.cancel, this);
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Calls super first so DialogFragment's own cancel handling runs before the listener.
		super.onCancel(dialog);
		if (_cancelListener != null) {
			_cancelListener.onCancel(this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cancel button and a cancellation both reach the same onCancel callback, so a
		// listener cannot tell them apart.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (_cancelListener != null) {
				_cancelListener.onCancel(this);
			}
		} else if (_isMultiChoice) {
			// Here which is the OK button, so the result comes from the tracked selection list
			// rather than from which.
			if (_multiChoiceListener != null) {
				_multiChoiceListener.onListItemsSelected(ListDialogFragment.this, _selectedItems);
			}
		} else if (_isSingleChoice) {
			// Used only when OK is pressed without closeOnSelection; the last tapped row is
			// reported.
			if (_listener != null) {
				_listener.onListItemSelected(ListDialogFragment.this, _selectedItem);
			}
		} else {
			// Plain list: which is the index of the tapped row.
			if (_listener != null) {
				_listener.onListItemSelected(ListDialogFragment.this, which);
			}
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			_selectedItems.add(which);
		} else {
			// Boxing which makes remove match by value; for example, remove(2) with an int would
			// delete the element at position 2, not the index 2.
			_selectedItems.remove(Integer.valueOf(which));
		}
	}

	public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
		_listener = listener;
	}

	public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
		_multiChoiceListener = listener;
	}

	public void setListDialogCancelListener(ListDialogCancelListener listener) {
		_cancelListener = listener;
	}

	public interface ListDialogCancelListener {
		public void onCancel(ListDialogFragment dialog);
	}

	public interface ListDialogFragmentListener {
		public void onListItemSelected(ListDialogFragment dialog, int which);
	}

	public interface ListDialogFragmentMultiChoiceListener {
		public void onListItemsSelected(ListDialogFragment dialog, List<Integer> selectedItems);
	}

}
