/*
 * Stores the wearers received with a mobile device data download as rows of one ORMLite table,
 * each linked to its parent device data row. There are two ways in. getDTOFromSoap walks a SOAP
 * reply and writes each child record with its own createOrUpdate call. saveInactiveWearerList
 * takes a list Gson has already parsed, calls inactivateAllRecords on the table's manager, and
 * then writes the whole list in one batch. Both paths mark every received wearer active and attach
 * the same parent before writing.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.InactiveWearerDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "InactiveWearerDTO", daoClass = InactiveWearerDBManager.class)
public class InactiveWearerDTO implements Serializable {

	public final static String COLUMN_CUSTOMER_ID = "customerId";
	public final static String COLUMN_WEARER_NR = "wearerNumber";
	public final static String COLUMN_ACTIVEYN = "activeYN";
	public final static String COLUMN_ID = "id";
	
	/**
	 * The server's ID is the primary key and is not generated, so createOrUpdate overwrites the
	 * row with the same ID instead of adding a duplicate.
	 */
	@DatabaseField(canBeNull = false, id = true, dataType = DataType.LONG)
	@SerializedName("ID")
	private long id;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	@SerializedName("CU")
	private long customerId;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	@SerializedName("WN")
	private long wearerNumber;

	/**
	 * Has no JSON name, so Gson leaves it false on parsed entries; both loaders set it to true
	 * before saving.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean activeYN;

	/**
	 * The column definition makes the database delete these rows when their MobileDeviceDataDTO
	 * row is deleted, and foreignAutoRefresh loads that parent whenever a wearer row is read.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
	private MobileDeviceDataDTO mobileDeviceData;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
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
		// Each child of the inactiveWearerList property is one wearer whose ID, CU and WN
		// attributes become id, customer and wearer number; each child is saved as soon as it is
		// parsed, so rows written before a failing child stay in the table when the exception
		// propagates.
		SoapObject inactiveWearerListSo = (SoapObject) rs
				.getProperty("inactiveWearerList");
		int inactiveWearerListCount = inactiveWearerListSo.getPropertyCount();
		for (int i = 0; i < inactiveWearerListCount; i++) {
			SoapObject harnessUnfitsSo = (SoapObject) inactiveWearerListSo
					.getProperty(i);
			InactiveWearerDTO dto = new InactiveWearerDTO();
			dto.setId(Utils.safelyParseLongAttr(harnessUnfitsSo, "ID"));
			dto.setCustomerId(Utils.safelyParseLongAttr(harnessUnfitsSo, "CU"));
			dto.setWearerNumber(Utils.safelyParseLongAttr(harnessUnfitsSo, "WN"));
			dto.setActiveYN(true);
			dto.setMobileDeviceData(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getInactiveWearerDBManager().createOrUpdate(dto);
		}
	}

	public static void saveInactiveWearerList(MobileDeviceRestDataDTO mobileDeviceData) {
		// Runs before the list is checked, so an empty list still leaves the existing rows
		// inactivated; only wearers present in the new list get activeYN set to true below.
		DatabaseHelper.getInstance().getInactiveWearerDBManager()
				.inactivateAllRecords();
		List<InactiveWearerDTO> inactiveWearerList = mobileDeviceData.getInactiveWearerList();
		if (!Utils.isEmptyList(inactiveWearerList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving inactive wearers list");
			for (InactiveWearerDTO dto : inactiveWearerList) {
				dto.setActiveYN(true);
				// The REST data object can be stored as the parent because it is passed where a
				// MobileDeviceDataDTO is expected, so it must be one.
				dto.setMobileDeviceData(mobileDeviceData);
			}
			DatabaseHelper.getInstance()
					.getInactiveWearerDBManager()
					.createOrUpdateListOfRecordsInBatch(
							inactiveWearerList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving inactive wearers list");
		}
	}
}
