/*
 * Maps a customer's statement and saves statements with their lines from either download format.
 * For each statement the header row is written with createOrUpdate first, keyed by the server id,
 * and only then are its lines handed to StatementLineDTO, because the lines refer to the saved
 * statement. The SOAP path copies each field from the entry itself; the REST path relies on Gson
 * having filled the fields and the line list, and only adds the owning device-data link before
 * saving.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatementDBManager;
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
 * The last statement of a customer, with its lines in StatementLineDTO. The id is the server id,
 * so a repeated download updates the row.
 */
@DatabaseTable(daoClass = StatementDBManager.class, tableName = "StatementDTO")
public class StatementDTO implements Serializable {

    /**
     * Public column names for queries; each must equal the columnName in its annotation.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_STATEMENT_DATE = "statementDate";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * Server id used as the primary key, so createOrUpdate overwrites an earlier copy of the same
     * statement.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_ID, dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    /**
     * A plain number column, not a foreign field, so nothing in the schema ties it to a customer
     * row or deletes it with one.
     */
    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
    private long customer_id;

    /**
     * Statement number read from SN; required, so a missing value is stored as 0.
     */
    @SerializedName("SN")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long statementNumber;

    /**
     * Raw long read from SD; this class does no date conversion on it.
     */
    @SerializedName("SD")
    @DatabaseField(columnName = COLUMN_STATEMENT_DATE, dataType = DataType.LONG, canBeNull = false)
    private long statementDate;

    /**
     * The statement total shown on the last statement screen.
     */
    @SerializedName("PA")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double prebilledAmount;

    /**
     * Deleting the owning MobileDeviceDataDTO row also deletes its statements through the
     * cascade.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Lines as read by Gson; saveStatementList stores them through StatementLineDTO.
     */
    @SerializedName("statementLineList")
    private List<StatementLineDTO> statementLineList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public long getStatementNumber() {
        return statementNumber;
    }

    public void setStatementNumber(long statementNumber) {
        this.statementNumber = statementNumber;
    }

    public long getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(long statementDate) {
        this.statementDate = statementDate;
    }

    public double getPrebilledAmount() {
        return prebilledAmount;
    }

    public void setPrebilledAmount(double prebilledAmount) {
        this.prebilledAmount = prebilledAmount;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public List<StatementLineDTO> getStatementLineList() {
        return statementLineList;
    }

    /**
     * Reads every entry of "statementList"; each statement is written before its
     * "statementLineList", whose lines refer to it.
     */
    public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
        // Each child of this list is read as one statement entry, in order.
        SoapObject listSoap = (SoapObject) soap.getProperty("statementList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            StatementDTO statementDTO = new StatementDTO();
            statementDTO.setId(Utils.safelyParseLongAttr(itemSoap, "ID"));
            // The SOAP path has to set the customer id explicitly; the REST path gets it from CU
            // through Gson.
            statementDTO.setCustomer_id(Utils.safelyParseLongAttr(itemSoap, "CU"));
            statementDTO.setStatementNumber(Utils.safelyParseLongAttr(itemSoap, "SN"));
            statementDTO.setStatementDate(Utils.safelyParseLongAttr(itemSoap, "SD"));
            statementDTO.setPrebilledAmount(Utils.safelyParseDoubleAttr(itemSoap, "PA"));
            // Links the statement to this download, so deleting the download row removes the
            // statement through the cascade.
            statementDTO.setMobileDeviceData(mobileDeviceDataDTO);
            // The header row must exist before its lines are saved, which is why this write comes
            // first.
            DatabaseHelper.getInstance().getStatementDBManager().createOrUpdate(statementDTO);
            // Lines are optional per statement; an entry without statementLineList saves only the
            // header row.
            if (itemSoap.hasProperty("statementLineList")) {
                StatementLineDTO.getDTOFromSoap(itemSoap, statementDTO);
            }
        }
    }

    /**
     * REST counterpart of getDTOFromSoap; a null or empty list saves nothing.
     */
    public static void saveStatementList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<StatementDTO> list = mobileDeviceRestDataDTO.getStatementList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving statement list");
            for (StatementDTO statementDTO : list) {
                // The REST data object is passed where a MobileDeviceDataDTO owner is expected, so
                // the statement gets the same cascade link as on the SOAP path.
                statementDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
                DatabaseHelper.getInstance().getStatementDBManager().createOrUpdate(statementDTO);
                // Runs after createOrUpdate for the same reason as on the SOAP path: the lines
                // need their statement saved first.
                StatementLineDTO.saveStatementLineList(statementDTO);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving statement list");
        }
    }
}
