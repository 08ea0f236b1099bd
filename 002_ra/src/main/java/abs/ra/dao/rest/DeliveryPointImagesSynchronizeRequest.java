/*
 * Request body that carries two lists of IDs on top of the shared login and device fields. The
 * first list holds the delivery point images already on the device and the second holds the route
 * controls.
 */
package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeliveryPointImagesSynchronizeRequest extends RAGeneralRequestDTO{

	
	/**
	 * Gson uses the short key DIL for this list when it reads or writes JSON, so renaming the
	 * field leaves the wire format unchanged.
	 */
	@SerializedName("DIL")
	private List<Long> currentDeliveryPointImageIDs;
	@SerializedName("RCL")
	private List<Long> routeControlIDs;

	/**
	 * @return the routeControlIDs
	 */
	public List<Long> getRouteControlIDs() {
		return routeControlIDs;
	}

	/**
	 * @param routeControlIDs the routeControlIDs to set
	 */
	public void setRouteControlIDs(List<Long> routeControlIDs) {
		this.routeControlIDs = routeControlIDs;
	}

	/**
	 * @return the currentDeliveryPointImageIDs
	 */
	public List<Long> getCurrentDeliveryPointImageIDs() {
		return currentDeliveryPointImageIDs;
	}

	/**
	 * @param currentDeliveryPointImageIDs the currentDeliveryPointImageIDs to set
	 */
	public void setCurrentDeliveryPointImageIDs(
			List<Long> currentDeliveryPointImageIDs) {
		this.currentDeliveryPointImageIDs = currentDeliveryPointImageIDs;
	}	
	
}
