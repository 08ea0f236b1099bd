/*
 * Downloads all data for this device from the REST service and stores it locally.
 * callDownloadTransactionsWebService builds the request from the app version, plant code and
 * device code, then enqueues it. On success the body goes to the SavingDownloadedData AsyncTask,
 * which shows a saving dialog and writes everything in one database transaction on a background
 * thread. It then passes the stored result to DownloadWorkerProcess.onSuccessfullyResponse on the
 * UI thread.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DownloadWorkerRestProcess {

    private static final String TAG = DownloadWorkerRestProcess.class.getName();

    private DownloadWorkerRestProcess() {

    }

    /**
     * Call web service for downloading data to PDA
     *
     * @param context
     */
    public static void callDownloadTransactionsWebService(final Context context) {
        final DownloadRequestDTO downloadRequest = new DownloadRequestDTO();

        downloadRequest.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        downloadRequest.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        downloadRequest.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());

        // The callback shows the downloading dialog while the request is in flight. HTTP errors
        // and failures are handled by AbsRetrofitCallback, so saving starts only on a successful
        // reply.
        RetrofitClient.getApiRestService().downloadAllData(RouteAssistantApp.getWSPath(), downloadRequest).enqueue(new AbsRetrofitCallback<MobileDeviceRestDataDTO>(context, context.getString(R.string.msgDownloadingData)) {
            @Override
            public void onSuccessResponse(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
                try {


                    // The try only covers starting the task; exceptions thrown later inside
                    // doInBackground are not caught here.
                    new SavingDownloadedData(context).execute(mobileDeviceRestDataDTO);
                } catch (Exception e) {
                    RaLog.e(TAG, e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Saves the downloaded data to database using a transaction manager.
     *
     * @param context
     * @param mobileDeviceRestDataDTO
     * @return
     */
    private static MobileDeviceRestDataDTO saveRestMobileDeviceData(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO, final Context context) {
        // Stays null if the transaction throws an SQLException, and that null is what the caller
        // receives.
        MobileDeviceRestDataDTO responseRestDataDTO = null;
        try {
            responseRestDataDTO = TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<MobileDeviceRestDataDTO>() {
                public MobileDeviceRestDataDTO call() throws Exception {
                    final MobileDeviceRestDataDTO downloadedResponseRestDataDTO = getAndSaveMobileDeviceRestData(mobileDeviceRestDataDTO, context);

                    // The inventory link post-processing runs only when the stored result reports
                    // the OK code. It runs inside the same transaction, so an exception there
                    // rolls back the stored download as well.
                    if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(downloadedResponseRestDataDTO.getErrorCode())) {
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
                    }

                    return downloadedResponseRestDataDTO;
                }
            });
        } catch (SQLException e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

        return responseRestDataDTO;
    }


    private static MobileDeviceRestDataDTO getAndSaveMobileDeviceRestData(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO, final Context context) throws SQLException {
        return MobileDeviceRestDataDTO.storeDownloadInfo(mobileDeviceRestDataDTO, context);
    }


    /**
     * The result field is written in doInBackground and read in onPostExecute. AsyncTask runs
     * onPostExecute only after doInBackground completes, so the field is set by then, possibly to
     * null.
     */
    private static class SavingDownloadedData extends AsyncTask<MobileDeviceRestDataDTO, Void, Void> {
        private ProgressDialog progressDialog;
        private Context context;
        private MobileDeviceRestDataDTO mobileDeviceRestDataDTO;

        private SavingDownloadedData(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.msgSavingData));
        }

        @Override
        protected Void doInBackground(MobileDeviceRestDataDTO... params) {
            mobileDeviceRestDataDTO = saveRestMobileDeviceData(params[0], context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();

            DownloadWorkerProcess.onSuccessfullyResponse(mobileDeviceRestDataDTO, context, null);
        }
    }


}
