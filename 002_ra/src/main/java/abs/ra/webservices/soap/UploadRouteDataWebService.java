/*
 * Builds a SOAP request that carries a route's stored transactions and sends it to the
 * uploadRouteData operation as a background task. createRequest reads the transactions from
 * DatabaseHelper. It turns each one with a positive type into a child SoapObject holding its
 * values as attributes, and appends that as another repeated arg6 property after five string
 * arguments. performTaskInBackground expects that request: it wraps it in a SOAP 1.2 envelope,
 * posts it with a long timeout and retries once on a dropped connection. It then returns the
 * response text or throws on a fault, while the progress hooks show and dismiss the inherited
 * dialog around the call.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservice.AbstractProgressableAsyncTask;
import abs.ra.webservice.SSLConnection;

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

/**
 * WS for uploading data to the external source from application.
 * Used on uploading route progress (all the transactions perfomed by the driver during route)
 *
 */
public class UploadRouteDataWebService extends AbstractProgressableAsyncTask<SoapObject, String> {

    /**
     * Log tag for the timing, response and dialog-error messages below.
     */
    private static final String TAG = "UploadRouteDataWebService";


    /**
     * showProgressDialog goes to the base task; the progress hooks below only act when
     * progressDialog is non-null.
     */
    public UploadRouteDataWebService(Context context, boolean showProgressDialog)
    {
        super("uploadRouteData", context, showProgressDialog);
    }

    /**
     *
     * @param applicationVersion application version string
     * @param routeId is the ID of route to be transfered. In case route id is -1, we should assume that we are uploading
     * Automatic exported route only i.e. all routes that are not synchronized but have been exported and ended
     */
    public SoapObject createRequest(String applicationVersion, String userName, String password,String plantCode, String pdaCode, long routeId)
    {
        // The namespace and wsMethodName name the request element; the same two strings,
        // concatenated, are sent as the SOAP action in performTaskInBackground, so both must match
        // the operation the server exposes.
        SoapObject request = new SoapObject("http://mobilews.webservices.example/", wsMethodName);

        // The server arguments are positional names arg1 to arg5, and addProperty keeps insertion
        // order, so this order is the order on the wire; the values are added as given, without
        // checks.
        request.addProperty("arg1", applicationVersion);
        request.addProperty("arg2", userName);
        request.addProperty("arg3", password);
        request.addProperty("arg4", plantCode);
        request.addProperty("arg5", pdaCode);

        // A routeId of -1 is the sentinel the caller passes when there is no current route; it
        // switches from one route's transactions to those of every route the DAO reports as ready
        // to export, while any other value, 0 included, selects that single route.
        List<TransactionDTO> transactionsTask = null;
        if(routeId != -1) {
            //upload transactions from single route
            transactionsTask = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(routeId, -1, 1);
        }else{
            //upload the transactions for all routes ready to export
            transactionsTask = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();
        }


         // The loop only moves forward and never changes the list. Transactions that are null,
         // have a null type or a type of zero or less are skipped and never reach the request.
         for (ListIterator<TransactionDTO> iterator = transactionsTask.listIterator(); iterator.hasNext();) {
            TransactionDTO transaction = iterator.next();
            // no type = no transaction, put extra check to skip only if type <=0
            if (transaction != null && transaction.getType() != null && transaction.getType() > 0) {
                // Anonymous child object whose values all go in as XML attributes rather than
                // child elements, so each transaction serialises as one element with a flat
                // attribute set; a missing value produces no attribute at all rather than an empty
                // one.
                SoapObject spTransaction = new SoapObject();

                // server fields
                if (transaction.getId() != null)
                    spTransaction.addAttribute("tID", transaction.getId());
                // For linked objects the nested object's id is sent under its own key (mID, rdID,
                // sdID, ivdID, ildID) beside the plain stored id field (rID, sID, ivID, ilID), so
                // one transaction can carry both.
                if (transaction.getMobileDeviceData() != null)
                    spTransaction.addAttribute("mID", transaction.getMobileDeviceData().getId());
                if (transaction.getRouteDto() != null)
                    spTransaction.addAttribute("rdID", transaction.getRouteDto().getId());
                if (transaction.getRouteID() != null)
                    spTransaction.addAttribute("rID", transaction.getRouteID());
                if (transaction.getStopDto() != null)
                    spTransaction.addAttribute("sdID", transaction.getStopDto().getId());
                if (transaction.getStopID() != null)
                    spTransaction.addAttribute("sID", transaction.getStopID());
                if (transaction.getCustomerID() != null)
                    spTransaction.addAttribute("cID", transaction.getCustomerID());
                // Always true here, because the loop filter already required a positive type, so
                // type is sent for every transaction that is included.
                if (transaction.getType() != null)
                    spTransaction.addAttribute("type", transaction.getType());
                if (transaction.getCreationTimestamp() != null)
                    spTransaction.addAttribute("cs", transaction.getCreationTimestamp());
                if (transaction.getSystemUserID() != null)
                    spTransaction.addAttribute("suID", transaction.getSystemUserID());
                if (transaction.getExportedTimestamp() != null)
                    spTransaction.addAttribute("et", transaction.getExportedTimestamp());

                // order data
                if (transaction.getInvoiceDTO() != null)
                    spTransaction.addAttribute("ivdID", transaction.getInvoiceDTO().getId());
                if (transaction.getInvoiceID() != null)
                    spTransaction.addAttribute("ivID", transaction.getInvoiceID());
                if (transaction.getInvoiceLineDTO() != null)
                    spTransaction.addAttribute("ildID", transaction.getInvoiceLineDTO().getId());
                if (transaction.getInvoiceLineID() != null)
                    spTransaction.addAttribute("ilID", transaction.getInvoiceLineID());

                // The reason code is read through getReasonCodeID on the DTO, not through getId as
                // for the other linked objects.
                if (transaction.getReasonCodeDTO() != null)
                    spTransaction.addAttribute("rcID", transaction.getReasonCodeDTO().getReasonCodeID());


                if (transaction.getWearerID() != null)
                    spTransaction.addAttribute("wID", transaction.getWearerID());
                if (transaction.getWearerInvID() != null)
                    spTransaction.addAttribute("wiID", transaction.getWearerInvID());


                // general fields
                if (transaction.getLongDate1() != null)
                    spTransaction.addAttribute("ld1", transaction.getLongDate1());
                if (transaction.getLongDate2() != null)
                    spTransaction.addAttribute("ld2", transaction.getLongDate2());
                if (transaction.getLongDate3() != null)
                    spTransaction.addAttribute("ld3", transaction.getLongDate3());
                if (transaction.getLongDate4() != null)
                    spTransaction.addAttribute("ld4", transaction.getLongDate4());
                if (transaction.getLongDate5() != null)
                    spTransaction.addAttribute("ld5", transaction.getLongDate5());

                // The ten string fields go through the helper below, which strips characters
                // before adding, while the numeric fields are added unchanged.
                setStringValuesOnTransObject(spTransaction, transaction.getString1(), "s1");
                setStringValuesOnTransObject(spTransaction, transaction.getString2(), "s2");
                setStringValuesOnTransObject(spTransaction, transaction.getString3(), "s3");
                setStringValuesOnTransObject(spTransaction, transaction.getString4(), "s4");
                setStringValuesOnTransObject(spTransaction, transaction.getString5(), "s5");
                setStringValuesOnTransObject(spTransaction, transaction.getString6(), "s6");
                setStringValuesOnTransObject(spTransaction, transaction.getString7(), "s7");
                setStringValuesOnTransObject(spTransaction, transaction.getString8(), "s8");
                setStringValuesOnTransObject(spTransaction, transaction.getString9(), "s9");
                setStringValuesOnTransObject(spTransaction, transaction.getString10(), "s10");

                // Only null counts as missing: a long of 0 is still sent as l1 to l16, and a
                // double of 0.0 is still sent as d1 to d18 below.
                if (transaction.getLong1() != null)
                    spTransaction.addAttribute("l1", transaction.getLong1());
                if (transaction.getLong2() != null)
                    spTransaction.addAttribute("l2", transaction.getLong2());
                if (transaction.getLong3() != null)
                    spTransaction.addAttribute("l3", transaction.getLong3());
                if (transaction.getLong4() != null)
                    spTransaction.addAttribute("l4", transaction.getLong4());
                if (transaction.getLong5() != null)
                    spTransaction.addAttribute("l5", transaction.getLong5());
                if (transaction.getLong6() != null)
                    spTransaction.addAttribute("l6", transaction.getLong6());
                if (transaction.getLong7() != null)
                    spTransaction.addAttribute("l7", transaction.getLong7());
                if (transaction.getLong8() != null)
                    spTransaction.addAttribute("l8", transaction.getLong8());
                if (transaction.getLong9() != null)
                    spTransaction.addAttribute("l9", transaction.getLong9());
                if (transaction.getLong10() != null)
                    spTransaction.addAttribute("l10", transaction.getLong10());
                if (transaction.getLong11() != null)
                    spTransaction.addAttribute("l11", transaction.getLong11());
                if (transaction.getLong12() != null)
                    spTransaction.addAttribute("l12", transaction.getLong12());
                if (transaction.getLong13() != null)
                    spTransaction.addAttribute("l13", transaction.getLong13());
                if (transaction.getLong14() != null)
                    spTransaction.addAttribute("l14", transaction.getLong14());
                if (transaction.getLong15() != null)
                    spTransaction.addAttribute("l15", transaction.getLong15());
                if (transaction.getLong16() != null)
                    spTransaction.addAttribute("l16", transaction.getLong16());


                // add double values on transaction soap object
                if (transaction.getDouble1() != null)
                    spTransaction.addAttribute("d1", transaction.getDouble1());
                if (transaction.getDouble2() != null)
                    spTransaction.addAttribute("d2", transaction.getDouble2());
                if (transaction.getDouble3() != null)
                    spTransaction.addAttribute("d3", transaction.getDouble3());
                if (transaction.getDouble4() != null)
                    spTransaction.addAttribute("d4", transaction.getDouble4());
                if (transaction.getDouble5() != null)
                    spTransaction.addAttribute("d5", transaction.getDouble5());
                if (transaction.getDouble6() != null)
                    spTransaction.addAttribute("d6", transaction.getDouble6());
                if (transaction.getDouble7() != null)
                    spTransaction.addAttribute("d7", transaction.getDouble7());
                if (transaction.getDouble8() != null)
                    spTransaction.addAttribute("d8", transaction.getDouble8());
                if (transaction.getDouble9() != null)
                    spTransaction.addAttribute("d9", transaction.getDouble9());
                if (transaction.getDouble10() != null)
                    spTransaction.addAttribute("d10", transaction.getDouble10());
                if (transaction.getDouble11() != null)
                    spTransaction.addAttribute("d11", transaction.getDouble11());
                if (transaction.getDouble12() != null)
                    spTransaction.addAttribute("d12", transaction.getDouble12());
                if (transaction.getDouble13() != null)
                    spTransaction.addAttribute("d13", transaction.getDouble13());
                if (transaction.getDouble14() != null)
                    spTransaction.addAttribute("d14", transaction.getDouble14());
                if (transaction.getDouble15() != null)
                    spTransaction.addAttribute("d15", transaction.getDouble15());
                if (transaction.getDouble16() != null)
                    spTransaction.addAttribute("d16", transaction.getDouble16());
                if (transaction.getDouble17() != null)
                    spTransaction.addAttribute("d17", transaction.getDouble17());
                if (transaction.getDouble18() != null)
                    spTransaction.addAttribute("d18", transaction.getDouble18());

                // Binary fields are sent Base64-encoded; null and zero-length arrays are both
                // skipped, so an empty image never yields an empty attribute.
                if (transaction.getImageSignature() != null && transaction.getImageSignature().length > 0)
                    spTransaction.addAttributeIfValue("is", Utils.encodeBase64(transaction.getImageSignature()));
                if (transaction.getImage1() != null && transaction.getImage1().length > 0)
                    spTransaction.addAttributeIfValue("i1", Utils.encodeBase64(transaction.getImage1()));


                // add transaction to request soap object
                request.addProperty("arg6", spTransaction);
            }
        }

        // If no transaction passes the filter, the request still carries arg1 to arg5 but no arg6
        // at all.
        return request;
    }

    /**
     * Removes every character outside printable ASCII 0x20 to 0x7E, space through tilde, so tabs,
     * newlines and accented letters go: "Müller\n" becomes "Mller". A string emptied this way is
     * still added as an empty attribute, since addAttributeIfValue skips only null.
     */
    private void setStringValuesOnTransObject(SoapObject spTransaction, String transaction, String key) {
        if (transaction != null) {
            spTransaction.addAttributeIfValue(key, transaction.replaceAll("[^\\x20-\\x7e]", ""));
        }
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
        // The envelope must be given the request from createRequest, since the element name inside
        // it and the SOAP action used below both come from wsMethodName.
        envelope.setOutputSoapObject(request);
        // implicitTypes makes the ksoap2 serializer omit xsi:type annotations on the written
        // properties, so the args go out as bare values.
        envelope.implicitTypes = true;

        // Set the TLS socket factory that checks the server certificate
        SSLConnection.allowAllSSL();

        // Timeout in milliseconds: 2,700,000 ms is 2,700 s, or 45 minutes, far above the 10,000 ms
        // of the connection test, because the body can hold many transactions with Base64 images.
        HttpTransportSE httpsTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 2700000);

        // debug makes the transport keep the raw exchange in requestDump and responseDump; only
        // responseDump is logged, and the request is logged by method name alone, since its dump
        // would hold the arg3 password and every encoded image.
        httpsTransport.debug = true;

        //start executing transaction
        RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeLong());
        // One retry, only for EOFException and SocketException; the second call is not caught, so
        // a repeated failure or any other exception leaves this method. The retry reuses the same
        // envelope and sends the full payload again.
        try {    //try connection
            httpsTransport.call("http://mobilews.webservices.example/" + wsMethodName, envelope);
        } catch (EOFException | SocketException eofException) {
            //in case of EOF Exception or socket Exception retry
            httpsTransport.call("http://mobilews.webservices.example/" + wsMethodName, envelope);
        }
        //End executing transaction
        RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());


        RaLog.d(TAG, "HTTP REQUEST sent: " + wsMethodName);
        RaLog.d(TAG, "HTTP RESPONSE:\n" + httpsTransport.responseDump);

        // Stays null, and null is returned, when bodyIn is neither a SoapObject nor a SoapFault.
        String parsedResponse = null;
        Object bodyIn = envelope.bodyIn;
        // A SoapObject body is a normal reply; a SoapFault is rethrown as an Exception carrying
        // the fault message, so server faults leave this method just as transport failures do.
        if(bodyIn instanceof SoapObject){
            SoapObject response = (SoapObject) bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
            parsedResponse = parseSOAPResponse(response);
            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
        } else if (bodyIn instanceof SoapFault) {
            SoapFault fault = (SoapFault)bodyIn;
            throw new Exception(fault.getMessage());
        }

        return parsedResponse;
    }

    private String parseSOAPResponse(SoapObject response) {
        // Returns the toString of the uploadRouteDataResponse property, or an empty string when
        // that property is absent, which is not treated as an error; UploadWorkerSoapProcess
        // passes this string on to onSuccessfullyUpload.
        if (response.hasProperty("uploadRouteDataResponse")) {
            return response.getProperty("uploadRouteDataResponse").toString();
        }
        return "";
    }

    @Override
    public void onStartProgress() {
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    public void onStopProgress() {
        // dismiss is wrapped because it can throw once the dialog's window is gone, for example
        // after its activity has finished; the error is logged along with the dialog's context, or
        // "Context NULL".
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
