/*
 * Shows the current stop and the device's position as markers on a map, then fits the camera
 * around them. onCreate loads the stop and requests the map, and onMapReady then starts the GPS
 * tracker and draws the markers. The stop position comes from the stop's stored GPS strings, or
 * failing that from the platform Geocoder, or failing that from an asynchronous web lookup, and
 * every path ends in addMarkerPointsAndShowMap. Each new GPS fix runs the whole marker pass again,
 * and onDestroy stops the tracker.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.gps.FetchLatLongFromGoogleService;
import abs.ra.gps.GPSTracker;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements GPSTracker.LocationCallback, OnMapReadyCallback {

	private String TAG = MapActivity.class.getName();
	private GoogleMap googleMap;
	private GPSTracker gpsTracker;
	private Location currentLocation;
	/**
	 * Positions drawn in the current pass, used only to build the camera bounds; showMarkersOnMap
	 * creates a fresh list each time.
	 */
	private ArrayList<LatLng> markerPoints;
	private MarkerOptions currentStopMarker;

	private StopDTO currentStop;

	private double currentStopLatitude;
	private double currentStopLongitude;
	/**
	 * Resolved stop position. It stays null until one source succeeds, and because
	 * showMarkersOnMap never resets it, a later pass whose lookups all fail still draws the
	 * earlier position.
	 */
	private LatLng currentStopPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_map);

			// The stop is read once here and reused by every later marker pass, so changes made to
			// it elsewhere are not picked up while this activity lives.
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

			SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map));
			mapFragment.getMapAsync(this);
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start MapActivity", e);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The tracker is created only after the map exists, because its handleNewLocation callback
		// redraws markers on googleMap.
		currentLocation = getCurrentLocation();
		initializeMapSettings();
		showMarkersOnMap();
	}

	private void initializeMapSettings() {
		if (googleMap != null) {
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.getUiSettings().setRotateGesturesEnabled(false);
			googleMap.getUiSettings().setTiltGesturesEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setMapToolbarEnabled(true);
		}
	}

	private Location getCurrentLocation() {
		gpsTracker = new GPSTracker(this, this);
		return gpsTracker.getCurrentGPSLocation();
	}

	private void showMarkersOnMap() {
		// Clearing first stops repeated passes from stacking duplicate markers.
		googleMap.clear();
		markerPoints = new ArrayList<LatLng>();

		String address = currentStop.getAddress1() + "," + currentStop.getCustomerCity() + ","
				+ currentStop.getCustomerState();

		boolean retrieveLatLangFromGoogle = true;

		// Both coordinate strings must be non-empty. If a value fails to parse, it is logged and
		// the flag stays true, so the address lookup runs instead; for example, a width of "abc"
		// falls through to geocoding "address1,city,state".
		if (hasGPSCoordinates()) {
			try {
				currentStopLatitude = Double.parseDouble(currentStop.getGPSWidth());
				currentStopLongitude = Double.parseDouble(currentStop.getGPSLength());
				currentStopPos = new LatLng(currentStopLatitude, currentStopLongitude);
				retrieveLatLangFromGoogle = false;
				addMarkerPointsAndShowMap();
			} catch (NumberFormatException ex) {
				RaLog.e(TAG, "Invalid GPS stop coordinates. GPS Latitude:" + currentStop.getGPSWidth()
						+ ", GPS Longitude:" + currentStop.getGPSLength());
			}
		}

		if (retrieveLatLangFromGoogle) retrieveLatLangFromGivenAddress(address);
	}

	private void retrieveLatLangFromGivenAddress(String address) {
		try {
			Geocoder geocoder = new Geocoder(this);

			// Up to five matches are requested, but only the first is used. An empty list makes
			// get(0) throw, and that or any geocoder failure hands the address to the web lookup.
			// A null list keeps the previous position.
			List<Address> addressList = geocoder.getFromLocationName(address, 5);

			if (addressList != null) {
				Address location = addressList.get(0);
				currentStopPos = new LatLng(location.getLatitude(), location.getLongitude());
			}
			addMarkerPointsAndShowMap();
		} catch (Exception e) {
			callFetchLatLongFromGoogleService(address);
		}
	}

	private void addMarkerPointsAndShowMap() {
		if (currentStopPos != null) {
			currentStopMarker = new MarkerOptions().position(currentStopPos).draggable(false);
			currentStopMarker.title(currentStop.getCustomername());
			markerPoints.add(currentStopPos);
			googleMap.addMarker(currentStopMarker).showInfoWindow();
		}
		if (currentLocation != null) {
			LatLng currentPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
			MarkerOptions currentPosMarker = new MarkerOptions().position(currentPos).draggable(false);
			currentPosMarker.title(getResources().getString(R.string.titleHere));
			if (currentStopPos == null) googleMap.addMarker(currentPosMarker).showInfoWindow();
			else googleMap.addMarker(currentPosMarker);
			markerPoints.add(currentPos);
		}
		// Bounds cannot be applied before the map has laid out, so the camera move is deferred to
		// the map-loaded callback. It uses 100 px padding, and when there is only one point the
		// bounds have no size, so a zoom to level 15 follows.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng latLng : markerPoints) {
			builder.include(latLng);
		}
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				if (builder != null && markerPoints.size() > 0) {
					googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
					if (markerPoints.size() < 2) {
						googleMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
					}
				}
			}
		});
	}

	private void callFetchLatLongFromGoogleService(String address) {
		// Whitespace is stripped before the request, so "12 Main St,Town,ST" becomes
		// "12MainSt,Town,ST".
		address = address.replaceAll("\\s+", "");
		new FetchLatLongFromGoogleService(address) {
			@Override
			protected void onPostExecute(StringBuilder result) {
				super.onPostExecute(result);
				// Reads results[0].geometry.location from the response text. On a null result or
				// any parse error the markers are still drawn, so only the device position shows
				// if no stop position was found earlier.
				try {
					if (result != null) {
						JSONObject jsonObject = new JSONObject(result.toString());
						JSONObject locationObj = jsonObject.getJSONArray("results").getJSONObject(0)
								.getJSONObject("geometry").getJSONObject("location");

						double lat = Double.valueOf(locationObj.getString("lat"));
						double lng = Double.valueOf(locationObj.getString("lng"));

						MapActivity.this.currentStopPos = new LatLng(lat, lng);
					}

					MapActivity.this.addMarkerPointsAndShowMap();
				} catch (Exception e) {
					RaLog.e(FetchLatLongFromGoogleService.class.getName(), result != null ? result.toString() : "", e);
					MapActivity.this.addMarkerPointsAndShowMap();
				}
			}
		}.execute();
	}

	@Override
	public void handleNewLocation(Location location) {
		currentLocation = location;
		showMarkersOnMap();
	}

	private boolean hasGPSCoordinates() {
		return currentStop == null || currentStop.getGPSWidth() != null && currentStop.getGPSLength() != null
				&& !"".equals(currentStop.getGPSWidth()) && !"".equals(currentStop.getGPSLength());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gpsTracker != null) {
			gpsTracker.stopUsingGPS();
		}
	}
}
