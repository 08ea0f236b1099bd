/*
 * Records, for each wearer inventory id and delivery date, how many items went in and out on a
 * route, as ORMLite rows tied to a RouteDTO. The delivery date is not read per entry.
 * getDTOFromSoap takes it once from the parent SOAP node's "D" attribute, and
 * saveWearerAccountability takes it from each DeliveryDateDTO group parsed from JSON. Both paths
 * insert each entry immediately with create and never look for an existing row, so each call adds
 * new rows.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerAccountabilityDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = WearerAccountabilityDBManager.class, tableName = "WearerAccountabilityDTO")
public class WearerAccountabilityDTO implements Serializable {

    /**
     * Generated on insert, which is why every create adds a row instead of replacing one.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    @SerializedName("W")
    @DatabaseField(columnName = COLUMN_WEARER_INVENTORY_ID, canBeNull = false, dataType = DataType.LONG)
    private long wearerInventoryID;

    /**
     * Has no JSON name. Both save paths copy the value from the enclosing SOAP node or delivery
     * date group before saving.
     */
    @DatabaseField(columnName = COLUMN_DELIVERY_DATE, canBeNull = false, dataType = DataType.LONG)
    private long deliveryDate;

    @SerializedName("I")
    @DatabaseField(columnName = COLUMN_QTY_IN, canBeNull = false, dataType = DataType.INTEGER)
    private int qtyIn;

    @SerializedName("O")
    @DatabaseField(columnName = COLUMN_QTY_OUT, canBeNull = false, dataType = DataType.INTEGER)
    private int qtyOut;

    /**
     * The full route is loaded when a row is queried, and deleting the route removes its
     * accountability rows through the cascade.
     */
    @DatabaseField(columnName = COLUMN_NAME_ROUTE_ID, canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private RouteDTO routeDto;

    public static final String COLUMN_NAME_ROUTE_ID = "routeDto_id";
    public static final String COLUMN_WEARER_INVENTORY_ID = "wearerInventoryID";
    public static final String COLUMN_DELIVERY_DATE = "deliveryDate";
    public static final String COLUMN_QTY_IN = "qtyIn";
    public static final String COLUMN_QTY_OUT = "qtyOut";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    /**
     * Returns the int count widened to long, while the setter still takes an int.
     */
    public long getQtyIn() {
        return qtyIn;
    }

    public void setQtyIn(int qtyIn) {
        this.qtyIn = qtyIn;
    }

    public long getQtyOut() {
        return qtyOut;
    }

    public void setQtyOut(int qtyOut) {
        this.qtyOut = qtyOut;
    }

    public RouteDTO getRouteDto() {
        return routeDto;
    }

    public void setRouteDto(RouteDTO routeDto) {
        this.routeDto = routeDto;
    }

    /**
     * Writes each row as soon as it is parsed and returns nothing. The single "D" date read first
     * is applied to every entry under this node.
     */
    public static void getDTOFromSoap(SoapObject soapObject, RouteDTO routeDTO) throws Exception {
        // First get deliveryDate
        long deliveryDate = Utils.parseLongAttr(soapObject, "D");

        int count = soapObject.getPropertyCount();
        for (int i = 0; i < count; i++) {
            Object obj = soapObject.getProperty(i);
            // Only child objects count as entries, and any other property of the node is skipped.
            if (obj instanceof SoapObject) {
                SoapObject o = (SoapObject) obj;

                WearerAccountabilityDTO dto = new WearerAccountabilityDTO();

                dto.setWearerInventoryID(Utils.parseLongAttr(o, "W"));
                dto.setDeliveryDate(deliveryDate);
                dto.setQtyIn(Utils.parseIntAttr(o, "I"));
                dto.setQtyOut(Utils.parseIntAttr(o, "O"));
                dto.setRouteDto(routeDTO);

                DatabaseHelper.getInstance().getWearerAccountabilityDBManager().create(dto);
            }
        }
    }
    
    /**
     * JSON counterpart of getDTOFromSoap. The route's list holds delivery date groups, each
     * carrying its date and its own entries, and null or empty groups are skipped without logging.
     */
    public static void saveWearerAccountability(RouteDTO routeDTO){
    	List<DeliveryDateDTO> wearerAccountabilityList = routeDTO.getWearerAccountabilityList();
		
    	if(wearerAccountabilityList !=null && !wearerAccountabilityList.isEmpty()){
    		for(DeliveryDateDTO deliveryDateDTO:wearerAccountabilityList){
    	    	long deliveryDate = deliveryDateDTO.getDeliveryDate();
    	    	
    	    	List<WearerAccountabilityDTO> wearerAccountabilityDTOList = deliveryDateDTO.getWearerAccountabilityList();
    	    	if(wearerAccountabilityDTOList !=null && !wearerAccountabilityDTOList.isEmpty()){
    	    		RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving wearerAccountability list");
    	    		for (WearerAccountabilityDTO dto : wearerAccountabilityDTOList) {
        		
    	    			// The date and route come from the group and the method argument, because
    	    			// the JSON entries carry only "W", "I" and "O".
    	    			dto.setDeliveryDate(deliveryDate);
    	    			dto.setRouteDto(routeDTO);
        		
    	    			DatabaseHelper.getInstance().getWearerAccountabilityDBManager().create(dto);
    	    		}
    	    		RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving wearerAccountability list");
    	    	}
    		}
    	}
	}
}
