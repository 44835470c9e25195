/*
 * Lets the user type an access code and checks it against the service's authenticate endpoint on a
 * background task. A click on the login button starts a CheckCodeTask: onPreExecute shows the
 * progress bar, doInBackground builds the request and parses the JSON reply into the authenticated
 * flag, and onPostExecute acts on that flag. On success the code is stored as the username in the
 * Configuration singleton, ActivityPickMatch is started and an ActivityAuthentication host is told
 * through authSuccess. On failure the stored username is cleared and an error toast is shown. The
 * task reads the fragment's username field and progress bar directly.
 */
package com.ixtetra.fipavpiacenza;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import org.json.JSONObject;

public class FragmentAuthentication extends SherlockFragment 
{
	private static final String TAG = "FragmentAuthentication";
	/**
	 * Set up with an AllCaps filter, so the code sent to the server and later stored is always the
	 * uppercased text.
	 */
	private EditText username;
	private Button loginButton;
	private ProgressBar loginProgress;
	
	/**
	 * Fragement costructor
	 */
    public FragmentAuthentication() 
    {
    }

    /**
     * The retained instance outlives configuration changes, but onCreateView still runs again, so
     * the view fields are rebound to the new layout each time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// call superclass' method
        super.onCreate(savedInstanceState);
        
        // retain this fragment on config changes
        setRetainInstance(true);
    }
    
    /**
     * Inflates the layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {     	
    	// inflate the layout
    	View view = inflater.inflate(R.layout.fragment_authentication, container);
    	
    	// username input field
    	username = (EditText) view.findViewById(R.id.username);
    	
    	// set input filters
    	username.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    	
    	loginButton = (Button) view.findViewById(R.id.login_button);
    	
    	// progress bar
    	loginProgress = (ProgressBar) view.findViewById(R.id.login_progress);
		loginProgress.setVisibility(View.GONE); //initially hidden
			
    	// add listener to button
    	loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new task is built on each click because an AsyncTask instance can be executed
				// only once; repeated clicks each start their own request.
				CheckCodeTask authTask  = new CheckCodeTask();
		    	authTask.execute(null, null, null);
			}    		
    	});
    	
        return view;
    }
    
	private class CheckCodeTask extends AsyncTask<Void, Void, Void>
    {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it; stays
		 * false unless a reply was parsed with authorized true.
		 */
		private boolean authenticated;

		public CheckCodeTask() {
		}
		
		@Override
		public void onPreExecute()
		{
			loginProgress.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPostExecute(Void res)
		{
			// If the fragment was detached while the request ran, the result is dropped entirely:
			// no progress change, no stored username, no navigation.
			if(getActivity() != null)
			{
				loginProgress.setVisibility(View.GONE);
				
				// retrieve app configuration singleton instance
				Configuration config = Configuration.getInstance(getActivity().getApplicationContext());
				
				if(authenticated)
				{
					// This stored value is what FragmentAvailableMatches later sends as its token.
					config.setUsername(username.getText().toString());
					
					// launch the activity to pick the match
					Intent matchesIntent = new Intent(FragmentAuthentication.this.getActivity(), ActivityPickMatch.class);
					startActivity(matchesIntent);
					
					// The match picker is started first; only a host of type
					// ActivityAuthentication is then notified, and any other host is left alone.
					Activity act = FragmentAuthentication.this.getActivity();
					
					if(act instanceof ActivityAuthentication)
					{
						ActivityAuthentication actAuth = (ActivityAuthentication) act;
						actAuth.authSuccess();
					}								
				}
				else
				{
					// Clearing the username keeps an earlier successful code from surviving a
					// failed attempt.
					config.setUsername("");
					Toast failedToast = Toast.makeText(getActivity(), FragmentAuthentication.this.getActivity().getString(R.string.authentication_error), Toast.LENGTH_LONG);
					failedToast.show();
				}
			}
		}
      	@Override
        protected Void doInBackground(Void... params) 
        {
			NetworkRequestHandler requestHandler = new NetworkRequestHandler();	
			
			// retrieve app configuration singleton instance
			Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
									
			  // preference server url
			StringBuilder authUri = new StringBuilder(appConfig.getServiceUrl());
			// For a typed code ABC this gives serviceUrl +
			// "/mob/authenticate.php?token=ABC&deviceid=" + the device id; only the code is
			// URI-encoded.
			authUri.append("/mob/authenticate.php?token=").append(Uri.encode(username.getText().toString()))
					.append("&deviceid=").append(appConfig.getDeviceId());
			
			authenticated = false;
			
			try 
			{
				String response = requestHandler.performRequest(authUri.toString());
				
				if(Log.isLoggable(Log.DEBUG)) Log.debug(TAG, "Authentication response " + response);
			
				// create json object from response
				JSONObject jsonResponse = new JSONObject(response);
				// A reply without an authorized key leaves authenticated false; network or JSON
				// failures land in the catch below.
				if(jsonResponse.has("authorized"))
				{
					authenticated = jsonResponse.getBoolean("authorized");
				}
			} 
			catch (Exception e) {
				Log.error(TAG, "Cannot authenticate", e);
				authenticated = false;
			}


            
            // The outcome travels in the authenticated field, not in the return value.
            return null;
        }
    }

}
