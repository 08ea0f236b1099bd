package abs.ra.dao;

/**
 * Per container type, how many containers were picked up and delivered on the current stop;
 * built by TransactionDBManager.getDeliveryAndPickUpData for the sign screen, it is not a table.
 */
public class ContainerTransactionDTO {

    /**
     * Description of the container type, or "Unknown" when the type is not on the device.
     */
    private String containerType;

    private long quantityPicked;

    private long quantityDelivered;

    public ContainerTransactionDTO() {
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public long getQuantityPicked() {
        return quantityPicked;
    }

    public void setQuantityPicked(long quantityPicked) {
        this.quantityPicked = quantityPicked;
    }

    public long getQuantityDelivered() {
        return quantityDelivered;
    }

    public void setQuantityDelivered(long quantityDelivered) {
        this.quantityDelivered = quantityDelivered;
    }
}
