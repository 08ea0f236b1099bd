/*
 * Starts the full data download as an async task and routes its outcome. A successful DTO goes to
 * DownloadWorkerProcess.onSuccessfullyResponse along with the same task manager, and a failed task
 * shows a connection error on the calling activity. The class offers only this static entry point;
 * its constructor is private.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.ErrorCodes;

import android.app.Activity;
import android.content.Context;

public class DownloadWorkerSoapProcess {

    private static final String TAG = DownloadWorkerSoapProcess.class.getName();

    private DownloadWorkerSoapProcess() {
    }

    public static void callDownloadTransactionsWebService(final Context context, final AsyncTaskManager asyncTaskManager) {
        final DownloadAllDataWebService downloadAllDataWebService = new DownloadAllDataWebService(context);

        try {
            // Credentials, plant code and PDA code are read when the call starts. A failure while
            // building or starting the task is logged and shown as a connection error.
            asyncTaskManager.executeTask(downloadAllDataWebService, downloadAllDataWebService.createRequest(RouteAssistantApp.retrieveApplicationVersion(context), RouteAssistantApp.getCurrentUserName(), RouteAssistantApp.getCurrentPassword(), RouteAssistantApp.getDevicePreferences().getPlantCode(), RouteAssistantApp.getDevicePreferences().getPdaCode()), context.getResources().getString(R.string.loading), new OnAsyncTaskCompleteListener<MobileDeviceDataDTO>() {
                @Override
                public void onTaskCompleteSuccess(MobileDeviceDataDTO taskResponseObject) {
                    // The DTO is passed on whatever its server error code, and it is null when the
                    // response body was neither an object nor a fault.
                    DownloadWorkerProcess.onSuccessfullyResponse(taskResponseObject, context, asyncTaskManager);
                }

                @Override
                public void onTaskFailed(Exception taskEx) {
                    // Unlike the catch below, this casts the context to Activity without checking,
                    // so the context given must be an Activity for task failures to be reported.
                    ErrorCodes.showConnectionErrorsOnTaskFail((Activity) (context), taskEx, false);
                }
            });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
            // With a non-Activity context the exception is only logged.
            if (context instanceof Activity) {
                ErrorCodes.showConnectionErrorsOnTaskFail((Activity) context, ex, false);
            }
        }
    }
}
