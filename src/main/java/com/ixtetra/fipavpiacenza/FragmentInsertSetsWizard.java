/*
 * Walks the user through the five sets of a Match one at a time. Each set's home and guest scores
 * are entered either with number pickers or with text views and plus/minus buttons, depending on
 * which the layout has. Next validates the shown score before moving, while Prev moves without
 * checks. Each move writes the shown scores into the VolleySet being left and recomputes the match
 * score. It then shows the target set, or opens ActivitySubmitResult once set five is passed or a
 * team has three sets (after a confirmation in the latter case). The submit result comes back in
 * onActivityResult and is reported through Callbacks. updateStatus reads match.getSet without a
 * null check, so setMatch must be called before Prev or Next is pressed.
 */
package com.ixtetra.fipavpiacenza;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.utils.log.Log;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FragmentInsertSetsWizard extends SherlockFragment {

	private static final String TAG = "FragmentInsertSetsWizard";
	private TextView setTitle;
	private NumberPicker homePicker;
	private NumberPicker guestPicker;
	private TextView tournamentTitle;
	/**
	 * -1 means no set has been shown yet. onCreateView starts at set 0 only in that case, so a
	 * retained instance shows the same set again when the view is rebuilt.
	 */
	private int currentSetNumber = -1;
	private Button prevButton;
	private Button nextButton;
	private TextView homeScore;
	private TextView guestScore;
	private Button homeScoreMinus;
	private Button homeScorePlus;
	private Button guestScoreMinus;
	private Button guestScorePlus;

	/**
	 * Winning threshold of the shown set: 25 for sets one to four and 15 for the fifth. It is also
	 * the default shown for both teams in a set with no score yet.
	 */
	private int currentSetMinWinScore;

	private static final int MAX_SET_SCORE = 50;

	private Match match;
	
	public interface Callbacks {
		/**
		 * successfull is true only when ActivitySubmitResult finished with RESULT_OK.
		 */
		void onSubmitCompleted(Match match, boolean successfull);
	}

	private Callbacks callbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
	
	public void setMatch(Match match) {
		this.match = match;
		// Before onCreateView the title view does not exist yet; onCreateView applies the title
		// from the stored match instead.
		if(tournamentTitle != null && this.match != null) {
			setTournamentTitle(this.match);	
		}
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_insert_set, 
				container, false);


		tournamentTitle = (TextView) view.findViewById(R.id.match_tournament);
		setTitle = (TextView) view.findViewById(R.id.set_title);

		prevButton = (Button) view.findViewById(R.id.previous_button);
		prevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back saves the shown scores without validating them.
				moveToSet(currentSetNumber-1, false);
			}
		});
		
		nextButton = (Button) view.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going forward passes through the score checks in validateResultAndMoveToSet.
				moveToSet(currentSetNumber+1, true);
			}
		});

		homePicker = (NumberPicker) view.findViewById(R.id.home_score_set);
		if(homePicker != null) {
			homePicker.setMinValue(0);
			homePicker.setMaxValue(MAX_SET_SCORE);
			homePicker.setWrapSelectorWheel(false);
		}

		guestPicker = (NumberPicker) view.findViewById(R.id.guest_score_set);
		if(guestPicker != null) {
			guestPicker.setMinValue(0);
			guestPicker.setMaxValue(MAX_SET_SCORE);
			guestPicker.setWrapSelectorWheel(false);
		}

		this.homeScoreMinus = (Button) view.findViewById(R.id.home_team_minus_btn);
		if(this.homeScoreMinus != null) {
			this.homeScoreMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int value = getHomeScore();
					// The minus buttons stop at 0, while the plus buttons have no upper limit in
					// this code.
					if(value > 0) {
						setHomeScore(value-1);
					}
				}
			});
		}
		homeScore = (TextView) view.findViewById(R.id.home_score_set_text);
		
		this.homeScorePlus = (Button) view.findViewById(R.id.home_team_plus_btn);
		if(this.homeScorePlus != null) {
			this.homeScorePlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int value = getHomeScore();
					setHomeScore(value+1);
				}
			});
		}
		
		this.guestScoreMinus = (Button) view.findViewById(R.id.guest_team_minus_btn);
		if(this.guestScoreMinus != null) {
			this.guestScoreMinus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int value = getGuestScore();
					if(value > 0) {
						setGuestScore(value-1);
					}
				}
			});
		}
		guestScore = (TextView) view.findViewById(R.id.guest_score_set_text);
		this.guestScorePlus = (Button) view.findViewById(R.id.guest_team_plus_btn);
		if(this.guestScorePlus != null) {
			this.guestScorePlus.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int value = getGuestScore();
					setGuestScore(value+1);
				}
			});
		}


		// A value of 5 or more means the final submit was already reached, so a rebuilt view
		// leaves the title and scores at their layout defaults.
		if(currentSetNumber == -1) {
			moveToSet(0, false);
		} else if(currentSetNumber < 5) {
			setNewSetTitleAndWheels(currentSetNumber);
			// Prev stays disabled on the first set; Next keeps its layout state.
			prevButton.setEnabled(currentSetNumber > 0);
		}
		
		if(this.match != null) {
			setTournamentTitle(this.match);			
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one used by both paths that start ActivitySubmitResult.
		if(requestCode == 1) {
			if(callbacks != null) {
				callbacks.onSubmitCompleted(match, resultCode == Activity.RESULT_OK);
			}
		}
	}

	private void setTournamentTitle(final Match match) {
		StringBuilder builder = new StringBuilder();
		// The result reads as the tournament_code string, a space, then the match's tournament
		// value.
		builder.append(getActivity().getString(R.string.tournament_code)).append(" ").
		append(match.getTournament());
		tournamentTitle.setText(builder.toString());
	}

	private void moveToSet(int newSet, boolean validate) {
		if(validate) {
			validateResultAndMoveToSet(newSet);
		} else {
			updateStatus(newSet);
		}
	}

	/**
	 * The picker wins when present, then the text view; with neither, or with text that does not
	 * parse, the result is 0 and parse errors are logged.
	 */
	private int getHomeScore() {
		int result = 0;
		if(homePicker != null) {
			result = homePicker.getValue();
		} else if(homeScore != null) {
			try {
				result = Integer.parseInt(homeScore.getText().toString());
			} catch(Exception e) {
				Log.error(TAG, "Cannot get home score", e);
			}
		}
		return result;
	}

	private int getGuestScore() {
		int result = 0;
		if(guestPicker != null) {
			result = guestPicker.getValue();
		} else if(guestScore != null) {
			try {
				result = Integer.parseInt(guestScore.getText().toString());
			} catch(Exception e) {
				Log.error(TAG, "Cannot get home score", e);
			}
		}
		return result;
	}


	/**
	 * Writes to the same widget getHomeScore reads from, so the picker or text view always holds
	 * the current value.
	 */
	private void setHomeScore(int value) {
		if(homePicker != null) {
			homePicker.setValue(value);
		} else if(homeScore != null) {
			homeScore.setText(String.valueOf(value));
		}
	}

	private void setGuestScore(int value) {
		if(guestPicker != null) {
			guestPicker.setValue(value);
		} else if(guestScore != null) {
			guestScore.setText(String.valueOf(value));
		}
	}

	/**
	 * Saves the scores of the set being left, then chooses what to show next. For example, after a
	 * 3–0 lead, Next from set index 2 to 3 gives computeScore a home score of 3, so the
	 * confirmation dialog opens instead of set four.
	 */
	private void updateStatus(int newSet) {
		if(currentSetNumber >= 0) {
			VolleySet currentSet = match.getSet(currentSetNumber);
			currentSet.setHomeTeamScore(getHomeScore());
			currentSet.setGuestTeamScore(getGuestScore());
			
			// On the first set Prev is disabled, and Next is enabled on every set.
			if(newSet == 0) {
				prevButton.setEnabled(false);
				nextButton.setEnabled(true);
			} else {
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
			}
		} else {
			// We have entered the first set. Disable "prev" button
			currentSetMinWinScore = 25;
			prevButton.setEnabled(false);
			nextButton.setEnabled(true);
			setHomeScore(currentSetMinWinScore);
			setGuestScore(currentSetMinWinScore);
		}

		if(match != null) {
		
			match.computeScore();
			// newSet 5 can only come from Next on the fifth set, and it submits with no
			// confirmation.
			if(newSet == 5) {
				// The match has terminated
				Intent i = new Intent(getActivity(), ActivitySubmitResult.class);
				i.putExtra("Match", match);
				startActivityForResult(i, 1);
			} else if(match.getHomeTeamScore() < 3 && match.getGuestTeamScore() < 3) {
				setNewSetTitleAndWheels(newSet);
			} else if (newSet < currentSetNumber) {
				// "Prev" has been clicked
				setNewSetTitleAndWheels(newSet);
			} else {
				// currentSetNumber still holds the set being left, so cancelling the dialog
				// reopens the set after it.
				confirmMatchTermination(currentSetNumber);
			}
		}

		// Assigned last so every check above still sees the set being left rather than the target.
		currentSetNumber = newSet;
	}
	
	/**
	 * Sets the title and the number pickers values for the selected set
	 * @param newSet The number of the selected set
	 */
	private void setNewSetTitleAndWheels(int newSet) {
		// Set the title and the min score values
		setTitle.setText(new StringBuilder(getActivity().getString(R.string.insert_set_title))
				.append(" ").append(newSet+1).toString());

		VolleySet newVolleySet = match.getSet(newSet);
		// Index 4 is the fifth set, which is played to 15.
		if(newSet == 4) {
			currentSetMinWinScore = 15;
		} else {
			currentSetMinWinScore = 25;
		}
		// A 0–0 set counts as not entered and starts at min–min, e.g. 25–25, or 15–15 in the fifth
		// set.
		if(newVolleySet.getHomeTeamScore() == 0 && newVolleySet.getGuestTeamScore() == 0) {
			setHomeScore(currentSetMinWinScore);
			setGuestScore(currentSetMinWinScore);
		} else {
			setHomeScore(newVolleySet.getHomeTeamScore());
			setGuestScore(newVolleySet.getGuestTeamScore());

		}
	}

	private void confirmMatchTermination(final int currentSet) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_dialog_confirm_result_title)
                .setPositiveButton(R.string.alert_dialog_confirm_result_ok,
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Confirming submits the match now, even though fewer than five sets were
                    	// played.
                    	Intent i = new Intent(getActivity(), ActivitySubmitResult.class);
                		i.putExtra("Match", match);
                		startActivityForResult(i, 1);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_confirm_result_cancel,
                		new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	setNewSetTitleAndWheels(currentSet+1);
                    }
                })
                .create();
     dialog.show();
	}

	/**
	 * The three checks run in order, and a later failure replaces the earlier message, so only the
	 * last failing rule is shown. For example, 24–23 fails the two-point gap and then the 25
	 * minimum, so the minimum-score message is shown. 27–24 fails only the rule for scores above
	 * 25, and 25–20 passes.
	 */
	private void validateResultAndMoveToSet(final int newSet) {
		int homeScore = getHomeScore();
		int guestScore = getGuestScore();
		
		boolean ok = true;
		String dialogMsg = "";
		String okButtonTitle = "";
		String cancelButtonTitle = "";
		
		if(Math.abs(homeScore - guestScore) < 2) {
			// The difference between the two teams scores must be >= 2
			dialogMsg = getActivity().getString(R.string.alert_dialog_set_diff_title);
			okButtonTitle = getActivity().getString(R.string.alert_dialog_set_diff_ok);
			cancelButtonTitle = getActivity().getString(R.string.alert_dialog_set_diff_cancel);
			ok = false;
		}
		if(Math.max(homeScore, guestScore) < currentSetMinWinScore) {
			// The minimum winning score of the set has not been reached
			dialogMsg = getActivity().getString(R.string.alert_dialog_set_min_score_title);
			// The %%MIN%% placeholder becomes the current threshold, e.g. 15 in the fifth set.
			dialogMsg = dialogMsg.replace("%%MIN%%", String.valueOf(currentSetMinWinScore));
			okButtonTitle = getActivity().getString(R.string.alert_dialog_set_min_score_ok);
			cancelButtonTitle = getActivity().getString(R.string.alert_dialog_set_min_score_cancel);
			ok = false;
		}
		
		if(Math.max(homeScore, guestScore) > 25 && Math.abs(homeScore - guestScore) != 2) {
			// Scores above 25 points are allowed only with a difference of two points
			dialogMsg = getActivity().getString(R.string.alert_dialog_set_score_25_title);
			okButtonTitle = getActivity().getString(R.string.alert_dialog_set_score_25_ok);
			cancelButtonTitle = getActivity().getString(R.string.alert_dialog_set_score_25_cancel);
			ok = false;
		}
		
		if(ok) {
			updateStatus(newSet);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(dialogMsg)
					.setPositiveButton(okButtonTitle, 
							new DialogInterface.OnClickListener() {
						// The positive button only closes the dialog, leaving the user on the same
						// set to correct it. The negative button accepts the scores anyway and
						// moves on.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							updateStatus(newSet);
						}
					})
					.create();
			dialog.show();

		}
	}
}
