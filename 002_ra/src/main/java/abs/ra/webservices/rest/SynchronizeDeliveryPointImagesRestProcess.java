/*
 * Synchronizes delivery point images with the REST service, either for one route or, when the
 * route is null, for all routes of the current device. The request lists the locally held image
 * IDs for sync and the original route IDs, both chosen by the same -1 value for all routes. On an
 * OK reply, DeliveryPointImageDBManager processes the returned images; otherwise the generic error
 * handling runs. With no route, the download process is started afterwards, so synchronizing all
 * routes is followed by a full download.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeRequest;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeResponse;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointImageDBManager;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SynchronizeDeliveryPointImagesRestProcess {

    private SynchronizeDeliveryPointImagesRestProcess() {

    }

    /**
     * Synchronizes delivery point images with the web service; when no route is given,
     * download is called afterwards
     */
    public static void callSynchronizeDeliveryPointImages(final Context context, boolean showProgressDialog, RouteDTO currentRoute) {

        final DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest = getDeliveryPointImagesSynchronizeRequest(context, currentRoute);

        // With showProgressDialog false, no dialog is created and the message is passed as null.
        AbsRetrofitCallback<DeliveryPointImagesSynchronizeResponse> callback;
        RetrofitClient.getApiRestService().synchronizeDeliveryPointImages(
                RouteAssistantApp.getWSPath(), deliveryPointImagesSynchronizeRequest).enqueue(
                callback = new AbsRetrofitCallback<DeliveryPointImagesSynchronizeResponse>(context,
                        showProgressDialog ? context.getString(R.string.txtSynchronizeDeliveryPointImages) : null, showProgressDialog) {
                    @Override
                    public void onSuccessResponse(DeliveryPointImagesSynchronizeResponse response) {
                        if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(response.getErrorCode())) {
                            DeliveryPointImageDBManager deliveryPointImageDBManager = DatabaseHelper.getInstance()
                                   .getDeliveryPointImageDBManager();
                            List<DeliveryPointImageDTO> deliveryPointImages = response.getDeliveryPointImages();
                            // The same original route ID, or -1 when no route was given, tells
                            // processSyncedImages which route scope the returned images belong to.
                            deliveryPointImageDBManager.processSyncedImages(deliveryPointImages,
                                    currentRoute != null ? currentRoute.getOriginalRouteID() : -1L);
                        } else {
                            ErrorCodes.checkAndShowGenericErrors(context, response.getErrorCode());
                        }
                        // This runs after both the OK and the error branch, so a download follows
                        // any parsed reply. An HTTP error or connection failure goes through
                        // AbsRetrofitCallback instead, and then no download starts.
                        if (currentRoute == null) {
                            //now that delivery point images are synchronized, don't forget to call download before finishing
                            DownloadWorkerRestProcess.callDownloadTransactionsWebService(context);
                        }
                    }
                });
    }

    private static DeliveryPointImagesSynchronizeRequest getDeliveryPointImagesSynchronizeRequest(final Context context,
                                                                                                  final RouteDTO currentRoute) {
        DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest = new DeliveryPointImagesSynchronizeRequest();
        deliveryPointImagesSynchronizeRequest.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        deliveryPointImagesSynchronizeRequest.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        deliveryPointImagesSynchronizeRequest.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());

        // Example: a route with original ID 42 gives 42 here, and the image IDs and route control
        // IDs then refer to that route only; no route gives -1.
        final long originalRouteID = currentRoute != null ? currentRoute.getOriginalRouteID() : -1;
        deliveryPointImagesSynchronizeRequest.setCurrentDeliveryPointImageIDs(DatabaseHelper.getInstance().
                getDeliveryPointImageDBManager().getCurrentDeliveryPointImageIDsForSync(originalRouteID));


        deliveryPointImagesSynchronizeRequest.setRouteControlIDs(new ArrayList<>());
        // For -1, every route stored for the current mobile device adds its original route ID.
        // Otherwise the list holds exactly the one given ID.
        if (originalRouteID == -1) {
            List<RouteDTO> allRoutes = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID());
            for (RouteDTO route : allRoutes) {
                deliveryPointImagesSynchronizeRequest.getRouteControlIDs().add(route.getOriginalRouteID());
            }
        } else {
            deliveryPointImagesSynchronizeRequest.getRouteControlIDs().add(originalRouteID);
        }
        return deliveryPointImagesSynchronizeRequest;
    }
}
