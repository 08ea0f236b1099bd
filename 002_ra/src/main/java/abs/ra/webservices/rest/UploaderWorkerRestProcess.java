/*
 * Uploads route transactions to the REST service. getUploadRequestDTO collects the transactions
 * for one route, or for every route ready to export when none is given, and prepares them for
 * sending. callUploadTransactionsWebService enqueues the upload and hands a successful reply to
 * UploadWorkerProcess.onSuccessfullyUpload. A transport failure also clears the
 * autosync-in-progress flag in RouteAssistantApp.
 */
package abs.ra.webservices.rest;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.rest.UploadRequestDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;
import abs.ra.webservices.UploadWorkerProcess;

import android.content.Context;

import java.util.List;

import retrofit2.Call;

public class UploaderWorkerRestProcess {

    private UploaderWorkerRestProcess() {

    }

    public static void callUploadTransactionsWebService(Context context, RouteDTO currentRoute, List<TransactionDTO> transactionsListToUpload,
                                                        final boolean showProgressDialog, String message) {

        final UploadRequestDTO uploadRequestDTO = getUploadRequestDTO(context, currentRoute);

        // The message is shown only when showProgressDialog is true, and the same flag is passed
        // on to onSuccessfullyUpload.
        AbsRetrofitCallback<String> callback = new AbsRetrofitCallback<String>(context, message, showProgressDialog) {

            @Override
            public void onSuccessResponse(String response) {
                // The list given to onSuccessfullyUpload is the caller's transactionsListToUpload,
                // not the one getUploadRequestDTO loaded into the request.
                UploadWorkerProcess.onSuccessfullyUpload(response, showProgressDialog, context, transactionsListToUpload, currentRoute, null);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only onFailure clears the autosync flag here. A non-2xx reply goes through the
                // base onResponse, which shows a toast and leaves the flag unchanged.
                super.onFailure(call, t);
                RouteAssistantApp.setUploadWithAutosyncInProgress(false);
            }
        };
        RetrofitClient.getApiRestService().uploadRouteData(RouteAssistantApp.getWSPath(), uploadRequestDTO).enqueue(callback);
    }

    public static UploadRequestDTO getUploadRequestDTO(Context context, RouteDTO currentRoute) {
        UploadRequestDTO uploadRequestDTO = new UploadRequestDTO();
        uploadRequestDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        uploadRequestDTO.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        uploadRequestDTO.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());

        // Unlike the image sync, this uses the route's own ID rather than its original route ID,
        // with -1 when no route is given.
        long idMobileDeviceData = (currentRoute != null ? currentRoute.getId() : -1);
        // get transactions for this route
        // if is -1 means that we have to check for all transactions marked as 'readyToExport'
        // and not only for specific route
        List<TransactionDTO> transactionsListToUpload = null;
        if (idMobileDeviceData != -1) {
            transactionsListToUpload = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(idMobileDeviceData, -1, 1);
        } else {
            transactionsListToUpload = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();
        }

        // Each non-null linked object copies its ID into the matching Temp field; for the reason
        // code, that is its reason code ID. Non-empty signature and first image byte arrays are
        // Base64-encoded into Temp strings. Null links and empty arrays leave those Temp fields
        // untouched.
        if (!Utils.isEmptyList(transactionsListToUpload)) {
            for (TransactionDTO transactionDTO : transactionsListToUpload) {
                if (transactionDTO.getMobileDeviceData() != null) {
                    transactionDTO.setMobileUserDtoIDTemp(transactionDTO.getMobileDeviceData().getId());
                }
                if (transactionDTO.getRouteDto() != null) {
                    transactionDTO.setRouteDtoIDTemp(transactionDTO.getRouteDto().getId());
                }
                if (transactionDTO.getStopDto() != null) {
                    transactionDTO.setStopDtoIDTemp(transactionDTO.getStopDto().getId());
                }
                if (transactionDTO.getInvoiceDTO() != null) {
                    transactionDTO.setInvoiceDtoIDTemp(transactionDTO.getInvoiceDTO().getId());
                }
                if (transactionDTO.getInvoiceLineDTO() != null) {
                    transactionDTO.setInvoiceLineDtoIDTemp(transactionDTO.getInvoiceLineDTO().getId());
                }
                if (transactionDTO.getReasonCodeDTO() != null) {
                    transactionDTO.setReasonCodeIDTemp(transactionDTO.getReasonCodeDTO().getReasonCodeID());
                }
                if (transactionDTO.getImageSignature() != null && transactionDTO.getImageSignature().length > 0) {
                    transactionDTO.setImageSignatureTemp(Utils.encodeBase64(transactionDTO.getImageSignature()));
                }
                if (transactionDTO.getImage1() != null && transactionDTO.getImage1().length > 0) {
                    transactionDTO.setImage1Temp(Utils.encodeBase64(transactionDTO.getImage1()));
                }
            }
        }

        // Set even when the list is null or empty, and the caller enqueues the upload regardless,
        // so such a request carries no transactions.
        uploadRequestDTO.setTransList(transactionsListToUpload);

        return uploadRequestDTO;
    }
}
