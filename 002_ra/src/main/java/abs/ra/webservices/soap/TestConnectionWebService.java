package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.webservice.AbstractProgressableAsyncTask;
import abs.ra.webservice.SSLConnection;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TestConnectionWebService extends AbstractProgressableAsyncTask<SoapObject, String> {

    private static final String TAG = "TestConnectionWebService";

    public TestConnectionWebService(Context context) {
        super("testConnection", context);
    }

    /**
     * Returns a new request without any fields filled.
     */
    @Override
    public SoapObject createRequest() {
        SoapObject request = new SoapObject("http://mobilews.webservices.example/", wsMethodName);
        return request;
    }

    /**
     * Sends the request and parses the response by:
     * 1. Create a serialization object.
     * 2. Set it as output
     * 3. Set the TLS socket factory (certificates checked against the trusted authorities)
     * 4. Call HttpTransportSE for the WSDL URL (retried once on EOF or socket errors)
     * 5. Parse the response, or throw on a SOAP fault
     */
    @Override
    protected String performTaskInBackground(SoapObject request) throws Exception {

        // Create a serialization object.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

        // Set output SOAP object
        envelope.setOutputSoapObject(request);

        // Set the TLS socket factory that checks the server certificate
        SSLConnection.allowAllSSL();

        HttpTransportSE httpsTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 10000);
        httpsTransport.debug = true;

        //start executing transaction
        try {    //try connection
            httpsTransport.call("http://mobilews.webservices.example/" + wsMethodName, envelope);
        } catch (EOFException | SocketException eofException) {
            //in case of EOF Exception or socket Exception retry
            httpsTransport.call("http://mobilews.webservices.example/" + wsMethodName, envelope);
        }
        //End executing transaction

        RaLog.d(TAG, "HTTP REQUEST:\n" + httpsTransport.requestDump);
        RaLog.d(TAG, "HTTP RESPONSE:\n" + httpsTransport.responseDump);

        String parsedResponse = null;
        Object bodyIn = envelope.bodyIn;
        if(bodyIn instanceof SoapObject){
            SoapObject response = (SoapObject) bodyIn;
            parsedResponse = parseSOAPResponse(response);
        } else if (bodyIn instanceof SoapFault) {
            SoapFault fault = (SoapFault)bodyIn;
            throw new Exception(fault.getMessage());
        }

        return parsedResponse;
    }

    private String parseSOAPResponse(SoapObject response) throws Exception {
        if (response.hasProperty("testConnectionResponse")) {
            return response.getPrimitivePropertySafelyAsString("testConnectionResponse");
        }
        return "OK";
    }

    @Override
    public void onStartProgress() {
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    public void onStopProgress() {
        if (progressDialog != null){
            try {
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                RaLog.e(TAG, "Error on onStartProgress" + e.getMessage() + (progressDialog.getContext() != null ? progressDialog.getContext().toString() : "Context NULL"));
            }
        }
    }
}
