/*
 * Maps one line of a work order, for ORMLite and Gson, and writes the lines of a given work order.
 * Each line is a product in a size and finishing method, with ordered, cancelled and filled
 * quantities. WorkOrderDTO calls getDTOFromSoap or saveWorkOrderLineList after it has stored the
 * parent order, and passes that order in. Both methods point every line at the parent and copy the
 * parent's mobile device data onto it. The SOAP path writes each line as soon as it is parsed; the
 * JSON path first fills the references of all lines and then writes them in one batch.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WorkOrderLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Rows go to the WorkOrderLineDTO table through the WorkOrderLineDBManager DAO that DatabaseHelper
 * hands out.
 */
@DatabaseTable(tableName = "WorkOrderLineDTO", daoClass = WorkOrderLineDBManager.class)
public class WorkOrderLineDTO implements Serializable {

	public static final String COLUMN_WORKORDER_ID = "workOrder_id";
	public static final String COLUMN_PRODUCT_ID = "product_id";
	public static final String COLUMN_SIZE_ID = "size_id";
	public static final String COLUMN_FINISHINGMETHOD_ID = "finishingMethod_id";
	public static final String COLUMN_QTY_ORDERED = "qtyOrdered";
	public static final String COLUMN_QTY_CANCELLED = "qtyCancelled";
	public static final String COLUMN_QTY_FILLED = "qtyFilled";
	public static final String COLUMN_REASONCODE_ID = "reasoncode_id";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

	/**
	 * The id is taken from the server and is not generated, so writing a line whose id is already
	 * stored updates that row in place.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false, generatedId = false)
	@SerializedName(value = "ID")
	private long id;

	/**
	 * These Temp ids are not columns. Gson fills them from the JSON keys, and
	 * saveWorkOrderLineList turns the product, size, finishing method and reason code ids into
	 * foreign objects.
	 */
	@SerializedName(value = "WI")
	private long workOderIDTemp;

	@SerializedName(value = "PI")
	private long productIDTemp;

	@SerializedName(value = "SI")
	private long sizeIDTemp;

	@SerializedName(value = "FI")
	private long finishingMethodIDTemp;

	@SerializedName(value = "RC")
	private long reasonCodeIDTemp;

	/**
	 * Each foreign field stores only the id of the referenced row. foreignAutoRefresh makes
	 * ORMLite load the referenced row when a line is read, and the column definition declares that
	 * deleting that row deletes the line.
	 */
	@DatabaseField(columnName = COLUMN_WORKORDER_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "WorkOrderDTO(id) on delete cascade")
	private WorkOrderDTO workOrder;

	@DatabaseField(columnName = COLUMN_PRODUCT_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "ProductDTO(id) on delete cascade")
	private ProductDTO product;

	@DatabaseField(columnName = COLUMN_SIZE_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "SizeDTO(id) on delete cascade")
	private SizeDTO size;

	@DatabaseField(columnName = COLUMN_FINISHINGMETHOD_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "FinishingMethodDTO(id) on delete cascade")
	private FinishingMethodDTO finishingMethod;

	/**
	 * Quantities are counts held as long; the SOAP path parses them as ints and widens them.
	 */
	@DatabaseField(columnName = COLUMN_QTY_ORDERED, canBeNull = false, dataType = DataType.LONG)
	@SerializedName(value = "MI")
	private long qtyOrdered;

	@DatabaseField(columnName = COLUMN_QTY_CANCELLED, canBeNull = false, dataType = DataType.LONG)
	@SerializedName(value = "CI")
	private long qtyCancelled;

	/**
	 * In JSON the filled quantity arrives under the key WO.
	 */
	@DatabaseField(columnName = COLUMN_QTY_FILLED, canBeNull = false, dataType = DataType.LONG)
	@SerializedName(value = "WO")
	private long qtyFilled;

	@DatabaseField(columnName = COLUMN_REASONCODE_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "ReasonCodeDTO(id) on delete cascade")
	private ReasonCodeDTO reasonCode;

	/**
	 * The field name ends in _id but holds the whole MobileDeviceDataDTO, and its getter and
	 * setter keep that name.
	 */
	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnDefinition = "long references " + "MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData_id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public WorkOrderDTO getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrderDTO workOrder) {
		this.workOrder = workOrder;
	}

	public ProductDTO getProduct() {
		return product;
	}

	public void setProduct(ProductDTO product) {
		this.product = product;
	}

	public SizeDTO getSize() {
		return size;
	}

	public void setSize(SizeDTO size) {
		this.size = size;
	}

	public FinishingMethodDTO getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethodDTO finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public long getQtyOrdered() {
		return qtyOrdered;
	}

	public void setQtyOrdered(long qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public long getQtyCancelled() {
		return qtyCancelled;
	}

	public void setQtyCancelled(long qtyCancelled) {
		this.qtyCancelled = qtyCancelled;
	}

	public long getQtyFilled() {
		return qtyFilled;
	}

	public void setQtyFilled(long qtyFilled) {
		this.qtyFilled = qtyFilled;
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	public MobileDeviceDataDTO getMobileDeviceData_id() {
		return mobileDeviceData_id;
	}

	public void setMobileDeviceData_id(MobileDeviceDataDTO mobileDeviceData_id) {
		this.mobileDeviceData_id = mobileDeviceData_id;
	}

	/**
	 * The open quantity is ordered minus filled; cancelled units are not subtracted. An order of 5
	 * with 2 filled and 1 cancelled gives 3, and the result is negative when more was filled than
	 * ordered.
	 */
	public long getQtyToDo() {
		return (getQtyOrdered() - getQtyFilled());
	}

	/**
	 * Expects workOrderSoapObject to have a workOrderLineList property, which WorkOrderDTO checks
	 * before calling; each child of that list is cast to SoapObject. The PI, SI, FI and RC ids
	 * become new objects that hold only the id, and only that id is written to the foreign
	 * columns.
	 */
	public static void getDTOFromSoap(SoapObject workOrderSoapObject, WorkOrderDTO workOrderDto) {

		SoapObject workOrderLineSoapList = (SoapObject) workOrderSoapObject.getProperty("workOrderLineList");

		for (int j = 0; j < workOrderLineSoapList.getPropertyCount(); j++) {

			SoapObject workLineOrderSoapObj = (SoapObject) workOrderLineSoapList.getProperty(j);
			WorkOrderLineDTO workOrderLineDto = new WorkOrderLineDTO();
			workOrderLineDto.setId(Utils.safelyParseLongAttr(workLineOrderSoapObj, "ID"));
			workOrderLineDto.setWorkOrder(workOrderDto);
			workOrderLineDto.setProduct(new ProductDTO(Utils.safelyParseLongAttr(workLineOrderSoapObj, "PI")));
			workOrderLineDto.setSize(new SizeDTO(Utils.safelyParseLongAttr(workLineOrderSoapObj, "SI")));
			workOrderLineDto.setFinishingMethod(new FinishingMethodDTO(Utils.safelyParseLongAttr(workLineOrderSoapObj, "FI")));
			workOrderLineDto.setReasonCode(new ReasonCodeDTO(Utils.safelyParseLongAttr(workLineOrderSoapObj, "RC")));

			// MI, CI and WO carry the ordered, cancelled and filled quantities, which are read
			// with the int parser.
			workOrderLineDto.setQtyOrdered(Utils.safelyParseIntAttr(workLineOrderSoapObj, "MI"));
			workOrderLineDto.setQtyCancelled(Utils.safelyParseIntAttr(workLineOrderSoapObj, "CI"));
			workOrderLineDto.setQtyFilled(Utils.safelyParseIntAttr(workLineOrderSoapObj, "WO"));

			// Lines take the parent order's mobile device data, so the parent's value must be set
			// before this method runs.
			workOrderLineDto.setMobileDeviceData_id(workOrderDto.getMobileDeviceData());

			// Each line is written as soon as it is parsed, with one createOrUpdate per line.
			DatabaseHelper.getInstance().getWorkOrderLineDBManager().createOrUpdate(workOrderLineDto);
		}
	}

	/**
	 * Stores lines from JSON. They come from the order's Gson-filled list, and when
	 * Utils.isEmptyList reports that list empty, nothing is written.
	 */
	public static void saveWorkOrderLineList(WorkOrderDTO workOrderDto) {
		List<WorkOrderLineDTO> workOrderLineList = workOrderDto.getWorkOrderLineList();

		if (!Utils.isEmptyList(workOrderLineList)) {
			for (WorkOrderLineDTO workOrderLineDto : workOrderLineList) {
				workOrderLineDto.setWorkOrder(workOrderDto);
				workOrderLineDto.setProduct(new ProductDTO(workOrderLineDto.productIDTemp));
				workOrderLineDto.setSize(new SizeDTO(workOrderLineDto.sizeIDTemp));
				workOrderLineDto.setFinishingMethod(new FinishingMethodDTO(workOrderLineDto.finishingMethodIDTemp));
				workOrderLineDto.setReasonCode(new ReasonCodeDTO(workOrderLineDto.reasonCodeIDTemp));

				workOrderLineDto.setMobileDeviceData_id(workOrderDto.getMobileDeviceData());
			}
			// The batch write runs once, after the loop, so every line already carries its parent
			// and its foreign objects when the whole list is written together.
			DatabaseHelper.getInstance().getWorkOrderLineDBManager().createOrUpdateListOfRecordsInBatch(workOrderLineList);
		}
	}
}
