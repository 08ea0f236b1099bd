/*
 * Turns server error code strings and connection exceptions into messages for the user.
 * checkAndShowGenericErrors compares a code against the constants, shows the matching string
 * resource as a long toast, and returns true when it handled an error. A code containing the OK
 * text instead goes through a settled-route lookup in the database. The two
 * showConnectionErrorsOnTaskFail overloads pick a message by exception type: the Activity overload
 * shows it as a dialog or a toast through showMessage, and the Throwable overload always uses a
 * toast on the application context.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.app.Activity;
import android.content.Context;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.ksoap2.transport.HttpResponseException;

public class ErrorCodes {
	
	public static final String CODE_OK = "OK";
	public static final String CODE_DEVICE_CONNECTIVITY = "997";
	public static final String CODE_ROUTE_STATUS_NODATAFOUND = "ERR_ROUTE_002";
	public static final String CODE_ROUTE_DELETED = "ERR_ROUTE_001";
	public static final String GENERIC_ERROR = "-999";
	public final static String CODE_UNEXPECTED = "999";
	public static final String CODE_APP_VERSION_TOO_OLD = "998";
	public static final String CODE_SERVICE_UNAVAILABLE = "1000";
	public static final String CODE_INCORRECT_SERVER_VERSION = "ERR_SRV_VERSION";

	public final static String CODE_LOGIN_EMPTY_USER = "ERR_LOGIN_001";
	public static final String CODE_LOGIN_INVALID_SYS_USER = "ERR_LOGIN_006";
	public static final String CODE_LOGIN_INACTIVE_SYS_USER = "ERR_LOGIN_012";
	public static final String CODE_LOGIN_LOCKEDOUT_EXCEPTION = "ERR_LOGIN_008";
	public static final String CODE_LOGIN_CHANGE_PASSWORD_EXCEPTION = "ERR_LOGIN_009";
	public static final String CODE_LOGIN_REMOTE_EXCEPTION = "ERR_LOGIN_010";
	public static final String CODE_LOGIN_ALREADY_LOGGEDIN = "ERR_LOGIN_007";
	public static final String CODE_INVALIDPLANT = "ERR_LOGIN_002";
	public static final String CODE_PDACODENOTFOUND = "ERR_LOGIN_003";
	public static final String CODE_PDANOTSETUP = "ERR_LOGIN_004";
	public static final String CODE_NODATAFOUND = "ERR_LOGIN_005";
	public static final String CODE_RAANDROID_NOTLICENSED = "ERR_LOGIN_011";

	public static boolean checkAndShowGenericErrors(Context context, String errorCode) {
		try {
			// This uses contains, not equals, so any code embedding the OK text takes this branch.
			// That full code is passed to the route database, which deletes the matching
			// settled-route records and returns their names.
			if (errorCode.contains(ErrorCodesEnum.CODE_OK.getErrorCode())) {
				String routesSettled = DatabaseHelper.getInstance().getRouteDbMgr()
						.retrieveAndDeleteRouteControlAlreadySettled(errorCode);
				// An empty string means no routes were settled; the method then returns false.
				if (!"".equals(routesSettled)) {
					String msg;
					// A comma selects the plural message. For example, "R1,R2" uses
					// msgRoutesAlreadySettled, while "R1" uses msgRouteAlreadySettled.
					if (routesSettled.contains(",")) {
						msg = context.getResources().getString(R.string.msgRoutesAlreadySettled, routesSettled);
					} else {
						msg = context.getResources().getString(R.string.msgRouteAlreadySettled, routesSettled);
					}
					// An Activity gets a dialog; any other context gets a toast.
					if (context instanceof Activity) {
						Utils.showSimpleMessageDialog((Activity) context, -1, msg);
					} else {
						CustomToast.showLong(context, msg);
					}

					// The code is reported as an error only while a current route is selected (ID
					// not -1). Otherwise the message is still shown, but false is returned.
					if (RouteAssistantApp.getCurrentRouteID() != -1L) {
						return true;
					}
				}

			} else if (errorCode.equals(CODE_APP_VERSION_TOO_OLD)) {
				// A too-old app version shows the same text as an incorrect server version.
				CustomToast.showLong(context, R.string.CODE_INCORRECT_SERVER_VERSION);
				return true;

			} else if (errorCode.equals(CODE_INCORRECT_SERVER_VERSION)) {
				CustomToast.showLong(context, R.string.CODE_INCORRECT_SERVER_VERSION);
				return true;

			} else if (errorCode.equals(GENERIC_ERROR)) {
				// The generic error and the unexpected code share one message.
				CustomToast.showLong(context, R.string.CODE_UNEXPECTED);
				return true;

			} else if (errorCode.equals(CODE_LOGIN_EMPTY_USER)) {
				CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_USER);
				return true;

			} else if (errorCode.equals(CODE_UNEXPECTED)) {
				CustomToast.showLong(context, R.string.CODE_UNEXPECTED);
				return true;

			} else if (errorCode.equals(CODE_LOGIN_REMOTE_EXCEPTION)) {
				// A remote login exception is shown as service unavailable.
				CustomToast.showLong(context, R.string.CODE_SERVICE_UNAVAILABLE);
				return true;

			} else if (errorCode.equals(CODE_SERVICE_UNAVAILABLE)) {
				CustomToast.showLong(context, R.string.CODE_SERVICE_UNAVAILABLE);
				return true;

			} else if (errorCode.equals(CODE_LOGIN_INVALID_SYS_USER)) {
				CustomToast.showLong(context, R.string.CODE_LOGIN_INVALID_SYS_USER);
				return true;

			} else if (errorCode.equals(CODE_LOGIN_INACTIVE_SYS_USER)) {
				CustomToast.showLong(context, R.string.CODE_LOGIN_INACTIVE_SYS_USER);
				return true;

			} else if (errorCode.equals(CODE_LOGIN_LOCKEDOUT_EXCEPTION)) {
				CustomToast.showLong(context, R.string.CODE_LOGIN_LOCKEDOUT_EXCEPTION);
				return true;
				
			} else if (errorCode.equals(CODE_LOGIN_REMOTE_EXCEPTION)) {
				CustomToast.showLong(context, R.string.CODE_SERVICE_UNAVAILABLE);
				return true;

			} else if (errorCode.equals(CODE_INVALIDPLANT)) {
				CustomToast.showLong(context, R.string.CODE_INVALIDPLANT);
				return true;

			} else if (errorCode.equals(CODE_PDACODENOTFOUND)) {
				CustomToast.showLong(context, R.string.CODE_PDACODENOTFOUND);
				return true;

			} else if (errorCode.equals(CODE_PDANOTSETUP)) {
				CustomToast.showLong(context, R.string.CODE_PDANOTSETUP);
				return true;

			} else if (errorCode.equals(CODE_RAANDROID_NOTLICENSED)) {
				CustomToast.showLong(context, R.string.CODE_RAANDROID_NOTLICENSED);
				return true;
			}

		} catch (Exception e) {
			// Any exception, such as a database or resource failure, is logged, and the method
			// returns false.
			RaLog.e("", e.getMessage());
		}

		// Unrecognised codes show nothing and return false.
		return false;
	}
	
	public static void showConnectionErrorsOnTaskFail(final Activity act, final Exception ex, boolean toast) {
		// Types are checked in order. An HttpResponseException appends the status code: status 500
		// gives the service-unavailable text, ".", the httpError text and then "500".
		if (ex instanceof ConnectException) {
			showMessage(act, -1, RouteAssistantApp.getContext().getString(R.string.CODE_DEVICE_CONNECTIVITY), toast);
		} else if (ex instanceof SocketTimeoutException) {
			showMessage(act, -1, RouteAssistantApp.getContext().getString(R.string.CODE_TEST_CONN_TIMEOUT), toast);
		} else if (ex instanceof HttpResponseException) {
			showMessage(act, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE) + "." + 
			RouteAssistantApp.getContext().getResources().getString(R.string.httpError) + ((HttpResponseException) ex).getStatusCode(), toast);
		} else {
			// A null exception still shows the service-unavailable message.
			if (ex != null) {
				RaLog.e(ErrorCodes.class.getName(), ex.getMessage(), ex);
				showMessage(act, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE), toast);
			} else {
				RaLog.e(ErrorCodes.class.getName(), "GENERAL ERROR", null);
				showMessage(act, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE), toast);
			}
		}
	}
	
	/**
	 * Has no Activity and no HTTP status branch; every case ends in a long toast on the
	 * application context.
	 */
	public static void showConnectionErrorsOnTaskFail(Throwable t) {
		
		Context context = RouteAssistantApp.getContext();
		
		if (t instanceof ConnectException) {
			CustomToast.showLong(context, context.getString(R.string.CODE_DEVICE_CONNECTIVITY));
		} else if (t instanceof SocketTimeoutException) {
			CustomToast.showLong(context, context.getString(R.string.CODE_TEST_CONN_TIMEOUT));
		} else {
			if (t != null) {
				RaLog.e(ErrorCodes.class.getName(), t.getMessage(), t);
				CustomToast.showLong(context, context.getString(R.string.CODE_SERVICE_UNAVAILABLE));
			} else {
				RaLog.e(ErrorCodes.class.getName(), context.getString(R.string.CODE_SERVICE_UNAVAILABLE), null);
				CustomToast.showLong(context, context.getString(R.string.CODE_SERVICE_UNAVAILABLE));
			}
		}
	}

	/**
	 * A toast ignores act and the title; otherwise a dialog is shown on act with strTitleId, which
	 * callers here pass as -1.
	 */
	public static void showMessage(Activity act, int strTitleId, String strMessage, boolean toast) {
		if (toast) {
			CustomToast.showLong(RouteAssistantApp.getContext(), strMessage);
		} else {
			Utils.showSimpleMessageDialog(act, strTitleId, strMessage);
		}		
	}
}
