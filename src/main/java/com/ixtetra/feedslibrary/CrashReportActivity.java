/*
 * Shows a confirmation dialog for sending a crash report as soon as the activity is created. The
 * positive button calls sendReport, which builds an e-mail intent with device details in the body
 * and any existing log files attached through the log content provider, opens a chooser and then
 * kills the app's own process. The negative button kills the process at once without sending
 * anything. The dialog's button listeners cast the hosting activity to CrashReportActivity, so the
 * fragment only works inside this activity.
 */
package com.ixtetra.feedslibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.log.LogProvider;

import java.util.ArrayList;

public class CrashReportActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Create an instance of the dialog fragment and show it
        DialogFragment newFragment = CrashReportDialogFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * 
	 * Open the e-mail application to send crash log
	 *
	 */
	public void sendReport() {
        // Each URI stays null when its log file is absent, and a null URI is left out of the
        // attachment list built further down.
        Uri logUri = null;
        if (Log.doesLogFileExist()) {
            // The URI string is the provider's content URI with the log file value appended
            // directly, with no separator added here.
            logUri = Uri.parse(LogProvider.getContentUri(this) + Log.getLogFile());
        }
        Uri backupLogUri = null;
        if (Log.doesBackupLogFileExist()) {
            backupLogUri = Uri.parse(LogProvider.getContentUri(this) + Log.getBackupLogFile());
        }
        
        // With example values the body reads "Manufacturer:X\nModel:Y\nSDK-VERSION 21\n", and a
        // line is skipped when its Build field is null.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int build = Build.VERSION.SDK_INT;

        StringBuffer body = new StringBuffer();
        if (manufacturer != null)
            body.append("Manufacturer:").append(manufacturer).append("\n");
        if (model != null)
            body.append("Model:").append(model).append("\n");
        body.append("SDK-VERSION ").append(build).append("\n");

        // ACTION_SEND_MULTIPLE lets the same intent carry zero, one or two stream attachments.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { 
        	"crash-reports@mail.example" 
        });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_report_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
        
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (logUri != null) uris.add(logUri);
        if (backupLogUri != null) uris.add(backupLogUri);
        // EXTRA_STREAM is set only when at least one log file exists, so a report with no logs
        // carries just the text body.
        if (uris.size() > 0) {
            emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
        }
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        // The process is sent SIGKILL right after the chooser is started, so no code after this
        // line runs in this process.
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
	}
	
	/**
	 * Cancelling ends the process immediately and sends no report.
	 */
	public void cancelSendReport() {
        Process.sendSignal(Process.myPid(), Process.SIGNAL_KILL);
	}
	
    public static class CrashReportDialogFragment extends DialogFragment {

        public static CrashReportDialogFragment newInstance() {
            return new CrashReportDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	
            // Looks up the app's label for the title, and falls back to an empty string if the
            // package info cannot be found.
            final PackageManager pm = getActivity().getApplicationContext()
                    .getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            final String applicationName = (String) (ai != null ? pm
                    .getApplicationLabel(ai) : "");
            // The "__APP__" placeholder in the title resource is replaced with the label, or
            // removed when the label is empty.
            String title = getActivity().getString(R.string.send_report_dialog_title).replaceAll("__APP__", applicationName);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setPositiveButton(R.string.send_report_dialog_ok,
                    		new DialogInterface.OnClickListener() {
                                // This cast needs the fragment to be attached to a
                                // CrashReportActivity, and any other host throws
                                // ClassCastException.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((CrashReportActivity)getActivity()).sendReport();
                                }
                            }
                    )
                    .setNegativeButton(R.string.send_report_dialog_cancel,
                    		new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((CrashReportActivity)getActivity()).cancelSendReport();
                                }
                            }
                    )
                    .create();
        }
    }
}
