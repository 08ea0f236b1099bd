/*
 * Downloads the full data set for this device from the downloadAllData SOAP operation and stores
 * it locally. A caller builds the request with createRequest and hands it to the async task base.
 * The base's performTaskInBackground sends it, retries once on a dropped connection, and passes a
 * successful body to parseSOAPResponse. Parsing and the follow-up wearer inventory linking run
 * inside one database transaction, and the parsed DTO becomes the task result; a SOAP fault
 * becomes an exception instead. When a context is present, the progress message switches from
 * downloading to saving.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;

import java.io.EOFException;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DownloadAllDataWebService extends AbstractProgressableAsyncTask<SoapObject, MobileDeviceDataDTO> {

    private static final String TAG = "DownloadAllDataWebService";

    /**
     * Written from inside the transaction callback in parseSOAPResponse, because that Callable
     * returns Void and cannot hand the DTO back directly; it holds the result of the latest parse.
     */
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * Used to look up progress message strings, which are skipped when it is null, and passed to
     * the DTO parser.
     */
    private final Context sourceActivity;

    //constructor for DownloadAllDataWebService which has as parameter the calling context
    public DownloadAllDataWebService(Context activity) {
        super("downloadAllData", activity);

        this.sourceActivity = activity;

        // Stores the same context in the base class's requesterContext field as well as in
        // sourceActivity.
        super.requesterContext = activity;

    }

    //method that construct the request, the parameter arg1.. are appVersion, userName, password, PlantCode the PdaCode
    public SoapObject createRequest(String arg1, String arg2, String arg3, String arg4, String arg5) throws Exception {
        // wsMethodName comes from the super constructor, so this request targets downloadAllData;
        // the five values go out as properties arg1 to arg5 in the order given.
        SoapObject request = new SoapObject("http://mobilews.service.example/", wsMethodName);
        request.addProperty("arg1", arg1);
        request.addProperty("arg2", arg2);
        request.addProperty("arg3", arg3);
        request.addProperty("arg4", arg4);
        request.addProperty("arg5", arg5);
        return request;
    }

    @Override// calls the web service and parse the response
    protected MobileDeviceDataDTO performTaskInBackground(SoapObject soapRequest) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(soapRequest);
        envelope.implicitTypes = true;
        // The transport timeout is in milliseconds, so 45 * 1000 * 60 gives 2,700,000 ms, or 45
        // minutes. With debug enabled the transport keeps the raw response in responseDump, which
        // is logged below.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 45 * 1000 * 60);
        androidHttpTransport.debug = true;
        RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeUTC());

        // If the retry also throws EOFException or SocketException, or the first call throws any
        // other exception, nothing here catches it and the task fails.
        try {
            if (this.sourceActivity != null)
                setMessage(this.sourceActivity.getResources().getString(R.string.msgDownloadingData));
            // start downloading of all transactions data
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope); //start downloading
        } catch (EOFException | SocketException e) {
            // retrying the call once in case of EOFException or SocketException
            androidHttpTransport.call("http://mobilews.service.example/" + wsMethodName, envelope); //start downloading
        }

        RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeUTC());

        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);
        MobileDeviceDataDTO mobileDeviceData = null;


        // When bodyIn is neither a SoapObject nor a SoapFault, nothing is parsed and the task
        // returns null.
        if (envelope.bodyIn instanceof SoapObject) {
            SoapObject result = (SoapObject) envelope.bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeUTC());
            if (this.sourceActivity != null)
                setMessage(this.sourceActivity.getResources().getString(R.string.msgSavingData));
            mobileDeviceData = parseSOAPResponse(result);
            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeUTC());
        } else if (envelope.bodyIn instanceof SoapFault) {
            SoapFault s = (SoapFault) envelope.bodyIn;

            throw new Exception(s.getMessage());
        }

        return mobileDeviceData;
    }


    /**
     * ORMLite's callInTransaction commits only if the callable returns normally. If parsing or the
     * linking step throws, any database writes made inside it are rolled back and the exception
     * propagates to performTaskInBackground.
     */
    private MobileDeviceDataDTO parseSOAPResponse(final SoapObject soapObject) throws Exception {


        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                new Callable<Void>() {
                    public Void call() throws Exception {

                        mobileDeviceDataDTO = MobileDeviceDataDTO.getDTOFromSoap(soapObject, "downloadAllDataResponse", sourceActivity);
                        // The wearer inventory linking step runs only when the server reported
                        // error code OK; with any other code the DTO is still returned for the
                        // caller to inspect.
                        if ("OK".equals(mobileDeviceDataDTO.getErrorCode())) {
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();

                        }

                        return null;
                    }
                });
        return mobileDeviceDataDTO;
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
                // A failure to dismiss is logged together with the dialog's context and is not
                // propagated out of onStopProgress.
                RaLog.e(TAG, "Error on onStartProgress" + ex.getMessage() + ((progressDialog.getContext() != null) ? progressDialog.getContext().toString() : "Context NULL"));
            }
        }
    }
}
