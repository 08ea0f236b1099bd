package abs.ra.util;

import abs.ra.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a message in a toast drawn with the app's toast_customized layout (the message goes in
 * txtToastMessage), as StopsActivity does for its own toast. Must be called on the UI thread.
 */
public final class CustomToast {

    private CustomToast() {
    }

    public static void showLong(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int messageResId) {
        show(context, context.getString(messageResId), Toast.LENGTH_LONG);
    }

    public static void showShort(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int messageResId) {
        show(context, context.getString(messageResId), Toast.LENGTH_SHORT);
    }

    private static void show(Context context, String message, int duration) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_customized, null);
        TextView txtMessage = (TextView) layout.findViewById(R.id.txtToastMessage);
        txtMessage.setText(message);
        // makeText supplies the toast and keeps its text; the custom layout replaces the view.
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(layout);
        toast.show();
    }
}
