/*
 * Exports the app database file to a file in the device's Downloads folder from a settings screen,
 * away from the UI thread. The task is started with the password as its first argument.
 * onPreExecute shows a progress dialog. doInBackground builds a file name from stored device
 * preferences plus a timestamp, then hands the database path, the target and the password to
 * AESCripto.writeOutputFile. onPostExecute dismisses the dialog, and success or failure is
 * reported on the UI thread as a message dialog or a toast.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.AESCripto;
import abs.ra.util.CustomToast;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public class ExportingDatabaseTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = ExportingDatabaseTask.class.getName();

	/**
	 * Created in onPreExecute on the UI thread and dismissed in onPostExecute, so it only holds a
	 * dialog between those two callbacks.
	 */
	ProgressDialog progressDialog;

	/**
	 * Supplies the resources, fragment manager, content resolver and UI thread used for every
	 * dialog and toast.
	 */
	private final SettingsActivity settingsActivity;

	public ExportingDatabaseTask(SettingsActivity settingsActivity) {
		this.settingsActivity = settingsActivity;
	}

	@Override
	protected Void doInBackground(String ... strings) {
		// The caller passes the password as the first execute argument, for example
		// execute(password), and it is forwarded unchanged.
		exportDatabaseToFile(strings[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Export exceptions are caught inside exportDatabaseToFile, so this still runs after a
		// failed export and the progress dialog closes in both cases.
		progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.show(settingsActivity,
				settingsActivity.getResources().getString(R.string.txtExportingDB),
				settingsActivity.getResources().getString(R.string.lblExporting));
	}

	/**
	 * Exports database and shows a dialog with the status of the operaton
	 */
	private void exportDatabaseToFile(String password) {
		try {
			String inputDBPath = DatabaseHelper.getInstance().getReadableDatabase().getPath();
			final String outFileName = getOutputFileName();

			// From Android 10 (API 29) the file goes through a MediaStore entry opened as a
			// stream; older versions write straight to a path under the Downloads directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				AESCripto.writeOutputFile(inputDBPath, getOutputStream(outFileName), password);
			} else {
				String outDBFile = File.separatorChar + "sdcard" + File.separatorChar + Environment.DIRECTORY_DOWNLOADS + File.separatorChar + outFileName;
				AESCripto.writeOutputFile(inputDBPath, outDBFile, password);
			}

			// This runs on the background thread, so the dialog is posted to the UI thread the way
			// the failure toast is.
			settingsActivity.runOnUiThread(() -> showMessageDialog(Environment.DIRECTORY_DOWNLOADS + File.separatorChar + outFileName));
		} catch (Exception e) {
			//We need to run the displaying of the toast on UI Thread as exporting db happens on a different thread.
			// Else this will throw runtime Exception
			settingsActivity.runOnUiThread(() -> CustomToast.showLong(settingsActivity.getApplicationContext(), R.string.msgExportDBCancel));

			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Only an empty value drops a segment. For example, version 3.2, device code ABC, plant P1 and
	 * PDA 7 give RouteAssistantAndroid__v3.2_ABC_Plant_P1_PDA_7_ followed by the yyyyMMdd_HHmmss
	 * time. With no device preferences the name is just RouteAssistantAndroid__ plus the time.
	 */
	private String getOutputFileName() {
		DevicePreferences devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
		String fileName = "";

		if (devicePreferences != null) {
			MobileDeviceDataDTO mobileDeviceDataDTO =  DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
			String deviceCode;

			if (mobileDeviceDataDTO != null) {
				deviceCode = RouteAssistantApp.getLaundryCode();
				// When the stored version is missing or differs from the one in the mobile device
				// data, the running app's version is read and saved before it goes into the name.
				if (devicePreferences.getAppVersion() == null || !devicePreferences.getAppVersion().equals(mobileDeviceDataDTO.getAppVersion())) {
					final String appVersion = RouteAssistantApp.retrieveApplicationVersion(RouteAssistantApp.getContext());
					devicePreferences.setAppVersion(appVersion);
					DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(devicePreferences);
				}
			} else {
				RouteAssistantApp.updateDevicePreferencesAppVersion();
				deviceCode = "";
			}

			fileName = "_v" + devicePreferences.getAppVersion();

			if (!"".equals(deviceCode)) {
				fileName += "_" + deviceCode;
			}

			if (!"".equals(devicePreferences.getPlantCode())) {
				fileName += "_Plant_" + devicePreferences.getPlantCode();
			}

			if (!"".equals(devicePreferences.getPdaCode())) {
				fileName += "_PDA_" + devicePreferences.getPdaCode();
			}
		}

		// building the timestamp of the export
		final String currentDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

		fileName += "_" + currentDateTime;
		fileName = "RouteAssistantAndroid_" + fileName;

		return fileName;
	}


	/**
	 * The shown path is relative: the Downloads directory name followed by the file name.
	 */
	private void showMessageDialog(String filePath) {
		FragmentManager fm = settingsActivity.getFragmentManager();
		SimpleMessageDialog searchDialog = new SimpleMessageDialog();
		String msg = settingsActivity.getString(R.string.msgExportDBOk) + " \n\n PATHS: \n\n" + filePath +"\n\n";
		Bundle args = new Bundle();
		args.putString("PARAM_TITLE", settingsActivity.getResources().getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE", msg);
		searchDialog.setArguments(args);
		searchDialog.show(fm, "");
	}


	/**
	 * Registers a new entry named outFileName under the Downloads relative path on the external
	 * volume and opens a stream to it for the writer.
	 */
	private OutputStream getOutputStream(String outFileName) throws FileNotFoundException {
		ContentValues contentValues = new ContentValues();

		contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outFileName);
		contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

		ContentResolver resolver = settingsActivity.getApplicationContext().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
		return resolver.openOutputStream(uri);
	}

}
