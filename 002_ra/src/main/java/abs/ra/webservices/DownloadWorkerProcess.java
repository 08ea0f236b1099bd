/*
 * Sends the route data download to the REST or SOAP implementation, depending on
 * Utils.isRestWebservice, and handles a successful download response. onSuccessfullyResponse
 * checks the response's error code first. If the code is clean and routes were downloaded, it asks
 * the server to mark those routes as exported through the same REST/SOAP switch, then refreshes
 * the caller when that caller is a RoutesActivity. Error codes are shown to the user through
 * ErrorCodes or a message dialog.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RoutesActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.DownloadWorkerRestProcess;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.DownloadWorkerSoapProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.MarkRoutesAsExportedWebService;

import android.app.Activity;
import android.content.Context;

/**
 * Downloader process
 * 
 */
public class DownloadWorkerProcess {

	private static String TAG = DownloadWorkerProcess.class.getName();

	/**
	 * Only static methods are used; instances cannot be created.
	 */
	private DownloadWorkerProcess() {
	};

	public static void callDownloadTransactionsWebService(Context context, AsyncTaskManager asyncTaskManager) {
		if (Utils.isRestWebservice())
			DownloadWorkerRestProcess.callDownloadTransactionsWebService(context);
		else
			DownloadWorkerSoapProcess.callDownloadTransactionsWebService(context, asyncTaskManager);
	}

	/**
	 * When an error code is detected, nothing else happens: no export marking and no screen
	 * refresh.
	 */
	public static void onSuccessfullyResponse(MobileDeviceDataDTO mobDevDTO, Context context, AsyncTaskManager asyncTaskManager) {
		if (!hasResponseErrors(context, mobDevDTO)) {
			RaLog.d(TAG, "callUploadAndDownloadAllDataWebService - onTaskCompleteSuccess");

			// Marking depends on the static latest-routes list. If the list is null or empty, the
			// call is skipped but the screen is still refreshed.
			if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null
					&& MobileDeviceDataDTO.getLatestRoutesDownloaded().size() > 0) {

				callMarkRoutesAsExportedDataWebService(context, asyncTaskManager);
			}

			// if is on RoutesActivity do refreshSyncStatus
			if (context instanceof RoutesActivity) {
				((RoutesActivity) context).refreshData();
				((RoutesActivity) context).refreshSyncStatus();
			}
		}
	}

	/**
	 * Analyzes the MobileDeviceDataDTO shown by the server side in order to
	 * detect if some ABS/DB error has happened in the ws side.
	 * 
	 * @param mobDevDTO
	 * @return true if an error was detected
	 */
	private static boolean hasResponseErrors(Context context, MobileDeviceDataDTO mobDevDTO) {
		// A null DTO is treated as having no errors, so the caller continues as on success.
		if (mobDevDTO != null) {
			String errorCode = mobDevDTO.getErrorCode();
			RaLog.d(TAG, "callUploadAndDownloadAllDataWebService - hasResponseErrors" + errorCode);

			if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
				return false;

			} else if (ErrorCodes.checkAndShowGenericErrors(context, errorCode)) {
				// checkAndShowGenericErrors has already shown the message for this code.
				return true;

			} else if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())) {
				// The no-data code is shown as a dialog, which requires the context to be an
				// Activity.
				Utils.showSimpleMessageDialog( (Activity) context, R.string.CODE_ROUTE_STATUS_NODATAFOUND, null);
				return true;
			}
		}
		// Codes that are neither OK nor recognised fall through here and are treated as success.
		return false;
	}

	private static void callMarkRoutesAsExportedDataWebService(final Context context, final AsyncTaskManager asyncTaskManager) {
		RaLog.d(TAG, "callMarkRoutesAsExportedDataWebService");

		if (Utils.isRestWebservice())
			callMarkRoutesAsExportedDataRestWebService(context);
		else 
			callMarkRoutesAsExportedDataSoapWebService(context, asyncTaskManager);
	}
	
	private static void callMarkRoutesAsExportedDataSoapWebService(final Context context, final AsyncTaskManager asyncTaskManager) {
		// The SOAP request carries the app version, user credentials, plant code, device code and
		// the latest downloaded routes.
		MarkRoutesAsExportedWebService wsTask = new MarkRoutesAsExportedWebService(context);
		try {
			asyncTaskManager.executeTask(wsTask,
					wsTask.createRequest(RouteAssistantApp.retrieveApplicationVersion(context),
							RouteAssistantApp.getCurrentUserName(),
							RouteAssistantApp.getCurrentPassword(),
							RouteAssistantApp.getDevicePreferences().getPlantCode(),
							RouteAssistantApp.getDevicePreferences().getPdaCode(),
							MobileDeviceDataDTO.getLatestRoutesDownloaded()),
					context.getResources().getString(R.string.msgMarkAsExported),
					new OnAsyncTaskCompleteListener<String>() {
						@Override
						public void onTaskCompleteSuccess(String result) {
							// The success result is the server's error code string, checked only
							// so that matching messages are shown.
							hasMarkRoutesAsExportedResponseErrors(context, result);
						}
						@Override
						public void onTaskFailed(Exception ex) {
							// Passing false shows failures as a dialog, not a toast.
							ErrorCodes.showConnectionErrorsOnTaskFail((Activity) context, ex, false);
						}
					});
		} catch (Exception ex) {
			// Failures while building the request or starting the task are only logged.
			RaLog.e(TAG, ex);
		}
	}
	
	private static void callMarkRoutesAsExportedDataRestWebService(Context context) {
		
		// The REST request carries the same data as the SOAP one, except the user name and
		// password.
		MarkRoutesAsExportedRequestDTO requestDTO = new MarkRoutesAsExportedRequestDTO();
		requestDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
		requestDTO.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
		requestDTO.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
		requestDTO.setRoutesList(MobileDeviceDataDTO.getLatestRoutesDownloaded());
		
		RetrofitClient.getApiRestService().markRoutesAsExportedToPDA(RouteAssistantApp.getWSPath(), requestDTO)
        		.enqueue(new AbsRetrofitCallback<String>(context, context.getString(R.string.msgMarkAsExported)) {
        	// No follow-up action is taken here after a successful REST response.
        	@Override
            public void onSuccessResponse(String response) {
        	}
        });
	}
	
	/**
	 * Analyzes the error code returned by the mark routes as exported
	 * web service in order to detect if some ABS/DB error has happened in the ws side.
	 * 
	 * @param ErrorCode: code sent by mark route as exported webservice
	 * @return true if exists error and false if don't exists error
	 */
	private static boolean hasMarkRoutesAsExportedResponseErrors(Context context, String ErrorCode) {
		// A null or empty code counts as no error.
		if (ErrorCode != null && !ErrorCode.equals("")) {

			if (ErrorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
				return false;
			} else {
				// Any code other than OK is left to checkAndShowGenericErrors, which returns false
				// for codes it does not recognise.
				return ErrorCodes.checkAndShowGenericErrors(context, ErrorCode);
			}
		}
		return false;
	}
}
