/*
 * Runs one geocoding HTTP GET for a place string on the AsyncTask background thread and returns
 * the raw JSON body, unparsed, as the task result. The constructor stores the place, and
 * doInBackground builds the query URL, streams the response into a StringBuilder and returns it,
 * or null on any failure.
 */
package abs.ra.gps;

import abs.ra.RaLog;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * Retrieves latitude and Longitude from Google
 */
public class FetchLatLongFromGoogleService extends AsyncTask<Void, Void, StringBuilder> {
    /**
     * The address is URL-encoded before it goes into the query.
     */
    private String TAG = FetchLatLongFromGoogleService.class.getName();
    String place;

    public FetchLatLongFromGoogleService(String place) {
        this.place = place;
    }

    @Override
    protected StringBuilder doInBackground(Void... params) {
        InputStreamReader in = null;
        try {
            StringBuilder jsonResults = new StringBuilder();
            StringBuilder sb = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?");
            // A null place makes the encoding throw, and the general catch below turns that into a
            // null result.
            sb.append("address=" + URLEncoder.encode(place, StandardCharsets.UTF_8.name()));
            sb.append("&sensor=false");

            URL url = new URL(sb.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);

            // Load the results into a StringBuilder
            int read;
            // The body is read in 1024-char chunks, and only the read count is appended, so a
            // short final chunk adds no stale characters.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);

            }//end while

            return jsonResults;
        } catch (UnknownHostException e) {
            RaLog.e(TAG, "Internet Connection may be NOT AVAILABLE", e);
            return null;
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return null;
        } finally {
            // in stays null when the connection fails before the reader exists, so close is
            // skipped.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
