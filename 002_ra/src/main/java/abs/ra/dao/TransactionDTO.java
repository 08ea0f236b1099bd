/*
 * Maps one driver action both to the TransactionDTO table and to the JSON sent on upload. A row
 * carries a type and status, timestamps, foreign links to local rows, the server ids of the same
 * things as plain columns, and many generic long, string, double and picture slots whose meaning
 * depends on the type. The local links and pictures are transient, so Gson drops them; before an
 * upload the caller copies their ids and the Base64 text of the pictures into the Temp fields,
 * which have JSON names but no columns. The class has no logic beyond accessors, so nothing here
 * checks which slots a given type fills.
 */
package abs.ra.dao;

import abs.ra.db.TransactionDBManager;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Something the driver did on the route (a scan, a payment, an adjustment, a signature, a
 * mileage...), kept until it is uploaded. The type tells what it is; the generic longDate,
 * string, long and double values hold its data, with a meaning that depends on the type. The id
 * is local.
 */
@DatabaseTable(daoClass = TransactionDBManager.class, tableName = "TransactionDTO")
public class TransactionDTO implements Serializable {

    /**
     * Public column names for queries, each equal to its field's columnName. The *Dto_id names
     * hold local foreign keys, while the plain *_id and *ID names hold server ids; for example
     * routeDto_id stores the local RouteDTO key and route_id stores the server route id.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MOBILE_DEVICE_DATA_DTO_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_ROUTE_DTO_ID = "routeDto_id";
    public static final String COLUMN_STOP_DTO_ID = "stopDto_id";
    public static final String COLUMN_INVOICE_DTO_ID = "invoiceDto_id";
    public static final String COLUMN_INVOICE_LINE_DTO_ID = "invoiceLineDto_id";
    public static final String COLUMN_REASON_CODE_DTO_ID = "reasonCodeDto_id";
    public static final String COLUMN_WEARER_DTO_ID = "wearerDto_id";
    public static final String COLUMN_WEARER_INV_DTO_ID = "wearerInvDto_id";
    public static final String COLUMN_CUSTOMER_PRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_CONSUMP_POINT_PROD_DTO_ID = "consumpPointProdDto_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_CREATION_TIMESTAMP = "creationTimestamp";
    public static final String COLUMN_EXPORTED_TIMESTAMP = "exportedTimestamp";
    /**
     * Server route id column, distinct from the routeDto_id foreign key above.
     */
    public static final String COLUMN_ROUTE_ID = "route_id";
    public static final String COLUMN_STOP_ID = "stop_id";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_INVOICE_ID = "invoice_id";
    public static final String COLUMN_INVOICE_LINE_ID = "invoiceLine_id";
    public static final String COLUMN_WEARER_ID = "wearerID";
    public static final String COLUMN_WEARER_INV_ID = "wearerInvID";

    /**
     * Boxed so it is null before the first insert; generatedId fills it on create. It is also sent
     * as tID, so the upload carries the local id.
     */
    @SerializedName("tID")
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, dataType = DataType.LONG_OBJ)
    private Long id;

    /**
     * The local rows the transaction belongs to. They are transient, so Gson leaves them out of the
     * upload, which carries their ids in the *Temp fields instead; a deleted route, stop, invoice
     * or invoice line takes its transactions with it.
     */
    @DatabaseField(columnName = COLUMN_MOBILE_DEVICE_DATA_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private transient MobileDeviceDataDTO mobileDeviceData;

    /**
     * foreignAutoRefresh loads the whole route row whenever a transaction is read; each
     * auto-refreshed link below costs one extra lookup per transaction.
     */
    @DatabaseField(columnName = COLUMN_ROUTE_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references RouteDTO(id) on delete cascade")
    private transient RouteDTO routeDto;

    /**
     * Deleting the stop removes its transactions through the cascade.
     */
    @DatabaseField(columnName = COLUMN_STOP_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references StopDTO(id) on delete cascade")
    private transient StopDTO stopDto;

    /**
     * Deleting the invoice removes its transactions through the cascade.
     */
    @DatabaseField(columnName = COLUMN_INVOICE_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references InvoiceDTO(id) on delete cascade")
    private transient InvoiceDTO invoiceDTO;

    /**
     * Deleting the invoice line removes its transactions through the cascade.
     */
    @DatabaseField(columnName = COLUMN_INVOICE_LINE_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references InvoiceLineDTO(id) on delete cascade")
    private transient InvoiceLineDTO invoiceLineDTO;

    /**
     * Declared without a references clause, so, unlike the route, stop and invoice links, nothing
     * removes the transaction when a reason code row goes.
     */
    @DatabaseField(columnName = COLUMN_REASON_CODE_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private transient ReasonCodeDTO reasonCodeDTO;

    /**
     * Like the reason code, the wearer link has no references clause and no cascade.
     */
    @DatabaseField(columnName = COLUMN_WEARER_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private transient WearerDTO wearerDto;

    /**
     * Wearer inventory link; like the wearer link, it has no references clause and no cascade.
     */
    @DatabaseField(columnName = COLUMN_WEARER_INV_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true)
    private transient WearerInventoryDTO wearerInvDto;

    /**
     * Deleting the customer product removes its transactions through the cascade.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMER_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references CustomerProductDTO(id) on delete cascade")
    private transient CustomerProductDTO customerProductDTO;

    /**
     * Deleting the consumption point product removes its transactions through the cascade.
     */
    @DatabaseField(columnName = COLUMN_CONSUMP_POINT_PROD_DTO_ID, foreign = true, foreignAutoRefresh = true, canBeNull = true, columnDefinition = "long references ConsumpPointProdDTO(id) on delete cascade")
    private transient ConsumpPointProdDTO consumpPointProdDTO;

    /**
     * The transaction type, e.g. 101 route settled, 201 stop departed, 202 stop undeliverable, 700
     * payment, 701 to 706 invoice adjustments, 750 statement e-mail, 800 to 808 garment scans.
     */
    @SerializedName("type")
    @DatabaseField(columnName = COLUMN_TYPE, dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer type;

    /**
     * -1 downloaded from the server (not uploaded again), 0 in progress, 1 ready for export, 2
     * exported.
     */
    @SerializedName("st")
    @DatabaseField(columnName = COLUMN_STATUS, dataType = DataType.INTEGER_OBJ, canBeNull = true)
    private Integer status;

    /**
     * Boxed creation time sent as cs; it stays null unless a caller sets it.
     */
    @SerializedName("cs")
    @DatabaseField(columnName = COLUMN_CREATION_TIMESTAMP, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long creationTimestamp;

    /**
     * Set when the transaction is uploaded; null before.
     */
    @SerializedName("et")
    @DatabaseField(columnName = COLUMN_EXPORTED_TIMESTAMP, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long exportedTimestamp;

    /**
     * Boxed system user id sent as suID; null when not set.
     */
    @SerializedName("suID")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long systemUserID;

    /**
     * Server ids of the route, stop, customer, invoice, invoice line, wearer and wearer inventory
     * (the local rows are the foreign fields).
     */
    @SerializedName("rID")
    @DatabaseField(columnName = COLUMN_ROUTE_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long routeID;

    /**
     * Server stop id, kept beside the local stopDto link.
     */
    @SerializedName("sID")
    @DatabaseField(columnName = COLUMN_STOP_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long stopID;

    /**
     * No foreign field in this class points at a customer, so this server id is the only customer
     * link a transaction has.
     */
    @SerializedName("cID")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long customerID;

    /**
     * Server invoice id, kept beside the local invoiceDTO link.
     */
    @SerializedName("ivID")
    @DatabaseField(columnName = COLUMN_INVOICE_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long invoiceID;

    /**
     * Server invoice line id, kept beside the local invoiceLineDTO link.
     */
    @SerializedName("ilID")
    @DatabaseField(columnName = COLUMN_INVOICE_LINE_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long invoiceLineID;

    /**
     * Server wearer id, kept beside the local wearerDto link.
     */
    @SerializedName("wID")
    @DatabaseField(columnName = COLUMN_WEARER_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long wearerID;

    /**
     * Server wearer inventory id, kept beside the local wearerInvDto link.
     */
    @SerializedName("wiID")
    @DatabaseField(columnName = COLUMN_WEARER_INV_ID, dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long wearerInvID;

    /**
     * Generic values; their meaning depends on the type.
     */
    @SerializedName("ld1")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long longDate1;

    /**
     * The ld1 to ld5 slots are boxed, so an unused one is stored as SQL NULL rather than 0.
     */
    @SerializedName("ld2")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long longDate2;

    @SerializedName("ld3")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long longDate3;

    @SerializedName("ld4")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long longDate4;

    @SerializedName("ld5")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long longDate5;

    /**
     * String slots s1 to s10; width 300 sets the size of each declared text column.
     */
    @SerializedName("s1")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string1;

    @SerializedName("s2")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string2;

    @SerializedName("s3")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string3;

    @SerializedName("s4")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string4;

    @SerializedName("s5")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string5;

    @SerializedName("s6")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string6;

    @SerializedName("s7")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string7;

    @SerializedName("s8")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string8;

    @SerializedName("s9")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string9;

    @SerializedName("s10")
    @DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
    private String string10;

    /**
     * Sixteen long slots, l1 to l16, each boxed so null marks an unused slot.
     */
    @SerializedName("l1")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long1;

    @SerializedName("l2")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long2;

    @SerializedName("l3")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long3;

    @SerializedName("l4")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long4;

    @SerializedName("l5")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long5;

    @SerializedName("l6")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long6;

    @SerializedName("l7")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long7;

    @SerializedName("l8")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long8;

    @SerializedName("l9")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long9;

    @SerializedName("l10")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long10;

    @SerializedName("l11")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long11;

    @SerializedName("l12")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long12;

    @SerializedName("l13")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long13;

    @SerializedName("l14")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long14;

    @SerializedName("l15")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long15;

    @SerializedName("l16")
    @DatabaseField(dataType = DataType.LONG_OBJ, canBeNull = true)
    private Long long16;

    /**
     * Twenty double slots, d1 to d20, boxed like the longs so unused ones stay null rather than
     * 0.0.
     */
    @SerializedName("d1")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double1;

    @SerializedName("d2")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double2;

    @SerializedName("d3")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double3;

    @SerializedName("d4")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double4;

    @SerializedName("d5")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double5;

    @SerializedName("d6")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double6;

    @SerializedName("d7")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double7;

    @SerializedName("d8")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double8;

    @SerializedName("d9")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double9;

    @SerializedName("d10")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double10;

    @SerializedName("d11")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double11;

    @SerializedName("d12")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double12;

    @SerializedName("d13")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double13;

    @SerializedName("d14")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double14;

    @SerializedName("d15")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double15;

    @SerializedName("d16")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double16;

    @SerializedName("d17")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double17;

    @SerializedName("d18")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double18;

    @SerializedName("d19")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double19;

    /**
     * The last double slot, sent as d20.
     */
    @SerializedName("d20")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double double20;

    /**
     * Pictures: the signature and one photo. They are transient for Gson; the upload carries them
     * Base64-encoded in imageSignatureTemp and image1Temp.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] imageSignature;

    /**
     * Stored as a BLOB column; the raw bytes never appear in the JSON.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] image1;

    /**
     * Filled just before a REST upload (UploaderWorkerRestProcess); not stored.
     */
    @SerializedName("mID")
    private Long mobileUserDtoIDTemp;

    /**
     * Local RouteDTO key sent as rdID, because routeDto itself is transient.
     */
    @SerializedName("rdID")
    private Long routeDtoIDTemp;

    /**
     * Local StopDTO key sent as sdID, because stopDto is transient.
     */
    @SerializedName("sdID")
    private Long stopDtoIDTemp;

    /**
     * Local InvoiceDTO key sent as ivdID, because invoiceDTO is transient.
     */
    @SerializedName("ivdID")
    private Long invoiceDtoIDTemp;

    /**
     * Local InvoiceLineDTO key sent as ildID, because invoiceLineDTO is transient.
     */
    @SerializedName("ildID")
    private Long invoiceLineDtoIDTemp;

    /**
     * Reason code id sent as rcID, because reasonCodeDTO is transient.
     */
    @SerializedName("rcID")
    private Long reasonCodeIDTemp;

    /**
     * Base64 text of imageSignature sent as is; it has no column and is never stored.
     */
    @SerializedName("is")
    private String imageSignatureTemp;

    /**
     * Base64 text of image1 sent as i1; it has no column and is never stored.
     */
    @SerializedName("i1")
    private String image1Temp;

    public Long getId() {
        // Null until the first insert assigns the generated key.
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        // Because of foreignAutoRefresh, a transaction read from the database returns the loaded
        // owner here, not only a stub holding the id.
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public RouteDTO getRouteDto() {
        return routeDto;
    }

    public void setRouteDto(RouteDTO routeDto) {
        // Only sets the local link; the server routeID column is set separately by setRouteID.
        this.routeDto = routeDto;
    }

    public StopDTO getStopDto() {
        return stopDto;
    }

    public void setStopDto(StopDTO stopDto) {
        // Only sets the local link; the server stopID column is set separately by setStopID.
        this.stopDto = stopDto;
    }

    public InvoiceDTO getInvoiceDTO() {
        return invoiceDTO;
    }

    public void setInvoiceDTO(InvoiceDTO invoiceDTO) {
        // Only sets the local link; the server invoiceID column is set separately by setInvoiceID.
        this.invoiceDTO = invoiceDTO;
    }

    public InvoiceLineDTO getInvoiceLineDTO() {
        return invoiceLineDTO;
    }

    public void setInvoiceLineDTO(InvoiceLineDTO invoiceLineDTO) {
        this.invoiceLineDTO = invoiceLineDTO;
    }

    public ReasonCodeDTO getReasonCodeDTO() {
        return reasonCodeDTO;
    }

    public void setReasonCodeDTO(ReasonCodeDTO reasonCodeDTO) {
        this.reasonCodeDTO = reasonCodeDTO;
    }

    public WearerDTO getWearerDto() {
        return wearerDto;
    }

    public void setWearerDto(WearerDTO wearerDto) {
        this.wearerDto = wearerDto;
    }

    public WearerInventoryDTO getWearerInvDto() {
        return wearerInvDto;
    }

    public void setWearerInvDto(WearerInventoryDTO wearerInvDto) {
        this.wearerInvDto = wearerInvDto;
    }

    public CustomerProductDTO getCustomerProductDTO() {
        return customerProductDTO;
    }

    public void setCustomerProductDTO(CustomerProductDTO customerProductDTO) {
        this.customerProductDTO = customerProductDTO;
    }

    public ConsumpPointProdDTO getConsumpPointProdDTO() {
        return consumpPointProdDTO;
    }

    public void setConsumpPointProdDTO(ConsumpPointProdDTO consumpPointProdDTO) {
        this.consumpPointProdDTO = consumpPointProdDTO;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        // Nothing here checks the value, so any Integer, including null, is stored as given.
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        // Takes one of the status codes listed on the field; nothing here rejects other values or
        // null.
        this.status = status;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        // Stored and sent as given; this class does no conversion of the time value.
        this.creationTimestamp = creationTimestamp;
    }

    public Long getExportedTimestamp() {
        return exportedTimestamp;
    }

    public void setExportedTimestamp(Long exportedTimestamp) {
        // Left null before upload; once set, it marks the transaction as exported in the row.
        this.exportedTimestamp = exportedTimestamp;
    }

    public Long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(Long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Long getRouteID() {
        return routeID;
    }

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public Long getStopID() {
        return stopID;
    }

    public void setStopID(Long stopID) {
        this.stopID = stopID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    public Long getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(Long invoiceID) {
        // Server id only; the local invoice link stays as set through setInvoiceDTO.
        this.invoiceID = invoiceID;
    }

    public Long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(Long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public Long getWearerID() {
        return wearerID;
    }

    public void setWearerID(Long wearerID) {
        this.wearerID = wearerID;
    }

    public Long getWearerInvID() {
        return wearerInvID;
    }

    public void setWearerInvID(Long wearerInvID) {
        this.wearerInvID = wearerInvID;
    }

    public Long getLongDate1() {
        return longDate1;
    }

    public void setLongDate1(Long longDate1) {
        // Generic slot whose meaning depends on the type; the same holds for the other numbered
        // slots.
        this.longDate1 = longDate1;
    }

    public Long getLongDate2() {
        return longDate2;
    }

    public void setLongDate2(Long longDate2) {
        this.longDate2 = longDate2;
    }

    public Long getLongDate3() {
        return longDate3;
    }

    public Long getLongDate4() {
        return longDate4;
    }

    public Long getLongDate5() {
        return longDate5;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        // Nothing here checks the 300-character width; the string is stored as given.
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public String getString3() {
        return string3;
    }

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public String getString4() {
        return string4;
    }

    public void setString4(String string4) {
        this.string4 = string4;
    }

    public String getString5() {
        return string5;
    }

    public void setString5(String string5) {
        this.string5 = string5;
    }

    public String getString6() {
        return string6;
    }

    public void setString6(String string6) {
        this.string6 = string6;
    }

    public String getString7() {
        return string7;
    }

    public void setString7(String string7) {
        this.string7 = string7;
    }

    public String getString8() {
        return string8;
    }

    public void setString8(String string8) {
        this.string8 = string8;
    }

    public String getString9() {
        return string9;
    }

    public void setString9(String string9) {
        this.string9 = string9;
    }

    public String getString10() {
        return string10;
    }

    public void setString10(String string10) {
        this.string10 = string10;
    }

    public Long getLong1() {
        return long1;
    }

    public void setLong1(Long long1) {
        // Boxed setter, so null clears the slot.
        this.long1 = long1;
    }

    public Long getLong2() {
        return long2;
    }

    public void setLong2(Long long2) {
        this.long2 = long2;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setLong2(long long2) {
        // Autoboxing means a plain 0 is stored as 0, never as null; only the boxed overload can
        // clear the slot.
        this.long2 = long2;
    }

    public Long getLong3() {
        return long3;
    }

    public void setLong3(Long long3) {
        this.long3 = long3;
    }

    public Long getLong4() {
        return long4;
    }

    public void setLong4(Long long4) {
        this.long4 = long4;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setLong4(long long4) {
        // With both overloads, a long or int argument picks this one, while a Long or null picks
        // the boxed one.
        this.long4 = long4;
    }

    public Long getLong5() {
        return long5;
    }

    public void setLong5(Long long5) {
        this.long5 = long5;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setLong5(long long5) {
        // Plain overload; its value is always boxed, so it cannot set the slot to null.
        this.long5 = long5;
    }

    public Long getLong6() {
        return long6;
    }

    public void setLong6(Long long6) {
        this.long6 = long6;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setLong6(long long6) {
        // Plain overload; its value is always boxed, so it cannot set the slot to null.
        this.long6 = long6;
    }

    public Long getLong7() {
        return long7;
    }

    public void setLong7(Long long7) {
        this.long7 = long7;
    }

    public Long getLong8() {
        return long8;
    }

    public void setLong8(Long long8) {
        this.long8 = long8;
    }

    public Long getLong9() {
        return long9;
    }

    public void setLong9(Long long9) {
        this.long9 = long9;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setLong9(long long9) {
        // Plain overload; its value is always boxed, so it cannot set the slot to null.
        this.long9 = long9;
    }

    public Long getLong10() {
        return long10;
    }

    public void setLong10(Long long10) {
        this.long10 = long10;
    }

    public Long getLong11() {
        return long11;
    }

    public void setLong11(Long long11) {
        this.long11 = long11;
    }

    public Long getLong12() {
        return long12;
    }

    public void setLong12(Long long12) {
        this.long12 = long12;
    }

    public Long getLong13() {
        return long13;
    }

    public void setLong13(Long long13) {
        this.long13 = long13;
    }

    public Long getLong14() {
        return long14;
    }

    public void setLong14(Long long14) {
        this.long14 = long14;
    }

    public Long getLong15() {
        return long15;
    }

    public void setLong15(Long long15) {
        this.long15 = long15;
    }

    public Long getLong16() {
        return long16;
    }

    public void setLong16(Long long16) {
        this.long16 = long16;
    }

    public Double getDouble1() {
        return double1;
    }

    public void setDouble1(Double double1) {
        // Boxed setter, so null clears the slot.
        this.double1 = double1;
    }

    public Double getDouble2() {
        return double2;
    }

    public void setDouble2(Double double2) {
        this.double2 = double2;
    }

    /**
     * Same as the boxed setter, for callers passing a plain number.
     */
    public void setDouble2(double double2) {
        // A double or float argument picks this overload, while a Double or null picks the boxed
        // one; a plain 0.0 is stored as 0.0, not null.
        this.double2 = double2;
    }

    public Double getDouble3() {
        return double3;
    }

    public void setDouble3(Double double3) {
        this.double3 = double3;
    }

    public Double getDouble4() {
        return double4;
    }

    public void setDouble4(Double double4) {
        this.double4 = double4;
    }

    public Double getDouble5() {
        return double5;
    }

    public void setDouble5(Double double5) {
        this.double5 = double5;
    }

    public Double getDouble6() {
        return double6;
    }

    public void setDouble6(Double double6) {
        this.double6 = double6;
    }

    public Double getDouble7() {
        return double7;
    }

    public void setDouble7(Double double7) {
        this.double7 = double7;
    }

    public Double getDouble8() {
        return double8;
    }

    public void setDouble8(Double double8) {
        this.double8 = double8;
    }

    public Double getDouble9() {
        return double9;
    }

    public void setDouble9(Double double9) {
        this.double9 = double9;
    }

    public Double getDouble10() {
        return double10;
    }

    public void setDouble10(Double double10) {
        this.double10 = double10;
    }

    public Double getDouble11() {
        return double11;
    }

    public void setDouble11(Double double11) {
        this.double11 = double11;
    }

    public Double getDouble12() {
        return double12;
    }

    public void setDouble12(Double double12) {
        this.double12 = double12;
    }

    public Double getDouble13() {
        return double13;
    }

    public void setDouble13(Double double13) {
        this.double13 = double13;
    }

    public Double getDouble14() {
        return double14;
    }

    public void setDouble14(Double double14) {
        this.double14 = double14;
    }

    public Double getDouble15() {
        return double15;
    }

    public void setDouble15(Double double15) {
        this.double15 = double15;
    }

    public Double getDouble16() {
        return double16;
    }

    public void setDouble16(Double double16) {
        this.double16 = double16;
    }

    public Double getDouble17() {
        return double17;
    }

    public void setDouble17(Double double17) {
        this.double17 = double17;
    }

    public Double getDouble18() {
        return double18;
    }

    public void setDouble18(Double double18) {
        this.double18 = double18;
    }

    public Double getDouble20() {
        return double20;
    }

    public void setDouble20(Double double20) {
        this.double20 = double20;
    }

    public byte[] getImageSignature() {
        // Returns the stored array itself rather than a copy, so changing its bytes changes what
        // the next write stores.
        return imageSignature;
    }

    public void setImageSignature(byte[] imageSignature) {
        // Keeps a reference to the array passed in rather than a copy; the caller must not reuse
        // that array for other data.
        this.imageSignature = imageSignature;
    }

    public byte[] getImage1() {
        // Returns the stored array itself rather than a copy.
        return image1;
    }

    public void setImage1(byte[] image1) {
        this.image1 = image1;
    }

    public void setMobileUserDtoIDTemp(Long mobileUserDtoIDTemp) {
        // Upload-only value; after a read it is always null, because the field has no column.
        this.mobileUserDtoIDTemp = mobileUserDtoIDTemp;
    }

    public void setRouteDtoIDTemp(Long routeDtoIDTemp) {
        // Meant to be filled from routeDto before the upload, since routeDto itself is not sent.
        this.routeDtoIDTemp = routeDtoIDTemp;
    }

    public void setStopDtoIDTemp(Long stopDtoIDTemp) {
        this.stopDtoIDTemp = stopDtoIDTemp;
    }

    public void setInvoiceDtoIDTemp(Long invoiceDtoIDTemp) {
        this.invoiceDtoIDTemp = invoiceDtoIDTemp;
    }

    public void setInvoiceLineDtoIDTemp(Long invoiceLineDtoIDTemp) {
        this.invoiceLineDtoIDTemp = invoiceLineDtoIDTemp;
    }

    public void setReasonCodeIDTemp(Long reasonCodeIDTemp) {
        // Meant to be filled from reasonCodeDTO before the upload, since reasonCodeDTO is not
        // sent.
        this.reasonCodeIDTemp = reasonCodeIDTemp;
    }

    public void setImageSignatureTemp(String imageSignatureTemp) {
        // Expects the Base64 form of imageSignature; this class does no encoding itself.
        this.imageSignatureTemp = imageSignatureTemp;
    }

    public void setImage1Temp(String image1Temp) {
        // Expects the Base64 form of image1; this class does no encoding itself.
        this.image1Temp = image1Temp;
    }
}
