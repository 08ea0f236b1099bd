/*
 * Maps a customer's department to an ORMLite table and to short Gson keys, and keeps it current
 * from SOAP or REST data in the same way as the delivery points. getDTOFromSoap saves each SOAP
 * entry with createOrUpdate. saveDepartmentList first marks every stored row inactive and then
 * saves the REST list in one batch with the parent attached. equals and hashCode use the id,
 * number and description together, while compareTo orders by department number alone.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DepartmentDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "DepartmentDTO", daoClass = DepartmentDBManager.class)
public class DepartmentDTO implements Comparable<DepartmentDTO>, Serializable {

  public static final String COLUMN_CUSTOMER_ID = "customer_id";
  public static final String COLUMN_DEPARTMENT_DESCRIPTION = "departmentDescription";
  public static final String COLUMN_SERVICE_DAYS = "serviceDays";
  public static final String COLUMN_DEPARTMENT_ACTIVEYN = "activeYn";
  public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

  /**
   * With no columnName, ORMLite names this key column "id" and departmentNumber's column after its
   * field. The key comes from the server, not the database.
   */
  @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = false, id = true)
  @SerializedName("ID")
  private long id;

  @DatabaseField(dataType = DataType.LONG, index = false, canBeNull = false, columnName = COLUMN_CUSTOMER_ID)
  @SerializedName("CU")
  private long customer_id;

  @DatabaseField(dataType = DataType.LONG, canBeNull = false)
  @SerializedName("NR")
  private long departmentNumber;

  @DatabaseField(dataType = DataType.STRING, width = 40, canBeNull = false, columnName = COLUMN_DEPARTMENT_DESCRIPTION)
  @SerializedName("DE")
  private String departmentDescription;

  @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false, columnName = COLUMN_DEPARTMENT_ACTIVEYN)
  @SerializedName("AC")
  private boolean activeYn;

  /**
   * The width of 7 limits the stored text, and the SOAP path reads it with parseStringAttr where
   * the other attributes use the safelyParse helpers.
   */
  @DatabaseField(dataType = DataType.STRING, width = 7, canBeNull = false, columnName = COLUMN_SERVICE_DAYS)
  @SerializedName("RD")
  private String serviceDays;

  @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false,
                 columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",
                 foreign = true, foreignAutoRefresh = true)
  private MobileDeviceDataDTO mobileDeviceData;

  /**
   * ORMLite needs this constructor; the -1 key marks an object whose ID has not been assigned yet.
   */
  public DepartmentDTO() {
    this(-1);
  }

  public DepartmentDTO(long id) {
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

  public long getDepartmentNumber() {
    return departmentNumber;
  }

  public void setDepartmentNumber(long departmentNumber) {
    this.departmentNumber = departmentNumber;
  }

  public String getDepartmentDescription() {
    return departmentDescription;
  }

  public void setDepartmentDescription(String departmentDescription) {
    this.departmentDescription = departmentDescription;
  }

  public boolean isActiveYn() {
    return activeYn;
  }

  public void setActiveYn(boolean activeYn) {
    this.activeYn = activeYn;
  }

  public String getServiceDays() {
    return serviceDays;
  }

  public void setServiceDays(String serviceDays) {
    this.serviceDays = serviceDays;
  }

  public MobileDeviceDataDTO getMobileDeviceData() {
    return mobileDeviceData;
  }

  public void setMobileDeviceData(MobileDeviceDataDTO data) {
    this.mobileDeviceData = data;
  }

  /**
   * Each child of "departmentList" is read into a new department and saved at once, so a repeated
   * ID overwrites the earlier row. A failure partway leaves the rows before it saved.
   */
  public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO parentData) throws Exception {

    SoapObject departmentList = (SoapObject) response.getProperty("departmentList");

    for (int i = 0; i < departmentList.getPropertyCount(); i++) {

      SoapObject object = (SoapObject) departmentList.getProperty(i);

      DepartmentDTO dto = new DepartmentDTO();
      dto.setId(Utils.safelyParseLongAttr(object, "ID"));
      dto.setCustomer_id(Utils.safelyParseLongAttr(object, "CU"));
      dto.setDepartmentNumber(Utils.safelyParseLongAttr(object, "NR"));
      dto.setDepartmentDescription(Utils.safelyParseStringAttr(object, "DE"));
      dto.setActiveYn(
          Utils.safelyParseBooleanAttr(object, "AC"));
      dto.setServiceDays(
          Utils.parseStringAttr(object, "RD"));
      dto.setMobileDeviceData(parentData);

      DatabaseHelper.getInstance().getDepartmentDBMgr().createOrUpdate(dto);
    }
  }

  @Override
  public String toString() {
    return getDepartmentDescription();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj instanceof DepartmentDTO) {
      DepartmentDTO dto = (DepartmentDTO) obj;
      // Calls equals on the other object's description, so that description must be non-null. For
      // example, id 3, number 10 and description "Kitchen" on both objects gives true.
      return ((dto.getId() == this.id)
              && (dto.getDepartmentNumber() == this.departmentNumber)
              && dto.getDepartmentDescription().equals(this.getDepartmentDescription()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal departments hash alike, and
    // Objects.hash accepts a null description.
    return Objects.hash(this.id, this.departmentNumber, this.departmentDescription);
  }

  @Override
  public int compareTo(DepartmentDTO rDTO) {

    // Compares numbers as Long values, so number 2 sorts before 10. Two departments with ids 1 and
    // 2 that share number 4 compare as 0 here but are not equal, and a sorted set keeps only one
    // of them.
    return ((Long) this.getDepartmentNumber()).compareTo(rDTO.getDepartmentNumber());
  }
  
  /**
   * inactivateAllRecords runs even when the REST list is empty, so an empty list leaves every
   * stored department inactive. Departments in the list are saved again with their own AC value.
   */
  public static void saveDepartmentList(MobileDeviceRestDataDTO ro) {
    DatabaseHelper.getInstance().getDepartmentDBMgr().inactivateAllRecords();
    List<DepartmentDTO> departmentList = ro.getDepartmentList();
    if (!Utils.isEmptyList(departmentList)) {
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": Start saving department list");
      for (DepartmentDTO dp : departmentList) {
        dp.setMobileDeviceData(ro);
      }
      DatabaseHelper.getInstance().getDepartmentDBMgr().createOrUpdateListOfRecordsInBatch(departmentList);
      RaLog.d(MobileDeviceDataDTO.TAG,
              ABSDateUtils.getLocalDateTime() + ": End saving department list");
    }
  }
}
