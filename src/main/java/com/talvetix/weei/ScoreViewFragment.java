/*
 * Shows a row of game scores that is rebuilt each time the fragment starts. onStart queues a
 * scores-feed request on the activity's shared request queue, and onResponse replaces the game
 * views with the result. The activity must implement IAppFeatureProvider, which supplies the queue
 * and opens the page of a tapped game. Each request is tagged with the fragment so that onStop can
 * cancel any that are still pending.
 */
package com.talvetix.weei;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talvetix.datatype.GameScore;

import java.util.List;

/**
 * A scroller of game scores from the scores feed: both teams with their scores, and the game's
 * time, or its status once it has none. Only one sport's games when a sport is given. A game with
 * a link opens its page when tapped.
 */
public class ScoreViewFragment extends Fragment implements Response.Listener<List<GameScore>>, Response.ErrorListener {

	private static final String TAG = ScoreViewFragment.class.getSimpleName();

	private IAppFeatureProvider _provider;
	private ViewGroup _games;

	/**
	 * The sport travels in the arguments, so it is still there when the fragment is recreated; a
	 * null sport shows every game.
	 */
	public static ScoreViewFragment newInstance(String sport) {
		ScoreViewFragment fragment = new ScoreViewFragment();
		Bundle args = new Bundle(1);
		args.putString("sport", sport);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is checked at attach time, so a host without the interface fails at once
			// with a message naming it, not later in onStart.
			_provider = (IAppFeatureProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IAppFeatureProvider.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_score_view, container, false);
		_games = (ViewGroup) view.findViewById(R.id.scoreViewGames);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		GameScore.GameScoreRequest request = new GameScore.GameScoreRequest(getString(R.string.settings_scores_feed), this, this);
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling by the tag set in onStart keeps a late response from touching the views after
		// the fragment has stopped.
		_provider.getRequestQueue().cancelAll(this);
	}

	@Override
	public void onResponse(List<GameScore> scores) {
		String sport = getArguments() == null ? null : getArguments().getString("sport");
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Clears the previous load's rows, since onStart fetches again after every stop.
		_games.removeAllViews();
		for (GameScore score : scores) {
			// The match ignores case, so a sport argument of "nfl" selects games whose sport is
			// "NFL".
			if (sport == null || sport.equalsIgnoreCase(score.getSport())) {
				TextView game = (TextView) inflater.inflate(R.layout.score_view_item, _games, false);
				game.setText(getString(R.string.score_view_format, score.getVisitingTeam(), score.getVisitingScore(),
						score.getHomeTeam(), score.getHomeScore(),
						TextUtils.isEmpty(score.getTime()) ? score.getStatus() : score.getTime()));
				// Copied to a final local so the click listener below can capture it; a game
				// without a link gets no listener.
				final String link = score.getLink();
				if (!TextUtils.isEmpty(link)) {
					// opens the game's page the way the scores page's own game links do
					game.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							_provider.showSubFragment(ScoresWebFragment.newInstance(link), "scores web");
						}
					});
				}
				_games.addView(game);
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed load only logs, and the rows from any earlier load stay as they were.
		Log.e(TAG, "Error loading scores: " + error.getMessage(), error);
	}
}
