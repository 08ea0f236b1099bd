/*
 * Maps a delivery stop between the server's SOAP or REST payloads and a local ORMLite table, and
 * saves each imported stop together with its child records. The SOAP path (getDTOListFromSoap into
 * getDTOFromSoap) reads every attribute by its short key, while the REST path (saveStopList into
 * getDtoFromRest) takes stops already populated from the REST service and passes several text
 * fields through a Utils helper. Both paths derive noInvoices and syncStatus from the status,
 * reset the visit flags and link the route. They create the stop row first and only then save the
 * stop data, transport items, invoices, delivery notes, soil ticket lines and business hours
 * against it. Each saved invoice line that carries an adjustment produces one transaction row, and
 * getAccessMode and getStatusDescription turn the stored state into an access level and a
 * localized label.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A Stop, as it was imported from the application server.
 *
 */
@DatabaseTable(tableName = "StopDTO", daoClass=StopDBManager.class)
public class StopDTO implements Serializable{

	/**
	 * Log tag used by saveStopList to bracket the start and end of saving a route's stops.
	 */
	private static final String TAG = StopDTO.class.getName();

	/* columns */
	public static final String COLUMN_NAME_ID = "id";
	/**
	 * Column names shared by the DatabaseField annotations below, so queries elsewhere can name
	 * the same columns without repeating the literals; COLUMN_NAME_ID matches the column of the
	 * generated id field.
	 */
	public static final String COLUMN_NAME_ROUTE_ID = "routeDto_id";
	public static final String COLUMN_NAME_STOP_NUMBER = "stopNumber";
	public static final String COLUMN_NAME_ROUTE_STOP_CODE = "routeStopCode";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_CUSTOMER_ID = "customerID";
	public static final String COLUMN_NAME_BLOCK_UNDELIVERABLE = "blockUndeliverable";
	public static final String COLUMN_NAME_CHARGE_FOR_LOSS = "chargeForLoss";
	public static final String COLUMN_NAME_FULL_PAYMENT_ON_DELIVERY = "fullPaymentOnDelivery";
	public static final String COLUMN_NAME_NEXT_CREDIT_CARD_PAYMENT = "nextCreditCardPayment";
	public static final String COLUMN_NAME_LOSS_CHARGE_TAX_TYPE = "lossChargeTaxType"; //TAX_TYPE
	public static final String COLUMN_NAME_DAMAGE_CHARGE_TAX_TYPE = "damageChargeTaxType"; //TAX_TYPE
	public static final String COLUMN_NAME_DELIVERY_POINT_ID = "deliveryPointID";
	public static final String COLUMN_NAME_SOIL_COUNT_BTN_VISITED = "soilCountBtnVisited";
	public static final String COLUMN_NAME_CONFIRM_POD_MSG = "confirmPODMsg";
	public static final String COLUMN_NAME_RETURN_ITEMS_VISITED = "returnItemsVisited";
	public static final String COLUMN_NAME_ORIGINAL_ID = "original_id";


	/**
	 * Sync states stored in syncStatus. Both import paths write EXPORTED for a stop that arrives
	 * as VISITED and NOT_EXPORTED for every other status, and getAccessMode compares only against
	 * EXPORTED.
	 */
	public static final int SYNCSTATUS_NOT_EXPORTED = 0;
	public static final int SYNCSTATUS_READY_FOR__EXPORT = 1;
	public static final int SYNCSTATUS_EXPORTED = 2;

	/* Stop status */
	public static final int STOPSTATUS_TOBEVISITED = 0;
	/**
	 * Status codes as sent by the server under STATUS. Code 3 also drives noInvoices during
	 * import, and getStatusDescription maps each of these five codes to a label.
	 */
	public static final int STOPSTATUS_VISITED = 1;
	public static final int STOPSTATUS_UNDELIVERABLE = 2;
	public static final int STOPSTATUS_NO_INVOICES = 3;
	public static final int STOPSTATUS_IN_PROGRESS = 4;

	/* Access modes */
	public static final int MODE_FULL_ACCESS = 0;
	/**
	 * Values returned by getAccessMode, from most to least editable, with the end-route mode
	 * taking priority over all others.
	 */
	public static final int MODE_LIMITED_ACCESS = 1;
	public static final int MODE_VIEW_ONLY_ACCESS = 2;
	public static final int MODE_END_ROUTE_VIEW_ONLY_ACCESS = 3;

	/**
	 * The route stop code validation modes
	 */
	public static final int ROUTECODECHECK_FREE_TEXT = 0;
	public static final int ROUTECODECHECK_FREE_TEXT_COMPULSORY = 1;
	public static final int ROUTECODECHECK_DROP_DOWN_SELECTION = 2;
	
	/**
	 * The unique identifier for the object on the local device.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	/**
	 * The unique identifier in the application server's database.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.LONG, columnName = StopDTO.COLUMN_NAME_ORIGINAL_ID)
	@SerializedName("OSID")
	private long original_id;

	/**
	 * The parent route for the stop
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnName=COLUMN_NAME_ROUTE_ID, columnDefinition = "long references "
			+ "RouteDTO(id) on delete cascade")
	private RouteDTO route;

	/**
	 * The stops' import timestamp.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long importedTimeStamp;
	
	/**
	 * The customer number
	 */
	@SerializedName("CNR")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long customerNumber;

	/**
	 * The customer id
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG,columnName=COLUMN_NAME_CUSTOMER_ID)
	@SerializedName("CUSTID")
	private long customerID;
	
	/**
	 * The stop number
	 */
	@SerializedName("STOPNR")
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER, columnName=COLUMN_NAME_STOP_NUMBER)
	private int stopNumber;
	
	/**
	 * The not-displayed route stop code
	 */
	@SerializedName("SC")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6, columnName=COLUMN_NAME_ROUTE_STOP_CODE)
	private String routeStopCode;
	
	/**
	 * The customer name
	 */
	@SerializedName("CAN")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
	private String customername;

	/**
	 * The first line of the customer's address
	 */
	@SerializedName("CA1")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	private String customerAddress1;

	/**
	 * The second line of an address
	 */
	@SerializedName("CA2")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
	private String customerAddress2;

	/**
	 * The customer's city
	 */
	@SerializedName("CIT")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	private String customerCity;

	/**
	 * The customer's state
	 */
	@SerializedName("STA")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 20)
	private String customerState;

	/**
	 * The customer's zip code
	 */
	@SerializedName("ZIP")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 15)
	private String customerZipcode;

	
	/* contact info */

	/**
	 * The customer's contact person name
	 */
	@SerializedName("CPN")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 40)
	private String contactPersonName;

	/**
	 * The customer's contact person phone
	 */
	@SerializedName("CPP")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 15)
	private String contactPersonPhone;

	/**
	 * The customer's contact person mobile
	 */
	@SerializedName("CPM")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 15)
	private String contactPersonMobile;
	
	
	/* stop status */

	/**
	 * The stop status
	 */
	@SerializedName("STATUS")
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int status;

	
	/**
	 * The route days. @deprecated
	 */
	@SerializedName("RD")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 7)
	@Deprecated
	private String routeDays;

	/**
	 * The gps length, if set
	 */
	@SerializedName("GL")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
	private String GPSLength;

	/**
	 * The gps width, if set
	 */
	@SerializedName("GW")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
	private String GPSWidth;

	
	/* stop data */

	/**
	 * The stop data
	 */
	@SerializedName("SD")
	private StopDataDTO stopData;

	/* Transport Items */
	/**
	 * The item list, which will be assigned to temporary list, and persisted in the DB afterwards
	 */
	@SerializedName("TIL")
	private List<TransportItemDTO> transportItemsListTemp;

	/**
	 * The persisted item list
	 */
	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<TransportItemDTO> transportItemsList;

	
	/* invoices */

	/**
	 * The invoices, which will be assigned to temporary list, and persisted in the DB afterwards
	 */
	@SerializedName("ILL")
	private List<InvoiceDTO> invoicesTemp;
	
	/**
	 * The invoices 
	 */
	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<InvoiceDTO> invoices;

	/**
	 * The driving instructions
	 */
	@SerializedName("DRI")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
	private String drivingInstructions;
	
	/**
	 * The delivery instructions
	 */
	@SerializedName("DEI")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
	private String deliveryInstructions;

	/* Navigation fields */
	
	@SerializedName("CNA")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
	private String customerNavigationAddress;
	
	/**
	 * Navigation house number, up to 11 characters, read from HNR on import.
	 */
	@SerializedName("HNR")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 11)
	private String navigationHouseNr;
	
	/**
	 * Navigation country code, up to 6 characters, read from CC on import.
	 */
	@SerializedName("CC")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
	private String navigationCountryCode;

	
	/* business hours */
	/**
	 * The business hours for each day
	 */
	@SerializedName("BHL")
	private List<BusinessHoursDTO> businessHoursList;

	/**
	 * Set to true by both import paths exactly when the incoming status is STOPSTATUS_NO_INVOICES
	 * (3), and to false for every other status.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	private boolean noInvoices;

	/**
	 * Derived on import rather than read from the server: 2 (exported) for a visited stop,
	 * otherwise 0.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	private int syncStatus;


	/**
	 * Declared not null; filled from DCTT on import.
	 */
	@DatabaseField(canBeNull = false, columnName=COLUMN_NAME_DAMAGE_CHARGE_TAX_TYPE,
			dataType = DataType.INTEGER)
	@SerializedName("DCTT")
	private int damageChargeTaxType;
	/**
	 * Delivery Notes
	 */
	@SerializedName("DNL")
	private List<DeliveryNoteDTO> deliveryNoteListTemp;

	/**
	 * Persisted delivery notes for this stop, loaded lazily because eager is false. The field is
	 * transient, so neither Java serialization nor a Gson-style mapper carries it; the JSON-side
	 * notes arrive in deliveryNoteListTemp instead.
	 */
	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<DeliveryNoteDTO> deliveryNoteList;

	/**
	 * Soil Ticket Lines
	 */
	@SerializedName("STLL")
	private List<SoilTicketLineDTO> soilTicketLineListTemp;

	/**
	 * Persisted soil ticket lines, lazy and transient in the same way as the delivery notes; the
	 * JSON-side lines arrive in soilTicketLineListTemp.
	 */
	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<SoilTicketLineDTO> soilTicketLineList;

	/* break times */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
	private String breakStart;

	/**
	 * Break end, stored as text of at most 5 characters. Like breakStart, dayStart and dayEnd, it
	 * has no server key and is not set by either import path here.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
	private String breakEnd;

	/**
	 * Start of the day window, stored as text of at most 5 characters and changed only through its
	 * setter in this class.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5 )
	private String dayStart;

	/**
	 * End of the day window, stored as text of at most 5 characters and changed only through its
	 * setter in this class.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
	private String dayEnd;

	/**
	 * Delivery point info
	 */
	@SerializedName("DPI")
	@DatabaseField(canBeNull = true, dataType = DataType.LONG, columnName=COLUMN_NAME_DELIVERY_POINT_ID)
	private long deliveryPointID;

	/**
	 * The customer's deliveryPoint description
	 */
	@SerializedName("DPD")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
	private String deliveryPointDesc;
	
	/**
	 * Barcode read from POV, stored in a 24-character column.
	 */
	@SerializedName("POV")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 24)
	private String povBarCode;

	/**
	 * Reset to false on every import; unlike the other visit flags, this column allows null.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	private boolean unloadBtnVisited;

	/**
	 * Reset to false on every import and stored in a not-null column.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName=COLUMN_NAME_RETURN_ITEMS_VISITED)
	private boolean returnItemsVisited;


	/**
	 * Not-null column, but neither import path resets it, so a freshly built stop keeps the Java
	 * default of false.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName=COLUMN_NAME_SOIL_COUNT_BTN_VISITED)
	private boolean soilCountBtnVisited;
	
	/**
	 * Tax type for loss charges, read from LCTT; the annotation leaves the column's nullability at
	 * the ORMLite default.
	 */
	@SerializedName("LCTT")
	@DatabaseField(dataType = DataType.INTEGER, columnName=COLUMN_NAME_LOSS_CHARGE_TAX_TYPE)
	private int lossChargeTaxType;
	
	/**
	 * Stored as "N" whenever the server sends an empty string, so the column never holds an empty
	 * value after an import.
	 */
	@SerializedName("CL")
	@DatabaseField(columnName=COLUMN_NAME_CHARGE_FOR_LOSS,
			dataType = DataType.STRING)
	private String chargeForLoss;
	
	/**
	 * Read from POD as a boolean and stored in a not-null column.
	 */
	@SerializedName("POD")
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName=COLUMN_NAME_FULL_PAYMENT_ON_DELIVERY)
	private boolean fullPaymentOnDelivery;
	
	/**
	 * Not set by either import path, so imported stops keep false until the setter is called.
	 */
	@DatabaseField(dataType = DataType.BOOLEAN, columnName=COLUMN_NAME_CONFIRM_POD_MSG)
	private boolean confirmPODMsg;
	
	/**
	 * Has no DatabaseField, so it lives only on the in-memory object built from the payload and is
	 * not restored when the stop is read back from the database.
	 */
	@SerializedName("MAAT")
	private long mobileAccessTemplateID;
	
	/**
	 * Not a column; it holds its value only while this object instance lives and reads false after
	 * a reload.
	 */
	private boolean changedStopNr;
	
	/**
	 * Not a column; like changedStopNr it is lost once the stop is re-read from the database.
	 */
	private boolean zeroStop;
	
	/**
	 * Read from CCP as a long and stored in its own column.
	 */
	@DatabaseField(dataType = DataType.LONG, columnName=COLUMN_NAME_NEXT_CREDIT_CARD_PAYMENT)
	@SerializedName("CCP")
	private long nextCreditCardPayment;

	/**
	 * Whether marking the stop as undeliverable is blocked
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName=COLUMN_NAME_BLOCK_UNDELIVERABLE)
	@SerializedName("BU")
	private boolean blockUndeliverable;


    /**
     * A new stop starts with id -1 through the second constructor.
     */
    public StopDTO()
    {
        this(-1);
    }
	
    /**
     * Builds a stop that carries the given local id.
     */
    public StopDTO(long id)
    {
        this.id=id;
    }

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOriginal_id() {
		return original_id;
	}

	public void setOriginal_id(long original_id) {
		this.original_id = original_id;
	}

	/**
	 * Returns the access mode for the stop, based on the route status, stop status and sync status
	 */
	public int getAccessMode(){
		// route status 2: route is being finalized
		if (route.getRouteStatus() == 2){
			// Checked first, so a route in status 2 makes every stop view-only regardless of the
			// stop's own status. route must be set, or this call throws a NullPointerException.
			return StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS;
		}

		// Example: VISITED or UNDELIVERABLE with syncStatus 2 gives view-only (2), and the same
		// statuses with syncStatus 0 give limited (1). An imported UNDELIVERABLE stop is given
		// syncStatus 0, so it starts as limited, while an imported VISITED stop starts as
		// view-only.
		if ( (status == STOPSTATUS_VISITED || status == STOPSTATUS_UNDELIVERABLE)
				&& syncStatus == SYNCSTATUS_EXPORTED) {
			return StopDTO.MODE_VIEW_ONLY_ACCESS;
		} else if ((status == STOPSTATUS_VISITED || status == STOPSTATUS_UNDELIVERABLE)
				&& syncStatus != SYNCSTATUS_EXPORTED) {
			return StopDTO.MODE_LIMITED_ACCESS;
		} else {
			// TOBEVISITED, NO_INVOICES, IN_PROGRESS and any unknown code all get full access.
			return StopDTO.MODE_FULL_ACCESS;
		}
	}

	public RouteDTO getRoute() {
		return route;
	}

	public void setRoute(RouteDTO route) {
		this.route = route;
	}

	public long getImportedTimeStamp() {
		return importedTimeStamp;
	}

	public void setImportedTimeStamp(long importedTimeStamp) {
		this.importedTimeStamp = importedTimeStamp;
	}

	public int getStopmumber() {
		return stopNumber;
	}

	public void setStopnumber(int stopnr) {
		this.stopNumber = stopnr;
	}
	
	public String getRouteStopCode() {
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode) {
		this.routeStopCode = routeStopCode;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}
	
	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}
	
	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomername() {
		return customername;
	}

	public void setCustomername(String customername) {
		this.customername = customername;
	}

	public String getAddress1() {
		return customerAddress1;
	}

	public void setAddress1(String address1) {
		this.customerAddress1 = address1;
	}

	public String getAddress2() {
		return customerAddress2;
	}

	public void setAddress2(String address2) {
		this.customerAddress2 = address2;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerState() {
		return customerState;
	}

	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}

	public String getCustomerZipcode() {
		return customerZipcode;
	}

	public void setCustomerZipcode(String customerZipcode) {
		this.customerZipcode = customerZipcode;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public String getContactPersonPhone() {
		return contactPersonPhone;
	}

	public void setContactPersonPhone(String contactPersonPhone) {
		this.contactPersonPhone = contactPersonPhone;
	}

	public String getContactPersonMobile() {
		return contactPersonMobile;
	}

	public void setContactPersonMobile(String contactPersonMobile) {
		this.contactPersonMobile = contactPersonMobile;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Deprecated
	public String getRouteDays() {
		return routeDays;
	}

	@Deprecated
	public void setRouteDays(String routeDays) {
		this.routeDays = routeDays;
	}

	public String getGPSWidth() {
		return GPSWidth;
	}

	public void setGPSWidth(String gPSWidth) {
		GPSWidth = gPSWidth;
	}

	public String getGPSLength() {
		return GPSLength;
	}

	public void setGPSLength(String gPSLength) {
		GPSLength = gPSLength;
	}

	/**
	 * Returns the status description for the stop, based on the application's locale
	 */
	public String getStatusDescription(Context context) {
		// Looks up the label in the resources of the Context passed in, so the text follows that
		// context's locale.
		switch (status) {
		case STOPSTATUS_IN_PROGRESS:
			return context.getResources().getString(R.string.stopStatusInProgress);
		case STOPSTATUS_TOBEVISITED:
			return context.getResources().getString(R.string.stopStatusToBeVisited);
		case STOPSTATUS_UNDELIVERABLE:
			return context.getResources().getString(R.string.stopStatusUndeliverable);
		case STOPSTATUS_VISITED:
			return context.getResources().getString(R.string.stopStatusVisited);
		// NO_INVOICES shows the same label as TOBEVISITED.
		case STOPSTATUS_NO_INVOICES:
			return context.getResources().getString(R.string.stopStatusToBeVisited);
		// Any status outside codes 0 to 4 yields an empty string, not an exception.
		default:
			return "";
		}
	}

	public void setDrivingInstructions(String drivingInstructions) {
		this.drivingInstructions = drivingInstructions;
	}

	public String getDrivingInstructions() {
		return drivingInstructions;
	}

	public void setDeliveryInstructions(String deliveryInstructions) {
		this.deliveryInstructions = deliveryInstructions;
	}

	public String getDeliveryInstructions() {
		return deliveryInstructions;
	}

	public void setBreakStart(String breakStart) {
		this.breakStart = breakStart;
	}

	public String getBreakStart() {
		return breakStart;
	}

	public void setBreakEnd(String breakEnd) {
		this.breakEnd = breakEnd;
	}

	public String getBreakEnd() {
		return breakEnd;
	}

	public void setDayStart(String dayStart) {
		this.dayStart = dayStart;
	}

	public String getDayStart() {
		return dayStart;
	}

	public void setDayEnd(String dayEnd) {
		this.dayEnd = dayEnd;
	}

	public String getDayEnd() {
		return dayEnd;
	}

	public void setCustomerNavigationAddress(String customerNavigationAddress) {
		this.customerNavigationAddress = customerNavigationAddress;
	}

	public String getCustomerNavigationAddress() {
		return customerNavigationAddress;
	}

	public void setNavigationHouseNr(String navigationHouseNr) {
		this.navigationHouseNr = navigationHouseNr;
	}

	public String getNavigationHouseNr() {
		return navigationHouseNr;
	}

	public void setNavigationCountryCode(String navigationCountryCode) {
		this.navigationCountryCode = navigationCountryCode;
	}

	public String getNavigationCountryCode() {
		return navigationCountryCode;
	}

	public ForeignCollection<InvoiceDTO> getInvoices() {
		return invoices;
	}

	public void setInvoices(ForeignCollection<InvoiceDTO> invoices) {
		this.invoices = invoices;
	}

	/**
	 * Reflects the status at import time only; later calls to setStatus do not update this flag.
	 */
	public boolean hasNoInvoices() {
		return noInvoices;
	}

	public void setNoInvoices(boolean noInvoices) {
		this.noInvoices = noInvoices;
	}

	public int getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(int syncStatus) {
		this.syncStatus = syncStatus;
	}

	/**
	 * @return the transportItemsList
	 */
	public ForeignCollection<TransportItemDTO> getTransportItemsList() {
		return transportItemsList;
	}

	/**
	 * @param transportItemsList the transportItemsList to set
	 */
	public void setTransportItemsList(
			ForeignCollection<TransportItemDTO> transportItemsList) {
		this.transportItemsList = transportItemsList;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public String getDeliveryPointDesc() {
		return deliveryPointDesc;
	}

	public void setDeliveryPointDesc(String deliveryPointDesc) {
		this.deliveryPointDesc = deliveryPointDesc;
	}

	public String getPovBarCode() {
		return povBarCode;
	}

	public void setPovBarCode(String povBarCode) {
		this.povBarCode = povBarCode;
	}

	public boolean getUnloadBtnVisited() {
		return unloadBtnVisited;
	}

	public void setUnloadBtnVisited(boolean unloadBtnVisited) {
		this.unloadBtnVisited = unloadBtnVisited;
	}

	public boolean isReturnItemsVisited() {
		return returnItemsVisited;
	}

	public void setReturnItemsVisited(boolean returnItemsVisited) {
		this.returnItemsVisited = returnItemsVisited;
	}

	public boolean isSoilCountBtnVisited() {
		return soilCountBtnVisited;
	}

	public void setSoilCountBtnVisited(boolean soilCountBtnVisited) {
		this.soilCountBtnVisited = soilCountBtnVisited;
	}

	public ForeignCollection<DeliveryNoteDTO> getDeliveryNoteList() {
		return deliveryNoteList;
	}

	public void setDeliveryNoteList(ForeignCollection<DeliveryNoteDTO> deliveryNoteList) {
		this.deliveryNoteList = deliveryNoteList;
	}

	public ForeignCollection<SoilTicketLineDTO> getSoilTicketLineList() {
		return soilTicketLineList;
	}

	public void setSoilTicketLineList(ForeignCollection<SoilTicketLineDTO> soilTicketLineList) {
		this.soilTicketLineList = soilTicketLineList;
	}

	public int getDamageChargeTaxType() {
		return damageChargeTaxType;
	}

	public void setDamageChargeTaxType(int damageChargeTaxType) {
		this.damageChargeTaxType = damageChargeTaxType;
	}

	public List<BusinessHoursDTO> getBusinessHoursList() {
		return businessHoursList;
	}

	public void setBusinessHoursList(List<BusinessHoursDTO> businessHoursList) {
		this.businessHoursList = businessHoursList;
	}

	/**
	 * @return the deliveryNoteListTemp
	 */
	public List<DeliveryNoteDTO> getDeliveryNoteListTemp() {
		return deliveryNoteListTemp;
	}

	/**
	 * @param deliveryNoteListTemp the deliveryNoteListTemp to set
	 */
	public void setDeliveryNoteListTemp(
			List<DeliveryNoteDTO> deliveryNoteListTemp) {
		this.deliveryNoteListTemp = deliveryNoteListTemp;
	}

	/**
	 * @return the mobileAccessTemplateID
	 */
	public long getMobileAccessTemplateID() {
		return mobileAccessTemplateID;
	}

	/**
	 * @param mobileAccessTemplateID the mobileAccessTemplateID to set
	 */
	public void setMobileAccessTemplateID(long mobileAccessTemplateID) {
		this.mobileAccessTemplateID = mobileAccessTemplateID;
	}

	/**
	 * @return the stopData
	 */
	public StopDataDTO getStopData() {
		return stopData;
	}

	/**
	 * @param stopData the stopData to set
	 */
	public void setStopData(StopDataDTO stopData) {
		this.stopData = stopData;
	}

	/**
	 * @return the transportItemsListTemp
	 */
	public List<TransportItemDTO> getTransportItemsListTemp() {
		return transportItemsListTemp;
	}

	/**
	 * @param transportItemsListTemp the transportItemsListTemp to set
	 */
	public void setTransportItemsListTemp(
			List<TransportItemDTO> transportItemsListTemp) {
		this.transportItemsListTemp = transportItemsListTemp;
	}

	/**
	 * @return the invoicesTemp
	 */
	public List<InvoiceDTO> getInvoicesTemp() {
		return invoicesTemp;
	}

	/**
	 * @param invoicesTemp the invoicesTemp to set
	 */
	public void setInvoicesTemp(List<InvoiceDTO> invoicesTemp) {
		this.invoicesTemp = invoicesTemp;
	}

	/**
	 * Gets a list of stops from a SoapObject
	 * @param soap
	 * @param route
	 * @return the stops, or null if the SoapObject has no stop list
	 * @throws Exception
	 */
	public static ArrayList<StopDTO> getDTOListFromSoap(SoapObject soap, RouteDTO route)
			throws Exception {
		// Returns null, not an empty list, when the response has no stopList, so callers must
		// check for null.
		if(soap.hasProperty("stopList")) {
			SoapObject objSO = (SoapObject) soap.getProperty("stopList");
			int stopCount = objSO.getPropertyCount();
			ArrayList<StopDTO> stopList = new ArrayList<>();
			// Walks every property of stopList by index; a property that is not a SoapObject is
			// skipped silently.
			for (int x = 0; x < stopCount; x++) {
				Object obj = objSO.getProperty(x);
				if (obj instanceof SoapObject) {
					SoapObject soapStop = (SoapObject) obj;
					// getDTOFromSoap has already written the stop and its children to the database
					// by the time it returns.
					StopDTO stop = getDTOFromSoap(soapStop, route);
					stop.setRoute(route);
					// The stop is appended to the route's own stop collection as well as to the
					// list that is returned.
					route.getStops().add(stop);
					stopList.add(stop);
				}
			}
			return stopList;
		}
		else {
			return null;
		}
	}

	/**
	 * Gets a stopDTO from a SoapObject
	 * @param item
	 * @param route
	 * @return
	 * @throws Exception
	 */
	public static StopDTO getDTOFromSoap(SoapObject item,
												 RouteDTO route) throws Exception 
	{
		// Each attribute below is read by its short server key, the same keys the SerializedName
		// annotations use for the REST payload.
		StopDTO stop = new StopDTO();
		stop.setOriginal_id(Utils.safelyParseLongAttr(item, "OSID"));
		stop.setCustomerNumber(Utils.safelyParseLongAttr(item, "CNR"));
		stop.setCustomerID(Utils.safelyParseLongAttr(item, "CUSTID"));
		stop.setStopnumber(Utils.safelyParseIntAttr(item, "STOPNR"));		
		stop.setRouteStopCode(Utils.safelyParseStringAttr(item, "SC"));
		stop.setCustomername(Utils.safelyParseStringAttr(item, "CAN"));
		// The import timestamp is the device's local time when the stop is parsed, not a value
		// from the server.
		stop.setImportedTimeStamp(ABSDateUtils.getLocalDateTimeLong());
		stop.setAddress1(Utils.safelyParseStringAttr(item, "CA1"));
		stop.setAddress2(Utils.safelyParseStringAttr(item, "CA2"));
		stop.setCustomerCity(Utils.safelyParseStringAttr(item, "CIT"));
		stop.setCustomerState(Utils.safelyParseStringAttr(item, "STA"));
		stop.setCustomerZipcode(Utils.safelyParseStringAttr(item, "ZIP"));
		stop.setContactPersonName(Utils.safelyParseStringAttr(item, "CPN"));
		stop.setContactPersonPhone(Utils.safelyParseStringAttr(item, "CPP"));
		stop.setContactPersonMobile(Utils.safelyParseStringAttr(item, "CPM"));
		stop.setStatus(Utils.safelyParseIntAttr(item, "STATUS"));
		// Status 3 sets noInvoices to true and every other status sets it to false, the same rule
		// getDtoFromRest applies.
		if(stop.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES) {
			stop.setNoInvoices(true);
		} else {
			stop.setNoInvoices(false);
		}
		stop.setRouteDays(Utils.safelyParseStringAttr(item, "RD"));		
		stop.setGPSWidth(Utils.safelyParseStringAttr(item, "GW"));
		stop.setGPSLength(Utils.safelyParseStringAttr(item, "GL"));
		
		/* delivery instructions */
		stop.setDeliveryInstructions(Utils.safelyParseStringAttr(item,"DEI"));
		/* driving instructions */
		stop.setDrivingInstructions(Utils.safelyParseStringAttr(item,"DRI"));
		/* navigation fields */
		stop.setCustomerNavigationAddress(Utils.safelyParseStringAttr(item,"CNA"));
		stop.setNavigationHouseNr(Utils.safelyParseStringAttr(item,"HNR"));
		stop.setNavigationCountryCode(Utils.safelyParseStringAttr(item,"CC"));
		
		/* delivery point */
		stop.setDeliveryPointID(Utils.safelyParseLongAttr(item, "DPI"));
		stop.setDeliveryPointDesc(Utils.safelyParseStringAttr(item, "DPD"));
		stop.setPovBarCode(Utils.safelyParseStringAttr(item, "POV"));
		stop.setLossChargeTaxType(Utils.safelyParseIntAttr(item, "LCTT"));
		String chargeForCountString = Utils.safelyParseStringAttr(item, "CL");
		stop.setDamageChargeTaxType(Utils.safelyParseIntAttr(item, "DCTT"));
		// An empty CL value is stored as "N"; any other value is kept unchanged.
		if ("".equals(chargeForCountString)) {
			stop.setChargeForLoss("N");
		} else {
			stop.setChargeForLoss(chargeForCountString);
		}
		stop.setFullPaymentOnDelivery(Utils.safelyParseBooleanAttr(item, "POD"));
		stop.setNextCreditCardPayment(Utils.safelyParseLongAttr(item, "CCP"));
		stop.setBlockUndeliverable(Utils.safelyParseBooleanAttr(item, "BU"));
		
		/* static values */
		if (stop.getStatus() == StopDTO.STOPSTATUS_VISITED) {
			// Example: STATUS 1 (visited) gives syncStatus 2, so getAccessMode later returns
			// view-only; STATUS 2 (undeliverable) gives 0 and therefore limited access.
			stop.setSyncStatus(StopDTO.SYNCSTATUS_EXPORTED);
		} else {
			stop.setSyncStatus(StopDTO.SYNCSTATUS_NOT_EXPORTED);
		}
		// The visit flags start cleared on every import, even when an existing stop is imported
		// again.
		stop.setUnloadBtnVisited(false);
		stop.setReturnItemsVisited(false);
		// The route column is not null, so the route must be set before the create call below or
		// the insert would violate that constraint.
		stop.setRoute(route);
		
		/* create the stop in the database */
		DatabaseHelper.getInstance().getStopDbMgr().create(stop);
		
		// stop data
		if(item.hasProperty("stopdata"))
		{
			// The stop row already exists at this point, so the stop data can reference it.
			StopDataDTO stopData = StopDataDTO.getDTOFromSoap(item);
			stopData.setStop(stop);
			DatabaseHelper.getInstance().getStopDataDbMgr().create(stopData);
		}

		// item list
		if (item.hasProperty("transportItemsList"))
		{
			// The items are parsed with a reference to the stop. The empty foreign collection is
			// then attached to the persisted stop, and adding the items to that ORMLite collection
			// writes them as rows linked to the stop.
			ArrayList<TransportItemDTO> itemList = TransportItemDTO.getDTOFromSoap(item, stop);
			// This needs the stop's generated id, which is why the stop is created before any of
			// its children.
			DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stop, "transportItemsList");
			// An empty or null item list still leaves the stop with an attached, empty collection.
			if (itemList != null && itemList.size() > 0 )
			{
				stop.getTransportItemsList().addAll(itemList);
			}
		}
		// invoice list
		if (item.hasProperty("invoiceList"))
		{
			// Invoices are written through a batch create-or-update rather than through a foreign
			// collection.
			List<InvoiceDTO> invoiceList = InvoiceDTO.getDTOListFromSoap(item, stop);
			if (invoiceList != null && invoiceList.size() > 0)
			{
				DatabaseHelper.getInstance().getInvoiceDbMgr().createOrUpdateListOfRecordsInBatch(invoiceList);
				// Runs only after the batch save, so every transaction it builds refers to
				// invoices and lines that are already stored.
				createAdjustTransForAdjustedInvoiceLines(route, stop, invoiceList);
			}
		}
				
		// delivery notes
		if (item.hasProperty("deliveryNoteList")) 
		{
			// Delivery notes follow the same pattern as transport items: parse, attach an empty
			// collection, then add the notes through it.
			ArrayList<DeliveryNoteDTO> deliveryNoteList = DeliveryNoteDTO
					.getDTOFromSoap(item, stop);
			DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stop, "deliveryNoteList");
			if (deliveryNoteList != null && deliveryNoteList.size() > 0) {
				stop.getDeliveryNoteList().addAll(deliveryNoteList);
			}
		}

		// Soil Ticket Lines
		if (item.hasProperty("soilTicketLineList"))
		{
			ArrayList<SoilTicketLineDTO> soilTicketLineList = SoilTicketLineDTO
					.getDTOFromSoap(item, stop);
			try
			{
				// If attaching the collection throws, the exception is printed to standard output
				// and is not rethrown.
				DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stop, "soilTicketLineList");
			}
			catch (Exception pExc)
			{
				System.out.println("eroarea e "+pExc);
			}

			if (soilTicketLineList != null && !soilTicketLineList.isEmpty())
			{
				stop.getSoilTicketLineList().addAll(soilTicketLineList);
			}
		}
		if (item.hasProperty("businessHoursList"))
		{
			// The business hours are handled by the BusinessHoursDTO call, and the stop's
			// businessHoursList field is not assigned here.
			BusinessHoursDTO.getDTOFromSoap(item, stop);
		}

		// At this point the stop and every child section present in the SOAP item have been
		// written to the database.
		return stop;
	}

	public static void saveStopList(RouteDTO route) throws SQLException
	{
		// Takes the stops already attached to the route from the REST payload.
		List<StopDTO> stopDTOList = route.getStopList();
		// A null or empty list does nothing and logs nothing.
		if (stopDTOList != null && !stopDTOList.isEmpty()) {
			RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving stop list");

			// Stops are saved one by one in list order; an SQLException from one stop propagates
			// out and the remaining stops are not processed.
			for (StopDTO stopDTO : stopDTOList) {
				getDtoFromRest(stopDTO, route);
			}
			RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving stop list");
		}
	}

	/**
	 * Completes a StopDTO received from the REST service and saves it, with its related data, in the database
	 * @throws SQLException
	 */
	public static void getDtoFromRest(StopDTO stopDTO, RouteDTO routeDTO)
			throws SQLException {
		// As in the SOAP path, the import timestamp is the device's local time.
		stopDTO.setImportedTimeStamp(ABSDateUtils.getLocalDateTimeLong());

		if(stopDTO.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES) {
			stopDTO.setNoInvoices(true);
		} else {
			stopDTO.setNoInvoices(false);
		}

		// The charge-for-loss value is passed through the REST helper twice before the
		// empty-string check below.
		stopDTO.setChargeForLoss(Utils.safelyParseRestStringAttr(Utils.safelyParseRestStringAttr(stopDTO.getChargeForLoss())));
		String chargeForCountString = stopDTO.getChargeForLoss();

        stopDTO.setCustomerState(Utils.safelyParseRestStringAttr(stopDTO.getCustomerState()));

		// An empty value becomes "N", the same rule the SOAP path applies.
		if ("".equals(stopDTO.getChargeForLoss())) {
			stopDTO.setChargeForLoss("N");
		} else {
			stopDTO.setChargeForLoss(chargeForCountString);
		}
		// Only the optional text fields and customerState go through the REST helper;
		// customername, address1, city and zip are stored as received.
		stopDTO.setContactPersonMobile(Utils.safelyParseRestStringAttr(stopDTO.getContactPersonMobile()));
		stopDTO.setContactPersonName(Utils.safelyParseRestStringAttr(stopDTO.getContactPersonName()));
		stopDTO.setContactPersonPhone(Utils.safelyParseRestStringAttr(stopDTO.getContactPersonPhone()));
		stopDTO.setAddress2(Utils.safelyParseRestStringAttr(stopDTO.getAddress2()));
		stopDTO.setCustomerNavigationAddress(Utils.safelyParseRestStringAttr(stopDTO.getCustomerNavigationAddress()));
		stopDTO.setDeliveryInstructions(Utils.safelyParseRestStringAttr(stopDTO.getDeliveryInstructions()));
		stopDTO.setNavigationHouseNr(Utils.safelyParseRestStringAttr(stopDTO.getNavigationHouseNr()));
		stopDTO.setPovBarCode(Utils.safelyParseRestStringAttr(stopDTO.getPovBarCode()));
		stopDTO.setRouteDays(Utils.safelyParseRestStringAttr(stopDTO.getRouteDays()));
		stopDTO.setRouteStopCode(Utils.safelyParseRestStringAttr(stopDTO.getRouteStopCode()));
		stopDTO.setDrivingInstructions(Utils.safelyParseRestStringAttr(stopDTO.getDrivingInstructions()));



		/* static values */
		if (stopDTO.getStatus() == StopDTO.STOPSTATUS_VISITED) {
			// Same rule as the SOAP path: visited becomes exported (2), and every other status
			// becomes not exported (0).
			stopDTO.setSyncStatus(StopDTO.SYNCSTATUS_EXPORTED);
		} else {
			stopDTO.setSyncStatus(StopDTO.SYNCSTATUS_NOT_EXPORTED);
		}
		stopDTO.setUnloadBtnVisited(false);
		stopDTO.setReturnItemsVisited(false);
		// Set before create because the route column is declared not null.
		stopDTO.setRoute(routeDTO);

		/* create the stop in the database */
		DatabaseHelper.getInstance().getStopDbMgr().create(stopDTO);
		// stop data
		StopDataDTO.saveStopData(stopDTO);
		// Every child save below runs after the stop row exists, so each one can link to the
		// stop's generated id.
		TransportItemDTO.assignTransportItemList(stopDTO);
		// Invoices from the REST payload go through the same batch save and adjustment step as the
		// SOAP invoices.
		List<InvoiceDTO> invoiceDTOList = InvoiceDTO.getInvoiceListFromRest(stopDTO);
		if(invoiceDTOList != null && !invoiceDTOList.isEmpty())
		{
			DatabaseHelper.getInstance().getInvoiceDbMgr().createOrUpdateListOfRecordsInBatch(invoiceDTOList);
			createAdjustTransForAdjustedInvoiceLines(routeDTO, stopDTO, invoiceDTOList);
		}

		// deliveryNoteList
		DeliveryNoteDTO.assignDeliveryNoteList(stopDTO);

		// soilTicketLineList
		SoilTicketLineDTO.saveSoilTicketLineList(stopDTO);
		// Business hours are saved last, after the stop row and the other children.
		BusinessHoursDTO.saveBusinessHoursList(stopDTO);

	}

	private static void createAdjustTransForAdjustedInvoiceLines(RouteDTO pRouteDTO, StopDTO pStopDTO, List<InvoiceDTO> pListInvoice)
	{
		// A null or empty invoice list returns at once without touching the database.
		if (pListInvoice == null || pListInvoice.size() == 0)
		{
			return;
		}
		for (InvoiceDTO invoiceDTO : pListInvoice)
		{
			for (InvoiceLineDTO invoiceLineDTO : invoiceDTO.getInvoiceLinesArray()) {
				// A line is skipped only when the adjusted amount, the adjusted delivered quantity
				// and the adjusted quantity are all zero; any one non-zero value produces a
				// transaction.
				if(invoiceLineDTO.getAdjAmt() == 0 && invoiceLineDTO.getAdjDelQty() == 0 && invoiceLineDTO.getAdjQty() == 0) {
					continue;
				}
				// Example: adjAmt 4.5 gives type 702, and adjAmt -2 gives 701. A line with adjAmt
				// 0 but adjQty 3 passes the filter above and gets 701, because 0 is not greater
				// than 0.
				TransactionDTO tmp_adjTransaction = new TransactionDTO();
				// Generic slots carry the values: long1 holds the adjusted quantity, long2 the
				// adjusted delivered quantity, double1 the adjusted amount and double2 the over
				// amount.
				tmp_adjTransaction.setLong1((long) invoiceLineDTO.getAdjQty());
				tmp_adjTransaction.setLong2((long) invoiceLineDTO.getAdjDelQty());
				tmp_adjTransaction.setDouble1(invoiceLineDTO.getAdjAmt());
				tmp_adjTransaction.setDouble2(invoiceLineDTO.getOverAmt());
				if(RouteAssistantApp.hasModule("VERTEXTAX")) {
					// Example: adjAmt 10, prebilledAmt 5 and taxPercentage 0.08 give (10 + 5) ×
					// 0.08 = 1.2, rounded to the app's number of amount decimals; the line's total
					// tax goes into double7.
					tmp_adjTransaction.setDouble6(Utils.round(
							(invoiceLineDTO.getAdjAmt() + invoiceLineDTO
									.getPrebilledAmt()) * invoiceLineDTO.getTaxPercentage(),
							RouteAssistantApp.getNoOfAmountDecimals()));
					tmp_adjTransaction.setDouble7(invoiceLineDTO.getTotalTax());
				}
				/* common transaction data */
				tmp_adjTransaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
				// The reason code is looked up by the line's adjustment reason id in the local
				// table.
				tmp_adjTransaction.setReasonCodeDTO(DatabaseHelper.getInstance()
						.getAdjustmentReasonDBManager().queryForId(invoiceLineDTO.getAdjReason_id()));
				/* invoice */
				tmp_adjTransaction.setInvoiceLineDTO(invoiceLineDTO);
				// The transaction keeps both the local object references and the server-side
				// original ids for the line, invoice, stop and route.
				tmp_adjTransaction.setInvoiceLineID(invoiceLineDTO.getOriginal_id());
				tmp_adjTransaction.setInvoiceDTO(invoiceDTO);
				tmp_adjTransaction.setInvoiceID(invoiceDTO.getOriginal_id());
				/* stop */
				tmp_adjTransaction.setStopDto(pStopDTO);
				tmp_adjTransaction.setStopID(pStopDTO.getOriginal_id());
				/* route */
				tmp_adjTransaction.setRouteDto(pRouteDTO);
				tmp_adjTransaction.setRouteID(pRouteDTO.getOriginalRouteID());
				/* database boilerplate */
				tmp_adjTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
				// The device record is looked up by the current mobile device id.
				tmp_adjTransaction.setMobileDeviceData(DatabaseHelper.getInstance()
						.getMobileDeviceDataDbManager()
						.queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
				// The creation timestamp, like longDate1, is the device's local time.
				tmp_adjTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
				// 702: positive adjustment collected on delivery, 701: refund on delivery
				tmp_adjTransaction.setType((tmp_adjTransaction.getDouble1() > 0.d) ?
						702
						: 701);
				// Each adjustment transaction is stored with status -1.
				tmp_adjTransaction.setStatus(-1);

				// A fresh TransactionDTO is built for every adjusted line, so each qualifying line
				// produces its own row.
				Dao.CreateOrUpdateStatus tmp_status = DatabaseHelper.getInstance().getTransactionDBManager()
						.createOrUpdate(tmp_adjTransaction);
				if(tmp_status != null)
					tmp_status.getNumLinesChanged();
			}
		}
	}


	public String getChargeForLoss() {
		return chargeForLoss;
	}

	public void setChargeForLoss(String chargeForLoss) {
		this.chargeForLoss = chargeForLoss;
	}

	public int getLossChargeTaxType() {
		return lossChargeTaxType;
	}

	public void setLossChargeTaxType(int lossChargeTaxType) {
		this.lossChargeTaxType = lossChargeTaxType;
	}

	public boolean isFullPaymentOnDelivery() {
		return fullPaymentOnDelivery;
	}

	public void setFullPaymentOnDelivery(boolean fullPaymentOnDelivery) {
		this.fullPaymentOnDelivery = fullPaymentOnDelivery;
	}

	public boolean isConfirmPODMsg() {
		return confirmPODMsg;
	}

	public void setConfirmPODMsg(boolean confirmPODMsg) {
		this.confirmPODMsg = confirmPODMsg;
	}

	/**
	 * @return the changedStopNr
	 */
	public boolean isChangedStopNr() {
		// Not persisted, so the value is only meaningful on the same in-memory instance.
		return changedStopNr;
	}

	/**
	 * @param changedStopNr the changedStopNr to set
	 */
	public void setChangedStopNr(boolean changedStopNr) {
		this.changedStopNr = changedStopNr;
	}

	/**
	 * @return the zeroStop
	 */
	public boolean isZeroStop() {
		// Not persisted; it reads false on any stop re-read from the database.
		return zeroStop;
	}

	/**
	 * @param zeroStop the zeroStop to set
	 */
	public void setZeroStop(boolean zeroStop) {
		this.zeroStop = zeroStop;
	}

	public long getNextCreditCardPayment() {
		return nextCreditCardPayment;
	}

	public void setNextCreditCardPayment(long nextCreditCardPayment) {
		this.nextCreditCardPayment = nextCreditCardPayment;
	}

	public boolean isBlockUndeliverable() {
		return blockUndeliverable;
	}

	public void setBlockUndeliverable(boolean blockUndeliverable) {
		this.blockUndeliverable = blockUndeliverable;
	}

	/**
	 * Payload-side soil ticket lines received under STLL, kept separate from the persisted
	 * soilTicketLineList collection.
	 */
	public List<SoilTicketLineDTO> getSoilTicketLineListTemp()
	{
		return soilTicketLineListTemp;
	}

	public void setSoilTicketLineListTemp(List<SoilTicketLineDTO> soilTicketLineListTemp)
	{
		this.soilTicketLineListTemp = soilTicketLineListTemp;
	}

}
