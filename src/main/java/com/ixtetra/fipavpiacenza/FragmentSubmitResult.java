/*
 * Lets the user review a match's total score and up to five set scores, then post them to the
 * service. setMatch and onCreateView can run in either order, and whichever runs second calls
 * updateContent to copy the match into the views. The submit button disables itself and starts
 * SubmitTask. That task shows the progress bar, posts the match as JSON on a background thread,
 * then back on the UI thread hides the progress, re-enables the button and reports the outcome
 * through the registered callbacks, if any are set. Instance retention keeps match and callbacks
 * across activity re-creation.
 */
package com.ixtetra.fipavpiacenza;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.network.NetworkRequestHandler;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public class FragmentSubmitResult extends SherlockFragment {
	
	public static interface FragmentSubmitResultCallbacks {
		/**
		 * success tells whether the server accepted the result; reason is the server's
		 * explanation, and stays null unless the server sent one with a failure.
		 */
		public void onSubmitCompleted(Match match, boolean success, String reason);
	}
	
	private static final String TAG = "FragmentSubmitResult";
	
	private TextView firstSetScore;
	private TextView secondSetScore;
	private TextView thirdSetScore;
	private TextView fourthSetScore;
	private TextView fifthSetScore;
	
	private TextView homeTeamScore;
	private TextView guestTeamScore;
	
	private TextView homeTeamName;
	private TextView guestTeamName;
	
	private ProgressBar submitProgress;
	private Button submitButton;
	
	/**
	 * May be null, and then the outcome of a submission is simply dropped.
	 */
	private FragmentSubmitResultCallbacks callbacks;
	
	private Match match;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	public void setMatch(Match match) {
		this.match = match;
		// Before onCreateView the views do not exist yet; onCreateView fills them.
		if (homeTeamName != null) {
			updateContent();
		}
	}
	
	public void setCallbacks(FragmentSubmitResultCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_submit_result, container, false);

		homeTeamName = (TextView) view.findViewById(R.id.home_team_name);
		guestTeamName = (TextView) view.findViewById(R.id.guest_team_name);
		homeTeamScore = (TextView) view.findViewById(R.id.home_team_score);
		guestTeamScore = (TextView) view.findViewById(R.id.guest_team_score);
		
		firstSetScore = (TextView) view.findViewById(R.id.first_set_score);
		secondSetScore = (TextView) view.findViewById(R.id.second_set_score);
		thirdSetScore = (TextView) view.findViewById(R.id.third_set_score);
		fourthSetScore = (TextView) view.findViewById(R.id.fourth_set_score);
		fifthSetScore = (TextView) view.findViewById(R.id.fifth_set_score);
		
		submitProgress = (ProgressBar) view.findViewById(R.id.submit_progress);
		submitProgress.setVisibility(View.GONE);
		submitButton = (Button) view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second submission cannot start while one is running; onPostExecute
				// turns it back on.
				submitButton.setEnabled(false);
				final SubmitTask submitTask = new SubmitTask();
				// The parameters are ignored by doInBackground.
				submitTask.execute(new Void[]{null,null,null});
			}
		});
		
		// Handles the case where setMatch ran before the views existed.
		if (match != null) {
			updateContent();
		}

		return view;
	}
	
	private void updateContent() {
		if (match != null) {
			homeTeamName.setText(match.getHomeTeamName());
			guestTeamName.setText(match.getGuestTeamName());
			homeTeamScore.setText(String.valueOf(match.getHomeTeamScore()));
			guestTeamScore.setText(String.valueOf(match.getGuestTeamScore()));
			
			// Always fills five fixed rows, whatever getNumSets reports; a null set leaves its row
			// blank.
			VolleySet firstSet = match.getSet(0);
			String firstSetRes = formatSetResult(firstSet);
			firstSetScore.setText(firstSetRes);
			
			VolleySet secondSet = match.getSet(1);
			String secondSetRes = formatSetResult(secondSet);
			secondSetScore.setText(secondSetRes);
			
			VolleySet thirdSet = match.getSet(2);
			String thirdSetRes = formatSetResult(thirdSet);
			thirdSetScore.setText(thirdSetRes);
			
			VolleySet fourthSet = match.getSet(3);
			String fourthSetRes = formatSetResult(fourthSet);
			fourthSetScore.setText(fourthSetRes);
			
			VolleySet fifthSet = match.getSet(4);
			String fifthSetRes = formatSetResult(fifthSet);
			fifthSetScore.setText(fifthSetRes);
		}
	}
	
	/**
	 * A set with scores 25 and 20 gives "25 - 20"; a null set gives the empty string.
	 */
	private String formatSetResult(VolleySet set) {
		String setRes = "";
		if (set != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(set.getHomeTeamScore()).append(" - ").append(set.getGuestTeamScore());
			setRes = sb.toString();
		}
		return setRes;
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Results are handed from the background thread to onPostExecute through these fields;
		 * success starts as false.
		 */
		private String failureReason;
		private boolean success;
		
		@Override
		public void onPreExecute() {
			submitProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPostExecute(Void res) {
			// Once the fragment has no activity, all view updates and the callback are skipped.
			if (getActivity() != null) {
				submitProgress.setVisibility(View.GONE);
				submitButton.setEnabled(true);
				if (callbacks != null) {
					callbacks.onSubmitCompleted(match, success, failureReason);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			final NetworkRequestHandler nrh = new NetworkRequestHandler();
			try {
				// If the fragment has lost its activity by this point, this call throws and the
				// catch below records a failure.
				final Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
				
				final StringBuilder uri = new StringBuilder(appConfig.getServiceUrl());
				uri.append("/mob/insert_match_result.php");
				
				// Runs before seta and setb are read from the match.
				match.computeScore();
				
				final JSONObject reqJSon = new JSONObject();
				reqJSon.put("token", appConfig.getUsername());
				reqJSon.put("deviceid", appConfig.getDeviceId());
				reqJSon.put("id", match.getGuid());
				reqJSon.put("seta", match.getHomeTeamScore());
				reqJSon.put("setb", match.getGuestTeamScore());
				
				int numSets = match.getNumSets();
				// Stops at the first 0-0 set. For example, sets 25-20, 22-25, 0-0 produce
				// pset1a=25, pset1b=20, pset2a=22 and pset2b=25, and nothing after that.
				for (int idx = 0; idx < numSets; idx++) {
					VolleySet set = match.getSet(idx);
					int setAScore = set.getHomeTeamScore();
					int setBScore = set.getGuestTeamScore();
					if (setAScore == 0 && setBScore == 0) {
						// Set is not valid, no more sets at all
						break;
					}
					
					String setPropertyA = "pset" + String.valueOf(idx + 1) + "a";
					StringBuilder setBPropertyName = new StringBuilder("pset");
					setBPropertyName.append(String.valueOf(idx + 1));
					setBPropertyName.append("b");
					reqJSon.put(setPropertyA, setAScore);
					reqJSon.put(setBPropertyName.toString(), setBScore);
				}
				
				final String reqJSonStr = reqJSon.toString();
				
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Inserting match with body " + reqJSonStr);
				}
				
				// The length passed on is the byte count of the UTF-8 body, which can be larger
				// than the string's character count.
				final byte[] body = reqJSonStr.getBytes("UTF-8");
				final ByteArrayInputStream is = new ByteArrayInputStream(body);
				final String response = nrh.performPostRequest(uri.toString(), is, body.length);
				
				if (Log.isLoggable(Log.DEBUG)) {
					Log.debug(TAG, "Response to insert match result " + response);
				}
				
				final JSONObject jsonResponse = new JSONObject(response);
				// A response with no "success" key leaves success false, so it counts as a
				// failure.
				if (jsonResponse.has("success")) {
					success = jsonResponse.getBoolean("success");
				}
				if (!success && jsonResponse.has("reason")) {
					failureReason = jsonResponse.getString("reason");
				}
			} catch (Exception e) {
				Log.error(TAG, "Cannot insert match result", e);
				success = false;
			}
        	
        	// Nothing is returned; onPostExecute reads the outcome from the fields.
        	return null;
		}
		
	}
	
}
