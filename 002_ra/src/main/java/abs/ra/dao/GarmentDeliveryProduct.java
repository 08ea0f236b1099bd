/*
 * Plain in-memory holder for one product line of a garment delivery: product, size and
 * finishing-method IDs, display name and size, plus a scanned count and a to-be-delivered count.
 * It has no database or serialization annotations.
 */
package abs.ra.dao;

public class GarmentDeliveryProduct {
    private long productID;
    private long sizeID;
    private long finishingMethodID;
    private String garmentName;
    private String garmentSize;

    /**
     * The two counters are kept independently; nothing here ties one to the other or bounds
     * either, so callers must keep them consistent.
     */
    private int scannedQuantity;
    private int toBeDeliveredQuantity;
    
    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeID() {
        return sizeID;
    } 

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getGarmentName() {
        return garmentName;
    }

    public void setGarmentName(String garmentName) {
        this.garmentName = garmentName;
    }

    public String getGarmentSize() {
        return garmentSize;
    }

    public void setGarmentSize(String garmentSize) {
        this.garmentSize = garmentSize;
    }

    public int getScannedQuantity() {
        return scannedQuantity;
    }

    public void setScannedQuantity(int scannedQuantity) {
        this.scannedQuantity = scannedQuantity;
    }

    public int getToBeDeliveredQuantity() {
        return toBeDeliveredQuantity;
    }

    public void setToBeDeliveredQuantity(int toBeDeliveredQuantity) {
        this.toBeDeliveredQuantity = toBeDeliveredQuantity;
    }
    
}
