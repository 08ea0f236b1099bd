/*
 * Tells the server which routes this device has downloaded by calling markRoutesAsExportedToPDA,
 * and returns the server's reply text as the task result. createRequest builds the request from
 * the credentials, the plant and PDA codes and the route list. performTaskInBackground sends it
 * with one retry on a dropped connection and reads the markRoutesAsExportedToPDAResponse property.
 * A SOAP fault is turned into an exception that fails the task.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDownloadedDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;
import java.util.List;
import java.util.ListIterator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MarkRoutesAsExportedWebService extends AbstractProgressableAsyncTask<SoapObject, String> {

    private static final String TAG = "MarkRoutesAsExportedWebService";

    public MarkRoutesAsExportedWebService(Context context) {
        super("markRoutesAsExportedToPDA", context);
    }

    /**
     * The five leading values go out as arg1 to arg5. routesDownloaded must not be null, since its
     * iterator is taken without a check.
     */
    public SoapObject createRequest(String appVersion, String userName, String password, String plantCode, String pdaCode, List<RouteDownloadedDTO> routesDownloaded) throws Exception {
        SoapObject request = new SoapObject("http://mobilews.service.example/", wsMethodName);
        request.addProperty("arg1", appVersion);
        request.addProperty("arg2", userName);
        request.addProperty("arg3", password);
        request.addProperty("arg4", plantCode);
        request.addProperty("arg5", pdaCode);
        ListIterator<RouteDownloadedDTO> iterator = routesDownloaded.listIterator();
        RouteDownloadedDTO route;
        SoapObject routeToMarkProperty;
        // Each non-null route adds its own arg6 element, so the request repeats arg6 once per
        // route. For example, with routes whose IDs are 7 and null plus a null entry, the request
        // gets two arg6 elements: one with attribute rID=7 and one with no attributes; the null
        // entry is skipped.
        while (iterator.hasNext()) {
            route = iterator.next();
            if (route != null) {
                routeToMarkProperty = new SoapObject();

                if (route.getRouteID() != null)
                    routeToMarkProperty.addAttribute("rID", route.getRouteID());
                request.addProperty("arg6", routeToMarkProperty);
            }
        }
        return request;
    }

    @Override
    protected String performTaskInBackground(SoapObject soapRequest) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(soapRequest);
        envelope.implicitTypes = true;

        // Uses the same 45 minute timeout (45 * 1000 * 60 ms) and response dumping as the other
        // SOAP tasks in this package.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 45 * 1000 * 60);
        androidHttpTransport.debug = true;

        RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeLong());
        // retry once on EOFException or SocketException
        try {
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope);
        } catch (EOFException | SocketException e) {
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope);
        }

        RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());

        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);
        String markRoutesAsExportedToPDAResponse = null;
        // A fault becomes an exception; any other body type leaves the result null.
        if (envelope.bodyIn instanceof SoapObject) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
            markRoutesAsExportedToPDAResponse = parseSOAPResponse(result);
            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
        } else if (envelope.bodyIn instanceof SoapFault) {
            SoapFault s = (SoapFault) envelope.bodyIn;

            throw new Exception(s.getMessage());
        }

        return markRoutesAsExportedToPDAResponse;
    }

    private String parseSOAPResponse(SoapObject soapObject) throws Exception {

        // A body without the markRoutesAsExportedToPDAResponse property yields an empty string, so
        // a null result only means the body was neither an object nor a fault.
        return (soapObject.hasProperty("markRoutesAsExportedToPDAResponse")) ? soapObject.getProperty("markRoutesAsExportedToPDAResponse").toString() : "";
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

                this.progressDialog.dismiss();
            } catch (Exception ex) {
                // A failure to dismiss is logged, not rethrown, so it does not propagate from
                // onStopProgress.
                RaLog.e(TAG, "Error on onStartProgress" + ex.getMessage() + ((progressDialog.getContext() != null) ? progressDialog.getContext().toString() : "Context NULL"));
            }
        }
    }
}
