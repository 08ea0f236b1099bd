/*
 * Holds the device, user and plant record that ORMLite stores in the MobileDeviceDataDTO table and
 * Gson maps by short keys, and turns a SOAP download response into that record plus many related
 * tables. getDTOFromSoap reads the error code and stops early unless it is OK or ERR_ROUTE_002. It
 * then checks the server version and saves this record and the configuration list. Only for OK
 * does it go on to refresh each downloaded list in a fixed sequence, clearing or inactivating its
 * table and handing the response to the matching DTO parser. The static latestRoutesDownloaded
 * list is shared by all callers and reset when routes are downloaded.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MobileDeviceDataDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * User information.
 */
@DatabaseTable(daoClass = MobileDeviceDataDBManager.class, tableName = "MobileDeviceDataDTO")
public class MobileDeviceDataDTO implements Serializable {
  /**
   * Class name used as the log tag for every RaLog call in getDTOFromSoap.
   */
  public static final String TAG = MobileDeviceDataDTO.class.getName();
  /**
   * Static, so one list is shared by the whole process. getDTOFromSoap replaces it with a new
   * empty list just before it walks a routeList, and callers read it through
   * getLatestRoutesDownloaded.
   */
  private static List<RouteDownloadedDTO> latestRoutesDownloaded;
  /**
   * Column names are kept as constants so the annotations below and any query by column use the
   * same strings.
   */
  public static final String COLUMN_NAME_ID = "id";
  public static final String COLUMN_NAME_MOBILEDEVICE_CODE = "mobileDeviceCode";
  public static final String COLUMN_NAME_USER_NAME = "userName";
  public static final String COLUMN_NAME_PLANT_CODE = "plantCode";

  /**
   * Primary key assigned by the app, not generated by the database. getDTOFromSoap reuses the
   * stored record's id when one exists, so createOrUpdate replaces that row instead of adding a
   * second one. Gson maps it to MBID.
   */
  @DatabaseField(columnName = COLUMN_NAME_ID, canBeNull = false, dataType = DataType.LONG, id = true)
  @SerializedName("MBID")
  private long id;

  /**
   * Gson key UN. getDTOFromSoap fills it from the app's current user name rather than from the
   * response.
   */
  @SerializedName("UN")
  @DatabaseField(columnName = COLUMN_NAME_USER_NAME, canBeNull = false, dataType = DataType.STRING,
      width = 30)
  private String userName;

  /**
   * Has no SerializedName, so Gson uses the field name. It is filled from the app's current
   * password, not from the response.
   */
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String password;

  /**
   * Gson key SUID, read from the response's SUID attribute.
   */
  @SerializedName("SUID")
  @DatabaseField(canBeNull = false, dataType = DataType.LONG)
  private long systemUserID;

  /**
   * Gson key ABSV. This is the server version string whose numeric form decides the lastTimestamp
   * format in getDTOFromSoap.
   */
  @SerializedName("ABSV")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String abssoluteVersion;

  /**
   * Plant name, address, city and state come from the PN, PA, PCI and PS attributes of the
   * response.
   */
  @SerializedName("PN")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String plantName;

  @SerializedName("PA")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String plantAddress;

  @SerializedName("PCI")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String plantCity;

  @SerializedName("PS")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String plantState;

  /**
   * getDTOFromSoap sets this to the fixed string RouteAssistantAndroid.
   */
  @SerializedName("APPN")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String appName;

  /**
   * Taken from the running application through RouteAssistantApp.retrieveApplicationVersion, not
   * from the response.
   */
  @SerializedName("APPV")
  @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
  private String appVersion;

  /**
   * The only nullable text column. getDTOFromSoap copies the response's EC value here, or replaces
   * it with ERR_SRV_VERSION when the server version fails the compatibility check. OK and
   * ERR_ROUTE_002 are the two values that let the record be saved.
   */
  @SerializedName("EC")
  @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 10)
  private String errorCode;

  /**
   * ORMLite fills foreign collections from child rows, and they are transient so Java
   * serialization and Gson skip them. routes and configList get empty collections through
   * assignEmptyForeignCollection before their children are parsed.
   */
  @ForeignCollectionField
  private transient ForeignCollection<RouteDTO> routes;

  @ForeignCollectionField
  private transient ForeignCollection<ConfigurationDTO> configList;

  @ForeignCollectionField
  private transient ForeignCollection<ReasonCodeDTO> adjustmentReasonList;

  /**
   * A primitive long, so it holds 0 until getDTOFromSoap sets it from the clock in one of two
   * formats chosen by server version.
   */
  @SerializedName("LT")
  @DatabaseField(canBeNull = true, dataType = DataType.LONG)
  private long lastTimestamp;

  /**
   * Gson key MDC, filled from the device preferences' PDA code.
   */
  @SerializedName("MDC")
  @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICE_CODE, canBeNull = false, dataType = DataType.STRING,
      width = 30)
  private String mobileDeviceCode;

  /**
   * Gson key PC, at most 6 characters in the column, filled from the device preferences' plant
   * code.
   */
  @SerializedName("PC")
  @DatabaseField(columnName = COLUMN_NAME_PLANT_CODE, canBeNull = false, dataType = DataType.STRING,
      width = 6)
  private String plantCode;

  /**
   * Sets only the key; every other field keeps its Java default until set.
   */
  public MobileDeviceDataDTO(long id) {
    this.id = id;
  }

  /**
   * Uses -1 as the id of a record not yet tied to a stored row; ORMLite needs a no-argument
   * constructor to build the rows it reads. The early error returns in getDTOFromSoap happen
   * before an id is chosen, so they leave it at -1.
   */
  public MobileDeviceDataDTO() {
    this(-1L);
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public long getId() {
	return id;
  }

  /**
   * createOrUpdate matches rows by this key, so changing it after the record is stored makes the
   * next save target a different row.
   */
  public void setId(long id) {
	this.id = id;
  }

  public long getSystemUserID() {
    return systemUserID;
  }

  public void setSystemUserID(long systemUserID) {
    this.systemUserID = systemUserID;
  }

  public String getAbssoluteVersion() {
    return abssoluteVersion;
  }

  public void setAbssoluteVersion(String abssoluteVersion) {
    this.abssoluteVersion = abssoluteVersion;
  }

  public String getPlantName() {
    return plantName;
  }

  public void setPlantName(String plantName) {
    this.plantName = plantName;
  }

  public String getPlantAddress() {
    return plantAddress;
  }

  public void setPlantAddress(String plantAddress) {
    this.plantAddress = plantAddress;
  }

  public String getPlantCity() {
    return plantCity;
  }

  public void setPlantCity(String plantCity) {
    this.plantCity = plantCity;
  }

  public String getPlantState() {
    return plantState;
  }

  public void setPlantState(String plantState) {
    this.plantState = plantState;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  /**
   * Null unless ORMLite has loaded this record from the database, assignEmptyForeignCollection has
   * given it a collection, or the setter was called.
   */
  public ForeignCollection<RouteDTO> getRoutes() {
    return routes;
  }

  public void setRoutes(ForeignCollection<RouteDTO> routes) {
    this.routes = routes;
  }

  public ForeignCollection<ConfigurationDTO> getConfigList() {
    return configList;
  }

  public void setConfigList(ForeignCollection<ConfigurationDTO> configList) {
    this.configList = configList;
  }

  public ForeignCollection<ReasonCodeDTO> getAdjustmentReasonList() {
    return adjustmentReasonList;
  }

  public void setAdjustmentReasonList(ForeignCollection<ReasonCodeDTO> adjustmentReasonList) {
    this.adjustmentReasonList = adjustmentReasonList;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public long getLastTimestamp() {
    return lastTimestamp;
  }

  public void setLastTimestamp(long lastTimestamp) {
    this.lastTimestamp = lastTimestamp;
  }

  public String getMobileDeviceCode() {
    return mobileDeviceCode;
  }

  public void setMobileDeviceCode(String mobileDeviceCode) {
    this.mobileDeviceCode = mobileDeviceCode;
  }

  public String getPlantCode() {
    return plantCode;
  }

  public void setPlantCode(String plantCode) {
    this.plantCode = plantCode;
  }

  /**
   * Gets MobileDeviceDataDTO object from SoapOject.
   *
   * @param soapParent soapParent SoapObject
   * @param propName   property name
   * @param ctx        context
   * @return user info
   * @throws Exception a generic exception is thrown
   */
  public static MobileDeviceDataDTO getDTOFromSoap(SoapObject soapParent, String propName,
      Context ctx) throws Exception {

    // Stays null when the parent has no property named propName, and the caller gets that null
    // back.
    MobileDeviceDataDTO dto = null;
    if (soapParent.hasProperty(propName)) {

      // The named property is cast to SoapObject. Any other type there throws ClassCastException
      // out of this method, which declares throws Exception.
      SoapObject soapUserInfo = (SoapObject) soapParent.getProperty(propName);
      dto = new MobileDeviceDataDTO();
      // The error code is read and stored before anything else, so every non-null result carries
      // either the server's code or the local version error.
      String errorCode = Utils.safelyParseStringAttr(soapUserInfo, "EC");
      dto.setErrorCode(errorCode);
      // Captured before any table is touched, so the list reflects routes settled before this
      // download. It is used near the end to inactivate wearers and wearer inventory of those
      // routes.
      List<Long> allSettledRoutesIDList = DatabaseHelper.getInstance()
          .getTransactionDBManager().getAllSettledRoutesIDList();

      // Only OK and ERR_ROUTE_002 continue. For example, a response whose EC holds any other value
      // returns at once with only errorCode set and the id still -1, and nothing is written to the
      // database.
      if (errorCode.equals("ERR_ROUTE_002") || errorCode.equals("OK")) {
        String abssoluteVersion = Utils.safelyParseStringAttr(soapUserInfo, "ABSV");
        // The version check runs before any write. An incompatible server leaves the stored data
        // as it was, and the caller sees ERR_SRV_VERSION instead of the server's code.
        if (!RouteAssistantApp.isABSSoluteVersionCompatible(abssoluteVersion)) {
          dto.setErrorCode("ERR_SRV_VERSION");
          return dto;
        }

        // Reusing the stored record's id keeps a single device row. Only a download with no stored
        // record takes the server's MBID, and it also publishes that ID as the app's current
        // mobile device ID.
        MobileDeviceDataDTO mdd =
            DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
        // Check if exist mobile device data and if no exist then assign mobile device ID
        if (mdd != null) {
          dto.setId(mdd.getId());
        } else {
          long mobileDeviceID = Utils.safelyParseLongAttr(soapUserInfo, "MBID");
          dto.setId(mobileDeviceID);
          RouteAssistantApp.setCurrentMobileDeviceID(mobileDeviceID);
        }

        // SUID is parsed twice: once into the app-wide current system user and once into this
        // record.
        RouteAssistantApp.setCurrentSystemUserID(Utils.safelyParseLongAttr(soapUserInfo, "SUID"));
        // User name, password, device code and plant code come from the app's session and
        // preferences, not from the response.
        dto.setUserName(RouteAssistantApp.getCurrentUserName());

        dto.setPassword(RouteAssistantApp.getCurrentPassword());
        dto.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());

        dto.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());

        dto.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(ctx));
        dto.setAppName("RouteAssistantAndroid");

        dto.setSystemUserID(Utils.safelyParseLongAttr(soapUserInfo, "SUID"));
        dto.setPlantName(Utils.safelyParseStringAttr(soapUserInfo, "PN"));
        dto.setPlantAddress(Utils.safelyParseStringAttr(soapUserInfo, "PA"));
        dto.setPlantCity(Utils.safelyParseStringAttr(soapUserInfo, "PCI"));
        dto.setPlantState(Utils.safelyParseStringAttr(soapUserInfo, "PS"));
        dto.setAbssoluteVersion(Utils.safelyParseStringAttr(soapUserInfo, "ABSV"));
        // The parsed server version is compared with 90404. A value at or above it stamps
        // lastTimestamp with ABSDateUtils.getLocalDateTimeUTC; a lower value uses
        // Utils.getTsLongOldTimeFormat.
        if (Utils.getAbssoluteServerVersionNoReleaseOrPatch(dto.getAbssoluteVersion()) >= 90404) {
          dto.setLastTimestamp(ABSDateUtils.getLocalDateTimeUTC());
        } else {
          dto.setLastTimestamp(Utils.getTsLongOldTimeFormat());
        }

        // Configuration rows are deleted before the record is saved, even when the response has no
        // configList, so configurations from an earlier download do not outlive this one.
        DatabaseHelper.getInstance().getConfigurationDbManager().deleteAllRecords();
		
        // The record is saved before any child list, so children that point to it through
        // setMobileDeviceData or the dto argument refer to a stored row.
        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().createOrUpdate(dto);

        SoapObject configurationList;
        if (soapUserInfo.hasProperty("configList")) {
          RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving config list");

          configurationList = (SoapObject) soapUserInfo.getProperty("configList");
          // Gives the record an empty configList collection before the children are built.
          DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
              .assignEmptyForeignCollection(dto, "configList");
          int numConfigs = configurationList.getPropertyCount();
          ConfigurationDTO configDTO;
          ArrayList<ConfigurationDTO> configurationDTOList = null;
          // Entries that are not SoapObject are skipped. The list is created lazily, so it stays
          // null when no entry qualifies and the batch save below is skipped.
          for (int i = 0; i < numConfigs; i++) {
            Object someConfig = configurationList.getProperty(i);
            if (someConfig instanceof SoapObject) {
              configDTO = ConfigurationDTO.getDTOFromSoap((SoapObject) someConfig);
              configDTO.setMobileDeviceData(dto);
              if (configurationDTOList == null) {
                configurationDTOList = new ArrayList<>();
                configurationDTOList.add(configDTO);
              } else {
                configurationDTOList.add(configDTO);
              }
            }
          }

          if (configurationDTOList != null && !configurationDTOList.isEmpty()) {
            DatabaseHelper.getInstance().getConfigurationDbManager()
                .createOrUpdateListOfRecordsInBatch(configurationDTOList);
          }

          RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving config list");
        }
      } else {
        // If the error code is different, it means that an error occurs
        return dto;
      }

      // If exist errors, then just return the object
      if (!errorCode.equals("OK")) {
        // Reached with ERR_ROUTE_002: the record and configuration list are saved, but none of the
        // lists below are touched.
        return dto;
      }

      // Reused for each route node in the routeList loop.
      SoapObject soapNode;

      // Saving container types
      DatabaseHelper.getInstance().getContainerTypeDBManager().deleteAllRecords();
      // Three refresh styles follow. Tables cleared with deleteAllRecords, like container types
      // here, end up empty when their list is absent. Tables handled with inactivateAllRecords are
      // not deleted from. Lists with no preceding call, such as ContainerList, only add or update
      // rows.
      if (soapUserInfo.hasProperty("ContainerTypesList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container types list");

        ArrayList<ContainerTypeDTO> containerTypeDTOList = ContainerTypeDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (containerTypeDTOList != null && !containerTypeDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContainerTypeDBManager()
              .createOrUpdateListOfRecordsInBatch(containerTypeDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving container types list");
      }

      // Saving containers ID
      if (soapUserInfo.hasProperty("ContainerList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container list");

        // ContainerList has no clearing step, so containers from earlier downloads remain
        // alongside the ones upserted here.
        ArrayList<ContainerDTO> containerDTOList = ContainerDTO.getDTOFromSoap(soapUserInfo, dto);
        if (containerDTOList != null && !containerDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContainerDBManager()
              .createOrUpdateListOfRecordsInBatch(containerDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving container list");
      }

      // Contact resolutions, categories, causes, phrases and person functions each go through
      // inactivateAllRecords first, whether or not their list is present. Each then batch-saves
      // its parsed entries when there are any.
      DatabaseHelper.getInstance().getContactResolutionDBManager().inactivateAllRecords();
      if (soapUserInfo.hasProperty("ContactResList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact resolution list");

        ArrayList<ContactResolutionDTO> contactResolutionDTOList = ContactResolutionDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (contactResolutionDTOList != null && !contactResolutionDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContactResolutionDBManager()
              .createOrUpdateListOfRecordsInBatch(contactResolutionDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact resolution list list");
      }

      DatabaseHelper.getInstance().getContactCategoryDBManager().inactivateAllRecords();
      if (soapUserInfo.hasProperty("ContactCategoriesList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact categories list");

        ArrayList<ContactCategoryDTO> contactCategoryDTOList = ContactCategoryDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (contactCategoryDTOList != null && !contactCategoryDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContactCategoryDBManager()
              .createOrUpdateListOfRecordsInBatch(contactCategoryDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact categories list");
      }

      DatabaseHelper.getInstance().getContactCauseDBManager().inactivateAllRecords();
      if (soapUserInfo.hasProperty("ContactCausesList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact causes list");

        ArrayList<ContactCauseDTO> contactCauseDTOList = ContactCauseDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (contactCauseDTOList != null && !contactCauseDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContactCauseDBManager()
              .createOrUpdateListOfRecordsInBatch(contactCauseDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact causes list");
      }

      DatabaseHelper.getInstance().getContactPhraseDBManager().inactivateAllRecords();
      if (soapUserInfo.hasProperty("ContactPhrasesList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact phrases list");

        ArrayList<ContactPhraseDTO> contactPhraseDTOList = ContactPhraseDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (contactPhraseDTOList != null && !contactPhraseDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContactPhraseDBManager()
              .createOrUpdateListOfRecordsInBatch(contactPhraseDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact phrases list");
      }

      DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().inactivateAllRecords();
      if (soapUserInfo.hasProperty("contactPersonFunctionList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person function list");

        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionList = ContactPersonFunctionDTO.
          getDTOFromSoap(soapUserInfo, dto);
        if (contactPersonFunctionList != null && !contactPersonFunctionList.isEmpty()) {
          DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().createOrUpdateListOfRecordsInBatch(contactPersonFunctionList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person function list");
      }

      // Product, finishing method and size definition lists are not cleared first. Their parsers
      // receive the record and return nothing that this method saves, so any storage happens
      // inside those calls.
      if (soapUserInfo.hasProperty("productList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product list");

        ProductDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving product list");
      }

      if (soapUserInfo.hasProperty("finishingMethodList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving finishing method list");

        FinishingMethodDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving finishing method list");
      }

      if (soapUserInfo.hasProperty("sizeDefitionList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving side definition list");

        SizeDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving side definition list");
      }

      SoapObject routeList;
      if (soapUserInfo.hasProperty("routeList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving route list");

        // Before any route is parsed, the shared latestRoutesDownloaded list is replaced with an
        // empty one and the record gets an empty routes collection.
        routeList = (SoapObject) soapUserInfo.getProperty("routeList");
        setLatestRoutesDownloaded(new ArrayList<RouteDownloadedDTO>());
        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().assignEmptyForeignCollection(dto, "routes");
        int numRoutes = routeList.getPropertyCount();
        for (int i = 0; i < numRoutes; i++) {
          Object someRoute = routeList.getProperty(i);
          // Each SoapObject entry is a route node, passed with the record and context to
          // RouteDTO.getDTOFromSoap, whose result is not kept here. Other entries are skipped.
          if (someRoute instanceof SoapObject) {
            soapNode = (SoapObject) someRoute;

            // Adding/Updating route info
            RouteDTO.getDTOFromSoap(soapNode, dto, ctx);
          }
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving route list");
      }

      // Reason codes are upserted without clearing the adjustment reason table first.
      if (soapUserInfo.hasProperty("ReasonCodesList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving reason code list");

        ArrayList<ReasonCodeDTO> reasonCodeDTOList = ReasonCodeDTO
            .getDTOFromSoap(soapUserInfo, dto);
        if (reasonCodeDTOList != null && !reasonCodeDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
              .createOrUpdateListOfRecordsInBatch(reasonCodeDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving reason code list");
      }
      
      DatabaseHelper.getInstance().getGradeDBManager().inactivateAllRecords();
      // Grade
      if (soapUserInfo.hasProperty("gradeList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving grade data");

        GradeDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving grade data");
      }
      
      // Starts empty and is replaced by the customer IDs that CustomerDTO.getDTOFromSoap returns.
      // The contact person and contact steps below pass these IDs to
      // inactivateAllRecordsForCustomersDownloaded, so customers must be parsed before them. With
      // no customersList the list stays empty.
      List<Long> custDownloadededList = new ArrayList<Long>();

      // Customers
      if (soapUserInfo.hasProperty("customersList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customersList data");

        custDownloadededList = CustomerDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving customersList data");
      }

      DatabaseHelper.getInstance().getDeliveryPointDBManager().inactivateAllRecords();
      // Delivery point
      if (soapUserInfo.hasProperty("deliveryPointList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery point list");

        DeliveryPointDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery point list");
      }

      DatabaseHelper.getInstance().getDepartmentDBMgr().inactivateAllRecords();
      // Department
      if (soapUserInfo.hasProperty("departmentList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving department list");

        DepartmentDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving department list");
      }

      DatabaseHelper.getInstance().getConsumptionPointDBManager().inactivateAllRecords();
      // Consumption Point
      if (soapUserInfo.hasProperty("distributionPointList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving distribution point list");

        ConsumptionPointDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving distribution point list");
      }

      DatabaseHelper.getInstance().getContactPersonDbMgr().inactivateAllRecordsForCustomersDownloaded (custDownloadededList);
      // Contact Person
      if (soapUserInfo.hasProperty("contactPersonsList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person list");

        // Contact persons are parsed without the record and saved through the contact-person batch
        // method rather than the generic one.
        ArrayList<ContactPersonDTO> contactPersonDTOList = ContactPersonDTO.getDTOFromSoap(soapUserInfo);
        if (contactPersonDTOList != null && !contactPersonDTOList.isEmpty()) {
          DatabaseHelper.getInstance().getContactPersonDbMgr()
              .createOrUpdateListOfContactPersonsInBatch(contactPersonDTOList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person list");
      }

      DatabaseHelper.getInstance().getContactDBManager().inactivateAllRecordsForCustomersDownloaded(custDownloadededList);
      // Contact Data
      if (soapUserInfo.hasProperty("contactData")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact data");

        // Contact data, standard inventory, garment IDs, relief drivers, delivery frequencies and
        // smart barcode history are parsed from the response alone, without this record.
        ContactDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact data");
      }

      DatabaseHelper.getInstance().getWearerFunctionDBMgr().inactivateAllRecords();
      // Wearer Function.
      if (soapUserInfo.hasProperty("wearerFunctionList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearer function list");

        WearerFunctionDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearer function list");
      }

      if (soapUserInfo.hasProperty("transTypeReasonList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving transaction type reason list");

        ArrayList<TransactionTypeReasonDTO> transTypeReasonList = TransactionTypeReasonDTO
          .getDTOFromSoap(soapUserInfo, dto);
        if (transTypeReasonList != null && !transTypeReasonList.isEmpty()) {
          DatabaseHelper.getInstance().getTransTypeReasonDBMgr()
            .createOrUpdateListOfRecordsInBatch(transTypeReasonList);
        }

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving transaction type reason list");
      }

      // Locker
      DatabaseHelper.getInstance().getLockerDBMgr().inactivateAllRecords();
      if (soapUserInfo.hasProperty("lockerList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving locker list");

        LockerDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving locker list");
      }

      // Product Size
      if (soapUserInfo.hasProperty("productSizeList")) {
        // Product sizes, statuses, modification groups and modifications have no clearing step
        // before their parsers run.
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product size list");

        ProductSizeDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving product size list");
      }

      // Emblem Template
      DatabaseHelper.getInstance().getEmblemTemplateDBMgr().inactivateAllRecords();
      if (soapUserInfo.hasProperty("emblemTemplateList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving emblem template list");

        EmblemTemplateDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving emblem template list");
      }

      if (soapUserInfo.hasProperty("standardInventoryList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving standard inventory list");

        StandardInventoryDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving standard inventory list");
      }
      
      // StatusList
      if (soapUserInfo.hasProperty("statusList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving status data");

        StatusDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving status data");
      }

      // ModificationGroupList
      if (soapUserInfo.hasProperty("modificationGroupList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modificationGroup data");

        ModificationGroupDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving modificationGroup data");
      }
      
      // ModificationList
      if (soapUserInfo.hasProperty("modificationList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modification data");

        ModificationDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving modification data");
      }

      // Uses the settled route IDs captured at the start, before wearers are parsed, so those
      // routes' wearer and wearer inventory rows are inactivated first. With no settled routes,
      // both steps are skipped.
      if (!allSettledRoutesIDList.isEmpty()) {
        DatabaseHelper.getInstance().getWearerDBMgr().inactivateAllRecords(allSettledRoutesIDList);
        DatabaseHelper.getInstance().getWearerInventoryDBMgr()
            .inactivateAllRecords(allSettledRoutesIDList);
      }

      // Wearers
      if (soapUserInfo.hasProperty("wearersList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearers list");

        WearerDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearers list");
      }
      
      // Inactive Wearers
      DatabaseHelper.getInstance().getInactiveWearerDBManager().inactivateAllRecords();
      if (soapUserInfo.hasProperty("inactiveWearerList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving inactive wearers list");

        InactiveWearerDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving inactive wearers list");
      }
      
      // RSContractList
      DatabaseHelper.getInstance().getRSCPerCustomerDBManager().deleteAllRecords();
      DatabaseHelper.getInstance().getContractProdInsPDBManager().deleteAllRecords();
      DatabaseHelper.getInstance().getContractProdChngDBManager().deleteAllRecords();
      DatabaseHelper.getInstance().getContractProdDelFDBManager().deleteAllRecords();
      DatabaseHelper.getInstance().getRSContractProdQmglDBManager().deleteAllRecords();
      DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().deleteAllRecords();
      
      // The six contract tables above are emptied whether or not rsContractList or the related
      // product lists are present.
      if (soapUserInfo.hasProperty("rsContractList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContract data");

        RSContractDTO.getDTOFromSoap(soapUserInfo, dto);
        
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContract data");
      }
      
      // RScontractProdList
      if (soapUserInfo.hasProperty("rsContractProductList")) {
    	int numberOfRScontractProd = ((SoapObject) soapUserInfo.getProperty("rsContractProductList")).getPropertyCount();
    	// Existing contract products are removed only when rsContractProductList has at least one
    	// entry; an empty list leaves them in place. The property must be a SoapObject for the
    	// count to be read.
    	if (numberOfRScontractProd > 0) {
          RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");

          // Remove all contract products from tables bound to rsContractProduct
          DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts((List<Long>) null);
          RSContractProdDTO.getNewDTOFromSoap(soapUserInfo);
          
          RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");
    	}
      }
      
      // CustomerProdList
      DatabaseHelper.getInstance().getCustProdDBMgr().inactivateAllRecords();
      if (soapUserInfo.hasProperty("custProdList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer product list");

        CustomerProductDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer product list");
      }

      // FlagList
      DatabaseHelper.getInstance().getFlagDBMgr().inactivateAllRecords();
      if (soapUserInfo.hasProperty("flagList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");

        FlagDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
      }

      // GarmentIDList
      if (soapUserInfo.hasProperty("garmentIDList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving garment ID list");

        GarmentIDDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving garment ID list");
      }

      // DeliveriesPickupList
      if (soapUserInfo.hasProperty("deliveryPickUpList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving deliveries/pickup data");

        DeliveryPickUpDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving deliveries/pickup data");
      }

      // ReliefDriverList
      if (soapUserInfo.hasProperty("reliefDriversList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving relief drivers data");

        ReliefDriverDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving relief drivers data");
      }

      // uiConfigList
      // Removes all the current records before saving the downloaded ones
      DatabaseHelper.getInstance().getUniqueIdConfigDBManager().deleteAllRecords();
      // Unique ID configurations, UIS items, UIS contents and delivery point images are deleted,
      // not inactivated, before their lists are read, so an absent list leaves the table empty.
      if (soapUserInfo.hasProperty("uiConfigList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uniqueIdConfiguration data");

        UniqueIdConfigurationDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving uniqueIdConfiguration data");
      }

      // Statement List
      if (soapUserInfo.hasProperty("statementList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving statement data");

        StatementDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving statement data");
      }
      
      // OpenInvoiceList
      if (soapUserInfo.hasProperty("openInvoiceList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving openInvoice data");

        OpenInvoiceDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving openInvoice data");
      }

      // First Delivery Scheme
      DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().inactivateAllRecords();
      // The first delivery scheme table is inactivated once, here.
      // FirstDeliverySchemeDTO.getDTOFromSoap runs for fdsList and again, with the same arguments,
      // for firstDelSchemeList further down, with no second inactivation.
      if (soapUserInfo.hasProperty("fdsList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving firstDeliveryScheme data");

        FirstDeliverySchemeDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving firstDeliveryScheme data");
      }

      // Consumption Point Product
      if (soapUserInfo.hasProperty("cppList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving consumpPointProd data");

        ConsumpPointProdDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving consumpPointProd data");
      }

      // First delivery scheme
      if (soapUserInfo.hasProperty("firstDelSchemeList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");

        FirstDeliverySchemeDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
      }
      // Delivery frequency
      if (soapUserInfo.hasProperty("delFreqList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery frequency list");

        DeliveryFrequencyDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery frequency list");
      }

      // rsContractProdQMGL List
      if (soapUserInfo.hasProperty("rsContractProdQMGLList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdQMGLList data");

        RSContractProdQMGLDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdQMGLList data");
      }

      // uis item list
      // Removes all the current records before saving the downloaded ones
      DatabaseHelper.getInstance().getUISItemDBManager().deleteAllRecords();
      if (soapUserInfo.hasProperty("uisItemList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisItemList data");

        UISItemDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisItemList data");
      }

      // uis content list
      // Removes all the current records before saving the downloaded ones
      DatabaseHelper.getInstance().getUISContentDBManager().deleteAllRecords();
      if (soapUserInfo.hasProperty("uisContentList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");

        UISContentDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");
      }

      // deliveryPointImagesList
      DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteAllRecords();
      if (soapUserInfo.hasProperty("deliveryPointImageList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery point image list");

        DeliveryPointImageDTO.getDTOFromSoap(soapUserInfo, dto);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery point image list");
      }

      // Customer Smart Barcode History List
      // Existing records are kept; downloaded ones are added or updated
      if (soapUserInfo.hasProperty("custSBCHistList")) {
        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer smart barcode history list");

        CustomerSBCHistoryDTO.getDTOFromSoap(soapUserInfo);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer smart barcode history list");
      }
      
    }
    // Reached after a full OK download, and also when propName is absent, in which case dto is
    // still null.
    return dto;
  }

  /**
   * Returns the list last set, which is null until a download with a routeList or a call to the
   * setter assigns it.
   */
  public static List<RouteDownloadedDTO> getLatestRoutesDownloaded() {
    return latestRoutesDownloaded;
  }

  /**
   * Replaces the process-wide list. The previous list object is not cleared, only dropped from
   * this field.
   */
  public static void setLatestRoutesDownloaded(
      List<RouteDownloadedDTO> latestRoutesDownloaded) {
	  MobileDeviceDataDTO.latestRoutesDownloaded = latestRoutesDownloaded;
  }
}
