/*
 * Wearer function records (code, description, optional minimum and maximum grade) stored through
 * ORMLite, imported either from a SOAP response by getDTOFromSoap or from a Gson-parsed REST
 * payload by saveWearerFunctionList. The row key is the function id sent by the server, so
 * createOrUpdate updates the row with that id when one exists instead of adding another. Grades
 * arrive as bare ids and become GradeDTO references only when positive. Both paths mark each
 * imported function active and link it to the device data it came with.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerFunctionDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * WearerFunctionDTO consists of information about the Wearer Function
 * 
 */

@DatabaseTable(tableName = "WearerFunctionDTO", daoClass = WearerFunctionDBManager.class)
public class WearerFunctionDTO implements Serializable {//NO_UCD

	/**
	 * Column names for queries made elsewhere; each equals the columnName of its field below.
	 */
	public static final String COLUMN_CUSTOMER_ID = "customer_id";

	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	public static final String COLUMN_SPECIALMAX_GRADE_ID = "specialMaxGrade_id";

	public static final String COLUMN_SPECIALMIN_GRADE_ID = "specialMinGrade_id";

	public static final String COLUMN_FUNCTION_ACTIVEYN = "activeYN";

	public static final String COLUMN_FUNCTION_DESCRIPTION = "functionDescription";

	@SerializedName("AC")
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_FUNCTION_ACTIVEYN)
	private boolean activeYn;

	@SerializedName("CU")
	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, index = false, dataType = DataType.LONG)
	private long customer_id;

	@SerializedName("CO")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 6)
	private String functionCode;

	@SerializedName("FD")
	@DatabaseField(canBeNull = false, columnName = COLUMN_FUNCTION_DESCRIPTION, dataType = DataType.STRING, width = 30)
	private String functionDescription;

	/**
	 * id column is set the same as functionID get from JSON
	 */
	@SerializedName("ID")
	@DatabaseField(id = true, generatedId = false, canBeNull = false, dataType = DataType.LONG)
	private long id;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * Optional; stays null unless the feed sends a positive minimum grade id, since both import
	 * methods set it only for ids above zero.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_SPECIALMIN_GRADE_ID, columnDefinition = "long references GradeDTO(id)")
	private GradeDTO specialMinGrade;

	/**
	 * Raw minimum grade id ("MI") from the JSON, with no column of its own; saveWearerFunctionList
	 * turns it into specialMinGrade, and specialMaxGradeTemp does the same for "MA".
	 */
	@SerializedName("MI")
	private long setSpecialMinGradeTemp;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_SPECIALMAX_GRADE_ID, columnDefinition = "long references GradeDTO(id)")
	private GradeDTO specialMaxGrade;

	@SerializedName("MA")
	private long specialMaxGradeTemp;

	/**
	 * New instances start with id -1 until an import sets the server's function id.
	 */
	public WearerFunctionDTO() {
		this(-1L);
	}

	public WearerFunctionDTO(long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(long customer_id) {
		this.customer_id = customer_id;
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public boolean isActiveYn() {
		return activeYn;
	}

	public void setActiveYn(boolean activeYn) {
		this.activeYn = activeYn;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public GradeDTO getSpecialMinGrade() {
		return specialMinGrade;
	}

	public void setSpecialMinGrade(GradeDTO specialMinGrade) {
		this.specialMinGrade = specialMinGrade;
	}

	public GradeDTO getSpecialMaxGrade() {
		return specialMaxGrade;
	}

	public void setSpecialMaxGrade(GradeDTO specialMaxGrade) {
		this.specialMaxGrade = specialMaxGrade;
	}

	public long getSetSpecialMinGradeTemp() {
		return setSpecialMinGradeTemp;
	}

	public void setSetSpecialMinGradeTemp(long setSpecialMinGradeTemp) {
		this.setSpecialMinGradeTemp = setSpecialMinGradeTemp;
	}

	public long getSpecialMaxGradeTemp() {
		return specialMaxGradeTemp;
	}

	public void setSpecialMaxGradeTemp(long specialMaxGradeTemp) {
		this.specialMaxGradeTemp = specialMaxGradeTemp;
	}

	/**
	 * Each child of "wearerFunctionList" is saved on its own with createOrUpdate; unlike
	 * saveWearerFunctionList, nothing is inactivated first.
	 */
	public static void getDTOFromSoap(SoapObject root, MobileDeviceDataDTO mobileDeviceData) throws Exception {
		SoapObject wearerFunctionListElement = (SoapObject) root.getProperty("wearerFunctionList");
		for (int i = 0; i < wearerFunctionListElement.getPropertyCount(); i++) {
			SoapObject mainSoapObj = (SoapObject) wearerFunctionListElement.getProperty(i);
			WearerFunctionDTO wearerFunction = new WearerFunctionDTO();
			wearerFunction.setId(Utils.safelyParseLongAttr(mainSoapObj, "ID"));
			wearerFunction.setCustomer_id(Utils.safelyParseLongAttr(mainSoapObj, "CU"));
			wearerFunction.setFunctionCode(Utils.safelyParseStringAttr(mainSoapObj, "CO"));
			wearerFunction.setFunctionDescription(Utils.safelyParseStringAttr(mainSoapObj, "FD"));
			wearerFunction.setActiveYn(true);
			// A grade id of zero or less means no grade and leaves the reference null; with MI = 0
			// and MA = 7, only specialMaxGrade is set, to a GradeDTO built from 7.
			long minGradeID = Utils.safelyParseLongAttr(mainSoapObj, "MI");
			if (minGradeID > 0) {
				wearerFunction.setSpecialMinGrade(new GradeDTO(minGradeID));
			}
			long maxGradeID = Utils.safelyParseLongAttr(mainSoapObj, "MA");
			if (maxGradeID > 0) {
				wearerFunction.setSpecialMaxGrade(new GradeDTO(maxGradeID));
			}
			wearerFunction.setMobileDeviceData(mobileDeviceData);
			DatabaseHelper.getInstance().getWearerFunctionDBMgr().createOrUpdate(wearerFunction);
		}
	}

	/**
	 * Returns the description only, so wherever the object is shown as text the description
	 * appears; it is null until set.
	 */
	@Override
	public String toString() {
		return functionDescription;
	}

	/**
	 * inactivateAllRecords runs first, even when the payload holds no functions; each function in
	 * the payload is then set active again and written in one batch.
	 */
	public static void saveWearerFunctionList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		DatabaseHelper.getInstance().getWearerFunctionDBMgr().inactivateAllRecords();
		List<WearerFunctionDTO> wearerFunctionList = mobileDeviceRestDataDTO.getWearerFunctionList();

		if (!Utils.isEmptyList(wearerFunctionList)) {

			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearer function list");
			for (WearerFunctionDTO wearerFunction : wearerFunctionList) {
				wearerFunction.setActiveYn(true);
				// Turns the raw grade ids Gson filled into GradeDTO references, with the same
				// above-zero rule as getDTOFromSoap.
				long minGradeID = wearerFunction.getSetSpecialMinGradeTemp();
				if (minGradeID > 0) {
					wearerFunction.setSpecialMinGrade(new GradeDTO(minGradeID));
				}
				long maxGradeID = wearerFunction.getSpecialMaxGradeTemp();
				if (maxGradeID > 0) {
					wearerFunction.setSpecialMaxGrade(new GradeDTO(maxGradeID));
				}
				wearerFunction.setMobileDeviceData(mobileDeviceRestDataDTO);
			}
			// All records are prepared in the loop first so one batch call saves them; the log
			// lines before and after time this save.
			DatabaseHelper.getInstance().getWearerFunctionDBMgr()
					.createOrUpdateListOfRecordsInBatch(wearerFunctionList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearer function list");
		}
	}
}
