package com.talvetix.app;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talvetix.utilslibrary.R;

/**
 * A ListFragment whose list-shown methods are overridden
 * to show and hide a specified "progress" view instead of the "list" view.
 */
public abstract class ListWithProgressFragment extends ListFragment
{
    private final int _layoutResourceId;           // id of the layout to use for this fragment
    private View _progressContainer;
    private View _listContainer;
    private TextView _emptyText;
    /**
     * Starts as true, so a first setListShown(true) changes no views and the containers keep the
     * visibility the layout gives them.
     */
    private boolean _listShown = true;


    public ListWithProgressFragment(int layoutResId)
    {
        _layoutResourceId = layoutResId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(_layoutResourceId, container, false);

        // Get standard views
        _progressContainer = root.findViewById(R.id.listProgressContainer);
        _listContainer = root.findViewById(R.id.listContainer);
        _emptyText = (TextView) root.findViewById(android.R.id.empty);

        return root;
    }   // onCreateView()


    /**
     * Control whether either the list or progress spinner is shown.
     *
     * @param shown
     */
    @Override
    public void setListShown(boolean shown)
    {
        setListShown(shown, true);
    }   // setListShown()


    /**
     * Control whether either the list or progress spinner is shown,
     * without a fade animation.
     *
     * @param shown
     */
    @Override
    public void setListShownNoAnimation(boolean shown)
    {
        setListShown(shown, false);
    }   // setListShownNoAnimation()


    /**
     * Control whether either the list or progress spinner is shown,
     * with optional fade animation.
     *
     * @param shown     Whether the list is shown instead of the progress spinner
     * @param animate   Whether to fade in.
     */
    private void setListShown(boolean shown, boolean animate)
    {
        // Calls that repeat the current state are ignored, so a running fade is not restarted.
        if (_listShown != shown)
        {
            _listShown = shown;
            if (shown)
            {
                if (animate)
                {
                    // Each container fades in the direction of the visibility set just below it.
                    _progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                    _listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                }
                _progressContainer.setVisibility(View.GONE);
                _listContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                if (animate)
                {
                    _progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                    _listContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                }
                _progressContainer.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the list's space in the layout while the
                // progress view shows.
                _listContainer.setVisibility(View.INVISIBLE);
            }
        }
    }   // setListShown()

}
