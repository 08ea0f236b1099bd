/*
 * Turns a directions response into one list of points per route. For each entry of "routes" it
 * walks every leg and every step, decodes the step's encoded polyline with decodePoly, and appends
 * each decoded point as a map holding string "lat" and "lng" values. The two methods share no
 * fields; parse calls decodePoly once per step.
 */
package abs.ra.gps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses json from google directions API call
 */

public class DirectionsJSONParser {

    /**
     * Parses json from google routes output
     */
    public List<List<HashMap<String, String>>> parse(JSONObject json) {
        // The outer list gets one entry per route that parses completely, in response order.
        List<List<HashMap<String, String>>> routeList = new ArrayList<List<HashMap<String, String>>>();
        JSONArray jRoutes = null;
        JSONArray jLegs = null;
        JSONArray jSteps = null;

        try {
            jRoutes = json.getJSONArray("routes");

            for(int r=0; r<jRoutes.length(); r++) {
                jLegs = ((JSONObject)jRoutes.get(r)).getJSONArray("legs");
                // One path collects the points of all legs of this route in leg, step and decode
                // order, so the legs are joined with no separator between them.
                List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();

                //for each leg
                for(int l=0; l<jLegs.length(); l++) {
                    jSteps = ((JSONObject)jLegs.get(l)).getJSONArray("steps");

                    //for each step
                    for(int i=0; i<jSteps.length(); i++) {
                        //get polylines
                        String polyline = (String) ((JSONObject)( (JSONObject) jSteps.get(i) ).get("polyline")).get("points");
                        List<LatLng> list = decodePoly(polyline);

                        //store each lat/lng
                        for(int j=0; j<list.size(); j++) {
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("lat", Double.toString(((LatLng)list.get(j)).latitude) );
                            hashMap.put("lng", Double.toString(((LatLng)list.get(j)).longitude) );
                            path.add(hashMap);
                        }
                    }
                }
                // A route is added only after all its legs are walked, so an exception part-way
                // drops that route while routes added earlier are still returned.
                routeList.add(path);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        // Never null: a missing "routes" key or any other failure still yields the list built so
        // far, possibly empty.
        return routeList;
    }

    /**
     * Decode encoded polylines
     * @param encodedPoints
     * @return latitude and longitudes from encoded polylines
     */
    private List<LatLng> decodePoly(String encodedPoints) {
        List<LatLng> geoPointsList = new ArrayList<LatLng>();
        // lat and lng are running totals in units of 0.00001 degree, because each encoded value is
        // a delta from the previous point.
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int shift = 0, result = 0;
            while (true) {
                // Each character minus 63 gives 6 bits: the low 5 are data, least significant
                // chunk first, and 0x20 means more chunks follow; for example 'A' (65) gives 2,
                // with no continuation, so result is 2.
                int b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            // The low bit carries the sign: result 2 becomes +1, while result 1 (from '@') becomes
            // ~0, that is -1.
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            shift = 0;
            result = 0;
            while (true) {
                int b = encodedPoints.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
                if (b < 0x20) {
                    break;
                }
            }
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            // Dividing the totals by 100000 gives degrees, so a total of 1 becomes 0.00001.
            LatLng latLng = new LatLng(lat / 100000d, lng / 100000d);
            geoPointsList.add(latLng);
        }
        return geoPointsList;
    }
}
