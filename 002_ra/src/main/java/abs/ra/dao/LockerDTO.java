/*
 * Keeps the lockers received with a mobile device data download in one ORMLite table, each row
 * linked to its parent device data record. getDTOFromSoap builds one record per child of a SOAP
 * reply and saves each immediately. saveLockerList first calls inactivateAllRecords on the table's
 * manager, then marks every locker of an already parsed REST list active, attaches the parent and
 * writes the list in one batch.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.LockerDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass=LockerDBManager.class,tableName="LockerDTO")
public class LockerDTO implements Serializable {

	public static final String COLUMN_CUSTOMER_ID = "customerID";
	public static final String COLUMN_LOCKER = "locker";
	public static final String COLUMN_BANK = "bank";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	/**
	 * The server's ID is the key and is never generated locally, so createOrUpdate replaces the
	 * stored locker with the same ID; until an ID is set the object holds -1 from the no-argument
	 * constructor.
	 */
	@DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG, generatedId = false)
	@SerializedName("ID")
	private long id;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, dataType = DataType.LONG, index=false)
	@SerializedName("CU")
	private long customerID;

	/**
	 * Bank may be null while locker may not; both columns are declared six characters wide.
	 */
	@DatabaseField(columnName = COLUMN_BANK, canBeNull = true, dataType = DataType.STRING,width=6)
	@SerializedName("BA")
	private String bank;

	@DatabaseField(columnName = COLUMN_LOCKER, canBeNull = false, dataType = DataType.STRING,width=6)
	@SerializedName("LO")
	private String locker;

	/**
	 * Although Gson can fill this from AC, both loaders overwrite it with true, so the received
	 * value is never stored.
	 */
	@SerializedName("AC")
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean activeYN;
	
	/**
	 * Uses an explicit column name and makes the database delete lockers when their
	 * MobileDeviceDataDTO row is deleted.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * A no-argument constructor lets ORMLite and Gson create instances; it delegates so id starts
	 * at -1.
	 */
	public LockerDTO(){
		this(-1);
	}
	
	public LockerDTO(long id) {
		this.id=id;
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

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getLocker() {
		return locker;
	}

	public void setLocker(String locker) {
		this.locker = locker;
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

	public static void getDTOFromSoap(SoapObject rs,
			MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
		SoapObject lockerListSo = (SoapObject) rs
				.getProperty("lockerList");
		int lockerListCount = lockerListSo.getPropertyCount();
		for (int i = 0; i < lockerListCount; i++) {
			SoapObject lockerSo = (SoapObject) lockerListSo
					.getProperty(i);
			LockerDTO dto = new LockerDTO();
			dto.setId(Utils.safelyParseLongAttr(lockerSo, "ID"));
			dto.setCustomerID(Utils.safelyParseLongAttr(lockerSo, "CU"));
			dto.setBank(Utils.safelyParseStringAttr(lockerSo, "BA"));
			dto.setLocker(Utils.safelyParseStringAttr(lockerSo, "LO"));
			dto.setActiveYN(true);
			dto.setMobileDeviceData(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getLockerDBMgr().createOrUpdate(dto);
		}
	}
	
	public static void saveLockerList(MobileDeviceRestDataDTO mobileDeviceData) {
		// Called before the list is checked, so an empty list still inactivates the stored lockers
		// and only those received now are written back as active.
		DatabaseHelper.getInstance().getLockerDBMgr()
				.inactivateAllRecords();
		List<LockerDTO> lockerList = mobileDeviceData.getLockerList();
		if (!Utils.isEmptyList(lockerList)) {
			for (LockerDTO dto : lockerList) {
				dto.setActiveYN(true);
				dto.setMobileDeviceData(mobileDeviceData);
			}
			DatabaseHelper.getInstance()
					.getLockerDBMgr()
					.createOrUpdateListOfRecordsInBatch(
							lockerList);
		}
	}
	
}
