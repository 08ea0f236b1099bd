/*
 * Stores a customer's opening and break hours per weekday in a local table, filled from either of
 * two download formats. getDTOFromSoap reads each entry of a stop's SOAP list attribute by
 * attribute and saves the entries one at a time. saveBusinessHoursList takes rows that Gson has
 * already filled through the SerializedName keys and saves them in one batch. Both paths attach
 * each row to the stop's customer by id only, and both use createOrUpdate keyed on the server id,
 * so hours downloaded again overwrite their rows instead of adding new ones.
 */
package abs.ra.dao;

import abs.ra.db.BusinessHourDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Opening hours of a customer for one day of the week (dayNumber 1 to 7, as
 * Utils.getCurrentDayNumberOfWeek counts them); the row with dayNumber 0 holds the break times.
 * Times are kept as the text the back office sends, for example "08:00".
 */
@DatabaseTable(daoClass = BusinessHourDBManager.class, tableName = "BusinessHoursDTO")
public class BusinessHoursDTO implements Serializable {

    public static final String COLUMN_CUSTOMER_ID = "customerDto_id";

    /**
     * The server id, so the hours that come again with another stop of the same customer update
     * the same row.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Downloads set only the customer's id here. Because no auto refresh is set, a row read back
     * from the table also carries a customer with just its id.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, foreign = true, canBeNull = false)
    private CustomerDTO customerDto;

    @SerializedName("DN")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long dayNumber;

    /**
     * Width 5 fits an hh:mm text such as "08:00".
     */
    @SerializedName("ST")
    @DatabaseField(dataType = DataType.STRING, width = 5)
    private String startTime;

    @SerializedName("ET")
    @DatabaseField(dataType = DataType.STRING, width = 5)
    private String endTime;

    @SerializedName("BS")
    @DatabaseField(dataType = DataType.STRING, width = 5)
    private String breakStart;

    @SerializedName("BE")
    @DatabaseField(dataType = DataType.STRING, width = 5)
    private String breakEnd;

    public BusinessHoursDTO() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerDto(CustomerDTO customerDto) {
        this.customerDto = customerDto;
    }

    public long getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(long dayNumber) {
        this.dayNumber = dayNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getBreakStart() {
        return breakStart;
    }

    public void setBreakStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public String getBreakEnd() {
        return breakEnd;
    }

    public void setBreakEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    /**
     * Saves the "businessHoursList" of a stop for the stop's customer.
     */
    public static void getDTOFromSoap(SoapObject stopSoap, StopDTO stopDTO) throws Exception {
        // Reads the stop's businessHoursList property without checking that it is present, and
        // casts each child to a SoapObject.
        SoapObject listSoap = (SoapObject) stopSoap.getProperty("businessHoursList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject hoursSoap = (SoapObject) listSoap.getProperty(i);
            BusinessHoursDTO dto = new BusinessHoursDTO();
            dto.setId(Utils.safelyParseLongAttr(hoursSoap, "ID"));
            // Links the row through the stop's customer id, wrapped in an id-only customer object.
            dto.setCustomerDto(new CustomerDTO(stopDTO.getCustomerID()));
            dto.setDayNumber(Utils.safelyParseLongAttr(hoursSoap, "DN"));
            dto.setStartTime(Utils.safelyParseStringAttr(hoursSoap, "ST"));
            dto.setEndTime(Utils.safelyParseStringAttr(hoursSoap, "ET"));
            dto.setBreakStart(Utils.safelyParseStringAttr(hoursSoap, "BS"));
            dto.setBreakEnd(Utils.safelyParseStringAttr(hoursSoap, "BE"));
            // Each entry is saved inside the loop, so the entries before a failing one stay stored
            // when the declared Exception leaves the method.
            DatabaseHelper.getInstance().getBusinessHourDbManager().createOrUpdate(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap for the stop's "BHL" list.
     */
    public static void saveBusinessHoursList(StopDTO stopDTO) {
        List<BusinessHoursDTO> list = stopDTO.getBusinessHoursList();
        // When the list is empty nothing is written, and the rows already stored for the customer
        // stay as they are.
        if (!Utils.isEmptyList(list)) {
            for (BusinessHoursDTO dto : list) {
                dto.setCustomerDto(new CustomerDTO(stopDTO.getCustomerID()));
            }
            // One batch call writes all rows, and only after every row has its customer set.
            DatabaseHelper.getInstance().getBusinessHourDbManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }
}
