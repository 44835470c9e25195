/*
 * Shows one tournament's calendar as a horizontal pager with one page per day, each page listing
 * that day's matches and scores. onActivityCreated builds the pager adapter and reads the
 * configured tournament id. With no id it shows a prompt that opens the tournament picker.
 * Otherwise setTournamentId leads to startRefresh, which makes the loader manager call
 * onCreateLoader to create and force a GetCalendarTask. onLoadFinished then fills the adapter on
 * the main thread, jumps to the current round and destroys the loader. Pull-to-refresh and the
 * retry button restart the same single loader, and pager scrolling switches the shared swipe
 * layout on and off.
 */
package com.ixtetra.fipavpiacenza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * Passes itself to the loader manager as the callbacks for the calendar loader and to the swipe
 * layout as its refresh listener.
 */
public class FragmentCalendarAndResults extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<TournamentCalendar>, SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = "FragmentCalendarAndResults";
	/**
	 * Only loader id used; it is destroyed before each initLoader so a fresh GetCalendarTask is
	 * built instead of the previous result being redelivered.
	 */
	private static final int GET_CALENDAR_LOADER_ID = 0;
	private static final int TOURNAMENTS_REQUEST_CODE = 0;
	public static final String CALENDAR_BUNDLE_ID = "Calendar";

	/**
	 * Last loaded calendar; written to and read back from instance state under CALENDAR_BUNDLE_ID,
	 * and overwritten by every load result, including null.
	 */
	private TournamentCalendar calendar;

	private DaysAdapter mAdapter;
	private TextView progressMsgView;
	private ViewPager contentPager;
	private ProgressBar progressBar;
	private Button button;
	private View emptyView;
	private GetCalendarTask loader = null;
	private ListViewSwipeRefreshLayout refreshLayout;
	/**
	 * Id handed to each new loader; onResume compares it with the configured id to decide whether
	 * a reload is needed.
	 */
	private String tournamentId;
	private Handler handler = new Handler();
	/**
	 * True from the first non-idle pager state until the next idle state; the delayed runnable
	 * reads it so a new drag within 500 ms keeps refresh disabled.
	 */
	private boolean horizontalScrollInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// At this point mAdapter is still null, so setCalendar only stores the calendar and
		// onActivityCreated later passes it to the adapter.
		if (savedInstanceState != null) {
			TournamentCalendar c = (TournamentCalendar) savedInstanceState.getParcelable(CALENDAR_BUNDLE_ID);
			if (c != null) {
				setCalendar(c);
			}
		}
	}

	/**
	 * Before onActivityCreated has built the adapter, only the field is stored; afterwards the
	 * pager goes back to page 0 and the adapter gets the new days and the configured tournament
	 * name.
	 */
	public void setCalendar(TournamentCalendar calendar) {
		this.calendar = calendar;
		if (mAdapter != null) {
			contentPager.setCurrentItem(0);
			mAdapter.setCalendar(calendar);
			Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
			mAdapter.setTournamentName(config.getMyTournamentName());
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loading needs the activity's loader manager, so before attachment the id is only stored and
	 * is used by the next loader created.
	 */
	public void setTournamentId(String id) {
		tournamentId = id;
		if (getActivity() != null) {
			startRefresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
		String myTournamentId = appConfig.getMyTournamentId();
		if (myTournamentId != null && myTournamentId.length() > 0) {
			if (!myTournamentId.equals(tournamentId)) {
				setTournamentId(myTournamentId);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.calendars_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == (R.id.menu_calendars_choose_tournament)) {
			Intent intent = new Intent(getActivity(), ActivityPickTournament.class);
			startActivityForResult(intent, TOURNAMENTS_REQUEST_CODE);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TOURNAMENTS_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Tournament t = data.getParcelableExtra(ActivityPickTournament.TOURNAMENT_EXTRA);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar_and_results, container, false);
		progressMsgView = (TextView) view.findViewById(R.id.fragment_calendar_and_results_progress_msg);
		progressBar = (ProgressBar) view.findViewById(R.id.fragment_calendar_and_results_progress_bar);
		contentPager = (ViewPager) view.findViewById(R.id.fragment_calendar_and_results_pager);
		button = (Button) view.findViewById(R.id.fragment_calendar_and_results_retry_button);
		emptyView = view.findViewById(R.id.empty_view);

		refreshLayout = (ListViewSwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

		// when changing page, check if it's horizontal scroll and in this
		// case block swipe layout otherwise vertical scroll won't work
		contentPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// On idle, re-enabling is delayed 500 ms, and the flag is cleared right away so
				// that only a drag starting in that window keeps refresh off.
				if (state == ViewPager.SCROLL_STATE_IDLE) {// scrolling finished
					Log.debug(TAG, "Horizontal scroll completed");
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!horizontalScrollInProgress) {
								refreshLayout.setEnabled(true);
							}
						}
					}, 500);
					horizontalScrollInProgress = false;
				} else {
					Log.debug(TAG, "Horizontal scroll in progress");
					refreshLayout.setEnabled(false);
					horizontalScrollInProgress = true;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}
		});
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		if (calendar != null) {
			out.putParcelable(CALENDAR_BUNDLE_ID, calendar);
		}
	}

	@Override
	public void onRefresh() {
		startRefresh();
	}

	/**
	 * Destroys the old loader first, then shows the loading state: empty view, spinner and message
	 * visible, pager and button hidden. initLoader then creates a new loader through
	 * onCreateLoader.
	 */
	private void startRefresh() {
		cleanLoaderManager();
		if (emptyView != null) {
			emptyView.setVisibility(View.VISIBLE);
		}
		if (contentPager != null) {
			contentPager.setVisibility(View.GONE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (button != null) {
			button.setVisibility(View.GONE);
		}
		if (progressMsgView != null) {
			progressMsgView.setVisibility(View.VISIBLE);
			progressMsgView.setText(R.string.loading_calendar_in_progress);
		}

		LoaderManager manager = getActivity().getSupportLoaderManager();
		manager.initLoader(GET_CALENDAR_LOADER_ID, null, this);
	}

	/**
	 * This method is used for logic that is related to main UI and is called
	 * only on main thread, after onCreateView() is called
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created with no calendar, so getCount is 0 until a restored or loaded calendar is set.
		mAdapter = new DaysAdapter(getActivity().getSupportFragmentManager(), null);
		if (calendar != null) {
			mAdapter.setCalendar(calendar);
			Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
			mAdapter.setTournamentName(config.getMyTournamentName());
		}

		// Each DayFragment the adapter creates attaches its list to this shared refresh layout.
		mAdapter.setSwipeLayout(refreshLayout);
		refreshLayout.setOnRefreshListener(this);

		if (mAdapter.getCount() == 0) {
			progressMsgView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			contentPager.setVisibility(View.GONE);
		} else {
			progressMsgView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			contentPager.setVisibility(View.VISIBLE);
		}
		button.setVisibility(View.GONE);
		contentPager.setAdapter(mAdapter);
		Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
		String myTournamentId = appConfig.getMyTournamentId();
		// No tournament configured: shows the "no tournament" message and a button that opens the
		// picker, and starts no load.
		if (myTournamentId == null || myTournamentId.length() == 0) {
			contentPager.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			progressMsgView.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			progressMsgView.setText(R.string.no_tournament_selected);
			button.setText(R.string.choose_your_tournament);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ActivityPickTournament.class);
					startActivityForResult(intent, TOURNAMENTS_REQUEST_CODE);
				}
			});
		} else {
			setTournamentId(myTournamentId);
		}
	}

	/**
	 * Removes the calendar loader if one exists, so the next initLoader call with the same id
	 * builds a new one.
	 */
	private void cleanLoaderManager() {
		LoaderManager manager = getActivity().getSupportLoaderManager();
		manager.destroyLoader(GET_CALENDAR_LOADER_ID);
	}

	/**
	 * Restarts the load from the error or empty state. Unlike startRefresh it leaves the empty
	 * view and pager visibility as they are, because both states already hide the pager.
	 */
	private class OnRetryListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			LoaderManager manager = getActivity().getSupportLoaderManager();
			cleanLoaderManager();
			manager.initLoader(GET_CALENDAR_LOADER_ID, null, FragmentCalendarAndResults.this);
			progressBar.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
			progressMsgView.setText(getString(R.string.loading_calendar_in_progress));
		}
	}

	@Override
	public Loader<TournamentCalendar> onCreateLoader(int id, Bundle args) {
		if (id == GET_CALENDAR_LOADER_ID) {
			loader = new GetCalendarTask(getActivity().getApplicationContext(), true);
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
	public void onLoadFinished(Loader<TournamentCalendar> loader, final TournamentCalendar result) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				refreshLayout.setRefreshing(false);
				calendar = result;
				progressBar.setVisibility(View.GONE);
				if (result == null) {
					progressMsgView.setText(getActivity().getString(R.string.error_loading_calendar));
					button.setVisibility(View.VISIBLE);
					progressMsgView.setVisibility(View.VISIBLE);
					contentPager.setVisibility(View.GONE);
					button.setText(R.string.retry_loading);
					button.setOnClickListener(new OnRetryListener());
				} else {
					if (result.getDays().size() == 0) {
						progressMsgView.setText(getActivity().getString(R.string.calendar_not_available));
						button.setVisibility(View.VISIBLE);
						progressMsgView.setVisibility(View.VISIBLE);
						contentPager.setVisibility(View.GONE);
						button.setText(R.string.retry_loading);
						button.setOnClickListener(new OnRetryListener());
					} else {
						Log.debug(TAG, "onLoadFinished(): done loading!");
						mAdapter.setCalendar(result);
						Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
						mAdapter.setTournamentName(config.getMyTournamentName());
						mAdapter.notifyDataSetChanged();

						// find the "current round", tournament rounds can be
						// played over two days
						List<Day> days = result.getDays();
						// Current time in whole seconds; each estimated day value is compared
						// against it directly.
						long nowSecs = System.currentTimeMillis() / 1000;
						int currentDayIdx = -1;
						boolean previousWasEstimated = false;
						for (int i = 0; i < days.size(); i++) {
							Day day = days.get(i);
							Long estimatedDay = day.estimateDate();
							if (estimatedDay != null) {
								if (estimatedDay > nowSecs) {
									// the round before the first future day
									// is taken as the current round
									currentDayIdx = i - 1;
									break;
								}
								previousWasEstimated = true;
							} else {
								previousWasEstimated = false;
							}
						}

						// The flag still describes day i-1 at the break. If that day had no
						// estimate, the pager stays where it is.
						if (currentDayIdx >= 0 && currentDayIdx < result.getDays().size() && previousWasEstimated) {
							contentPager.setCurrentItem(currentDayIdx);
						}
						contentPager.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						button.setVisibility(View.GONE);
						progressMsgView.setVisibility(View.GONE);
					}
				}
				// Destroying the finished loader makes the next refresh or retry create a new
				// task.
				cleanLoaderManager();
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<TournamentCalendar> calendar) {
		Log.debug(TAG, "onLoaderReset(): done loading!");
	}

	/**
	 * This class is a distinct standalone fragment and it stores the {@link Day}
	 * object referred to by the "arguments" field
	 */
	public static class DayFragment extends Fragment {
		/**
		 * Day shown on this page; taken from the arguments in setArguments and read by the list
		 * adapter and click handler.
		 */
		Day day;
		public static final String DAY_ARGUMENT = "DAY_ARG";
		public static final String TOURNAMENT_NAME = "TOURNAMENT_NAME";
		private String tournamentName;
		private ListView table;
		/**
		 * Shared parent refresh layout; DaysAdapter sets it before setArguments so onCreateView
		 * can attach this page's list.
		 */
		private ListViewSwipeRefreshLayout swipeLayout;
		private ProgressBar progress;

		public void setSwipeLayout(ListViewSwipeRefreshLayout swipeLayout) {
			this.swipeLayout = swipeLayout;
		}

		public DayFragment() {
			super();
			setRetainInstance(true); // preserve fragments between layout
										// changes (e.g. orientation)
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void setArguments(Bundle args) {
			super.setArguments(args);
			day = args.getParcelable(DAY_ARGUMENT);
			tournamentName = args.getString(TOURNAMENT_NAME);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/**
		 * This method is used for logic that is related to main UI and is
		 * called only on main thread, after onCreateView() is called
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_calendar_and_results_pager, container, false);

			progress = (ProgressBar) view.findViewById(R.id.fragment_calendar_and_results_loading_table_progress);
			progress.setVisibility(View.GONE);

			// apply refresh colors and associate the table to the swipe layout
			table = (ListView) view.findViewById(R.id.fragment_calendar_and_results_pager_table);
			// Refresh colors apply only when the configuration returns exactly four; any other
			// count keeps the layout's current colors.
			if (swipeLayout != null) {
				Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
				List<Integer> refreshColors = config.getRefreshColors();
				if (refreshColors != null && refreshColors.size() == 4) {
					int color1 = refreshColors.get(0).intValue();
					int color2 = refreshColors.get(1).intValue();
					int color3 = refreshColors.get(2).intValue();
					int color4 = refreshColors.get(3).intValue();
					swipeLayout.setColorSchemeColors(color1, color2, color3, color4);
				}
				swipeLayout.setListView(table);
			}
			table.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View itemView, int index, long id) {
					// start details activity
					Intent intent = new Intent(getActivity(), ActivitySingleMatch.class);
					// The row index maps straight to the match list, since MatchesAdapter produces
					// one row per match in the same order.
					Match m = day.getMatches().get(index);
					intent.putExtra("MATCH", m);
					getActivity().startActivity(intent);
				}
			});

			TextView dayDescription = (TextView) view
					.findViewById(R.id.fragment_calendar_and_results_description_current_day_description);
			if (day != null) {
				// Header text is the calendar_day string, a space and the day number, e.g. label
				// then " 3".
				String desc = getActivity().getString(R.string.calendar_day) + " " + day.getDayNumber();
				dayDescription.setText(desc);
			}
			TextView tournamentNameView = (TextView) view.findViewById(R.id.tournament_name);
			if (tournamentName != null) {
				tournamentNameView.setText(tournamentName);
			} else {
				// Clears the text when no name was passed in the arguments.
				tournamentNameView.setText("");
			}
			MatchesAdapter adapter = new MatchesAdapter(day);
			table.setAdapter(adapter);
			return view;
		}

		/**
		 * Produces one row per match of the given day; getCount is 0 when the day or its match
		 * list is null.
		 */
		private class MatchesAdapter extends BaseAdapter {
			private Day day;

			public MatchesAdapter(Day day) {
				this.day = day;
			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public int getCount() {
				if (day != null && day.getMatches() != null) {
					return day.getMatches().size();
				}
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return day.getMatches().get(position);
			}

			@Override
			public long getItemId(int position) {
				// Every id is 0, which hasStableIds declares by returning false.
				return 0;
			}

			@Override
			public View getView(int position, View view, ViewGroup container) {
				// Reuses the recycled row when the list offers one and inflates a new one only
				// otherwise.
				if (view == null) {
					view = LayoutInflater.from(getActivity()).inflate(R.layout.view_match_result, null);
				}

				List<Match> matches = day.getMatches();
				Match match = matches.get(position);
				TextView homeTeam = (TextView) view.findViewById(R.id.fragment_calendar_and_results_table_row_home_team);
				TextView guestTeam = (TextView) view
						.findViewById(R.id.fragment_calendar_and_results_table_row_guest_team);
				TextView homeScore = (TextView) view
						.findViewById(R.id.fragment_calendar_and_results_table_row_home_score);
				TextView guestScore = (TextView) view
						.findViewById(R.id.fragment_calendar_and_results_table_row_guest_score);
				homeTeam.setText(match.getHomeTeamName().toUpperCase());
				guestTeam.setText(match.getGuestTeamName().toUpperCase());
				// A 0 and 0 score is shown as "-" on both sides; any other pair, e.g. 3 and 1, is
				// shown as the numbers.
				if (match.getHomeTeamScore() == 0 && match.getGuestTeamScore() == 0) {
					homeScore.setText("-");
					guestScore.setText("-");
				} else {
					homeScore.setText(String.valueOf(match.getHomeTeamScore()));
					guestScore.setText(String.valueOf(match.getGuestTeamScore()));
				}
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Created row for match " + match.getHomeTeamName() + " vs " + match.getGuestTeamName());
				}
				return view;
			}
		}
	}

	/**
	 * One page per calendar day; every page is a new DayFragment built from that day's parceled
	 * data and the current tournament name.
	 */
	public static class DaysAdapter extends FragmentStatePagerAdapter {
		private TournamentCalendar calendar;
		private String tournamentName;
		private ListViewSwipeRefreshLayout swipeLayout;

		public DaysAdapter(FragmentManager fm, TournamentCalendar calendar) {
			super(fm);
			this.calendar = calendar;
		}

		/**
		 * Notifying here, together with getItemPosition, makes the pager rebuild its pages for the
		 * new calendar.
		 */
		public void setCalendar(TournamentCalendar calendar) {
			this.calendar = calendar;
			// notify the pager that the calendar dataset has changed, so that
			// its pager can use the new model to start new fragments supporting
			// the new model using getItemPosition() to return POSITION_NONE
			// here so that a new fragment is created for each new model
			notifyDataSetChanged();
		}

		/**
		 * Only fragments created after this call receive the new name, so callers set it before
		 * notifyDataSetChanged.
		 */
		public void setTournamentName(String tournamentName) {
			this.tournamentName = tournamentName;
		}

		public void setSwipeLayout(ListViewSwipeRefreshLayout swipeLayout) {
			this.swipeLayout = swipeLayout;
		}

		@Override
		public int getCount() {
			// Zero pages when there is no calendar or no day list; onActivityCreated relies on
			// this to choose the empty layout.
			int pages = 0;
			if (calendar != null) {
				List<Day> days = calendar.getDays();
				if (days != null) {
					pages = days.size();
				}
			}
			return pages;
		}

		@Override
		public int getItemPosition(Object object) {
			// return POSITION_NONE so that the view pager destroys all
			// fragments and re-instantiates them when the data changes
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			DayFragment f = null;
			if (position < calendar.getDays().size()) {
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Creating DayFragment");
				}
				f = new DayFragment();
				f.setSwipeLayout(swipeLayout);
				List<Day> days = calendar.getDays();
				Bundle args = new Bundle();
				args.putParcelable(DayFragment.DAY_ARGUMENT, days.get(position));
				if (tournamentName != null) {
					args.putString(DayFragment.TOURNAMENT_NAME, tournamentName);
				}
				f.setArguments(args);
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			List<Day> days = calendar.getDays();
			Day day = days.get(position);
			return day.getDayNumber();
		}
	}
}
