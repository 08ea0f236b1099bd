/*
 * Holds the original id of one downloaded route, as kept in MobileDeviceDataDTO's
 * latest-downloaded list; Gson uses key RID.
 */
package abs.ra.dao;

import com.google.gson.annotations.SerializedName;

/**
 * Identifies a downloaded route by its original route id
 */

public class RouteDownloadedDTO {

    public RouteDownloadedDTO() {
    }

    public RouteDownloadedDTO(Long routeID) {
        this.routeID = routeID;
    }

    @SerializedName("RID")
    private Long routeID;

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public Long getRouteID() {
        return routeID;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RouteDownloadedDTO{");
        // A null id prints as RouteDownloadedDTO{}.
        sb.append(routeID != null? "routeID=" + routeID : "");
        sb.append('}');
        return sb.toString();
    }
}
