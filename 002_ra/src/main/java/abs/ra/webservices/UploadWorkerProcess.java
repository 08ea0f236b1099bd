package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.rest.UploaderWorkerRestProcess;
import abs.ra.webservices.soap.UploadWorkerSoapProcess;

import android.content.Context;

import java.util.List;

/**
 * Uploader process
 * 
 */
public class UploadWorkerProcess {

	private UploadWorkerProcess() {
	};

	/**
	 * Executes the upload web service, either by REST or by SOAP.
	 * 
	 */
	public static void callUploadTransactionsWebService(final Context context,
			final AsyncTaskManager asyncTaskManager, final RouteDTO mroute, final List<TransactionDTO> transactionsList,
			final boolean showFeedback, final String info, final boolean lastUpload) {
		// The REST path ignores lastUpload and asyncTaskManager.
		if (Utils.isRestWebservice())
			UploaderWorkerRestProcess.callUploadTransactionsWebService(context, mroute, transactionsList, showFeedback, info);
		else
			UploadWorkerSoapProcess.callUploadTransactionsWebService(context, asyncTaskManager, mroute, transactionsList, showFeedback, info, lastUpload);
	}

	/**
	 * Executes after the upload action process of KSoap or Retrofit 
	 * 
	 * @param errorCode
	 * @param showFeedback
	 * @param context
	 * @param transactionsList
	 * @param mroute
	 * @param asyncTaskManager
	 */
	public static void onSuccessfullyUpload(String errorCode, boolean showFeedback, Context context, List<TransactionDTO> transactionsList, RouteDTO mroute, AsyncTaskManager asyncTaskManager) {
		// Any recognised error stops everything below, so transactions are not marked as exported
		// and the autosync flag stays set.
		if (hasUploadResponseErrors(errorCode) == false) {
			// If upload was successful and showFeedback, a short message
			// is displayed.
			if (showFeedback == true) {
				CustomToast.showLong(context, context.getResources().getString(R.string.msgUploadOk));
			}

			// Mark transactions and the stops linked to the route as exported
			DatabaseHelper.getInstance().getTransactionDBManager()
					.markAsExportedTransactionsAndStopsLinkedToRoute(transactionsList);

			if (mroute != null) {
				// Mark the time when data was uploaded.
				mroute.setLastUploadTimeStamp(ABSDateUtils
						.getLocalDateTimeLong());
				DatabaseHelper.getInstance().getRouteDbMgr().update(mroute);
			}
			// Reset only on success.
			RouteAssistantApp.setUploadWithAutosyncInProgress(false);

			if (context instanceof RouteDetailsActivity)
				((RouteDetailsActivity) context).invalidateOptionsMenu();

			String absVersion = DatabaseHelper.getInstance()
					.getMobileDeviceDataDbManager().getMobileDeviceData()
					.getAbssoluteVersion();
			
			// The version is reduced to a number without release or patch before the comparison.
			// Servers at 90403 or above sync images next, and nothing else follows here. Older
			// servers download again, but only after a full upload, when mroute is null.
			if (absVersion != null && Utils.getAbssoluteServerVersionNoReleaseOrPatch(absVersion) >= 90403) {
				SynchronizeDeliveryPointImagesProcess.callSynchronizeDeliveryPointImages(context, showFeedback, mroute, asyncTaskManager);
			} else {
				if (mroute == null) {
					DownloadWorkerProcess.callDownloadTransactionsWebService(context, asyncTaskManager);
				} else if (context instanceof RoutesActivity) {
					((RoutesActivity) context).refreshData();
				}
			}
		}
	}
	
	/**
	 * Analyzes the error code of the upload process shown by the server side in order to
	 * detect if some ABS/DB error has happened in the ws side.
	 * 
	 * @param errorCode
	 * @return hasError
	 */
	public static boolean hasUploadResponseErrors(String errorCode) {

		final Context context = RouteAssistantApp.getContext();

		// Null, empty and unrecognised codes all count as success; this is the same rule as for
		// marking routes as exported.
		if (errorCode != null && !"".equals(errorCode)) {
			if (errorCode.equals(ErrorCodes.CODE_OK)) {
				return false;
			} else {
				return ErrorCodes.checkAndShowGenericErrors(context, errorCode);
			}

		}
		return false;
	}
}
