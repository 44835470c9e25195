/*
 * Shows the standings of the tournament stored in Configuration, as a list whose first row is a
 * header. Each load goes through startRefresh, which destroys loader 100 and creates it again so
 * that a fresh GetRankingTask runs for the current tournamentId. onLoadFinished shows an error, an
 * empty notice or the table, then destroys the loader. When no tournament is configured, the
 * button opens ActivityPickTournament instead. onResume reloads whenever the configured id differs
 * from the one shown. Pull-to-refresh and the retry button both lead to startRefresh.
 */
package com.ixtetra.fipavpiacenza;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.ui.ListViewSwipeRefreshLayout;

import java.util.List;

public class FragmentRanking extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Ranking>, SwipeRefreshLayout.OnRefreshListener {

	private static final String TAG = "RankingFragment";

	/**
	 * Request code for the picker. A newly chosen tournament is picked up by onResume comparing
	 * the configured id with tournamentId.
	 */
	private static final int TOURNAMENTS_REQUEST_CODE = 0;
	private static final int GET_RANKING_LOADER_ID = 100;

	/**
	 * The last task built in onCreateLoader, returned from it as the loader.
	 */
	private GetRankingTask loader = null;

	/**
	 * The last delivered result, null after a failed load.
	 */
	private Ranking ranking;

	/**
	 * Id of the tournament being shown or loaded. onResume compares it with the configured id, and
	 * onCreateLoader passes it to the task.
	 */
	private String tournamentId;

	private ListView rankingTable;
	private RankingAdapter rankingAdapter;
	private Button button;
	private TextView progressMsgView;
	private TextView tournamentNameView;
	private ProgressBar progressBar;
	private ListViewSwipeRefreshLayout refreshLayout;

	/**
	 * Optional outer swipe layout, set from outside. The ranking list is registered with it in
	 * onActivityCreated only if it was set before then.
	 */
	private DoubleListSwipeLayout parentRefreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ranking, container,
				false);

		refreshLayout = (ListViewSwipeRefreshLayout) view
				.findViewById(R.id.refresh_layout);
		Configuration config = Configuration.getInstance(getActivity()
				.getApplicationContext());
		List<Integer> colors = config.getRefreshColors();
		// The refresh colors are applied only when exactly four are configured. Any other count
		// keeps the default scheme.
		if ((colors != null) && (colors.size() == 4)) {
			final int color1 = colors.get(0);
			final int color2 = colors.get(1);
			final int color3 = colors.get(2);
			final int color4 = colors.get(3);
			refreshLayout.setColorSchemeColors(color1, color2, color3, color4);
		}

		progressMsgView = (TextView) view.findViewById(R.id.progress_msg);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		rankingTable = (ListView) view.findViewById(R.id.ranking_table);
		tournamentNameView = (TextView) view.findViewById(R.id.tournament_name);
		refreshLayout.setListView(rankingTable);
		refreshLayout.setOnRefreshListener(this);
		button = (Button) view.findViewById(R.id.retry_button);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rankingTable.setVisibility(View.GONE);
		button.setVisibility(View.GONE);
		button.setOnClickListener(new FragmentRanking.OnRetryListener());
		// The adapter outlives the view and is reused on later calls. A null ranking gives a count
		// of 1, so only the header row shows.
		if (rankingAdapter == null) {
			rankingAdapter = new RankingAdapter(ranking);
		}
		rankingTable.setAdapter(rankingAdapter);
		if (parentRefreshLayout != null) {
			parentRefreshLayout.addListView(rankingTable);
		}
		Configuration appConfig = Configuration.getInstance(getActivity()
				.getApplicationContext());
		String myTournamentId = appConfig.getMyTournamentId();
		// Nothing to load yet, so the button is repurposed to open the picker, replacing the retry
		// listener set just above. onLoadFinished sets the retry listener again on failure.
		if ((myTournamentId == null) || (myTournamentId.length() == 0)) {
			rankingTable.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			progressMsgView.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			progressMsgView.setText(R.string.no_tournament_selected);
			button.setText(R.string.choose_your_tournament);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent activity = new Intent(getActivity(),
							ActivityPickTournament.class);
					startActivityForResult(activity, TOURNAMENTS_REQUEST_CODE);
				}
			});
		} else {
			setTournamentId(myTournamentId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration appConfig = Configuration.getInstance(getActivity()
				.getApplicationContext());
		String myTournamentId = appConfig.getMyTournamentId();
		// Reloads only when the configured id differs from the one currently shown. A null or
		// empty configured id leaves the current ranking as it is.
		if ((myTournamentId != null) && (myTournamentId.length() > 0) && !myTournamentId.equals(tournamentId)) {
			setTournamentId(myTournamentId);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ranking_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		if (item.getItemId() == R.id.menu_ranking_choose_tournament) {
			Intent activity = new Intent(getActivity(),
					ActivityPickTournament.class);
			startActivityForResult(activity, TOURNAMENTS_REQUEST_CODE);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onRefresh() {
		startRefresh();
	}

	@Override
	public void onDestroy() {
		cleanLoaderManager();
		super.onDestroy();
	}

	public void setParentSwipeLayout(DoubleListSwipeLayout parentSwipeLayout) {
		parentRefreshLayout = parentSwipeLayout;
	}

	/**
	 * Stores the id, but loads only while attached to an activity. When not attached,
	 * onActivityCreated later sets the id again from Configuration.
	 */
	public void setTournamentId(String tournamentId) {
		this.tournamentId = tournamentId;
		if (getActivity() != null) {
			startRefresh();
		}
	}

	private void startRefresh() {
		// Needs the view to exist and the fragment to be attached, since it uses the views and
		// getActivity().
		rankingTable.setVisibility(View.GONE);
		progressMsgView.setVisibility(View.VISIBLE);
		progressMsgView.setText(R.string.loading_ranking_in_progress);
		progressBar.setVisibility(View.VISIBLE);
		// Destroying first makes initLoader call onCreateLoader again with the current
		// tournamentId. Otherwise it would return the existing loader and its old result.
		cleanLoaderManager();
		getActivity().getSupportLoaderManager().initLoader(
				GET_RANKING_LOADER_ID, null, this);
	}

	private void cleanLoaderManager() {
		getActivity().getSupportLoaderManager().destroyLoader(
				GET_RANKING_LOADER_ID);
	}

	@Override
	public Loader<Ranking> onCreateLoader(int id, Bundle args) {
		if (id == GET_RANKING_LOADER_ID) {
			loader = new GetRankingTask(getActivity().getApplicationContext(),
					true);
			// With a null id the task keeps its own default tournament.
			if (tournamentId != null) {
				loader.setTournamentId(tournamentId);
			}
		}
		if (loader != null) {
			loader.forceLoad();
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Ranking> arg0, final Ranking ranking) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					// Stops the pull-to-refresh indicator in every outcome, including failure.
					refreshLayout.setRefreshing(false);
					FragmentRanking.this.ranking = ranking;
					progressBar.setVisibility(View.GONE);
					if (ranking == null) {
						progressMsgView.setText(getActivity().getString(
								R.string.error_loading_ranking));
						button.setText(R.string.retry_loading);
						button.setOnClickListener(new FragmentRanking.OnRetryListener());
						button.setVisibility(View.VISIBLE);
						rankingTable.setVisibility(View.GONE);
					} else {
						// For an empty ranking, the button is shown with whatever label and
						// listener it currently has.
						if (ranking.getRanking().size() == 0) {
							progressMsgView.setText(getActivity().getString(
									R.string.ranking_not_available));
							button.setVisibility(View.VISIBLE);
							rankingTable.setVisibility(View.GONE);
						} else {
							Log.debug(TAG,
									"onLoadFinished(): done loading!");
							progressMsgView.setVisibility(View.GONE);
							button.setVisibility(View.GONE);
							rankingAdapter.setRanking(ranking);
							rankingAdapter.notifyDataSetChanged();
							Configuration config = Configuration
									.getInstance(getActivity()
											.getApplicationContext());
							// The title comes from the configured tournament name, not from the
							// loaded ranking.
							tournamentNameView.setText(config
									.getMyTournamentName());
							rankingTable.setVisibility(View.VISIBLE);
						}
					}
					// Dropping the finished loader means the next startRefresh, or a recreated
					// fragment, cannot be handed this result again.
					cleanLoaderManager();
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Ranking> loader) {
		Log.debug(TAG, "onLoaderReset(): done loading!");
	}

	private class RankingAdapter extends BaseAdapter {

		private Ranking ranking;

		/**
		 * The initial ranking may be null. getCount then reports only the header row.
		 */
		public RankingAdapter(Ranking initialRanking) {
			ranking = initialRanking;
		}

		public void setRanking(Ranking ranking) {
			this.ranking = ranking;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getCount() {
			// one extra row for the header
			return (ranking != null ? ((ranking.getRanking() != null) ? ranking
					.getRanking().size() : 0) : 0) + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 is the header, so the list index is shifted by one. For example, position
			// 3 returns the team at index 2.
			return position == 0 ? null : ranking.getRanking()
					.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup container) {
			View ret;
			if (reuseView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				ret = inflater.inflate(R.layout.view_ranking_row, null);
			} else {
				ret = reuseView;
			}

			TextView teamNameView = (TextView) ret.findViewById(R.id.team_name);
			TextView teamPointsView = (TextView) ret
					.findViewById(R.id.team_points);
			TextView teamPlayedView = (TextView) ret
					.findViewById(R.id.team_played);

			String teamName;
			String teamPoints;
			String teamPlayed;

			int style;

			// The typeface is set on every bind because rows are recycled. A recycled header would
			// otherwise stay bold on a team row.
			if (position == 0) {
				teamName = getActivity().getString(
						R.string.ranking_table_team_name_header);
				teamPoints = getActivity().getString(
						R.string.ranking_table_team_points_header);
				teamPlayed = getActivity().getString(
						R.string.ranking_table_team_played_header);
				style = Typeface.BOLD;
			} else {
				style = Typeface.NORMAL;
				List<Team> teamsList = ranking.getRanking();
				Team team = teamsList.get(position - 1);
				teamName = team.getName();

				Ranking.RankingInfo info = ranking.getRankingInfo(team);
				// A team without ranking info shows blank points and played cells instead of
				// failing.
				if (info != null) {
					teamPoints = info.getPoints();
					teamPlayed = info.getPlayed();
				} else {
					teamPoints = "";
					teamPlayed = "";
				}
			}

			teamNameView.setTypeface(null, style);
			teamPointsView.setTypeface(null, style);
			teamPlayedView.setTypeface(null, style);

			teamNameView.setText(teamName);
			teamPointsView.setText(teamPoints);
			teamPlayedView.setText(teamPlayed);

			return ret;
		}

	}

	private class OnRetryListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Retry follows the same path as pull-to-refresh and reloads the current tournamentId.
			FragmentRanking.this.startRefresh();
		}
	}
}
