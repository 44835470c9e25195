/*
 * Shows the seasons and, for the season picked in a spinner, its tournaments, and hands a tapped
 * tournament to a callback. One loader fetches the data and the fragment merges each result into a
 * shared SeasonsAndTournaments cache. The spinner, the list adapter and the click listener all
 * read that cache through the spinner's selected position. Choosing a season whose tournaments are
 * not cached restarts the loader for that season. A failed load shows a retry button. The cache is
 * saved in the instance state and restored when the view is rebuilt.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;

import java.util.List;

public class FragmentPickTournament extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<SeasonsAndTournaments> {

	/**
	 * Receives the tournament the user taps. It is taken from the host activity in
	 * onActivityCreated when the activity implements it, or set through setCallbacks.
	 */
	public interface TournamentsFragmentCallbacks {
		void onOpenItem(Tournament item);
	}

	private static final String TAG = "FragmentPickTournament";
	/**
	 * Bundle key for the Season passed to the loader. The first load leaves it out, so
	 * onCreateLoader sets no season on the task.
	 */
	private static final String LOADER_SEASON_ID = "SeasonId";
	private static final String SEASONS_BUNDLE_ID = "SeasonsId";

	private static final int GET_SEASONS_AND_TOURNAMENTS_LOADER_ID = 0;

	private TextView progressMsgView;
	private TextView seasonsLabel;
	private TextView tournamentsLabel;
	private ListView tournamentsList;
	private ProgressBar progressBar;

	/**
	 * Merged result of every load so far, read by the spinner handler, the list adapter and the
	 * click listener. onLoadFinished merges into it rather than replacing it, so seasons loaded
	 * earlier stay available.
	 */
	private SeasonsAndTournaments seasonsAndTournaments = new SeasonsAndTournaments();

	private TournamentsAdapter adapter = new TournamentsAdapter();
	private ListListener listListener = new ListListener();

	private TournamentsFragmentCallbacks callbacks;

	private Button retryButton;
	private Spinner seasonsSpinner;
	private ArrayAdapter<CharSequence> seasonsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_pick_tournament, null);
		tournamentsList = (ListView) ret.findViewById(R.id.tournaments_list);
		tournamentsLabel = (TextView) ret.findViewById(R.id.tournaments_label);
		progressMsgView = (TextView) ret.findViewById(R.id.empty_msg);
		progressBar = (ProgressBar) ret.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		retryButton = (Button) ret.findViewById(R.id.retry_button);
		retryButton.setVisibility(View.GONE);
		retryButton.setOnClickListener(new OnRetryListener());
		if (savedInstanceState != null) {
			seasonsAndTournaments = savedInstanceState
					.getParcelable(SEASONS_BUNDLE_ID);
		}
		seasonsLabel = (TextView) ret.findViewById(R.id.seasons_label);
		seasonsSpinner = (Spinner) ret.findViewById(R.id.seasons_spinner);

		// The spinner holds only season names. Its positions match indexes in getSeasons() because
		// onLoadFinished adds the names in that order, and getCurrentSeasonId relies on that.
		seasonsAdapter = new ArrayAdapter<CharSequence>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item);
		seasonsSpinner.setAdapter(seasonsAdapter);

		seasonsSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						if (position >= 0) {
							Season currentSeason = seasonsAndTournaments.getSeasons().get(
									position);
							// A null list means this season's tournaments have not been loaded
							// yet. A non-null one, even if empty, only needs a redraw, because the
							// adapter reads the selected season on every call.
							List<Tournament> tournaments = seasonsAndTournaments.getTournaments(currentSeason.getGuid());
							if (tournaments != null) {
								adapter.notifyDataSetChanged();
							} else {
								progressBar.setVisibility(View.VISIBLE);
								progressMsgView.setVisibility(View.VISIBLE);
								tournamentsList.setVisibility(View.GONE);
								LoaderManager lm = getActivity()
										.getSupportLoaderManager();
								Bundle args = new Bundle();
								args.putParcelable(LOADER_SEASON_ID,
										currentSeason);
								// restartLoader replaces any existing loader with one built from
								// these args. initLoader would keep the existing loader and ignore
								// the new season.
								lm.restartLoader(GET_SEASONS_AND_TOURNAMENTS_LOADER_ID, args,
										FragmentPickTournament.this);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		tournamentsList.setOnItemClickListener(listListener);
		tournamentsList.setAdapter(adapter);


		// The spinner was just given an empty adapter, so no season is selected here and
		// getCurrentSeasonId returns null. The count therefore comes from getTournaments(null).
		if (adapter.getCount() == 0) {
			progressBar.setVisibility(View.VISIBLE);
			progressMsgView.setVisibility(View.VISIBLE);
			tournamentsList.setVisibility(View.GONE);
			seasonsSpinner.setVisibility(View.GONE);
			seasonsLabel.setVisibility(View.GONE);
			tournamentsLabel.setVisibility(View.GONE);
			LoaderManager lm = getActivity().getSupportLoaderManager();
			Bundle args = new Bundle();
			// Empty args mean no season, so the task loads with whatever default it has. If a
			// loader with this id still exists, initLoader reuses it and delivers its result
			// again.
			lm.initLoader(GET_SEASONS_AND_TOURNAMENTS_LOADER_ID, args, this);
		}
		else {
			progressBar.setVisibility(View.GONE);
			progressMsgView.setVisibility(View.GONE);
			tournamentsLabel.setVisibility(View.VISIBLE);
			tournamentsList.setVisibility(View.VISIBLE);
			seasonsSpinner.setVisibility(View.VISIBLE);
			seasonsLabel.setVisibility(View.VISIBLE);
		}
		return ret;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Stores the merged cache so onCreateView can restore it after the fragment is recreated.
		if (seasonsAndTournaments!= null) {
			out.putParcelable(SEASONS_BUNDLE_ID, seasonsAndTournaments);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A value given earlier through setCallbacks is kept when the activity does not implement
		// the interface.
		if (getActivity() instanceof TournamentsFragmentCallbacks) {
			callbacks = (TournamentsFragmentCallbacks) getActivity();
		}
	}

	@Override
	public void onDestroy() {
		// The loader manager belongs to the activity, so loader ids must stay distinct from those
		// of other fragments that use it. hasRunningLoaders covers every loader in that manager,
		// not just this id.
		LoaderManager lm = getActivity().getSupportLoaderManager();
		if (lm.hasRunningLoaders()) {
			lm.destroyLoader(GET_SEASONS_AND_TOURNAMENTS_LOADER_ID);
		}
		super.onDestroy();
	}

	@Override
	public Loader<SeasonsAndTournaments> onCreateLoader(int id, Bundle args) {
		GetSeasonsAndTournamentsTask loader = null;
		if (id == GET_SEASONS_AND_TOURNAMENTS_LOADER_ID) {
			// The application context is used so the task holds no reference to the activity.
			loader = new GetSeasonsAndTournamentsTask(getActivity()
					.getApplicationContext());
		}
		if (loader != null) {
			Season season = args.getParcelable(LOADER_SEASON_ID);
			if (season != null) {
				loader.setSeason(season);
			}
			// Starts the load at once, without waiting for the loader to be started.
			loader.forceLoad();
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<SeasonsAndTournaments> loader, final SeasonsAndTournaments result) {
		// Posts the UI work to the main thread. By the time it runs the fragment may be detached,
		// hence the getActivity() check.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					progressBar.setVisibility(View.GONE);

					if (result != null) {
						progressMsgView.setVisibility(View.GONE);
						if (Log.isLoggable(Log.DEBUG)) {
							Log.debug(TAG, "onLoadFinished(): done loading!");
						}
						seasonsAndTournaments.merge(result);
						tournamentsLabel.setVisibility(View.VISIBLE);
						tournamentsList.setVisibility(View.VISIBLE);
						seasonsSpinner.setVisibility(View.VISIBLE);
						seasonsLabel.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
						// The names are rebuilt from scratch after the merge so that spinner
						// positions stay aligned with getSeasons().
						seasonsAdapter.clear();
						List<Season> seasons = seasonsAndTournaments.getSeasons();
						for (Season season : seasons) {
							seasonsAdapter.add(season.getName());
						}
						seasonsAdapter.notifyDataSetChanged();
					} else {
						// On failure the progress message stays visible and shows the error text
						// next to the retry button.
						progressMsgView
								.setText(getActivity().getString(
										R.string.error_loading_tournaments));
						retryButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<SeasonsAndTournaments> loader) {
		Log.debug(TAG, "onLoaderReset(): done loading!");
	}

	public void setCallbacks(TournamentsFragmentCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	private class TournamentsAdapter extends BaseAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Looks up the selected season on every call, so the list follows the spinner without
		 * keeping its own copy. It returns null when no season is selected or none has been
		 * loaded.
		 */
		private List<Tournament> getCurrentTournaments() {
			synchronized (seasonsAndTournaments) {
				List<Tournament> ret = null;
				if (seasonsAndTournaments != null) {
					ret = seasonsAndTournaments.getTournaments(getCurrentSeasonId());
				}
				return ret;
			}
		}

		@Override
		public int getCount() {
			List<Tournament> current = getCurrentTournaments();
			return current != null ? current.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			List<Tournament> current = getCurrentTournaments();
			return current != null ? current.get(position) : 0;
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0, which is consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup container) {
			View ret;
			// Reuses the row the ListView recycled, inflating a new one only when there is none.
			if (reuseView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getActivity());
				ret = inflater.inflate(
						R.layout.view_tournaments_list_item, null);
			} else {
				ret = reuseView;
			}

			TextView name = (TextView) ret
					.findViewById(R.id.view_tournaments_list_item_tournament);

			List<Tournament> tournaments = getCurrentTournaments();
			if (tournaments != null) {
				Tournament tournament = tournaments.get(position);
				name.setText(tournament.getName());
			}
			return ret;
		}
	}

	private class ListListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView,
				int position, long id) {
			// The position indexes the selected season's list, the same list the adapter drew the
			// rows from.
			synchronized (seasonsAndTournaments) {
				if (seasonsAndTournaments != null) {
					List<Tournament> tournaments = seasonsAndTournaments.getTournaments(getCurrentSeasonId());
					final Tournament tournament = tournaments.get(position);
					if (Log.isLoggable(Log.DEBUG)) {
						Log.debug(TAG, "Opening action for "
								+ tournament.getName());
					}
					if (callbacks != null) {
						callbacks.onOpenItem(tournament);
					}
				}
			}
		}
	}

	/**
	 * getSelectedItemPosition returns a negative value when nothing is selected, giving a null id.
	 * Otherwise the position indexes getSeasons() directly.
	 */
	private String getCurrentSeasonId() {
		String ret = null;
		final int selectedItemIdx = seasonsSpinner.getSelectedItemPosition();
		if (selectedItemIdx >= 0) {
			Season currentSeason = seasonsAndTournaments.getSeasons().get(selectedItemIdx);
			ret = currentSeason.getGuid();
		}
		return ret;
	}

	/**
	 * Destroying first makes initLoader build a fresh loader. Otherwise initLoader would return
	 * the finished one and deliver its old result. The args carry the season selected in the
	 * spinner, if any, or none for the default season.
	 */
	private class OnRetryListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			LoaderManager lm = getActivity().getSupportLoaderManager();
			lm.destroyLoader(GET_SEASONS_AND_TOURNAMENTS_LOADER_ID);
			Bundle args = new Bundle();
			int position = seasonsSpinner.getSelectedItemPosition();
			if (position >= 0) {
				args.putParcelable(LOADER_SEASON_ID, seasonsAndTournaments.getSeasons().get(position));
			}
			lm.initLoader(GET_SEASONS_AND_TOURNAMENTS_LOADER_ID, args, FragmentPickTournament.this);
			// The progress message is not made visible here, because after a failure it is already
			// shown. Only its text changes back to the loading message.
			progressBar.setVisibility(View.VISIBLE);
			seasonsSpinner.setVisibility(View.GONE);
			seasonsLabel.setVisibility(View.GONE);
			tournamentsLabel.setVisibility(View.GONE);
			tournamentsList.setVisibility(View.GONE);
			retryButton.setVisibility(View.GONE);
			progressMsgView
					.setText(getActivity().getString(
							R.string.loading_tournaments_in_progress));
		}
	}
}
