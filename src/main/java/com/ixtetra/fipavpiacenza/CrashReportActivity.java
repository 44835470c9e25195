/*
 * Shows a dialog at start-up asking whether to send a crash report, then either hands an email
 * chooser the device details and any log files, or ends the process at once. The dialog fragment
 * calls back into its host activity, so it only works when shown by this activity. Both paths
 * finish by killing the process, so the activity never returns to normal use.
 */
package com.ixtetra.fipavpiacenza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.ixtetra.utils.log.Log;
import com.ixtetra.utils.log.LogProvider;

import java.util.ArrayList;

public class CrashReportActivity extends FragmentActivity {
	private static final String TAG = "CrashReportActivity";

	/**
	 * Shows the dialog straight away; no layout is set, so the dialog is the whole interface.
	 */
	public void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);

		DialogFragment newFragment = CrashReportDialogFragment.newInstance();
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	public void sendReport() {
		Uri logUri = null;
		Uri backupLogUri = null;
		// Each log file is exposed as a content URI built from the provider's base URI plus the
		// file path, and is skipped if the file is absent.
		if (Log.doesLogFileExist()) {
			logUri = Uri.parse(LogProvider.getContentUri(this)	+ Log.getLogFile());
		}
		if(Log.doesBackupLogFileExist()) {
			backupLogUri = Uri.parse(LogProvider.getContentUri(this)	+ Log.getBackupLogFile());
		}

		String product = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		int build = android.os.Build.VERSION.SDK_INT;

		StringBuffer body = new StringBuffer();
		if (product != null) {
			body.append("Manufacturer:").append(product).append("\n");
		}
		if (model != null) {
			body.append("Model:").append(model).append("\n");
		}
		body.append("SDK-VERSION ").append(build).append("\n");

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "crash-reports@example.com" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_report_email_subject));

		// EXTRA_TEXT is passed as a one-item list rather than a plain string.
		ArrayList<String> extraText = new ArrayList<String>();
		extraText.add(body.toString());
		emailIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extraText);

		ArrayList<Uri> uris = new ArrayList<Uri>();
		if(logUri != null) {
			uris.add(logUri);
		}
		if(backupLogUri != null) {
			uris.add(backupLogUri);
		}
		// Attachments are added only if at least one log file was found, so with no logs the mail
		// carries the device text alone.
		if (uris.size() > 0) {
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		Log.debug(TAG, "Starting email app chooser");
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		// Allow two seconds to pass before forcing reset.
		try {
			// This runs on the thread that handled the button click, which stays blocked for the
			// whole wait.
			Thread.sleep(2000L);
		} catch (Exception e) {
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public void cancelSendReport() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public static class CrashReportDialogFragment extends DialogFragment {

		public static CrashReportDialogFragment newInstance() {
			return new CrashReportDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			PackageManager pm = getActivity().getApplicationContext().getPackageManager();
			ApplicationInfo ai;
			try {
				ai = pm.getApplicationInfo( getActivity().getPackageName(), 0);
			} catch (final PackageManager.NameNotFoundException e) {
				ai = null;
			}
			// If the package lookup fails, the name falls back to empty and the __APP__
			// placeholder in the title is replaced by nothing.
			final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");

			String title = getActivity().getString(R.string.send_report_dialog_title).replaceAll("__APP__", applicationName);
			
			return new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setPositiveButton(R.string.send_report_dialog_ok,
							new DialogInterface.OnClickListener() {
								// The cast assumes the host activity is CrashReportActivity; any
								// other host would throw ClassCastException on click.
								public void onClick(DialogInterface dialog, int whichButton) {
									((CrashReportActivity) getActivity()).sendReport();
								}
							}
					)
					.setNegativeButton(R.string.send_report_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									((CrashReportActivity) getActivity()).cancelSendReport();
								}
							}
					)
					.create();
		}
	}
}
