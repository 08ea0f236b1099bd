/*
 * Builds and sends a synchronizeDeliveryPointImages request listing the routes and the delivery
 * point image IDs the device currently holds. It parses the reply into a
 * DeliveryPointImagesSynchronizeResponse. createRequest reads the local database and the app's
 * stored credentials, so the request reflects the state when it is built, not when the task runs.
 * performTaskInBackground sends it with one retry on EOFException or SocketException and turns a
 * SOAP fault into an exception.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SynchronizeDeliveryPointImagesWebService extends AbstractProgressableAsyncTask<SoapObject, DeliveryPointImagesSynchronizeResponse> {

    private static final String TAG = SynchronizeDeliveryPointImagesWebService.class.getName();

    /**
     * Package-private, so it is created by SynchronizeDeliveryPointImagesSoapProcess, which
     * decides whether a progress dialog is shown.
     */
    SynchronizeDeliveryPointImagesWebService(Context context, boolean showProgress) {
        super("synchronizeDeliveryPointImages", context, showProgress);
    }

    /**
     * routeID -1 selects all routes held for the current mobile device, while any other value
     * sends just that route. The image IDs are looked up with the same routeID.
     */
    public SoapObject createRequest(String appVersion, final long routeID) {

        SoapObject request = new SoapObject("http://mobilews.service.example/", wsMethodName);

        List<Long> deliveryPointImageDTOList = DatabaseHelper.getInstance().getDeliveryPointImageDBManager().getCurrentDeliveryPointImageIDsForSync(routeID);

        // Everything is packed into one arg1 object. The credentials and the plant and PDA codes
        // become attributes AV, MU, PW, PC and MC, and the RCL route list and DIL image list
        // become child objects.
        SoapObject requestData = new SoapObject();
        requestData.addAttribute("AV", appVersion);
        requestData.addAttribute("MU", RouteAssistantApp.getCurrentUserName());
        requestData.addAttribute("PW", RouteAssistantApp.getCurrentPassword());
        requestData.addAttribute("PC", RouteAssistantApp.getDevicePreferences().getPlantCode());
        requestData.addAttribute("MC", RouteAssistantApp.getDevicePreferences().getPdaCode());

        SoapObject soapRoutes = new SoapObject();
        // For example, with routeID -1 and downloaded routes whose original IDs are 10 and 12, RCL
        // holds two RC entries, 10 and 12; with routeID 10 it holds only RC 10.
        if (routeID == -1) {
            List<RouteDTO> downloadedRouteList = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID());
            for (RouteDTO routeDTO : downloadedRouteList) {
                soapRoutes.addProperty("RC", routeDTO.getOriginalRouteID());
            }
        } else {
            soapRoutes.addProperty("RC", routeID);
        }

        requestData.addProperty("RCL", soapRoutes);

        SoapObject soapDeliveryPointImages = new SoapObject();

        // Each image ID becomes its own DI entry. When there are no images to sync, DIL is still
        // sent, just empty.
        for (Long deliveryPointImageID : deliveryPointImageDTOList) {
            soapDeliveryPointImages.addProperty("DI", deliveryPointImageID);
        }

        requestData.addProperty("DIL", soapDeliveryPointImages);

        request.addProperty("arg1", requestData);

        return request;

    }


    @Override//calls the web service and parse the response
    protected DeliveryPointImagesSynchronizeResponse performTaskInBackground(SoapObject soapRequest) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(soapRequest);
        envelope.implicitTypes = true;
        // The timeout is in milliseconds: 45 * 1000 * 60 = 2,700,000, which is 45 minutes.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 45 * 1000 * 60);
        androidHttpTransport.debug = true;
        RaLog.d(TAG, "Start TIME of web service CALL: " + ABSDateUtils.getLocalDateTimeLong());

        try {
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope);
        } catch (EOFException | SocketException e) {
            // retrying the call once in case of EOFException or SocketException
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope);
        }

        RaLog.d(TAG, "END TIME of web service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());

        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);
        DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImagesResponse = null;


        // Any body that is neither an object nor a fault leaves the result null.
        if (envelope.bodyIn instanceof SoapObject) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
            synchronizeDeliveryPointImagesResponse = parseSOAPResponse(result);

            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
        } else if (envelope.bodyIn instanceof SoapFault) {
            SoapFault s = (SoapFault) envelope.bodyIn;

            throw new Exception(s.getMessage());
        }

        return synchronizeDeliveryPointImagesResponse;
    }

    private DeliveryPointImagesSynchronizeResponse parseSOAPResponse(final SoapObject soapObject) {
        DeliveryPointImagesSynchronizeResponse result = new DeliveryPointImagesSynchronizeResponse();

        // Without the synchronizeDeliveryPointImages property, the freshly constructed empty
        // response is returned, so parsing never yields null.
        if (soapObject.hasProperty("synchronizeDeliveryPointImages"))
            result = DeliveryPointImagesSynchronizeResponse.getDTOFromSoap(soapObject, "synchronizeDeliveryPointImages");

        return result;
    }

    @Override
    public void onStartProgress() {
        if (this.progressDialog != null)
            this.progressDialog.show();
    }

    @Override
    public void onStopProgress() {
        if (this.progressDialog != null) {
            try {
                // The failure is logged rather than rethrown, so a dismiss failure does not escape
                // onStopProgress.
                this.progressDialog.dismiss();
            } catch (Exception ex) {
                RaLog.e(TAG, ex);
            }
        }
    }
}
