/*
 * Maps a work order row for ORMLite and Gson, and stores the work orders of one wearer from either
 * of two sources. getDTOFromSoap walks a SOAP workOrderList and reads each attribute itself.
 * saveWorkOrderList takes orders that Gson has already filled from JSON, whose status and reason
 * code ids sit in the unstored Temp fields. Both paths attach the wearer and its mobile device
 * data and write each order with createOrUpdate. They then hand the order to WorkOrderLineDTO, so
 * its lines are written after it.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WorkOrderDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * ORMLite maps this class to the WorkOrderDTO table and uses WorkOrderDBManager as its DAO, which
 * DatabaseHelper hands out below.
 */
@DatabaseTable(tableName = "WorkOrderDTO", daoClass = WorkOrderDBManager.class)
public class WorkOrderDTO implements Serializable {

	/**
	 * The column names are public so that queries can refer to them; each _id name holds the id of
	 * one of the foreign rows below.
	 */
	public static final String COLUMN_WORKORDER_NUMBER = "workOrderNumber";
	public static final String COLUMN_CUSTOMER_ID = "customer_id";
	public static final String COLUMN_STATUS_ID = "statusDto_id";
	public static final String COLUMN_WEARER_ID = "wearer_id";
	public static final String COLUMN_REASON_CODE_ID = "reasonCode_id";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

	@DatabaseField(columnName = COLUMN_WORKORDER_NUMBER, canBeNull = false, dataType = DataType.LONG)
	@SerializedName(value = "WO")
	private long workOrderNumber;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, dataType = DataType.LONG)
	@SerializedName(value = "CU")
	private long customer_id;
	/**
	 * Only the referenced id is stored. foreignAutoRefresh makes ORMLite load the whole StatusDTO
	 * when the order is read, and the column definition declares that deleting the status row
	 * deletes its orders too.
	 */
	@DatabaseField(columnName = COLUMN_STATUS_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "StatusDTO(id) on delete cascade")
	private StatusDTO status;
	@DatabaseField(columnName = COLUMN_WEARER_ID, canBeNull = false, foreignAutoCreate = true, foreignAutoRefresh = true, foreign = true, columnDefinition = "long references " + "WearerDTO(id) on delete cascade")
	private WearerDTO wearer;

	@DatabaseField(columnName = COLUMN_REASON_CODE_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "ReasonCodeDTO(id) on delete cascade")
	private ReasonCodeDTO reasonCode;

	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, columnDefinition = "long references " + "MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * The Temp ids have no DatabaseField, so they are never stored. Gson fills them from the RC,
	 * WI and ST keys, and saveWorkOrderList turns the status and reason code ids into foreign
	 * objects.
	 */
	@SerializedName(value = "RC")
	private long reasonCodeIDTemp;
	@SerializedName(value = "WI")
	private long wearerIDTemp;
	/**
	 * The id comes from the server and is not generated, so createOrUpdate replaces any stored row
	 * with the same id; if one response repeats an id, only the last copy remains.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false, generatedId = false)
	@SerializedName(value = "ID")
	private long id;
	@SerializedName(value = "ST")
	private long statusIDTemp;
	/**
	 * In JSON the lines arrive nested under WOL. This list has no column; the lines are stored as
	 * WorkOrderLineDTO rows instead.
	 */
	@SerializedName(value = "WOL")
	private List<WorkOrderLineDTO> workOrderLineList;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public long getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(long customer_id) {
		this.customer_id = customer_id;
	}

	public StatusDTO getStatus() {
		return status;
	}

	public void setStatus(StatusDTO status) {
		this.status = status;
	}

	public WearerDTO getWearer() {
		return wearer;
	}

	public void setWearer(WearerDTO wearer) {
		this.wearer = wearer;
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public List<WorkOrderLineDTO> getWorkOrderLineList() {
		return workOrderLineList;
	}

	public void setWorkOrderLineList(List<WorkOrderLineDTO> workOrderLineList) {
		this.workOrderLineList = workOrderLineList;
	}

	/**
	 * Parses one wearer's orders from SOAP. wearerSoapObject must carry a workOrderList property
	 * whose children are each a SoapObject, or the casts fail. Status and reason code become new
	 * objects that hold only the parsed id, and only that id is written to the foreign columns.
	 */
	public static void getDTOFromSoap(SoapObject wearerSoapObject, WearerDTO wearerDto) {
		SoapObject workOrderSoapObject = (SoapObject) wearerSoapObject.getProperty("workOrderList");

		for (int j = 0; j < workOrderSoapObject.getPropertyCount(); j++) {
			SoapObject workOrderSoapObj = (SoapObject) workOrderSoapObject.getProperty(j);
			WorkOrderDTO workOrderDto = new WorkOrderDTO();
			workOrderDto.setId(Utils.safelyParseLongAttr(workOrderSoapObj, "ID"));
			workOrderDto.setWorkOrderNumber(Utils.safelyParseLongAttr(workOrderSoapObj, "WO"));
			workOrderDto.setCustomer_id(Utils.safelyParseLongAttr(workOrderSoapObj, "CU"));

			workOrderDto.setStatus(new StatusDTO(Utils.safelyParseLongAttr(workOrderSoapObj, "ST")));
			workOrderDto.setWearer(wearerDto);
			workOrderDto.setReasonCode(new ReasonCodeDTO(Utils.safelyParseLongAttr(workOrderSoapObj, "RC")));
			workOrderDto.setMobileDeviceData(wearerDto.getMobileDeviceData());
			// The order is written before its lines, so the row that each line's workOrder_id
			// points at already exists.
			DatabaseHelper.getInstance().getWorkOrderDBManager().createOrUpdate(workOrderDto);

			// Lines are parsed only when the property is present, because
			// WorkOrderLineDTO.getDTOFromSoap reads it without checking.
			if (workOrderSoapObj.hasProperty("workOrderLineList")) {
				WorkOrderLineDTO.getDTOFromSoap(workOrderSoapObj, workOrderDto);
			}

		}

	}

	/**
	 * Stores orders from JSON. Gson filled wearerDto's orders, so their foreign objects are still
	 * unset and are rebuilt here from the Temp ids; for example, ST 3 becomes new StatusDTO(3).
	 * Orders are written one at a time, each followed by its lines.
	 */
	public static void saveWorkOrderList(WearerDTO wearerDto) {
		List<WorkOrderDTO> workOrderList = wearerDto.getWorkOrderList();
		if (!Utils.isEmptyList(workOrderList)) {
			for (WorkOrderDTO workOrderDto : workOrderList) {
				workOrderDto.setStatus(new StatusDTO(workOrderDto.statusIDTemp));
				workOrderDto.setWearer(wearerDto);
				workOrderDto.setReasonCode(new ReasonCodeDTO(workOrderDto.reasonCodeIDTemp));
				workOrderDto.setMobileDeviceData(wearerDto.getMobileDeviceData());
				DatabaseHelper.getInstance().getWorkOrderDBManager().createOrUpdate(workOrderDto);
				WorkOrderLineDTO.saveWorkOrderLineList(workOrderDto);

			}
		}
	}

}
