/*
 * Static entry point that starts one route-data upload: it builds an UploadRouteDataWebService,
 * creates its request at once on the calling thread, and hands both to AsyncTaskManager under
 * requestTag with a completion listener. Success goes to UploadWorkerProcess.onSuccessfullyUpload
 * and failure to ErrorCodes, and both failure paths clear the autosync-in-progress flag.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * This UploadWorkerSoapProcess is responsible for calling ws using soap XML
 *
 */
public class UploadWorkerSoapProcess{
    private static final String TAG = UploadWorkerSoapProcess.class.getName();

    /**
     * Private constructor: the class only has static methods.
     */
    private UploadWorkerSoapProcess() {}

    /**
     * Call webservice to upload transaction
     */
    public static void callUploadTransactionsWebService(final Context context, AsyncTaskManager asyncTaskManager, final RouteDTO currentRoute, final List<TransactionDTO> transactionsListToUpload, final boolean showProgressDialog, final String requestTag, final boolean autoSyncStop) {
        UploadRouteDataWebService uploadSoapWS = new UploadRouteDataWebService(context,showProgressDialog) ;
        // createRequest runs before the task is queued, so its database read happens on the
        // caller's thread; a null currentRoute becomes -1L, which uploads every route ready to
        // export.
        try {
            //execute the async task
            asyncTaskManager.executeTask(uploadSoapWS, uploadSoapWS.createRequest(RouteAssistantApp.retrieveApplicationVersion(context), RouteAssistantApp.getCurrentUserName(), RouteAssistantApp.getCurrentPassword(),RouteAssistantApp.getDevicePreferences().getPlantCode(), RouteAssistantApp.getDevicePreferences().getPdaCode(),currentRoute!= null ? currentRoute.getId(): -1L),requestTag,
                    new OnAsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskCompleteSuccess(String result) {
                    // transactionsListToUpload is not used to build the request; it is only passed
                    // on here.
                    UploadWorkerProcess.onSuccessfullyUpload(result, showProgressDialog, context, transactionsListToUpload, currentRoute, asyncTaskManager);
                }

                // context is cast to Activity here, so callers must pass an Activity or this
                // handler throws ClassCastException.
                @Override
                public void onTaskFailed(Exception e)
                {
                    //forward the error handling to the error codes controller
                    ErrorCodes.showConnectionErrorsOnTaskFail((Activity)context, e, autoSyncStop);
                    RouteAssistantApp.setUploadWithAutosyncInProgress(false);
                }
                });
        } catch (Exception e) {
            // The flag is also cleared when building or queueing the task throws, matching
            // onTaskFailed.
            RouteAssistantApp.setUploadWithAutosyncInProgress(false);
            RaLog.e(TAG, e.getMessage(),e);
        }
    }


}
