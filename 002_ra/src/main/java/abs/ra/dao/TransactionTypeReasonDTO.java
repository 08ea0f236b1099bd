/*
 * Stores which reason codes apply to which transaction type for a mobile device, as an ORMLite row
 * with foreign keys to the reason code and to the device data. Rows arrive either from a SOAP
 * response through getDTOFromSoap, which only returns the new rows, or from Gson-parsed REST data
 * through saveTransactionTypeReasonList, which also writes them in one batch. Both paths resolve
 * the incoming "RI" id against ReasonCodeDTO rows already in the database, so reason codes must be
 * saved before these rows. Both also drop entries whose device, reason code and transaction type
 * combination already exists.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionTypeReasonDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "TransactionTypeReasonDTO", daoClass = TransactionTypeReasonDBManager.class)
public class TransactionTypeReasonDTO implements Serializable {

	/**
	 * Primary key assigned by ORMLite on insert, so incoming SOAP or JSON data never supplies it.
	 */
	@DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
	private long id;

	public static final String COLUMN_NAME_TRANSACTION_TYPE_ID = "transactionType_ID";
    @DatabaseField(columnName = COLUMN_NAME_TRANSACTION_TYPE_ID, dataType = DataType.LONG, canBeNull = false, index = false)
	@SerializedName("TI")
	private long transactionTypeID;

	@DatabaseField(columnName = "sequenceNumber", dataType = DataType.LONG, canBeNull = false)
	@SerializedName("SN")
	private long sequenceNumber;

	/**
	 * Filled only by looking up the "RI" id in the local reason code table, never from JSON
	 * directly. The cascade in the column definition removes these rows when that reason code row
	 * is deleted.
	 */
	@DatabaseField(columnName = COLUMN_NAME_REASONCODE_ID,  canBeNull = false,  columnDefinition = "long references ReasonCodeDTO(id) on delete cascade", foreign = true)
	private ReasonCodeDTO reasonCode;
	
	/**
	 * Links each row to the device data it was synced with, and follows the same cascade rule as
	 * the reason code.
	 */
	@DatabaseField(columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID,  canBeNull = false,  columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", foreign = true)
	private MobileDeviceDataDTO mobileDeviceData;
	
	public static final String COLUMN_NAME_REASONCODE_ID = "reasonCode_id";
	public static final String COLUMN_NAME_SEQUENCE_NUMBER = "sequenceNumber";
    public static final String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDTO_ID";
    
    /**
     * Raw reason code id from the JSON "RI" key. It has no database column and is used only by
     * saveTransactionTypeReasonList to look up reasonCode.
     */
    @SerializedName("RI")
    private long reasonCodeTemp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getReasonCodeTemp() {
		return reasonCodeTemp;
	}

	public void setReasonCodeTemp(long reasonCodeTemp) {
		this.reasonCodeTemp = reasonCodeTemp;
	}

	/**
	 * Returns the rows that still need saving but does not write them, so the caller owns
	 * persisting them and must handle a null result.
	 */
	public static ArrayList<TransactionTypeReasonDTO> getDTOFromSoap(SoapObject rootNode, MobileDeviceDataDTO mobileeDeviceData) throws Exception {
		ArrayList<TransactionTypeReasonDTO> list = new ArrayList<TransactionTypeReasonDTO>();
		SoapObject rootObject = (SoapObject) rootNode.getProperty("transTypeReasonList");
		
		for (int i = 0; i < rootObject.getPropertyCount(); i++) {
			SoapObject currentObj = (SoapObject) rootObject.getProperty(i);

			TransactionTypeReasonDTO dto = new TransactionTypeReasonDTO();

			dto.setTransactionTypeID(Utils.safelyParseLongAttr(currentObj, "TI"));
			dto.setSequenceNumber(Utils.safelyParseLongAttr(currentObj, "SN"));

			// The "RI" value is used as the ReasonCodeDTO primary key, so a reason code that is
			// absent from the local table gives null.
			ReasonCodeDTO reasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(Utils.safelyParseLongAttr(currentObj, "RI"));

			if (reasonCode == null) {
				RaLog.e(TransactionTypeReasonDTO.class.getName(), "Reason Code ID " + Utils.safelyParseLongAttr(currentObj, "RI") + " is not marked to be exported on" +
						" PDA on Abssolute");
				// An entry with an unknown reason code is logged and dropped rather than failing
				// the whole list, because reasonCode cannot be null in the table.
				continue;
			} else {
				dto.setReasonCode(reasonCode);
			}

			dto.setMobileDeviceData(mobileeDeviceData);
			
			// Records already in the database are skipped
			if (!DatabaseHelper.getInstance().getTransTypeReasonDBMgr().existsTransactionType(dto.getMobileDeviceData().getId(),
					dto.getReasonCode().getReasonCodeID(), dto.getTransactionTypeID())) {
				list.add(dto);
			}
		}
		// An empty result becomes null. For example, three entries where one has an unknown reason
		// code and two already exist yield null, not an empty list.
		return list.size() > 0 ? list : null;
	}
	
	/**
	 * REST counterpart of getDTOFromSoap that writes the new rows itself. A null or empty list in
	 * the REST data does nothing, not even the log lines.
	 */
	public static void saveTransactionTypeReasonList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO){
		List<TransactionTypeReasonDTO> transTypeReasonList = mobileDeviceRestDataDTO.getTransTypeReasonList();
		List<TransactionTypeReasonDTO> transTypeReasonToBeSavedList = new ArrayList<TransactionTypeReasonDTO>();
		
		if(!Utils.isEmptyList(transTypeReasonList)){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving transaction type reason list");
			for(TransactionTypeReasonDTO dto: transTypeReasonList){
				ReasonCodeDTO reasonCodeDTO = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(dto.getReasonCodeTemp());

				if (reasonCodeDTO == null) {
					RaLog.e(TransactionTypeReasonDTO.class.getName(), "Reason Code ID " + dto.getReasonCodeTemp() + " is not marked to be exported on" +
							" PDA on Abssolute");
					continue;
				} else {
					dto.setReasonCode(reasonCodeDTO);
				}

				// The REST device object is stored as the parent device data, so its id serves
				// both for the duplicate check and as the foreign key.
				dto.setMobileDeviceData(mobileDeviceRestDataDTO);
				if (DatabaseHelper.getInstance().getTransTypeReasonDBMgr().existsTransactionType(dto.getMobileDeviceData().getId(), dto.getReasonCode().getReasonCodeID(), dto.getTransactionTypeID()))
					continue;
				else {
					transTypeReasonToBeSavedList.add(dto);
				}
			}
			if(!Utils.isEmptyList(transTypeReasonToBeSavedList)){
				// All new rows are written in one batch call. The call is skipped when every entry
				// was unknown or already present, but the start and end log lines still appear.
				DatabaseHelper.getInstance().getTransTypeReasonDBMgr().createOrUpdateListOfRecordsInBatch(transTypeReasonToBeSavedList);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving transaction type reason list");
		}
	}
}
