/*
 * Runs the connection test through RetrofitClient.testConnection, which uses no stored
 * credentials, and shows a long toast saying whether the service replied with the OK code. A
 * loading dialog is shown while the call runs. HTTP errors and failures are reported by
 * AbsRetrofitCallback.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.util.CustomToast;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.app.Activity;

public class TestConnectionWs {

    private static final String TAG = TestConnectionWs.class.getName();

    private TestConnectionWs(){

    }

    /**
     * Test connection with web service
     *
     * @param activity
     */
    public static void testConnection(final Activity activity) {

        AbsRetrofitCallback<String> callback = new AbsRetrofitCallback<String>(activity, activity.getString(R.string.loading)) {
            @Override
            public void onSuccessResponse(String response) {
                RaLog.d(TAG, response);
                // Any string other than the OK code, including an error description, counts as a
                // failed test.
                if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    CustomToast.showLong(activity, activity.getString(R.string.CODE_TEST_CONNECTION_OK));
                } else {
                    CustomToast.showLong(activity, activity.getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                }
            }
        };
        RetrofitClient.testConnection().enqueue(callback);
    }
}
