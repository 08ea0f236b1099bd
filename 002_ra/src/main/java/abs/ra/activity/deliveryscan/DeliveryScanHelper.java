/*
 * Static helpers for a delivery-scan screen that track how many garments are due and how many have
 * been scanned, keyed by product, size and finishing-method IDs. A scan is matched against a list
 * of GarmentDeliveryProduct entries. isScanExpected decides whether it fills an open quantity,
 * addScannedItemToList raises or appends the matching entry, and createScanTransaction stores a
 * type 808 transaction flagged expected or unexpected. The counting methods and sortProductList
 * read the same list, so they reflect a scan only after addScannedItemToList has run on it.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeliveryScanHelper {

    /**
     * Written to long2 of each scan transaction: 0 marks an expected scan, 1 an unexpected one.
     */
    private static final Long EXPECTED = 0L;
    private static final Long UNEXPECTED = 1L;

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private DeliveryScanHelper() {
    }

    /**
     * Adds only positive shortfalls, so over-scanned entries add nothing rather than cancelling
     * others out. Example: due 3 and scanned 1 gives 2; due 1 and scanned 4 gives 0; the total is
     * 2.
     */
    static int getNumberLeftToScan(List<GarmentDeliveryProduct> gdpListReceivedOrFromWI) {
        int numberLeftToScan = 0;
        for(GarmentDeliveryProduct gdp : gdpListReceivedOrFromWI) {
            if((gdp.getToBeDeliveredQuantity() - gdp.getScannedQuantity()) > 0) {
                numberLeftToScan = numberLeftToScan + (gdp.getToBeDeliveredQuantity() - gdp.getScannedQuantity());
            }
        }
        return numberLeftToScan;
    }

    //Over-scanned products count only up to their to-be-delivered quantity
    static int getNumberOfScannedItems(List<GarmentDeliveryProduct> gdpList) {
        int scannedItems = 0;
        for(GarmentDeliveryProduct gdp : gdpList) {
            // Example: due 2 and scanned 5 adds 2; due 3 and scanned 1 adds 1; an added unexpected
            // entry with due 0 and scanned 1 adds 0.
            scannedItems+=((gdp.getToBeDeliveredQuantity() - gdp.getScannedQuantity()) < 0)? gdp.getToBeDeliveredQuantity() : gdp.getScannedQuantity();
        }
        return scannedItems;
    }

    /**
     * Entries created by addScannedItemToList carry a due quantity of 0, so unexpected scans never
     * raise this total.
     */
    static int getTotalNumberOfToBeDelivered(List<GarmentDeliveryProduct> gdpList) {
        int numberToBeDelivered = 0;
        for(GarmentDeliveryProduct gd : gdpList) {
            numberToBeDelivered = numberToBeDelivered + gd.getToBeDeliveredQuantity();
        }
        return numberToBeDelivered;
    }

    /**
     * Builds and persists one transaction per scan. Route and stop IDs are taken from their
     * original IDs, and the wearer fields stay unset when no wearer inventory matched the scanned
     * code.
     */
    static void createScanTransaction(RouteDTO currentRoute, StopDTO currentStop, String scannedID, WearerInventoryDTO matchingWIWithIDCode, boolean expected) {
        TransactionDTO transaction = new TransactionDTO();
        transaction.setRouteDto(currentRoute);
        transaction.setRouteID(currentRoute.getOriginalRouteID());
        transaction.setStopDto(currentStop);
        transaction.setStopID(currentStop.getOriginal_id());
        transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transaction.setType(808);
        if (matchingWIWithIDCode!=null) {
            transaction.setWearerID(matchingWIWithIDCode.getWearerDTO().getWearerID());
            transaction.setWearerInvID(matchingWIWithIDCode.getWearerInventoryID());
        }
        transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

        transaction.setStatus(0);

        transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        transaction.setString1(scannedID);
        transaction.setLong2(expected?EXPECTED:UNEXPECTED);
        transaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());//Scanned timestamp
        transaction.setExportedTimestamp(null);
        DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
    }

    /**
     * True only when a matching entry still has open quantity, so a scan of an already complete
     * product is unexpected. Call this before addScannedItemToList; afterwards, the scan that
     * fills the last open unit would already be counted and read as unexpected.
     */
    static boolean isScanExpected(List<GarmentDeliveryProduct> gdpList, WearerInventoryDTO wearerInventory) {

        for(GarmentDeliveryProduct gdp : gdpList) {
            if (gdp.getProductID() == wearerInventory.getProductDTO().getId() &&
                    gdp.getSizeID() == wearerInventory.getSizeDTO().getId() &&
                    gdp.getFinishingMethodID() == wearerInventory.getFinishingMethodDTO().getID() &&
                    (gdp.getToBeDeliveredQuantity() - gdp.getScannedQuantity()) > 0) {

                return true;
            }
        }
        return false;
    }

    static void addScannedItemToList(WearerInventoryDTO wearerInventory, List<GarmentDeliveryProduct> gdpList) {
        boolean exists = false;
        // The loop does not stop at the first match, so every entry with the same three IDs is
        // incremented.
        for(GarmentDeliveryProduct gdp : gdpList){
            if (gdp.getProductID() == wearerInventory.getProductDTO().getId() &&
                    gdp.getSizeID() == wearerInventory.getSizeDTO().getId() &&
                    gdp.getFinishingMethodID() == wearerInventory.getFinishingMethodDTO().getID()){
                gdp.setScannedQuantity(gdp.getScannedQuantity()+1);
                exists = true;
            }
        }
        // An unmatched scan becomes a new entry with due 0 and scanned 1. It then sorts with the
        // completed entries and adds nothing to the left-to-scan count.
        if(!exists) {
            GarmentDeliveryProduct gdp = new GarmentDeliveryProduct();
            gdp.setScannedQuantity(1);
            gdp.setGarmentSize(wearerInventory.getSizeDTO().getSizeDescription());
            gdp.setGarmentName(wearerInventory.getProductDTO().getProductDescription());
            gdp.setProductID(wearerInventory.getProductDTO().getId());
            gdp.setSizeID(wearerInventory.getSizeDTO().getId());
            gdp.setFinishingMethodID(wearerInventory.getFinishingMethodDTO().getID());
            gdp.setToBeDeliveredQuantity(0);
            gdpList.add(gdp);
        }
    }

    /**
     * Reorders the list in place. Entries still owed come first, then those scanned at or above
     * their due quantity, and each group is sorted by garment name and then size.
     */
    static void sortProductList(List<GarmentDeliveryProduct> gdpList) {

        List<GarmentDeliveryProduct> toDeliver = new ArrayList<>();
        List<GarmentDeliveryProduct> delivered = new ArrayList<>();
        for(int i=0;i<gdpList.size();i++) {
            if((gdpList.get(i).getToBeDeliveredQuantity() - gdpList.get(i).getScannedQuantity())<=0){
                delivered.add(gdpList.get(i));
            }
            else {
                toDeliver.add(gdpList.get(i));
            }
        }
        Collections.sort(toDeliver, new GarmentDeliveryListComparator());
        Collections.sort(delivered, new GarmentDeliveryListComparator());
        // Safe to clear only because both partitions already hold every element. Keeping the same
        // list object lets callers that hold it see the new order.
        gdpList.clear();
        gdpList.addAll(toDeliver);
        gdpList.addAll(delivered);
    }

    //If valid lengths are defined, the code must match one of them. If none are defined, accept.
    static boolean isIDCodeLengthValid(String scannedIDCode) {
        // Example: with valid lengths 8 and 10, an 8-character code passes and a 9-character code
        // fails.
        List<Integer> validCodeLengths = RouteAssistantApp.getValidCodeLengths("IDCode");
        if (!validCodeLengths.isEmpty()) {
            for (Integer validCodeLength : validCodeLengths) {
                if (validCodeLength == scannedIDCode.length()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Orders by garment name, then size. Both are compared as strings, so a size "10" sorts before
     * "9".
     */
    static class GarmentDeliveryListComparator implements Comparator<GarmentDeliveryProduct> {
        @Override
        public int compare(GarmentDeliveryProduct gdp1, GarmentDeliveryProduct gdp2) {
            int garmentCompare = gdp1.getGarmentName().compareTo(gdp2.getGarmentName());
            if (garmentCompare == 0){
                return gdp1.getGarmentSize().compareTo(gdp2.getGarmentSize());
            }
            return garmentCompare;
        }
    }
}
