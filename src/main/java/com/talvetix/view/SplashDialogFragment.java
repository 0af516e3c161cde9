package com.talvetix.view;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.dialoglibrary.R;

/**
 * DialogFragment that displays a splash dialog on launch.
 * Use by calling via newInstance() and appropriately configuring the fragment before showing.
 */
public class SplashDialogFragment extends DialogFragment
{
    /**
     * Use this newInstance() to create an instance of this fragment.
     * This allows for the overlay's parameters to be provided in the newly-created instance.
     * @param imageResourceId Image to display in the middle of the overlay.
     * @param backgroundColor Color to use for the overlay's background.
     * @param loadingTextColor Color to use for the loading text.
     * @return SplashDialogFragment instance initialized with the provided arguments.
     */
    public static SplashDialogFragment newInstance(int imageResourceId, int backgroundColor, int loadingTextColor)
    {
        SplashDialogFragment fragment;
        Bundle extras;

        // newInstance always stores all three keys, so onCreateView then takes the loading text
        // and image resource branches.
        fragment = new SplashDialogFragment();

        extras = new Bundle(3);
        extras.putInt("backgroundColor", backgroundColor);
        extras.putInt("imageResource", imageResourceId);
        extras.putInt("loadingColor", loadingTextColor);
        fragment.setArguments(extras);

        return fragment;
    }

    /**
     * @inheritDoc
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        int theme;

        super.onCreate(savedInstanceState);

        // API 18 and up gets light Holo fullscreen, API 11 to 17 dark Holo fullscreen, older
        // versions the light pre-Holo fullscreen theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            theme = android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            theme = android.R.style.Theme_Holo_NoActionBar_Fullscreen;
        }
        else
        {
            theme = android.R.style.Theme_Light_NoTitleBar_Fullscreen;
        }

        setStyle(DialogFragment.STYLE_NO_INPUT, theme);
        // Back press and outside touches cannot dismiss the splash; it must be dismissed from
        // code.
        setCancelable(false);
    }

    /**
     *  @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle extras;
        View view;

        // Arguments must be set; these keys are read without a null check.
        extras = getArguments();

        // The presence of the loading colour key selects the layout with loading text.
        if (extras.containsKey("loadingColor"))
        {
            // Create an overlay view with loading text.
            view = inflater.inflate(R.layout.dialog_splash_loading, container, false);

            // Style the text in the overlay view.
            ((TextView)view.findViewById(R.id.dialogSplashLoading)).setTextColor(extras.getInt("loadingColor"));
        }
        else
        {
            // Create an overlay view without text.
            view = inflater.inflate(R.layout.dialog_splash, container, false);
        }

        // Disable click through to the parent activity so that the dialog is exclusive.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            // Consumes every touch event on the overlay.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Always return true to prevent other views from receiving the touch event.
                return true;
            }
        });

        // Color the background of the overlay.
        view.setBackgroundColor(extras.getInt("backgroundColor"));

        // Display an image or other drawable in the middle of the overlay.
        if (extras.containsKey("imageResource"))
        {
            ((ImageView)view.findViewById(R.id.splashImage)).setImageResource(extras.getInt("imageResource"));
        }
        else
        {
            // Without an image resource, the hosting activity must supply the drawable.
            try
            {
                ((ImageView)view.findViewById(R.id.splashImage)).setImageDrawable(((SplashDialogFragmentDrawableProvider)getActivity()).getSplashDialogFragmentDrawable());
            }
            catch (ClassCastException exception)
            {
                // Rethrown with a message naming the activity so the missing interface is clear.
                throw new ClassCastException(getActivity().toString() + " must implement SplashDialogFragmentDrawableProvider.");
            }
        }

        return view;
    }

    @Override
    public void onStart()
    {
        Dialog dialog;

        super.onStart();

        dialog = getDialog();
        // getDialog() is null when the fragment is not shown as a dialog, and the window may be
        // null, so both are checked.
        if (dialog != null && dialog.getWindow() != null)
        {
            dialog.getWindow().setWindowAnimations(R.style.SplashDialogAnimationStyle);
        }
    }

    /**
     * Provides the drawable shown in the splash image when no image resource is given.
     */
    public interface SplashDialogFragmentDrawableProvider
    {
        /**
         * Provides the drawable shown in the splash image.
         * @return Drawable to show in the splash image.
         */
        Drawable getSplashDialogFragmentDrawable();
    }
}
