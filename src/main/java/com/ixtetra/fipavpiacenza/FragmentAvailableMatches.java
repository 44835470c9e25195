/*
 * Shows the matches available to the stored user and lets the user open one in
 * ActivityInsertSetsWizard. startRefresh is called from onResume when no matches are loaded, from
 * swipe-to-refresh and when the wizard returns RESULT_CANCELED. It sets refreshInProgress, shows a
 * loading message and runs a RefreshMatchesTask, which fetches the JSON list and turns each entry
 * into a Match. onPostExecute hands the list and an error flag to onRefreshCompleted, which clears
 * the flag and shows the error message, the empty message or the list via MatchesAdapter. Because
 * the fragment is retained, the adapter and currentTitleId survive view recreation and are
 * restored in onCreateView.
 */
package com.ixtetra.fipavpiacenza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;
import com.ixtetra.utils.ui.ListViewSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAvailableMatches extends SherlockFragment implements
	AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private static final String TAG = "ActivePollsFragment";


	// activity results
	private static final int SET_RESULT = 0;
	    
    // UI elements
	private ListView matchesList;
	/**
	 * Created on the first successful refresh and kept across view recreation; null until then.
	 */
	private MatchesAdapter matchesAdapter;
	/**
	 * Prevents concurrent refresh tasks. It is set in startRefresh and cleared in
	 * onRefreshCompleted, attached or not.
	 */
	private boolean refreshInProgress = false;
	/**
	 * Holds the latest task; a new one is built per refresh since an AsyncTask runs once.
	 */
	private RefreshMatchesTask refreshTask;
	/**
	 * May be absent from the layout, so every use checks for null.
	 */
	protected ListViewSwipeRefreshLayout swipeLayout;
	private View matchesGroup = null;
	private TextView msgText;
	/**
	 * String resource id of the last message shown, or -1 before any; lets a recreated view show
	 * the same message again.
	 */
	private int currentTitleId = -1;

	/**
	 * Fragement costructor
	 */
    public FragmentAvailableMatches() 
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// call superclass' method
        super.onCreate(savedInstanceState);
        
        // retain this fragment on config changes
        setRetainInstance(true);
        
        // we have some option menu elements
        setHasOptionsMenu(true);
    }
    
    /**
     * Inflates the layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {     	
    	// inflate the layout
    	View view = inflater.inflate(R.layout.fragment_matches_list, container, false);
    	matchesGroup = view.findViewById(R.id.matches_group);
    	matchesList = (ListView) view.findViewById(R.id.matches_list);
    	matchesList.setOnItemClickListener(this);
    	msgText = (TextView) view.findViewById(R.id.static_msg);
    	
    	swipeLayout = (ListViewSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    	
    	if(swipeLayout != null)
    	{
    		swipeLayout.setOnRefreshListener(this);
        	swipeLayout.setColorSchemeColors(Color.BLUE, Color.GREEN,
            		Color.YELLOW, Color.RED);
        	swipeLayout.setListView(matchesList);
    	}
        
    	// After a configuration change the retained adapter is reattached only if it already holds
    	// matches; otherwise the message view is shown instead of the list.
    	if((matchesAdapter != null) && (matchesAdapter.getCount() > 0))
    	{
    		matchesGroup.setVisibility(View.VISIBLE);
        	matchesList.setAdapter(matchesAdapter);	
        	msgText.setVisibility(View.GONE);
    	}
    	else
    	{
    		matchesGroup.setVisibility(View.GONE);
    		msgText.setVisibility(View.VISIBLE);
    	}
    	// With -1 the layout's own default text stays in place.
    	if(currentTitleId != -1)
    	{
    		msgText.setText(currentTitleId);
    	}
    	
    	return view;
    }
    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Start the refresh animation
     */
    private void startRefreshAnimation()
    {
    	if(this.getActivity() != null)
    	{
    		if(Log.isLoggable(Log.DEBUG))Log.debug(TAG, "Starting refresh animation");
    		if(swipeLayout != null) 
    		{
    			swipeLayout.setRefreshing(true);
    		}
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    { 
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onResume() 
    { 
        // A refresh happens on resume only when nothing is loaded and none is running; a loaded
        // list is kept until the user swipes.
        if(!refreshInProgress && ((matchesAdapter == null) || (matchesAdapter.getCount() == 0)))        
        {
        	// start a refresh
        	startRefresh();
        }
        
        super.onResume(); 
    }
    
    @Override
    public void onPause() 
    { 
        super.onPause(); 
    }

	@Override
	public void onRefresh() 
	{
		startRefresh();		
	}
	
	private void startRefresh()
	{
		// Needs an attached activity for the application context and the views; a second call
		// while a task runs does nothing.
		if(!refreshInProgress && this.getActivity() != null)
    	{
    		refreshInProgress = true;
    		
    		// start refresh animation
        	startRefreshAnimation();
        	
        	msgText.setText(R.string.loading_matches);
        	// Recorded so the loading message reappears if the view is rebuilt before the task
        	// ends.
        	currentTitleId = R.string.loading_matches; 
        	matchesGroup.setVisibility(View.GONE);
        	msgText.setVisibility(View.VISIBLE);
        	
        	// create refresh task and start loading the matches
        	refreshTask = new RefreshMatchesTask(this.getActivity().getApplicationContext());
        	refreshTask.execute(null, null, null);
    	}
	}
	
	private void onRefreshCompleted(List<Match> matches, boolean error)
	{
		// Cleared before the attachment check, so a refresh that finishes while detached still
		// allows the next one to start.
		refreshInProgress = false;
		if(this.getActivity() != null)
    	{
    		if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Stopping refresh animation");
    		
    		if(swipeLayout != null)
    		{
    			swipeLayout.setRefreshing(false);
    		}
        	
        	// On error the list is hidden but the adapter keeps its old items.
        	if(error)
        	{
        		matchesGroup.setVisibility(View.GONE);       		
        		msgText.setVisibility(View.VISIBLE);
        		msgText.setText(R.string.fetching_matches_error);
        		currentTitleId = R.string.fetching_matches_error;
        	}
        	else
        	{	
        		if(matchesAdapter == null)
        		{
        			// create adapter
        			matchesAdapter = new MatchesAdapter(this.getActivity().getApplicationContext());        			
        		}
        		
        		// Update adapter items
        		matchesAdapter.updateItems(matches);
        		
        		// A successful reply with an empty or missing matches array ends here with the
        		// no_matches_available message.
        		if(matches.size() > 0)
        		{
        			// show the list
            		if((matchesList.getAdapter() != matchesAdapter))
            		{
               			// The first time the list appears, or on a new view, the adapter is
               			// attached; otherwise the existing binding is just notified of the new
               			// items.
               			matchesList.setAdapter(matchesAdapter);	
                	}
            		else
            		{
            			matchesAdapter.notifyDataSetChanged();
            		}
               		matchesGroup.setVisibility(View.VISIBLE);
               		msgText.setVisibility(View.GONE);
        		}
        		else
        		{
        			matchesGroup.setVisibility(View.GONE); 
        			msgText.setText(R.string.no_matches_available);  
        			currentTitleId = R.string.no_matches_available;
            		msgText.setVisibility(View.VISIBLE);
        		}  
        	}
    	}		
	}
	


    /** Background task used to fetch the matches to show in the list */
    private class RefreshMatchesTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Shadows the fragment's TAG inside the task.
    	 */
    	private final static String TAG = "RefreshActivePollsTask";
    	private boolean error;
    	/**
    	 * Filled only in doInBackground, then handed whole to the adapter; each task starts with
    	 * an empty list.
    	 */
    	private List<Match> availableMatches = new ArrayList<Match>();
    	/**
    	 * The application context avoids holding the activity while the request runs.
    	 */
    	private Context appContext;
    	
    	
    	public RefreshMatchesTask(Context appContext)
    	{
    		this.appContext = appContext;
    	}
    	
		@Override
		protected void onPostExecute(Void res)
		{
			// notify activity that refresh has been completed
			onRefreshCompleted(availableMatches, error);
	    }



	@Override
	protected Void doInBackground(Void... params) 
    {              
       	error = false;
        int returnCode = 0;
       
        // redundant
       	try 
       	{    		
       		if(returnCode == 0)
       		{
       			// create http client
       			new DefaultHttpClient();
       		}
       		
       		// retrieve app configuration singleton instance
			Configuration appConfig = Configuration.getInstance(appContext);
			      		
       		// create url
      		StringBuilder url = new StringBuilder(appConfig.getServiceUrl());
      		url.append("/mob/get_matches_for_user.php");
      		// Example: serviceUrl + "/mob/get_matches_for_user.php?token=ABC&deviceid=" + device
      		// id, where ABC is the username stored at login, URI-encoded.
      		url.append("?token=").append(Uri.encode(appConfig.getUsername()))
      			.append("&deviceid=").append(appConfig.getDeviceId());
      		
      		// the url carries the access token, so it is not logged
      		if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Querying available matches");
      				      		
      		// perform the http request and retrieve json response
      		NetworkRequestHandler nrh = new NetworkRequestHandler();
      		String response = nrh.performRequest(url.toString());  		
      		
      		// create json object from response
      		JSONObject jsonResponse = new JSONObject(response);
      		// A missing success key counts as failure, so error is set and the list stays empty.
      		boolean success = false;
      		
      		if(jsonResponse.has("success"))
      		{
      			success = jsonResponse.getBoolean("success");
      		}
      		
      		if(success)
      		{      		
	      		// Success without a matches key is not an error; it yields an empty list.
	      		if(jsonResponse.has("matches"))
	      		{
	      			// retrieve matches array
	          		JSONArray jsonMatches = jsonResponse.getJSONArray("matches");
	          		Match match = null;
	          		
	
	          		for(int i = 0; i < jsonMatches.length(); i++)
	          		{
	          			JSONObject jsonMatch = jsonMatches.getJSONObject(i);
	          			
	          			// Each array entry gets its own Match; keys absent from an entry leave the
	          			// matching property unset.
	          			match = new Match();
	          			
	          			if (jsonMatch.has("id")) {
	          				// The JSON keys id, num, campionato, sqa and sqb fill guid, num,
	          				// tournament, home team and guest team.
	          				match.setGuid(jsonMatch.getString("id"));
						}
	          			
	          			if (jsonMatch.has("num")) {
	          				match.setNum(jsonMatch.getString("num"));
						}
	          		
	          			if (jsonMatch.has("campionato")) {
	          				match.setTournament(jsonMatch.getString("campionato"));
						}
	          			
	          			if (jsonMatch.has("sqa")) {
	          				match.setHomeTeamName(jsonMatch.getString("sqa"));
						}
	          			
	          			if (jsonMatch.has("sqb")) {
	          				match.setGuestTeamName(jsonMatch.getString("sqb"));
						}
	          			
	          			availableMatches.add(match);
	          		}
	      		}    		
      		}
      		else
      		{
      			error = true;
      		}
       	} 
       	catch (Exception ex) 
       	{
       		// Any failure, including a malformed reply part way through the array, sets error;
       		// matches parsed before it stay in the list but onRefreshCompleted shows only the
       		// error message.
       		Log.error(TAG, "Error while fetching available matches", ex);
       		error = true;
       	}

        
        return null;
    }	

    }
	
    /**
     * Class for holding the matches to display in the listview
     *
     */
	private class MatchesAdapter extends BaseAdapter {
		private List<Match> items = new ArrayList<Match>();
		private Context context;
		
		public MatchesAdapter(Context context)
		{
			// Keeps the application context, used only to inflate row views.
			this.context = context.getApplicationContext();
		}
		
		public void updateItems(List<Match> items)
		{
			// Keeps the caller's list itself; each refresh brings a new task list, so the adapter
			// switches to it.
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int idx) {
			return items.get(idx);
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0, consistent with hasStableIds returning false.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Recycled row views are reused; a row is inflated only when none is passed in.
				v = LayoutInflater.from(context).inflate(R.layout.view_match_row, null);
			}
			
			Match m = items.get(position);
						
			// Populate list item view
			TextView homeTeamView = (TextView) v.findViewById(R.id.home_team_name);
			TextView guestTeamView = (TextView) v.findViewById(R.id.guest_team_name);
			TextView tournamentName = (TextView) v.findViewById(R.id.tournament_name);
			homeTeamView.setText(m.getHomeTeamName());
			guestTeamView.setText(m.getGuestTeamName());
			// Example: tournament "A1" and num "12" give the tournament_code text, " A1 - ", the
			// match_code text and " 12"; an empty or null tournament clears the line, so a
			// recycled row shows no stale text.
			if ((m.getTournament() != null) && (m.getTournament().length() > 0)) {
				StringBuilder sb = new StringBuilder();
				// Reads strings through the fragment's activity, so this needs the fragment to be
				// attached while rows are drawn.
				sb.append(FragmentAvailableMatches.this.getActivity().getString(R.string.tournament_code)).append(" ").append(m.getTournament())
					.append(" - ").append(FragmentAvailableMatches.this.getActivity().getString(R.string.match_code)).append(" ").append(m.getNum());
				tournamentName.setText(sb.toString());
			}
			else {
				tournamentName.setText("");
			}

			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

	}



	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) 
	{
		// The position indexes the adapter's current list, which the ListView shows.
		Match m = (Match) matchesAdapter.getItem(position);
		
		// start wizard activity
		Intent intent = new Intent(FragmentAvailableMatches.this.getActivity(),
		    	ActivityInsertSetsWizard.class);
		// The Match is passed whole as the "Match" extra for the wizard to read.
		intent.putExtra("Match", m);
		// The request code routes the wizard's result back to onActivityResult below.
		startActivityForResult(intent, SET_RESULT);		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled wizard reloads the list; any other result leaves it as it is.
		if ((requestCode == SET_RESULT) && (resultCode == Activity.RESULT_CANCELED)) {
			// reload the matches
			startRefresh();
		}
	}
}
