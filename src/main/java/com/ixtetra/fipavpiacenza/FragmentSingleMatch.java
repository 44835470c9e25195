/*
 * Shows one match's details: its date, the team names, the final score with a per-set table, the
 * venue, and a button that opens a maps app at the venue. onCreateView inflates and caches the
 * views and installs SetsAdapter on the list. setMatch must come after that, because it writes to
 * those views directly; it also stores the match that both the adapter and openNavigator read. The
 * adapter draws its rows from that shared match field, so setMatch ends by notifying it. Tapping
 * the button runs openNavigator, which builds a maps URL from the coordinates or, failing those,
 * from the street address.
 */
package com.ixtetra.fipavpiacenza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FragmentSingleMatch extends SherlockFragment implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "LiveMatchFragment";
	
	private ListView setsList;
	private SetsAdapter setsAdapter;
	private View matchScoreView;
	private TextView homeTeamView;
	private TextView guestTeamView;
	private TextView homeScoreView;
	private TextView guestScoreView;
	private TextView matchLocationName;
	private TextView matchLocationAddress;
	private TextView matchLocationCityAndProvince;
	private TextView matchDateView;
	
	private Button navigationBtn;
	
	private Match match;
	
	public FragmentSingleMatch() {
	    
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the match field, across activity re-creation; the views
		// themselves are still rebuilt by onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_single_match, container, false);
		
		matchScoreView = view.findViewById(R.id.match_result);
		homeScoreView = (TextView) view.findViewById(R.id.home_team_score);
		guestScoreView = (TextView) view.findViewById(R.id.guest_team_score);
		matchDateView = (TextView) view.findViewById(R.id.match_date);
		
		matchLocationName = (TextView) view.findViewById(R.id.location_name);;
		matchLocationAddress = (TextView) view.findViewById(R.id.location_street);
		matchLocationCityAndProvince = (TextView) view.findViewById(R.id.location_city_and_province);
		navigationBtn = (Button) view.findViewById(R.id.open_navigator_btn);
		navigationBtn.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNavigator();
			    }
			});
		
		setsList = (ListView) view.findViewById(R.id.fragment_live_matche_sets);
		
		setsAdapter = new SetsAdapter(getActivity().getApplicationContext());
				
		homeTeamView = (TextView) view.findViewById(R.id.home_team_name); 
		guestTeamView = (TextView) view.findViewById(R.id.guest_team_name);
		
		// The set-row layout is reused as a header that holds the column titles; ListView hands
		// the adapter positions that leave out the header, so set 0 becomes the first row under
		// it.
		View header = inflater.inflate(R.layout.view_live_match_set_row, null);
		setsList.addHeaderView(header);
		
		TextView setNumberView = (TextView) header.findViewById(R.id.view_live_match_set_number);
		// These locals refer to the header's cells and hide the score fields of the same name only
		// within this method.
		TextView homeScoreView = (TextView) header.findViewById(R.id.view_live_match_set_home_score);
		TextView guestScoreView = (TextView) header.findViewById(R.id.view_live_match_set_guest_score);
		
		setNumberView.setText(getActivity().getString(R.string.single_match_set_number));
		homeScoreView.setText(getActivity().getString(R.string.single_match_home_team_score));
		guestScoreView.setText(getActivity().getString(R.string.single_match_guest_team_score));
		
		// The header is added before the adapter because on older Android versions ListView
		// refuses addHeaderView once an adapter is set.
		setsList.setAdapter(setsAdapter);
						
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private class SetsAdapter extends BaseAdapter {
		
		private Context context;
		
		public SetsAdapter(Context context) {
			// Keeps only the application context, so inflating rows does not hold on to the
			// activity.
			this.context = context.getApplicationContext();
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(context).inflate(R.layout.view_live_match_set_row, null);				
			}
			
			// A recycled convertView keeps its old text, so all three cells are rewritten on every
			// call to avoid stale scores.
			VolleySet set = (VolleySet) getItem(position);
			TextView setNumberView = (TextView) v.findViewById(R.id.view_live_match_set_number);
			TextView homeScoreView = (TextView) v.findViewById(R.id.view_live_match_set_home_score);
			TextView guestScoreView = (TextView) v.findViewById(R.id.view_live_match_set_guest_score);
			
			setNumberView.setText(String.valueOf(set.getNumber()));
			homeScoreView.setText(String.valueOf(set.getHomeTeamScore()));
			guestScoreView.setText(String.valueOf(set.getGuestTeamScore()));
			
			return v;
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, which is consistent with hasStableIds returning false.
			return 0;
		}
		
		@Override
		public int getCount() {
			// The row count follows the shared match field and stays 0 until setMatch has run.
			return match == null ? 0 : match.getNumSets();
		}
		
		@Override
		public Object getItem(int idx) {
			// The list asks only for positions below getCount, so match is non-null whenever this
			// runs.
			return match.getSet(idx);
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
	
	/**
	 * Requires onCreateView to have run first, since every view field is used without a null
	 * check. It stores the match, fills all the views, picks which sections are visible and
	 * refreshes the set list.
	 */
	public void setMatch(Match match) {
		this.match = match;
		long date = match.getDate();
		DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
		// getDate is in seconds and Date expects milliseconds, so for example 90 becomes 90000;
		// the multiplication is done in long.
		String hrDate = formatter.format(new Date(date * 1000));
		matchDateView.setText(hrDate);
		
		homeTeamView.setText(match.getHomeTeamName());
		guestTeamView.setText(match.getGuestTeamName());
		// A 0-0 total is treated as a match not yet played, so both the score block and the set
		// table are hidden.
		if (match.getHomeTeamScore() == 0 && match.getGuestTeamScore() == 0) {
			matchScoreView.setVisibility(View.GONE);
			setsList.setVisibility(View.GONE);
		} else {
			matchScoreView.setVisibility(View.VISIBLE);
			setsList.setVisibility(View.VISIBLE);
			homeScoreView.setText(String.valueOf(match.getHomeTeamScore()));
			guestScoreView.setText(String.valueOf(match.getGuestTeamScore()));
		}
		
		matchLocationName.setText(match.getLocationName());
		
		// Street and number are joined with a single space, so street S with number N gives "S N",
		// and either one alone is shown unchanged.
		StringBuilder street = new StringBuilder();
		if (match.getLocationStreet() != null) {
			street.append(match.getLocationStreet());
		}
		if (match.getLocationStreetNumber() != null) {
			if (street.length() > 0) {
				street.append(" ");
			}
			street.append(match.getLocationStreetNumber());
		}
		matchLocationAddress.setText(street.toString());
		
		// With both parts present, city C and province P give "C (P)"; a province alone is shown
		// without the parentheses.
		StringBuilder city = new StringBuilder();
		if (match.getLocationCity() != null) {
			city.append(match.getLocationCity());
		}
		if (match.getLocationProvince() != null) {
			boolean hasCity = city.length() > 0;
			if (hasCity) {
				city.append(" (");
			}
			city.append(match.getLocationProvince());
			if (hasCity) {
				city.append(")");
			}
		}
		
		matchLocationCityAndProvince.setText(city);
		
		// This is the same test openNavigator uses, so the button shows only when openNavigator
		// can build a destination.
		boolean latLngAvailable = match.getLocationLat() != null
		        && match.getLocationLat().length() > 0 && match.getLocationLng() != null 
		        && match.getLocationLng().length() > 0;
		boolean addressAvailable = match.getLocationCity() != null && match.getLocationCity().length() > 0
	            && match.getLocationStreet() != null && match.getLocationStreet().length() > 0;
		
		if (latLngAvailable || addressAvailable) {
		    navigationBtn.setVisibility(View.VISIBLE);
		} else {
		    navigationBtn.setVisibility(View.GONE);
		}
		// The adapter reads match on demand, so this makes the list re-query its count and rows.
		setsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Coordinates win when both are non-empty. Otherwise it uses the street address, whose parts
	 * are joined with "+". The result is appended to a maps base URL and opened.
	 */
	private void openNavigator() {
	    final String lat = match.getLocationLat();
	    final String lng = match.getLocationLng();
	    final boolean latLngAvailable = lat != null && lat.length() > 0 && lng != null && lng.length() > 0;
	    
	    String mapAddr = null;
        if (latLngAvailable) {
            StringBuilder latLng = new StringBuilder();
            // With lat A and lng B this gives "?&daddr=A,B" followed by a space and the
            // parenthesised label.
            latLng.append("?&daddr=").append(lat).append(",").append(lng);
            latLng.append(" (").append("Indirizzo partita").append(")");
            mapAddr = latLng.toString();
        } else {
            boolean addressAvailable = match.getLocationCity() != null && match.getLocationCity().length() > 0
                    && match.getLocationStreet() != null && match.getLocationStreet().length() > 0;
            // This condition needs non-empty street and city, so sb is never empty afterwards and
            // mapAddr is always set in this branch.
            if (addressAvailable) {
                StringBuilder sb = new StringBuilder();
                String temp = match.getLocationStreet();
                if (temp != null && temp.length() > 0) {
                    sb.append(temp);
                }
                
                temp = match.getLocationStreetNumber();
                if (temp != null && temp.length() > 0) {
                    if (sb.length() > 0) {
                        // Each non-empty part is joined with "+", so S, N, C and P give "S+N+C+P",
                        // and empty parts leave no stray separator.
                        sb.append("+");
                    }
                    sb.append(temp);
                }
                
                temp = match.getLocationCity();
                if (temp != null && temp.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("+");
                    }
                    sb.append(temp);
                }
                
                temp = match.getLocationProvince();
                if (temp != null && temp.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("+");
                    }
                    sb.append(temp);
                }
                
                if (sb.length() > 0) {
                    mapAddr = "?q=" + sb.toString();
                }
            }
        }
        
	    if (mapAddr != null) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG, "Opening navigator to " + mapAddr);
            }
            String navUri = "http://maps.google.com/maps/" + mapAddr;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navUri));
            // First tries the maps app's activity directly, so the URL opens in that app when it
            // is installed.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    // Falls back to a plain ACTION_VIEW with no component, so any installed app
                    // that handles the URL can open it.
                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navUri));
                    startActivity(intent);
                } catch (ActivityNotFoundException ane) {
                    // Shown only when no installed app can handle the URL.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.single_match_missing_nav_app), Toast.LENGTH_LONG).show();
                }
            }
	    }
	}

	/**
	 * The body is empty, so a click that reaches this listener does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
	}
	
}
