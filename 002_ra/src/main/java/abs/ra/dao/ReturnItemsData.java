package abs.ra.dao;

import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;

/**
 * One row of the return-to-stock screens, summed from the wearer inventories still to be
 * returned: per wearer for a whole stop, or per wearer inventory for one wearer (then with the
 * product and size).
 */
public class ReturnItemsData {

    private long wearerDTO_id;
    private long wearerNumber;
    private String adminNumber;
    private String wearerName;
    private String bank;
    private String locker;
    private String departmentNumber;
    private long wearerInventoryDTO_id;
    private double replacementPrice;
    private String productCode;
    private String productDescription;
    private String sizeDescription;
    private int qtyToBeReturned;
    private int minLossStatus;
    private int maxLossStatus;
    /** Loss charge of the quantity to be returned at the replacement price. */
    private double amount;
    /** Loss charge of the maximum inventory at the replacement price. */
    private double amountBasedOnMax;

    /**
     * The loss charge to show: with loss charge inventory type 2, a wearer inventory that should
     * bill on its maximum is charged on the maximum inventory, otherwise on the quantity to be
     * returned.
     */
    public double computeAmountBasedOnLossChargeInventoryType() {
        if (RouteAssistantApp.getLossChargeInventoryType() == 2
                && DatabaseHelper.getInstance().getTransactionDBManager()
                        .existsInventoryTransactionThatShouldBillOnMax(wearerInventoryDTO_id)) {
            return amountBasedOnMax;
        }
        return amount;
    }

    public long getWearerDTO_id() {
        return wearerDTO_id;
    }

    public void setWearerDTO_id(long wearerDTO_id) {
        this.wearerDTO_id = wearerDTO_id;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getLocker() {
        return locker;
    }

    public void setLocker(String locker) {
        this.locker = locker;
    }

    public String getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(String departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public long getWearerInventoryDTO_id() {
        return wearerInventoryDTO_id;
    }

    public void setWearerInventoryDTO_id(long wearerInventoryDTO_id) {
        this.wearerInventoryDTO_id = wearerInventoryDTO_id;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public int getQtyToBeReturned() {
        return qtyToBeReturned;
    }

    public void setQtyToBeReturned(int qtyToBeReturned) {
        this.qtyToBeReturned = qtyToBeReturned;
    }

    public int getMinLossStatus() {
        return minLossStatus;
    }

    public void setMinLossStatus(int minLossStatus) {
        this.minLossStatus = minLossStatus;
    }

    public int getMaxLossStatus() {
        return maxLossStatus;
    }

    public void setMaxLossStatus(int maxLossStatus) {
        this.maxLossStatus = maxLossStatus;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAmountBasedOnMax(double amountBasedOnMax) {
        this.amountBasedOnMax = amountBasedOnMax;
    }
}
