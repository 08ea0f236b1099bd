/*
 * Request body that sends a list of route download records on top of the shared login and device
 * fields; Gson writes the list under the key RL.
 */
package abs.ra.dao.rest;

import abs.ra.dao.RouteDownloadedDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MarkRoutesAsExportedRequestDTO extends RAGeneralRequestDTO {

	@SerializedName("RL")
	private List<RouteDownloadedDTO> routesList;

	/**
	 * @return the routesList
	 */
	public List<RouteDownloadedDTO> getRoutesList() {
		return routesList;
	}

	/**
	 * @param routesList
	 *            the routesList to set
	 */
	public void setRoutesList(List<RouteDownloadedDTO> routesList) {
		this.routesList = routesList;
	}

}
