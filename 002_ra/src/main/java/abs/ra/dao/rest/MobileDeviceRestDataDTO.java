/*
 * Holds the REST answer of the full download as lists that Gson fills, and writes that answer into
 * the local database. Gson fills each list from the JSON key in its SerializedName annotation, and
 * a key the answer lacks leaves its field null. storeDownloadInfo checks the error code and the
 * server version first, then writes the device row with values taken from the running app. Only
 * for an OK answer does it go on to save the lists kind by kind, clearing or inactivating a kind's
 * current rows just before that kind is saved. Two id lists carried between steps limit what gets
 * inactivated: the routes already settled, read first, and the customers returned by the customer
 * save.
 */
package abs.ra.dao.rest;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ModificationDTO;
import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ProductSizeDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionTypeReasonDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.sql.SQLException;
import java.util.List;

/**
 * Answer of the REST downloadAllData: the device data (inherited, with its error code) plus one
 * list per kind of downloaded data. The JSON keys of the lists are the names of the lists in the
 * SOAP answer. storeDownloadInfo saves everything the way MobileDeviceDataDTO.getDTOFromSoap
 * saves the SOAP answer; the object itself is then the owner row of the saved data.
 */
public class MobileDeviceRestDataDTO extends MobileDeviceDataDTO {

    /**
     * Named configurationList because the inherited getConfigList returns the stored collection.
     */
    @SerializedName("configList")
    private List<ConfigurationDTO> configurationList;

    /**
     * Gson matches JSON keys to the SerializedName values, not to the field names, so each value
     * must keep the server's exact spelling and case. For example, ContainerTypesList here sits
     * beside camel-case keys elsewhere.
     */
    @SerializedName("ContainerTypesList")
    private List<ContainerTypeDTO> containerTypesList;

    @SerializedName("ContainerList")
    private List<ContainerDTO> containerList;

    @SerializedName("ContactResList")
    private List<ContactResolutionDTO> contactResList;

    @SerializedName("ContactCategoriesList")
    private List<ContactCategoryDTO> contactCategoriesList;

    @SerializedName("ContactCausesList")
    private List<ContactCauseDTO> contactCausesList;

    @SerializedName("ContactPhrasesList")
    private List<ContactPhraseDTO> contactPhrasesList;

    @SerializedName("contactPersonFunctionList")
    private List<ContactPersonFunctionDTO> contactPersonFunctionList;

    @SerializedName("productList")
    private List<ProductDTO> productList;

    @SerializedName("finishingMethodList")
    private List<FinishingMethodDTO> finishingMethodList;

    /**
     * The key and the field share the spelling sizeDefitionList; SizeDTO.saveSizeList stores the
     * list without clearing existing size rows first.
     */
    @SerializedName("sizeDefitionList")
    private List<SizeDTO> sizeDefitionList;

    @SerializedName("routeList")
    private List<RouteDTO> routeList;

    @SerializedName("ReasonCodesList")
    private List<ReasonCodeDTO> reasonCodesList;

    @SerializedName("gradeList")
    private List<GradeDTO> gradeList;

    @SerializedName("customersList")
    private List<CustomerDTO> customersList;

    @SerializedName("deliveryPointList")
    private List<DeliveryPointDTO> deliveryPointList;

    @SerializedName("departmentList")
    private List<DepartmentDTO> departmentList;

    /**
     * The JSON key distributionPointList carries ConsumptionPointDTO items, and every consumption
     * point row is inactivated just before they are saved.
     */
    @SerializedName("distributionPointList")
    private List<ConsumptionPointDTO> distributionPointList;

    @SerializedName("contactPersonsList")
    private List<ContactPersonDTO> contactPersonsList;

    /**
     * Filled from the key contactData. Before it is saved, only the contacts of customers in this
     * download are inactivated.
     */
    @SerializedName("contactData")
    private List<ContactDTO> contactList;

    @SerializedName("wearerFunctionList")
    private List<WearerFunctionDTO> wearerFunctionList;

    @SerializedName("transTypeReasonList")
    private List<TransactionTypeReasonDTO> transTypeReasonList;

    @SerializedName("lockerList")
    private List<LockerDTO> lockerList;

    @SerializedName("productSizeList")
    private List<ProductSizeDTO> productSizeList;

    @SerializedName("emblemTemplateList")
    private List<EmblemTemplateDTO> emblemTemplateList;

    @SerializedName("standardInventoryList")
    private List<StandardInventoryDTO> standardInventoryList;

    @SerializedName("statusList")
    private List<StatusDTO> statusList;

    @SerializedName("modificationGroupList")
    private List<ModificationGroupDTO> modificationGroupList;

    @SerializedName("modificationList")
    private List<ModificationDTO> modificationList;

    /**
     * Saved after the wearers and wearer inventory of routes that were settled before this
     * download have been inactivated, when any such routes exist.
     */
    @SerializedName("wearersList")
    private List<WearerDTO> wearersList;

    @SerializedName("inactiveWearerList")
    private List<InactiveWearerDTO> inactiveWearerList;

    /**
     * Each contract carries its contract products.
     */
    @SerializedName("rsContractList")
    private List<RSContractDTO> rsContractList;

    /**
     * Every customer product row is inactivated before this list is saved.
     */
    @SerializedName("custProdList")
    private List<CustomerProductDTO> custProdList;

    @SerializedName("flagList")
    private List<FlagDTO> flagList;

    @SerializedName("garmentIDList")
    private List<GarmentIDDTO> garmentIDList;

    @SerializedName("deliveryPickUpList")
    private List<DeliveryPickUpDTO> deliveryPickUpList;

    @SerializedName("reliefDriversList")
    private List<ReliefDriverDTO> reliefDriversList;

    /**
     * Unique id configuration rows are deleted outright before this list is saved, not merely
     * inactivated.
     */
    @SerializedName("uiConfigList")
    private List<UniqueIdConfigurationDTO> uiConfigList;

    @SerializedName("statementList")
    private List<StatementDTO> statementList;

    @SerializedName("openInvoiceList")
    private List<OpenInvoiceDTO> openInvoiceList;

    @SerializedName("cppList")
    private List<ConsumpPointProdDTO> cppList;

    @SerializedName("firstDelSchemeList")
    private List<FirstDeliverySchemeDTO> firstDelSchemeList;

    /**
     * The delivery frequencies, in days.
     */
    @SerializedName("delFreqList")
    private List<Integer> deliveryFrequencyList;

    /**
     * Stored into a table that storeDownloadInfo already emptied before the contracts were saved.
     */
    @SerializedName("rsContractProdQMGLList")
    private List<RSContractProdQMGLDTO> rsContractProdQMGLList;

    /**
     * The key uisItemList fills uniqueItemServiceList. UIS items are saved without clearing first,
     * while UIS contents have their rows deleted before they are saved.
     */
    @SerializedName("uisItemList")
    private List<UISItemDTO> uniqueItemServiceList;

    @SerializedName("uisContentList")
    private List<UISContentDTO> uisContentList;

    @SerializedName("deliveryPointImageList")
    private List<DeliveryPointImageDTO> deliveryPointImageList;

    @SerializedName("custSBCHistList")
    private List<CustomerSBCHistoryDTO> custSBCHistList;

    public List<ConfigurationDTO> getConfigurationList() {
        return configurationList;
    }

    public List<ContainerTypeDTO> getContainerTypesList() {
        return containerTypesList;
    }

    public List<ContainerDTO> getContainerList() {
        return containerList;
    }

    public List<ContactResolutionDTO> getContactResList() {
        return contactResList;
    }

    public List<ContactCategoryDTO> getContactCategoriesList() {
        return contactCategoriesList;
    }

    public List<ContactCauseDTO> getContactCausesList() {
        return contactCausesList;
    }

    public List<ContactPhraseDTO> getContactPhrasesList() {
        return contactPhrasesList;
    }

    public List<ContactPersonFunctionDTO> getContactPersonFunctionList() {
        return contactPersonFunctionList;
    }

    public List<ProductDTO> getProductList() {
        return productList;
    }

    public List<FinishingMethodDTO> getFinishingMethodList() {
        return finishingMethodList;
    }

    public List<SizeDTO> getSizeDefitionList() {
        return sizeDefitionList;
    }

    public List<RouteDTO> getRouteList() {
        return routeList;
    }

    public List<ReasonCodeDTO> getReasonCodesList() {
        return reasonCodesList;
    }

    public List<GradeDTO> getGradeList() {
        return gradeList;
    }

    public List<CustomerDTO> getCustomersList() {
        return customersList;
    }

    public List<DeliveryPointDTO> getDeliveryPointList() {
        return deliveryPointList;
    }

    public List<DepartmentDTO> getDepartmentList() {
        return departmentList;
    }

    public List<ConsumptionPointDTO> getDistributionPointList() {
        return distributionPointList;
    }

    public List<ContactPersonDTO> getContactPersonsList() {
        return contactPersonsList;
    }

    public List<ContactDTO> getContactList() {
        return contactList;
    }

    public List<WearerFunctionDTO> getWearerFunctionList() {
        return wearerFunctionList;
    }

    public List<TransactionTypeReasonDTO> getTransTypeReasonList() {
        return transTypeReasonList;
    }

    public List<LockerDTO> getLockerList() {
        return lockerList;
    }

    public List<ProductSizeDTO> getProductSizeList() {
        return productSizeList;
    }

    public List<EmblemTemplateDTO> getEmblemTemplateList() {
        return emblemTemplateList;
    }

    public List<StandardInventoryDTO> getStandardInventoryList() {
        return standardInventoryList;
    }

    public List<StatusDTO> getStatusList() {
        return statusList;
    }

    public List<ModificationGroupDTO> getModificationGroupList() {
        return modificationGroupList;
    }

    public List<ModificationDTO> getModificationList() {
        return modificationList;
    }

    public List<WearerDTO> getWearersList() {
        return wearersList;
    }

    public List<InactiveWearerDTO> getInactiveWearerList() {
        return inactiveWearerList;
    }

    public List<RSContractDTO> getRsContractList() {
        return rsContractList;
    }

    public List<CustomerProductDTO> getCustProdList() {
        return custProdList;
    }

    public List<FlagDTO> getFlagList() {
        return flagList;
    }

    public List<GarmentIDDTO> getGarmentIDList() {
        return garmentIDList;
    }

    public List<DeliveryPickUpDTO> getDeliveryPickUpList() {
        return deliveryPickUpList;
    }

    public List<ReliefDriverDTO> getReliefDriversList() {
        return reliefDriversList;
    }

    public List<UniqueIdConfigurationDTO> getUiConfigList() {
        return uiConfigList;
    }

    public List<StatementDTO> getStatementList() {
        return statementList;
    }

    public List<OpenInvoiceDTO> getOpenInvoiceList() {
        return openInvoiceList;
    }

    public List<ConsumpPointProdDTO> getCppList() {
        return cppList;
    }

    public List<FirstDeliverySchemeDTO> getFirstDelSchemeList() {
        return firstDelSchemeList;
    }

    /**
     * These are plain integers rather than DTOs. They are stored by
     * DeliveryFrequencyDTO.saveDeliveryFrequencyList, the only save call in storeDownloadInfo
     * whose DTO type has no list field here.
     */
    public List<Integer> getDeliveryFrequencyList() {
        return deliveryFrequencyList;
    }

    public List<RSContractProdQMGLDTO> getRsContractProdQMGLList() {
        return rsContractProdQMGLList;
    }

    public List<UISItemDTO> getUniqueItemServiceList() {
        return uniqueItemServiceList;
    }

    public List<UISContentDTO> getUisContentList() {
        return uisContentList;
    }

    public List<DeliveryPointImageDTO> getDeliveryPointImageList() {
        return deliveryPointImageList;
    }

    public List<CustomerSBCHistoryDTO> getCustSBCHistList() {
        return custSBCHistList;
    }

    /**
     * Saves a downloaded answer. With an error code other than OK or ERR_ROUTE_002, or with a
     * server version the app does not support (error code ERR_SRV_VERSION), nothing is saved.
     * With ERR_ROUTE_002 only the device data and its configurations are saved. Otherwise every
     * list is saved in the order of the SOAP download; the current rows of a kind are first
     * inactivated or deleted where the SOAP download does so. The caller runs this in one
     * database transaction.
     *
     * @return the same object, its error code possibly changed
     */
    public static MobileDeviceRestDataDTO storeDownloadInfo(MobileDeviceRestDataDTO dto, Context ctx)
            throws SQLException {
        // Kept in a local before anything changes, so the OK test further down still sees the code
        // the server sent.
        String errorCode = dto.getErrorCode();
        // Read before any row is written, so it holds the routes settled before this download. It
        // is read even when the method then returns early.
        List<Long> allSettledRoutesIDList = DatabaseHelper.getInstance().getTransactionDBManager()
                .getAllSettledRoutesIDList();

        // A null code, or any code other than these two, returns at once with nothing saved;
        // calling equals on the literal keeps a null code from throwing. Example: ERR_ROUTE_002
        // passes, while ERR_ROUTE_001 returns.
        if (!"ERR_ROUTE_002".equals(errorCode) && !"OK".equals(errorCode)) {
            return dto;
        }
        // Checked on the raw version string, before it passes through safelyParseRestStringAttr
        // below. On failure the code is replaced and the method returns with nothing saved.
        if (!RouteAssistantApp.isABSSoluteVersionCompatible(dto.getAbssoluteVersion())) {
            dto.setErrorCode("ERR_SRV_VERSION");
            return dto;
        }

        // An existing device row keeps its id; otherwise the id sent by the server is used.
        MobileDeviceDataDTO mdd = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
        // Reusing the stored id makes createOrUpdate below update that row instead of adding a
        // second device row.
        if (mdd != null) {
            dto.setId(mdd.getId());
        } else {
            RouteAssistantApp.setCurrentMobileDeviceID(dto.getId());
        }
        // These values come from the running app rather than from the answer, so the stored device
        // row matches the current user and the device preferences.
        RouteAssistantApp.setCurrentSystemUserID(dto.getSystemUserID());
        dto.setUserName(RouteAssistantApp.getCurrentUserName());
        dto.setPassword(RouteAssistantApp.getCurrentPassword());
        dto.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        dto.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        dto.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(ctx));
        dto.setAppName("RouteAssistantAndroid");
        dto.setPlantName(Utils.safelyParseRestStringAttr(dto.getPlantName()));
        dto.setPlantAddress(Utils.safelyParseRestStringAttr(dto.getPlantAddress()));
        dto.setPlantCity(Utils.safelyParseRestStringAttr(dto.getPlantCity()));
        dto.setPlantState(Utils.safelyParseRestStringAttr(dto.getPlantState()));
        dto.setAbssoluteVersion(Utils.safelyParseRestStringAttr(dto.getAbssoluteVersion()));
        // Example: a result of 90404 or more stores getLocalDateTimeUTC as the last timestamp,
        // while 90403 stores the value from getTsLongOldTimeFormat.
        if (Utils.getAbssoluteServerVersionNoReleaseOrPatch(dto.getAbssoluteVersion()) >= 90404) {
            dto.setLastTimestamp(ABSDateUtils.getLocalDateTimeUTC());
        } else {
            dto.setLastTimestamp(Utils.getTsLongOldTimeFormat());
        }

        // Written before any list, because every save below receives this object as the owner row
        // of the saved data.
        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().createOrUpdate(dto);
        ConfigurationDTO.saveConfigurationList(dto);

        // For ERR_ROUTE_002 the method stops here, so only the device row and its configurations
        // have been written.
        if (!"OK".equals(errorCode)) {
            return dto;
        }

        // Container types are deleted before they are saved, while containers are saved without
        // clearing existing rows.
        DatabaseHelper.getInstance().getContainerTypeDBManager().deleteAllRecords();
        ContainerTypeDTO.saveContainerTypeList(dto);
        ContainerDTO.saveContainerList(dto);

        // Each inactivate-then-save pair keeps rows that are missing from the download but marks
        // them inactive. These managers log a failed update instead of throwing, so the save after
        // it still runs.
        DatabaseHelper.getInstance().getContactResolutionDBManager().inactivateAllRecords();
        ContactResolutionDTO.saveContactResolutionList(dto);
        DatabaseHelper.getInstance().getContactCategoryDBManager().inactivateAllRecords();
        ContactCategoryDTO.saveContactCategoryList(dto);
        DatabaseHelper.getInstance().getContactCauseDBManager().inactivateAllRecords();
        ContactCauseDTO.saveContactCauseList(dto);
        DatabaseHelper.getInstance().getContactPhraseDBManager().inactivateAllRecords();
        ContactPhraseDTO.saveContactPhraseList(dto);
        DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().inactivateAllRecords();
        ContactPersonFunctionDTO.saveContactPersonFunctionList(dto);

        // Products, finishing methods and sizes are saved with no clearing or inactivation first.
        ProductDTO.saveProductList(dto);
        FinishingMethodDTO.saveFinishingMethodList(dto);
        SizeDTO.saveSizeList(dto);

        // Routes already on the device with the same original id are replaced.
        RouteDTO.saveRouteList(dto, ctx);

        ReasonCodeDTO.saveReasonCodeList(dto);
        GradeDTO.saveGradeList(dto);

        // The returned ids of the downloaded customers limit the contact person and contact
        // inactivation below to those customers only.
        List<Long> custDownloadedList = CustomerDTO.saveCustomerList(dto);

        DeliveryPointDTO.saveDeliveryPointList(dto);
        DepartmentDTO.saveDepartmentList(dto);
        // Unlike contact persons and contacts, consumption points are inactivated for every
        // customer, not only for the downloaded ones.
        DatabaseHelper.getInstance().getConsumptionPointDBManager().inactivateAllRecords();
        ConsumptionPointDTO.saveConsumptionPointList(dto);

        DatabaseHelper.getInstance().getContactPersonDbMgr().inactivateAllRecordsForCustomersDownloaded(custDownloadedList);
        ContactPersonDTO.saveContactPersonList(dto);
        DatabaseHelper.getInstance().getContactDBManager().inactivateAllRecordsForCustomersDownloaded(custDownloadedList);
        ContactDTO.saveContactList(dto);

        WearerFunctionDTO.saveWearerFunctionList(dto);
        TransactionTypeReasonDTO.saveTransactionTypeReasonList(dto);
        LockerDTO.saveLockerList(dto);
        ProductSizeDTO.saveProductSizeList(dto);
        EmblemTemplateDTO.saveEmblemTemplateList(dto);
        StandardInventoryDTO.saveStandardInventoryList(dto);
        StatusDTO.saveStatusList(dto);
        ModificationGroupDTO.saveModificationGroupList(dto);
        ModificationDTO.saveModificationList(dto);

        // Skipped when no route was settled; otherwise only the wearers and wearer inventory on
        // those routes are inactivated before the wearer save.
        if (!allSettledRoutesIDList.isEmpty()) {
            DatabaseHelper.getInstance().getWearerDBMgr().inactivateAllRecords(allSettledRoutesIDList);
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().inactivateAllRecords(allSettledRoutesIDList);
        }
        WearerDTO.saveWearerList(dto);
        InactiveWearerDTO.saveInactiveWearerList(dto);

        // All six contract-related tables are emptied, so saveContractList and the QMGL save
        // further down both start from empty tables.
        DatabaseHelper.getInstance().getRSCPerCustomerDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getContractProdInsPDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getContractProdChngDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getContractProdDelFDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getRSContractProdQmglDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().deleteAllRecords();
        RSContractDTO.saveContractList(dto);

        DatabaseHelper.getInstance().getCustProdDBMgr().inactivateAllRecords();
        CustomerProductDTO.saveCustomerProductList(dto);

        FlagDTO.saveFlagList(dto);
        GarmentIDDTO.saveGarmentIDList(dto);
        DeliveryPickUpDTO.saveDeliveryPickUpList(dto);
        ReliefDriverDTO.saveReliefDriverList(dto);

        DatabaseHelper.getInstance().getUniqueIdConfigDBManager().deleteAllRecords();
        UniqueIdConfigurationDTO.saveUniqueIdConfigurationList(dto);

        StatementDTO.saveStatementList(dto);
        OpenInvoiceDTO.saveOpenInvoiceList(dto);
        ConsumpPointProdDTO.saveConsumpPointProdList(dto);
        FirstDeliverySchemeDTO.saveFirstDeliverySchemeList(dto);
        DeliveryFrequencyDTO.saveDeliveryFrequencyList(dto);
        RSContractProdQMGLDTO.saveRSContractProdQMGLList(dto);

        UISItemDTO.saveUISItemList(dto);
        // UIS items were saved just above without clearing; only the UIS contents are deleted
        // before theirs are saved.
        DatabaseHelper.getInstance().getUISContentDBManager().deleteAllRecords();
        UISContentDTO.saveUISContentList(dto);

        // Images are deleted outright, so images absent from this download are gone afterwards.
        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteAllRecords();
        DeliveryPointImageDTO.saveDeliveryPointImageList(dto);

        // Existing records are kept; downloaded ones are added or updated.
        CustomerSBCHistoryDTO.saveCustomerSBCHistoryList(dto);

        // On this path the error code is still OK.
        return dto;
    }
}
