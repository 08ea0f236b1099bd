/*
 * Holds one summed accountability row as a plain bean with no logic: whoever builds the row sets
 * the fields of its level through the setters, and the screen reads them back through the getters,
 * with no shared state and no required call order.
 */
package abs.ra.dao;

/**
 * One row of the accountability screens, summed from the wearer accountability entries: per
 * customer (route accountability), per wearer (customer accountability) or per product and
 * delivery date (wearer accountability). Only the fields of its own level are filled.
 */
public class WearerAccountabilityInfo {

    /**
     * Customer level fields. On a row of another level they keep their Java defaults, 0 for the
     * ids and null for the strings, so an id of 0 cannot be told apart from one that was never
     * set.
     */
    private long customerId;
    private String customerName;
    private String customerNumber;
    private long departmentNr;

    /**
     * Wearer level fields. wearerId is a long, while wearerNumber is an int and adminNumber is
     * text, so a key copied between them has to change type.
     */
    private long wearerId;
    private int wearerNumber;
    private String adminNumber;
    private String wearerFullName;

    /**
     * Product level fields, which together with deliveryDate set one wearer accountability row
     * apart from the next. deliveryDate is a primitive long, so a row without a date reads as 0.
     */
    private long productId;
    private String productDesc;
    private String productCode;
    private String size;
    private long deliveryDate;

    /**
     * The summed quantities coming in and going out. As primitive ints they start at 0, so a row
     * where nothing was counted shows 0 rather than no value.
     */
    private int qtyIn;
    private int qtyOut;

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getDepartmentNr() {
        return departmentNr;
    }

    public void setDepartmentNr(long departmentNr) {
        this.departmentNr = departmentNr;
    }

    public long getWearerId() {
        return wearerId;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public int getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(int wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getWearerFullName() {
        return wearerFullName;
    }

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getQtyIn() {
        return qtyIn;
    }

    public void setQtyIn(int qtyIn) {
        this.qtyIn = qtyIn;
    }

    public int getQtyOut() {
        return qtyOut;
    }

    public void setQtyOut(int qtyOut) {
        this.qtyOut = qtyOut;
    }
}
