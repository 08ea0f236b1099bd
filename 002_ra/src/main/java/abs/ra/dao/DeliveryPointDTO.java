/*
 * Maps a delivery point to an ORMLite table and to short Gson keys, and fills it from two kinds of
 * server payload. getDTOFromSoap walks the SOAP "deliveryPointList" and saves each entry on its
 * own with createOrUpdate. saveDeliveryPointList first calls inactivateAllRecords on the table and
 * then saves the REST list in one batch. Both paths attach the parent MobileDeviceDataDTO before
 * saving, because that column is a non-null foreign key. The status field has no @DatabaseField,
 * so it is not stored and only chooses the text from getStatusDescription.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "DeliveryPointDTO", daoClass = DeliveryPointDBManager.class)
public class DeliveryPointDTO implements Serializable {

  /**
   * The annotations below take their column names from these constants, so changing a value here
   * renames the column they map.
   */
  public static final String COLUMN_DELIVERYPOINT_ID = "id";
  public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
  public static final String COLUMN_CUSTOMER_ID = "customer_id";

  public static final String COLUMN_DELIVERYPOINT_CODE = "deliveryPointCode";
  public static final String COLUMN_DELIVERYPOINT_DESCRIPTION = "deliveryPointDescription";
  public static final String COLUMN_DELIVERYPOINT_ACTIVEYN = "activeYn";

  /**
   * An int field starts at 0, so a new object or a row just loaded is STATUS_TODO until setStatus
   * is called.
   */
  public static final int STATUS_TODO = 0;
  public static final int STATUS_IN_PROGRESS = 1;
  public static final int STATUS_DONE = 2;


  /**
   * The key comes from the server ID rather than from the database, so createOrUpdate finds an
   * existing row by that value and overwrites it.
   */
  @DatabaseField(dataType = DataType.LONG, generatedId = false, id = true, canBeNull = false, columnName = COLUMN_DELIVERYPOINT_ID)
  @SerializedName("ID")
  private long deliveryPointID;

  @DatabaseField(dataType = DataType.LONG, index = false, canBeNull = false, columnName = COLUMN_CUSTOMER_ID)
  @SerializedName("CU")
  private long customerID;

  @DatabaseField(dataType = DataType.STRING, width = 12, canBeNull = false, columnName = COLUMN_DELIVERYPOINT_CODE)
  @SerializedName("CO")
  private String deliveryPointCode;

  @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false, columnName = COLUMN_DELIVERYPOINT_DESCRIPTION)
  @SerializedName("DE")
  private String deliveryPointDescription;

  @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false, columnName = COLUMN_DELIVERYPOINT_ACTIVEYN)
  @SerializedName("AC")
  private boolean activeYN;

  /**
   * The column definition adds ON DELETE CASCADE, so deleting the referenced MobileDeviceDataDTO
   * row also deletes its delivery points. foreignAutoRefresh loads the parent whenever a point is
   * read.
   */
  @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false,
                 columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",
                 foreign = true, foreignAutoRefresh = true
  )
  private MobileDeviceDataDTO mobileDeviceData;

  private int status;

  /**
   * ORMLite builds rows through this no-argument constructor, and the ID stays -1 until a parser
   * or setter assigns the real key.
   */
  public DeliveryPointDTO() {
    this(-1);
  }

  /**
   * Builds an object that holds only its key; DeliveryPointImageDTO uses it as a foreign
   * reference, and there only the id is written.
   */
  public DeliveryPointDTO(long id) {
    this.deliveryPointID = id;
  }

  public long getDeliveryPointID() {
    return deliveryPointID;
  }

  public void setDeliveryPointID(long deliveryPointID) {
    this.deliveryPointID = deliveryPointID;
  }

  public long getCustomerID() {
    return customerID;
  }

  public void setCustomerID(long customerID) {
    this.customerID = customerID;
  }

  public String getDeliveryPointCode() {
    return deliveryPointCode;
  }

  public void setDeliveryPointCode(String deliveryPointCode) {
    this.deliveryPointCode = deliveryPointCode;
  }

  public String getDeliveryPointDescription() {
    return deliveryPointDescription;
  }

  public void setDeliveryPointDescription(String deliveryPointDescription) {
    this.deliveryPointDescription = deliveryPointDescription;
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

  public void setMobileDeviceData(MobileDeviceDataDTO data) {
    this.mobileDeviceData = data;
  }

  /**
   * Reads the ID, CU, CO, DE and AC attributes of each child through the Utils helpers and saves
   * the rows one at a time. A child that is not a SoapObject makes the cast throw, and rows saved
   * before it stay saved. Unlike saveDeliveryPointList, this path marks no existing rows inactive.
   */
  public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO parentData) throws Exception {

    SoapObject deliveryPointList = (SoapObject) response.getProperty("deliveryPointList");

    for (int i = 0; i < deliveryPointList.getPropertyCount(); i++) {

      SoapObject object = (SoapObject) deliveryPointList.getProperty(i);

      DeliveryPointDTO dto = new DeliveryPointDTO();
      dto.setDeliveryPointID(
          Utils.safelyParseLongAttr(object, "ID"));
      dto.setCustomerID(Utils.safelyParseLongAttr(object, "CU"));
      dto.setDeliveryPointCode(
          Utils.safelyParseStringAttr(object, "CO"));
      dto.setDeliveryPointDescription(Utils.safelyParseStringAttr(object, "DE"));
      dto.setActiveYN(Utils.safelyParseBooleanAttr(object, "AC"));
      dto.setMobileDeviceData(parentData);

      // A repeated ID in the list overwrites the row saved earlier for that ID, so the last entry
      // wins.
      DatabaseHelper.getInstance().getDeliveryPointDBManager().createOrUpdate(dto);
    }
  }

  @Override
  public String toString() {
    // Returns the description alone, so this is null when the description was never set.
    return getDeliveryPointDescription();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Values 0, 1 and 2 map to string resources; any other status gives an empty string, not an
   * exception.
   */
  public String getStatusDescription(Context context) {
    switch (status) {
      case STATUS_TODO:
        return context.getResources().getString(R.string.todoUnload);
      case STATUS_IN_PROGRESS:
        return context.getResources().getString(R.string.stopStatusInProgress);
      case STATUS_DONE:
        return context.getResources().getString(R.string.lblDone);
      default:
        return "";
    }
  }
  
  /**
   * inactivateAllRecords runs before the list is checked, so an empty REST list still leaves every
   * stored point inactive. Points present in the list are then saved with their own AC flag. For
   * example, stored points 1 and 2 with only point 2 sent leave point 1 inactive.
   */
  public static void saveDeliveryPointList(MobileDeviceRestDataDTO ro){
    DatabaseHelper.getInstance().getDeliveryPointDBManager().inactivateAllRecords();
    List<DeliveryPointDTO> deliveryPointList = ro.getDeliveryPointList();
    if (!Utils.isEmptyList(deliveryPointList)) {
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": Start saving delivery point list");
      for (DeliveryPointDTO dp : deliveryPointList) {
        // The REST object itself is the parent row, and it must be set before the batch save
        // because the column cannot be null.
        dp.setMobileDeviceData(ro);
      }
      DatabaseHelper.getInstance().getDeliveryPointDBManager().createOrUpdateListOfRecordsInBatch(deliveryPointList);
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": End saving delivery point list");
    }
  }
}
