/*
 * Wraps a Retrofit callback with an optional progress dialog and shared error handling, so
 * subclasses only supply onSuccessResponse. The dialog is created when the callback is
 * constructed, before the call is enqueued. It is dismissed first in both onResponse and
 * onFailure. Successful replies then pass their body to the subclass, while HTTP errors and
 * transport failures are reported here as toasts.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservices.ErrorCodes;

import android.app.ProgressDialog;
import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbsRetrofitCallback<T> implements Callback<T> {

    /**
     * Null when the caller asked for no dialog, which is why both callbacks check for null before
     * dismissing.
     */
    private final ProgressDialog progressDialog;

    protected AbsRetrofitCallback(Context c, String message) {
        progressDialog = Utils.showProgressDialog(c, "", message);
    }

    protected AbsRetrofitCallback(Context c, String message, boolean showProgressDialog) {
        if (showProgressDialog) {
            progressDialog = Utils.showProgressDialog(c, "", message);
        } else {
            progressDialog = null;
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // isSuccessful covers 2xx codes. 401 maps to the invalid-login text, 404 to the
        // failed-connection text, and any other code to the generic message; all three toasts use
        // the application context.
        if (response.isSuccessful()) {
            onSuccessResponse(response.body());
        } else if (response.code() == 401) {
            CustomToast.showShort(RouteAssistantApp.getContext(),
                    R.string.CODE_LOGIN_INVALID_SYS_USER);
        } else if (response.code() == 404) {
            CustomToast.showShort(RouteAssistantApp.getContext(),
                    R.string.CODE_TEST_CONNECTION_NOT_OK);
        } else {
            //not always that's a wrong username and password
            CustomToast.showShort(RouteAssistantApp.getContext(),
                    R.string.CODE_UNEXPECTED);
        }
    }

    public abstract void onSuccessResponse(T response);

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        ErrorCodes.showConnectionErrorsOnTaskFail(t);
    }
}
