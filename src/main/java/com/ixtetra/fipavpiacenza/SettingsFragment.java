/*
 * Settings screen that shows the feed refresh mode and the news sound option, opens the crash
 * report screen, and shows or hides a developer section. While the fragment lives, the switches
 * only change what is on screen. onDestroy writes the refresh mode and the sound flag back to the
 * feeds library Configuration. When the user turned automatic sync on after it had been manual,
 * onDestroy also starts an immediate pull of the news feed, which is why the starting refresh mode
 * is captured in onCreateView.
 */
package com.ixtetra.fipavpiacenza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ixtetra.feedslibrary.RSSFeedsPullService;
import com.ixtetra.utils.log.Log;

public class SettingsFragment extends SherlockFragment {

    /**
     * Refresh mode read in onCreateView; onDestroy compares against it to detect a switch from
     * manual to scheduled.
     */
    private int initialRefreshMode;
    private CompoundButton autoSyncBtn;
    private TextView autoSyncTxt;
    private CompoundButton enableSoundBtn;
    private TextView enableSoundTxt;
    private CompoundButton enableLogBtn;
    private Button sendLogBtn;

    private static final String TAG = "SettingsFragment";

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed on configuration changes, so onDestroy, which saves
        // the settings, does not run on each rotation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        autoSyncBtn = (CompoundButton) rootView.findViewById(R.id.settings_auto_sync_button);
        autoSyncTxt = (TextView) rootView.findViewById(R.id.settings_auto_sync_text);
        enableSoundBtn = (CompoundButton) rootView.findViewById(R.id.settings_enable_sound_button);
        enableSoundTxt = (TextView) rootView.findViewById(R.id.settings_enable_sound_text);
        sendLogBtn = (Button) rootView.findViewById(R.id.settings_send_log_button);

        final com.ixtetra.feedslibrary.Configuration config = com.ixtetra.feedslibrary.Configuration
                .getInstance(getActivity().getApplicationContext());

        initialRefreshMode = config.getRefreshMode();
        // Every mode other than manual is shown as automatic sync, with the switch on.
        if (initialRefreshMode == com.ixtetra.feedslibrary.Configuration.REFRESH_MODE_MANUAL) {
            autoSyncTxt.setText(R.string.settings_manual_sync_description);
            autoSyncBtn.setChecked(false);
        } else {
            autoSyncTxt.setText(R.string.settings_auto_sync_description);
            autoSyncBtn.setChecked(true);
        }

        enableSoundBtn.setChecked(config.getEnableSoundOnNews());

        // Only updates the description text; the chosen mode is saved in onDestroy.
        autoSyncBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    autoSyncTxt.setText(R.string.settings_auto_sync_description);
                } else {
                    autoSyncTxt.setText(R.string.settings_manual_sync_description);
                }
            }
        });

        sendLogBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent crashedIntent = new Intent(SettingsFragment.this.getActivity(), CrashReportActivity.class);
                // NEW_TASK starts the crash report activity in its own task, the same flag the
                // crash handler uses when it launches its activity.
                crashedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SettingsFragment.this.getActivity().startActivity(crashedIntent);
            }
        });
        
        final View advancedSettings = rootView.findViewById(R.id.settings_developer_section);
        // Only the visible case is set here; otherwise the section keeps the visibility given by
        // the layout.
        if (config.getDeveloperMode()) {
            advancedSettings.setVisibility(View.VISIBLE);
        }
        
        // App-level Configuration from this package; the toggle below reads developer mode from
        // the feeds library config but writes it through this one.
        final Configuration appConfig = Configuration.getInstance(getActivity().getApplicationContext());
        
        // Tapping the sync description ten times toggles developer mode
        autoSyncTxt.setOnClickListener(new View.OnClickListener() {
            
            // The counter belongs to this listener, so it starts again from zero whenever the view
            // is recreated.
            private int numClicks=0;

            @Override
            public void onClick(View view) {
                ++numClicks;
                // On the tenth tap the state flips and the count resets, so ten more taps flip it
                // back.
                if (numClicks >= 10) { 
                    if (config.getDeveloperMode()) {
                        advancedSettings.setVisibility(View.GONE);
                        appConfig.setDeveloperMode(false);
                        // Turning developer mode off lowers logging to errors only; file logging
                        // is left as it was.
                        Log.setLevel(Log.ERROR);
                    } else {
                        advancedSettings.setVisibility(View.VISIBLE);
                        appConfig.setDeveloperMode(true);
                        // Turning developer mode on enables file logging at debug level, so later
                        // log output is written in detail to the file.
                        Log.enableFileLogging(true);
                        Log.setLevel(Log.DEBUG);
                    }
                    numClicks = 0;
                }
            }
        });
        
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        com.ixtetra.feedslibrary.Configuration config = com.ixtetra.feedslibrary.Configuration
                .getInstance(getActivity().getApplicationContext());

        // The switch state at destroy time decides the saved mode: checked means scheduled
        // refresh.
        if (autoSyncBtn.isChecked()) {
            config.setRefreshMode(com.ixtetra.feedslibrary.Configuration.REFRESH_MODE_SCHEDULED);
            // A pull starts only on a change from manual to scheduled; if sync was already
            // automatic, nothing is pulled here.
            if (initialRefreshMode == com.ixtetra.feedslibrary.Configuration.REFRESH_MODE_MANUAL) {
                Log.debug(TAG, "Triggering a refresh");
                Intent serviceIntent = new Intent(getActivity(), RSSFeedsPullService.class);
                serviceIntent.putExtra(RSSFeedsPullService.DATA_SOURCE_URI, config.getNewsSourceUri());
                // The pull is tagged with the manual trigger type, even though a settings change
                // starts it.
                serviceIntent.putExtra(RSSFeedsPullService.PULL_TRIGGER_TYPE, RSSFeedsPullService.PULL_TRIGGER_TYPE_MANUAL);
                getActivity().startService(serviceIntent);
            }
        } else {
            config.setRefreshMode(com.ixtetra.feedslibrary.Configuration.REFRESH_MODE_MANUAL);
        }
        // The sound setting is saved only here, because its switch has no listener of its own.
        config.setEnableSoundOnNews(enableSoundBtn.isChecked());

        // Settings are written before the superclass call, while the fragment is still attached
        // and getActivity still returns its activity.
        super.onDestroy();
    }
}
