/*
 * Shows a grid of five cells, one per set, each with a "Set n" title, its own background color and
 * two number pickers for home and guest scores ranging from 0 to 50. The team names and match date
 * are fixed texts set in onCreateView. The adapter has no data behind it: it reports a fixed
 * count, null items and id 0, and builds each cell only from its position.
 */
package com.ixtetra.fipavpiacenza;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * NumberPicker and its min/max setters need API level 11 (Honeycomb); these annotations silence
 * lint for that.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentInsertSets extends SherlockFragment {

	private static final String TAG = "FragmentInsertSets";
	
	private GridView setsGridView;
	private TextView homeTeamNameView;
	private TextView guestTeamNameView;
	private TextView matchDateView;
	/**
	 * Upper bound of every picker; the lower bound is 0.
	 */
	private static final int MAX_SET_SCORE = 50;
	
	/**
	 * One ARGB color per set, indexed by position 0–4 in getView, so the grid count must not
	 * exceed this array's length.
	 */
	private int[] backColors = { 0xffff0000, 0xff00ffff, 0xff888888, 0xff00ff00, 0xffffff00};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}


	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_insert_match_result, 
				container, false);
		setsGridView = (GridView) view.findViewById(R.id.sets_grid);
		SetsGridAdapter setsGridAdapter = new SetsGridAdapter();
		setsGridView.setAdapter(setsGridAdapter);
		
		homeTeamNameView = (TextView) view.findViewById(R.id.home_team_name);
		guestTeamNameView = (TextView) view.findViewById(R.id.guest_team_name);
		
		homeTeamNameView.setText("Squadra 1");
		guestTeamNameView.setText("Squadra 2");
		
		matchDateView = (TextView) view.findViewById(R.id.match_date);
		matchDateView.setText("Domenica 2 Novembre 2014");
		
		return view;
	}

	private class SetsGridAdapter extends BaseAdapter {

		public SetsGridAdapter() {

		}

		@Override
		public int getCount() {
			// Fixed at five, which matches both the five colors and the highest possible number of
			// volleyball sets.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// A recycled cell is reused as is; the picker ranges and title below are set again on
			// every bind, so a reused cell shows its new position.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.view_insert_set_result,
						null);
			}

			// retrieve the view elements using their IDs
			final NumberPicker homePicker = (NumberPicker) view.findViewById(R.id.home_score_set);
			final NumberPicker guestPicker = (NumberPicker) view.findViewById(R.id.guest_score_set);
			
			homePicker.setMinValue(0);
			homePicker.setMaxValue(MAX_SET_SCORE);
			
			guestPicker.setMinValue(0);
			guestPicker.setMaxValue(MAX_SET_SCORE);
			
			TextView title = (TextView) view.findViewById(R.id.set_title);
			// Positions are zero-based, so position 0 is shown as "Set 1" and position 4 as "Set
			// 5".
			title.setText("Set " + (position+1));
			
			view.setBackgroundColor(backColors[position]);
			
			return (view);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes list views ask isEnabled per position, which always answers
			// true.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}


	}
}
