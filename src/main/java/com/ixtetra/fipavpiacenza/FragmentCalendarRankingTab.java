/*
 * Shows a calendar-and-results list and a ranking list in one tab, both bound to the same
 * tournament id. onCreateView reuses the two child fragments found by tag, or adds new ones. It
 * then links a single pull-to-refresh gesture to both children and reads the saved tournament id
 * from Configuration. With no id it shows an empty view whose button opens ActivityPickTournament;
 * otherwise it passes the id to both children. The picker can also be opened from the options
 * menu, and onActivityResult hands the chosen tournament's guid to both children and swaps the
 * empty view for the content.
 */
package com.ixtetra.fipavpiacenza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class FragmentCalendarRankingTab extends SherlockFragment {

	private static final String TAG = "FragmentCalendarRankingTab";
	
	private static final String CALENDAR_FRAGMENT_TAG = "CalendarFragment";
	private static final String RANKING_FRAGMENT_TAG = "RankingFragment";
	
	private DoubleListSwipeLayout refreshLayout;

	private FragmentCalendarAndResults calendarFrag;
	private FragmentRanking rankingFrag;

	private Button chooseTournamentBtn;
	
	private String currentTournamentId;
	private View emptyView;
	private View contentView;
	
	private static final int TOURNAMENTS_REQUEST_CODE = 100;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across configuration changes, but its views are
		// rebuilt in onCreateView.
		setRetainInstance(true);
		// Without this the options menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calendar_ranking_tab, null);
		
		refreshLayout = (DoubleListSwipeLayout) view.findViewById(R.id.refresh_layout);

		// Looking the child up by tag first keeps a rebuilt view from adding a second copy of the
		// same fragment to the manager.
		calendarFrag = (FragmentCalendarAndResults)
				getFragmentManager().findFragmentByTag(CALENDAR_FRAGMENT_TAG);
		if (calendarFrag == null) {
			
			/*
			 * Instantiate a new fragment
			 */
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			calendarFrag = new FragmentCalendarAndResults();
			transaction.add(R.id.calendar_container, calendarFrag, CALENDAR_FRAGMENT_TAG);
			transaction.commit();
		}
		
		rankingFrag = (FragmentRanking)
				getFragmentManager().findFragmentByTag(RANKING_FRAGMENT_TAG);
		if(rankingFrag == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			rankingFrag = new FragmentRanking();
			transaction.add(R.id.ranking_container, rankingFrag, RANKING_FRAGMENT_TAG);
			transaction.commit();
		}

		// A pull in the tab reloads both lists, which show their own progress.
		rankingFrag.setParentSwipeLayout(refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The tab's own spinner stops at once, so the children's progress is the only one
				// left showing.
				refreshLayout.setRefreshing(false);
				calendarFrag.onRefresh();
				rankingFrag.onRefresh();
			}
		});
		
		emptyView = view.findViewById(R.id.empty_view);
		contentView = view.findViewById(R.id.content_view);
		
		Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
		this.currentTournamentId = appConfig.getMyTournamentId();
		// A null or empty id both mean no tournament has been chosen; the choose button gets its
		// listener only in this branch.
		if(this.currentTournamentId == null || this.currentTournamentId.length() ==0) {
			contentView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			
			chooseTournamentBtn = (Button) view.findViewById(R.id.choose_tournament_btn);
			chooseTournamentBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View btn) {
					Intent intent = new Intent(getActivity(), ActivityPickTournament.class);
					startActivityForResult(intent, TOURNAMENTS_REQUEST_CODE);	
				}
			});
		} else {
			calendarFrag.setTournamentId(this.currentTournamentId);
			rankingFrag.setTournamentId(this.currentTournamentId);
			contentView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}

		return(view);

	}


	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.calendars_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_calendars_choose_tournament:
			Intent intent = new Intent(getActivity(), ActivityPickTournament.class);
			startActivityForResult(intent, TOURNAMENTS_REQUEST_CODE);
			result = true;
			break;

		default:
			// Items other than the tournament chooser go to the superclass, which decides the
			// returned flag.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated results are ignored, and a result with no tournament extra leaves
		// both children and the views as they were.
		if(requestCode == TOURNAMENTS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Tournament tournament = (Tournament) data.getParcelableExtra(ActivityPickTournament.TOURNAMENT_EXTRA);
			if(tournament != null) {
				calendarFrag.setTournamentId(tournament.getGuid());
				rankingFrag.setTournamentId(tournament.getGuid());
				
				emptyView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
		}
	}

}
