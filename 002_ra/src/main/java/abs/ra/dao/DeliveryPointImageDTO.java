/*
 * Stores the images attached to delivery points and keeps the decoded bytes in the table. The SOAP
 * path parses all entries through parseObjectList and then saves them in one batch. The REST path
 * relies on Gson filling deliveryPointIDTemp and imageTemp, which are not columns.
 * saveDeliveryPointImageList turns those two fields into a DeliveryPointDTO reference and a byte
 * array before the batch save. Neither path marks existing rows inactive, unlike the delivery
 * point and department saves.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointImageDBManager;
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

@DatabaseTable(tableName = "DeliveryPointImageDTO", daoClass = DeliveryPointImageDBManager.class)
public class DeliveryPointImageDTO implements Serializable {

  public static final String COLUMN_ID = "id";
  public static final String COLUMN_DELIVERYPOINTIMAGE_ID = "deliveryPointImage_id";
  public static final String COLUMN_DELIVERYPOINT_ID = "deliveryPoint_id";
  public static final String COLUMN_DELIVERYPOINTIMAGE_NAME = "deliveryPointImageName";
  private static final String COLUMN_DELIVERYPOINTIMAGE_DESC = "deliveryPointImageDesc";
  private static final String COLUMN_DELIVERYPOINTIMAGE = "deliveryPointImage";
  private static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

  /**
   * The database generates this key, so the server's image ID lives in a separate column.
   */
  @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true, columnName = COLUMN_ID)
  private long id;

  @SerializedName("DPI")
  @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_DELIVERYPOINTIMAGE_ID)
  private long deliveryPointImageId;

  /**
   * Holds the delivery point ID from the "DP" key until the save step turns it into the
   * deliveryPoint reference.
   */
  @SerializedName("DP")
  private long deliveryPointIDTemp;

  /**
   * uniqueCombo on this field and on imageName allows each image name only once per delivery
   * point. Deleting that point cascades to its images.
   */
  @DatabaseField(columnName = COLUMN_DELIVERYPOINT_ID, canBeNull = false,
                 columnDefinition = "long references DeliveryPointDTO(id) on delete cascade",
                 foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
  private DeliveryPointDTO deliveryPoint;

  @SerializedName("IN")
  @DatabaseField(dataType = DataType.STRING, width = 40, canBeNull = false, columnName = COLUMN_DELIVERYPOINTIMAGE_NAME, uniqueCombo = true)
  private String imageName;

  @SerializedName("DE")
  @DatabaseField(dataType = DataType.STRING, width = 60, columnName = COLUMN_DELIVERYPOINTIMAGE_DESC)
  private String description;

  /**
   * Holds the Base64 text from the "IM" key. The image column cannot be null, so this text must
   * decode to a non-null array before saving.
   */
  @SerializedName("IM")
  private String imageTemp;

  @DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = COLUMN_DELIVERYPOINTIMAGE, canBeNull = false)
  private byte[] image;

  @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false,
                 columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",
                 foreign = true, foreignAutoRefresh = true)
  private MobileDeviceDataDTO mobileDeviceData;

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public long getDeliveryPointImageId() {
    return deliveryPointImageId;
  }

  public void setDeliveryPointImageId(long deliveryPointImageId) {
    this.deliveryPointImageId = deliveryPointImageId;
  }

  public DeliveryPointDTO getDeliveryPoint() {
    return deliveryPoint;
  }

  public void setDeliveryPoint(DeliveryPointDTO deliveryPoint) {
    this.deliveryPoint = deliveryPoint;
  }

  public String getImageName() {
    return imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public byte[] getImage() {
    return image;
  }

  public void setImage(byte[] image) {
    this.image = image;
  }

  public MobileDeviceDataDTO getMobileDeviceData() {
    return mobileDeviceData;
  }

  public void setMobileDeviceData(MobileDeviceDataDTO data) {
    this.mobileDeviceData = data;
  }

  /**
   * Parsing finishes before anything is written, so an exception while parsing leaves the table
   * unchanged.
   */
  public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO parentData) {

    List<DeliveryPointImageDTO> deliveryPointImageList = parseObjectList(response, parentData);
    DatabaseHelper.getInstance().getDeliveryPointImageDBManager().createOrUpdateListOfRecordsInBatch(deliveryPointImageList);
  }

  public static List<DeliveryPointImageDTO> parseObjectList(SoapObject response, MobileDeviceDataDTO parentData) {
    SoapObject deliveryPointImageList = (SoapObject) response.getProperty("deliveryPointImageList");

    List<DeliveryPointImageDTO> list = new ArrayList<>();

    for (int i = 0; i < deliveryPointImageList.getPropertyCount(); i++) {

      SoapObject object = (SoapObject) deliveryPointImageList.getProperty(i);

      DeliveryPointImageDTO dto = new DeliveryPointImageDTO();
      dto.setDeliveryPointImageId(Utils.safelyParseLongAttr(object, "DPI"));
      // The reference carries only the point's key; the stored column takes just that id.
      dto.setDeliveryPoint(new DeliveryPointDTO(Utils.safelyParseLongAttr(object, "DP")));
      dto.setImageName(Utils.safelyParseStringAttr(object, "IN"));
      dto.setDescription(Utils.safelyParseStringAttr(object, "DE"));
      // Decodes the Base64 "IM" attribute here, so the list holds raw bytes and no text.
      dto.setImage(Utils.decodedeBase64(
          Utils.safelyParseStringAttr(object, "IM")));
      dto.setMobileDeviceData(parentData);

      list.add(dto);
    }
    return list;
  }
  
  /**
   * When isEmptyList reports the list as empty, nothing is written. Otherwise each image gets its
   * point reference, its decoded bytes and its parent before one batch save.
   */
  public static void saveDeliveryPointImageList(MobileDeviceRestDataDTO tempRo){
    List<DeliveryPointImageDTO> deliveryPointImageList = tempRo.getDeliveryPointImageList();
    if (!Utils.isEmptyList(deliveryPointImageList)) {
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": Start saving delivery point image list");
      for (DeliveryPointImageDTO dpi : deliveryPointImageList) {
        // Reads the Gson-only field directly; a point ID left at 0 produces a reference with key
        // 0.
        dpi.setDeliveryPoint(new DeliveryPointDTO(dpi.deliveryPointIDTemp));
        dpi.setImage(Utils.decodedeBase64(dpi.imageTemp));
        dpi.setMobileDeviceData(tempRo);
      }
      DatabaseHelper.getInstance().getDeliveryPointImageDBManager().createOrUpdateListOfRecordsInBatch(deliveryPointImageList);
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": End saving delivery point image list");
    }
  }
}
