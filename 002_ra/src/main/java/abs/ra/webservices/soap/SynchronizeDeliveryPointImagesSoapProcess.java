/*
 * Starts delivery point image synchronization, either for one route or, when no route is given,
 * for all downloaded routes as part of the download sequence. The request is built on the calling
 * thread before the task runs, and building it reads local image IDs and credentials. On success
 * the synced images go to the image DB manager. In the no-route case, the full data download is
 * started next.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;

import android.app.Activity;
import android.content.Context;

public class SynchronizeDeliveryPointImagesSoapProcess {

    private SynchronizeDeliveryPointImagesSoapProcess() {

    }

    public static void callSynchronizeDeliveryPointImages(final Context context, boolean showProgress, final RouteDTO currentRoute, final AsyncTaskManager asyncTaskManager) {

        final SynchronizeDeliveryPointImagesWebService synchronizeDeliveryPointImagesWebService = new SynchronizeDeliveryPointImagesWebService(context, showProgress);
        asyncTaskManager.executeTask(synchronizeDeliveryPointImagesWebService, synchronizeDeliveryPointImagesWebService.createRequest(
                RouteAssistantApp.retrieveApplicationVersion(context),
                (currentRoute != null) ? currentRoute.getOriginalRouteID() : -1L
        ), showProgress ? context.getString(R.string.txtSynchronizeDeliveryPointImages) : null, new OnAsyncTaskCompleteListener<DeliveryPointImagesSynchronizeResponse>() {
            @Override
            public void onTaskFailed(Exception taskEx) {
                ErrorCodes.showConnectionErrorsOnTaskFail((Activity) (context), taskEx, false);

            }

            @Override
            public void onTaskCompleteSuccess(DeliveryPointImagesSynchronizeResponse taskResponseObject) {
                if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(taskResponseObject.getErrorCode())) {
                    DatabaseHelper.getInstance().getDeliveryPointImageDBManager().processSyncedImages(taskResponseObject.getDeliveryPointImages(), (currentRoute != null) ? currentRoute.getOriginalRouteID() : -1L);
                } else {
                    // A non-OK code is shown as a generic error but does not stop the chained
                    // download below.
                    ErrorCodes.checkAndShowGenericErrors(context, taskResponseObject.getErrorCode());
                }

                // This runs whatever the error code. A failed task goes to onTaskFailed instead,
                // so after a connection error the download is not started.
                if (currentRoute == null)//if during download, call next service
                    DownloadWorkerSoapProcess.callDownloadTransactionsWebService(context, asyncTaskManager);
            }
        });

    }

}
