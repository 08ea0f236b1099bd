/*
 * Wearer rows of the local ORMLite database, filled either from a SOAP response or from a REST
 * payload parsed by Gson; the @SerializedName keys match the SOAP attribute names, so both feeds
 * reach the same fields. getDTOFromSoap builds each wearer from attributes, while saveWearerList
 * takes wearers Gson already built and normalizes some of their strings. Both paths follow one
 * order of steps. They look the wearer up by wearerID in the map from
 * WearerDBManager.getWearerHashMap, copy the stored row id and transaction onto the new object,
 * put it back in the map and save it with createOrUpdate. Then they hand it to WearerInventoryDTO
 * and WorkOrderDTO so its inventories and work orders are saved with it.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * WearerDTO consists of information about the Wearer
 * 
 */

@DatabaseTable(tableName = "WearerDTO", daoClass = WearerDBManager.class)
public class WearerDTO implements Serializable {//NO_UCD

	/**
	 * Column names for queries built elsewhere; each must equal the name ORMLite uses for the
	 * matching field below, which is the columnName where one is given and the field name
	 * otherwise.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CUSTOMER_ID = "customerID";
	public static final String COLUMN_WEARER_ID = "wearerID";
	public static final String COLUMN_WEARER_EMPLOYMENTID = "wearerEmploymentID";
	public static final String COLUMN_WEARER_NR = "wearerNumber";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	/**
	 * lockerCode and bankCode have no columnName, so ORMLite names their columns after the fields,
	 * which is what these two constants spell.
	 */
	public static final String COLUMN_NAME_LOCKER = "lockerCode";
	public static final String COLUMN_NAME_BANK = "bankCode";
	public static final String COLUMN_NAME_DATE_ACTIVE = "dateActive";
	public static final String COLUMN_NAME_DATE_INACTIVE = "dateInactive";
	/**
	 * Holds the same column name as COLUMN_WEARER_ACTIVEYN, the one activeYN is mapped to.
	 */
	public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
	public static final String COLUMN_WEARER_ACTIVEYN = "activeYN";
	public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";

	public static final int GENDER_FEMALE = 2;
	public static final int GENDER_MALE = 1;

	public static final int WEARER_ADD_MODE = 0;
	public static final int WEARER_EDIT_MODE = 1;
	public static final int WEARER_MAKE_A_LIKE_MODE = 2;

	/**
	 * Each short key names the JSON property Gson reads into the field, and most are also the
	 * attribute names getDTOFromSoap reads; for example "WI" fills wearerID on both paths.
	 */
	@SerializedName("AC")
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_WEARER_ACTIVEYN)
	private boolean activeYN;

	@SerializedName("BA")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
	private String bankCode;

	@SerializedName("CU")
	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, index = false, dataType = DataType.LONG)
	private long customerID;

	@SerializedName("DA")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_DATE_ACTIVE)
	private long dateActive;

	@SerializedName("DI")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_DATE_INACTIVE)
	private long dateInactive;

	@SerializedName("DP")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long departmentID;
	
	@SerializedName("AD")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 10)
	private String adminNumber;

	private long departmentNumber;

	@SerializedName("EN")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
	private String emblemName;

	@SerializedName("FI")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 24)
	private String firstName;

	@SerializedName("FN")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
	private String fullName;

	private String functionDescription;

	@SerializedName("FU")
	@DatabaseField(canBeNull = true, dataType = DataType.LONG)
	private long functionID;

	/**
	 * Stored, but it has no short JSON key like the fields around it, and getDTOFromSoap never
	 * sets it.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 24)
	private String lastName;

	@SerializedName("LO")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
	private String lockerCode;

	@SerializedName("LI")
	@DatabaseField(canBeNull = true, dataType = DataType.LONG)
	private long lockerID;

	/**
	 * Required link to the device-data row the wearer arrived with; saveWearerList passes its
	 * MobileDeviceRestDataDTO here, which therefore is a MobileDeviceDataDTO.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	@SerializedName("RE")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
	private String remark;

	/**
	 * Local row key generated by the database, separate from wearerID, which is the identity both
	 * import methods match on.
	 */
	@DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, canBeNull = false, generatedId = true)
	private long id;

	/**
	 * Optional link to a transaction; the import methods copy it from the stored wearer because
	 * the freshly built object has none, and createOrUpdate would otherwise write null over the
	 * existing link.
	 */
	@DatabaseField(columnName = COLUMN_NAME_TRANSACTION_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references TransactionDTO(id) on delete set NULL")
	private TransactionDTO transaction;

	/**
	 * Filled from the REST payload only and has no column here; saveWearerList hands the whole
	 * wearer, with this list and workOrderList, to WearerInventoryDTO.saveWearerInventoryList and
	 * WorkOrderDTO.saveWorkOrderList.
	 */
	@SerializedName("WIL")
	private List<WearerInventoryDTO> wearerInventoriesList;

	@SerializedName("WE")
	@DatabaseField(columnName = COLUMN_WEARER_EMPLOYMENTID, canBeNull = false, dataType = DataType.LONG)
	private long wearerEmploymentID;

	@SerializedName("WI")
	@DatabaseField(columnName = COLUMN_WEARER_ID, canBeNull = true, dataType = DataType.LONG)
	private long wearerID;

	@SerializedName("WOL")
	private List<WorkOrderDTO> workOrderList;

	@SerializedName("WN")
	@DatabaseField(columnName = COLUMN_WEARER_NR, canBeNull = false, dataType = DataType.LONG)
	private long wearerNumber;

	/**
	 * New instances start with id -1; the import methods replace it with the stored row id when
	 * the wearerID is already known.
	 */
	public WearerDTO() {
		this(-1L);
	}

	public WearerDTO(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmblemName() {
		return emblemName;
	}

	public void setEmblemName(String emblemName) {
		this.emblemName = emblemName;
	}

	public String getAdminNumber() {
		return adminNumber;
	}

	public void setAdminNumber(String adminNumber) {
		this.adminNumber = adminNumber;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getFunctionID() {
		return functionID;
	}

	public void setFunctionID(long functionID) {
		this.functionID = functionID;
	}

	public long getLockerID() {
		return lockerID;
	}

	public void setLockerID(long lockerID) {
		this.lockerID = lockerID;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public String getLockerCode() {
		return lockerCode;
	}

	public void setLockerCode(String lockerCode) {
		this.lockerCode = lockerCode;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public TransactionDTO getTransaction() {
		return transaction;
	}

	public void setTransaction(TransactionDTO transaction) {
		this.transaction = transaction;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public List<WearerInventoryDTO> getWearerInventoriesList() {
		return wearerInventoriesList;
	}

	public void setWearerInventoriesList(List<WearerInventoryDTO> wearerInventoriesList) {
		this.wearerInventoriesList = wearerInventoriesList;
	}

	public List<WorkOrderDTO> getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(List<WorkOrderDTO> workOrderList) {
		this.workOrderList = workOrderList;
	}

	/**
	 * Reads each child of root's "wearersList" property as one wearer and saves it under
	 * mobileDeviceDataDTO. Both maps are loaded once before the loop, and the wearer map is
	 * updated as wearers are saved, so a wearerID repeated later in the same response reuses the
	 * row saved for the first one. Parse and save errors propagate as Exception and end the loop.
	 */
	public static void getDTOFromSoap(SoapObject root, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
		Map<Long, WearerDTO> wearerHashMap = DatabaseHelper.getInstance().getWearerDBMgr().getWearerHashMap();
		Map<Long, WearerInventoryDTO> wearerInventoryHashMap = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventoryHashMap();
		SoapObject wearersRoot = (SoapObject) root.getProperty("wearersList");

		for (int i = 0; i < wearersRoot.getPropertyCount(); i++) {
			SoapObject mainSoapObj = (SoapObject) wearersRoot.getProperty(i);
			WearerDTO wearerDTO = new WearerDTO();
			// Only these attributes are read; lastName, departmentNumber and functionDescription
			// stay unset on this path.
			wearerDTO.setCustomerID(Utils.safelyParseLongAttr(mainSoapObj, "CU"));
			wearerDTO.setWearerID(Utils.safelyParseLongAttr(mainSoapObj, "WI"));
			wearerDTO.setWearerEmploymentID(Utils.safelyParseLongAttr(mainSoapObj, "WE"));
			wearerDTO.setWearerNumber(Utils.safelyParseLongAttr(mainSoapObj, "WN"));
			wearerDTO.setFullName(Utils.safelyParseStringAttr(mainSoapObj, "FN"));
			wearerDTO.setFirstName(Utils.safelyParseStringAttr(mainSoapObj, "FI"));
			wearerDTO.setEmblemName(Utils.safelyParseStringAttr(mainSoapObj, "EN"));
			wearerDTO.setAdminNumber(Utils.safelyParseStringAttr(mainSoapObj, "AD"));
			wearerDTO.setDepartmentID(Utils.safelyParseLongAttr(mainSoapObj, "DP"));
			wearerDTO.setFunctionID(Utils.safelyParseLongAttr(mainSoapObj, "FU"));
			wearerDTO.setLockerID(Utils.safelyParseLongAttr(mainSoapObj, "LI"));
			wearerDTO.setBankCode(Utils.safelyParseStringAttr(mainSoapObj, "BA"));
			wearerDTO.setLockerCode(Utils.safelyParseStringAttr(mainSoapObj, "LO"));
			wearerDTO.setDateActive(Utils.safelyParseLongAttr(mainSoapObj, "DA"));
			wearerDTO.setDateInactive(Utils.safelyParseLongAttr(mainSoapObj, "DI"));
			wearerDTO.setRemark(Utils.safelyParseStringAttr(mainSoapObj, "RE"));

			// Every wearer in the response is marked active, whatever its dateInactive holds.
			wearerDTO.setActiveYN(true);
			wearerDTO.setMobileDeviceData(mobileDeviceDataDTO);
			// Matching is by wearerID, not the local id; on a hit, the stored row id makes
			// createOrUpdate update that row instead of inserting a second one.
			WearerDTO wearerTemp = wearerHashMap.get(wearerDTO.getWearerID());
			if (wearerTemp != null) {
				wearerDTO.setId(wearerTemp.getId());
				wearerDTO.setTransaction(wearerTemp.getTransaction());
			}
			// The map takes the very object ORMLite then saves, so for a new wearer the id
			// generated on save is seen by later lookups in this loop.
			wearerHashMap.put(wearerDTO.getWearerID(), wearerDTO);
			DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(wearerDTO);

			// Nested lists are optional in the SOAP response; the wearer is saved before them, so
			// they receive a wearerDTO that already carries its row id.
			if (mainSoapObj.hasProperty("wearerInventoriesList")) {
				WearerInventoryDTO.getDTOFromSoap(mainSoapObj, wearerDTO, wearerInventoryHashMap);
			}
			if (mainSoapObj.hasProperty("workOrderList")) {
				WorkOrderDTO.getDTOFromSoap(mainSoapObj, wearerDTO);
			}
		}
	}

	/**
	 * REST counterpart of getDTOFromSoap: Gson has already built the wearers inside
	 * mobileDeviceRestDataDTO, so only normalizing, linking and saving remain, and nothing happens
	 * when the list is empty.
	 */
	public static void saveWearerList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		Map<Long, WearerDTO> wearerHashMap = DatabaseHelper.getInstance().getWearerDBMgr().getWearerHashMap();
		Map<Long, WearerInventoryDTO> wearerInventoryHashMap = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.getWearerInventoryHashMap();
		List<WearerDTO> wearerDTOList = mobileDeviceRestDataDTO.getWearersList();

		if (!Utils.isEmptyList(wearerDTOList)) {
			for (WearerDTO wearerDTO : wearerDTOList) {
				wearerDTO.setActiveYN(true);
				// String fields that may be missing from the JSON go through
				// Utils.safelyParseRestStringAttr before saving.
				wearerDTO.setAdminNumber(Utils.safelyParseRestStringAttr(wearerDTO.getAdminNumber()));
				wearerDTO.setLockerCode(Utils.safelyParseRestStringAttr(wearerDTO.getLockerCode()));
				wearerDTO.setBankCode(Utils.safelyParseRestStringAttr(wearerDTO.getBankCode()));
				wearerDTO.setRemark(Utils.safelyParseRestStringAttr(wearerDTO.getRemark()));
				wearerDTO.setEmblemName(Utils.safelyParseRestStringAttr(wearerDTO.getEmblemName()));
				wearerDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
				wearerDTO.setFirstName(Utils.safelyParseRestStringAttr(wearerDTO.getFirstName()));

				// Same id and transaction carry-over as in getDTOFromSoap, so a wearer already on
				// the device is updated in place.
				WearerDTO wearerTemp = wearerHashMap.get(wearerDTO.getWearerID());
				if (wearerTemp != null) {
					wearerDTO.setId(wearerTemp.getId());
					wearerDTO.setTransaction(wearerTemp.getTransaction());
				}
				wearerHashMap.put(wearerDTO.getWearerID(), wearerDTO);
				DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(wearerDTO);

				// Unlike the SOAP path, inventories and work orders are handed on for every wearer
				// without checking for the lists; the saved wearerDTO carries them from the
				// payload.
				WearerInventoryDTO.saveWearerInventoryList(wearerDTO, wearerInventoryHashMap);

				WorkOrderDTO.saveWorkOrderList(wearerDTO);
			}
		}
	}
}
