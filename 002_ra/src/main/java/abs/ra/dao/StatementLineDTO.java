/*
 * Keeps statement lines as ORMLite rows in the StatementLineDTO table, keyed by the ID the server
 * sends and tied to a parent StatementDTO. Lines reach the table by two paths. getDTOFromSoap
 * reads each entry of a SOAP statementLineList and writes it straight away. saveStatementLineList
 * stores lines already held in a StatementDTO's list. Both paths link every line to its statement
 * before the write, because statement_id cannot be null. Both use createOrUpdate, so a repeated ID
 * replaces the stored row instead of adding a second one.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatementLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StatementLineDBManager.class, tableName = "StatementLineDTO")
public class StatementLineDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_STATEMENT_ID = "statement_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * The key comes from the server and is not generated, so two lines with the same ID share one
     * row.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, id = true)
    private long id;

    /**
     * Declares a cascading foreign key to StatementDTO(id), so where the database enforces foreign
     * keys, deleting a statement deletes its lines. foreignAutoRefresh makes ORMLite load the
     * parent's fields whenever a line is read.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "long references StatementDTO(id) on delete cascade", columnName = COLUMN_STATEMENT_ID, foreign = true, foreignAutoRefresh = true)
    private StatementDTO statementDTO;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 16)
    @SerializedName("SL")
    private String statementLineDesc;

    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    @SerializedName("TD")
    private long transactionDate;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 1)
    @SerializedName("DC")
    private String debitCredit;

    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("PA")
    private double amount;

    /**
     * Only Gson fills this, from the SI key. It has no DatabaseField, so it is never stored, and
     * the parent link is made through setStatementDTO instead.
     */
    @SerializedName("SI")
    private long statementIDTemp;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public StatementDTO getStatementDTO() {
        return statementDTO;
    }

    public void setStatementDTO(final StatementDTO statementDTO) {
        this.statementDTO = statementDTO;
    }

    public String getStatementLineDesc() {
        return statementLineDesc;
    }

    public void setStatementLineDesc(final String statementLineDesc) {
        this.statementLineDesc = statementLineDesc;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(final long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(final String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(final double amount) {
        this.amount = amount;
    }

    /**
     * Parses the soap object to get the properties of statement line from it
     * 
     * @param statementLineSoapObject
     *            The soap object carrying the properties of the Statement Line object
     * @param statementDTO
     *            Related statement
     * @throws Exception
     *             The Exception to indicate error
     */
    public static void getDTOFromSoap(final SoapObject statementLineSoapObject, final StatementDTO statementDTO) throws Exception {
        // The lines are the children of the statementLineList property. Each child is cast to
        // SoapObject, so a child of any other type throws ClassCastException.
        final SoapObject statementLineListSoap = (SoapObject) statementLineSoapObject.getProperty("statementLineList");
        for (int i = 0; i < statementLineListSoap.getPropertyCount(); i++) {
            final SoapObject statemsoap = (SoapObject) statementLineListSoap.getProperty(i);
            final StatementLineDTO statementLineDTO = new StatementLineDTO();
            statementLineDTO.setId(Utils.parseLongAttr(statemsoap, "ID"));
            statementLineDTO.setStatementDTO(statementDTO);
            statementLineDTO.setStatementLineDesc(Utils.parseStringAttr(statemsoap, "SL"));
            statementLineDTO.setTransactionDate(Utils.parseLongAttr(statemsoap, "TD"));
            statementLineDTO.setDebitCredit(Utils.parseStringAttr(statemsoap, "DC"));
            statementLineDTO.setAmount(Utils.parseDoubleAttr(statemsoap, "PA"));

            // Each line is written as soon as it is parsed, so an exception on a later line ends
            // the loop after the earlier lines have already gone to createOrUpdate.
            DatabaseHelper.getInstance().getStatementLineDBManager().createOrUpdate(statementLineDTO);
        }

    }

    public static void saveStatementLineList(final StatementDTO statementDTO) {
        final List<StatementLineDTO> statementLineList = statementDTO.getStatementLineList();
        // An empty list, as Utils.isEmptyList judges it, returns before any write.
        if (Utils.isEmptyList(statementLineList)) {
            return;
        }

        for (final StatementLineDTO statementLineDTO : statementLineList) {
            // Lines in the list are linked here because the method does not rely on them already
            // pointing at their statement, and the statement_id column cannot be null.
            statementLineDTO.setStatementDTO(statementDTO);
            DatabaseHelper.getInstance().getStatementLineDBManager().createOrUpdate(statementLineDTO);
        }
    }
}
