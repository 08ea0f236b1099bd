package abs.ra.dao;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * REST transfer group of a route's wearer accountability: the entries of one delivery date.
 * Not stored itself; WearerAccountabilityDTO.saveWearerAccountability stores the entries with
 * this date.
 */
public class DeliveryDateDTO implements Serializable {

    @SerializedName("D")
    private long deliveryDate;

    @SerializedName("WL")
    private List<WearerAccountabilityDTO> wearerAccountabilityList;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public List<WearerAccountabilityDTO> getWearerAccountabilityList() {
        return wearerAccountabilityList;
    }
}
