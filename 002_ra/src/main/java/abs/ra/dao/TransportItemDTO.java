/*
 * Maps the transport items of a stop to ORMLite rows whose id comes from the server's "TID" value
 * instead of being generated. getDTOFromSoap builds the items from a SOAP list.
 * assignTransportItemList takes items already parsed by Gson into the stop's temporary list and
 * moves them into the stop's ORM foreign collection. In both paths the container type is attached
 * as a ContainerTypeDTO that holds only the "CID" id, which is enough for the foreign key column.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransportItemsDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = TransportItemsDBManager.class, tableName = "TransportItemDTO")
public class TransportItemDTO implements Serializable {
	

	/**
	 * Not generated: the server id is the primary key, so two items with the same "TID" map to the
	 * same row.
	 */
	@DatabaseField(dataType = DataType.LONG, canBeNull = false, id = true)
	@SerializedName("TID")
	private long id;
	
	@DatabaseField(columnName = COLUMN_NAME_STOPDTO_ID, canBeNull = false, columnDefinition = "long references StopDTO(id) on delete cascade", foreign = true)
	private StopDTO stop;
	
	/**
	 * transient keeps the container object out of Java serialization and Gson parsing, so JSON
	 * supplies only containerTypeIDTemp. foreignAutoRefresh loads the full container row when an
	 * item is queried.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CONTAINERTYPEDTO_ID, canBeNull = true, columnDefinition = "long references ContainerTypeDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
	private transient ContainerTypeDTO containerType;
	
	/**
	 * Required and limited to a width of 24 in the column definition, so a null idCode cannot be
	 * stored.
	 */
	@DatabaseField(columnName = COLUMN_NAME_IDCODE, dataType = DataType.STRING, width = 24, canBeNull = false)
	@SerializedName("IC")
	private String idCode;
	
	/**
	 * Has no database column, so its value is lost when the item is reloaded from the table.
	 */
	private String containerDesc;
	
	/**
	 * Holds the "CID" id from JSON until assignTransportItemList turns it into the containerType
	 * reference.
	 */
	@SerializedName("CID")
	private long containerTypeIDTemp;
	
    public static final String COLUMN_NAME_STOPDTO_ID = "stopDto_id";
    public static final String COLUMN_NAME_CONTAINERTYPEDTO_ID = "containerTypeDto_id";
    public static final String COLUMN_NAME_IDCODE = "idCode";

    /**
     * Defaults the id to -1 until a server id is set.
     */
    public TransportItemDTO() {
		this(-1);
	}
	
	public TransportItemDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public StopDTO getStop() {
		return stop;
	}

	public void setStop(StopDTO stop) {
		this.stop = stop;
	}

	public ContainerTypeDTO getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerTypeDTO containerType) {
		this.containerType = containerType;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}
	
	public String getContainerDesc() {
		return containerDesc;
	}

	public void setContainerDesc(String containerDesc) {
		this.containerDesc = containerDesc;
	}
	
	public long getContainerTypeIDTemp() {
		return containerTypeIDTemp;
	}

	public void setContainerTypeIDTemp(long containerTypeIDTemp) {
		this.containerTypeIDTemp = containerTypeIDTemp;
	}
	
	/**
	 * Extracts transport items from SOAP response
	 * @param rootNode node holding the transport items list
	 * @param stopDTO stop the items belong to
	 * @return the parsed items, or null if there are none
	 * @throws Exception
	 */
	public static ArrayList<TransportItemDTO> getDTOFromSoap(SoapObject rootNode, StopDTO stopDTO) throws Exception {
		ArrayList<TransportItemDTO> list = new ArrayList<TransportItemDTO>();

        SoapObject rootObject = (SoapObject) rootNode.getProperty("transportItemsList");
		
		for (int i = 0; i < rootObject.getPropertyCount(); i++) {
			SoapObject currentObj = (SoapObject) rootObject.getProperty(i);

			TransportItemDTO dto = new TransportItemDTO();

			dto.setId(Utils.safelyParseLongAttr(currentObj, "TID"));
			// Only the id is set on the new ContainerTypeDTO. Its other fields stay empty until
			// the item is read back with foreignAutoRefresh.
			dto.setContainerType(new ContainerTypeDTO(Utils.safelyParseLongAttr(currentObj, "CID")));
			dto.setStop(stopDTO);
			dto.setIdCode(Utils.safelyParseStringAttr(currentObj, "IC"));

			list.add(dto);
		}

        // Callers get null, not an empty list, when the SOAP list has no children.
        return list.size() > 0 ? list : null;
	}
	
	/**
	 * Moves the parsed temporary items into the stop's ORM foreign collection. Each item's stop is
	 * set first so the rows point at the right parent, and its container type from the "CID" id. A null or empty temporary list leaves the
	 * collection untouched.
	 */
	public static void assignTransportItemList (StopDTO stopDTO) throws SQLException{
		List<TransportItemDTO> transportItemsListTemp = stopDTO.getTransportItemsListTemp();
		
		if (transportItemsListTemp != null && !transportItemsListTemp.isEmpty()) {
			for (TransportItemDTO transportItemDTO : transportItemsListTemp) {
				transportItemDTO.setStop(stopDTO);
				transportItemDTO.setContainerType(new ContainerTypeDTO(transportItemDTO.getContainerTypeIDTemp()));
			}
			// Gives the stop an empty ORMLite collection for its "transportItemsList" field, so
			// the following addAll has a collection to add to.
			DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "transportItemsList");
			stopDTO.getTransportItemsList().addAll(transportItemsListTemp);
		}
	}
}
