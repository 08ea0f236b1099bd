/*
 * In-memory holder, not mapped to a table, that pairs a soil ticket line's display values with the
 * count transaction entered for it. Only id takes part in equals and hashCode, so holders built
 * separately for the same line compare equal and can be found or replaced in a list or set by id
 * alone.
 */
package abs.ra.dao;

/**
 * A soil ticket line of the current stop as shown for the soil count, with the count
 * transaction already entered for it (null when not counted yet). Equal by soil ticket line id.
 */
public class SoilCountProduct {

    /**
     * The soil ticket line id; changing it while the object sits in a HashSet or serves as a map
     * key strands it there, because its hash changes.
     */
    private long id;
    private String productCode;
    private String productDescription;
    private String sizeDescription;
    private int inventory;
    private boolean autoSoil;
    private TransactionDTO transactionDTO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public boolean isAutoSoil() {
        return autoSoil;
    }

    public void setAutoSoil(boolean autoSoil) {
        this.autoSoil = autoSoil;
    }

    public TransactionDTO getTransactionDTO() {
        return transactionDTO;
    }

    public void setTransactionDTO(TransactionDTO transactionDTO) {
        this.transactionDTO = transactionDTO;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SoilCountProduct && ((SoilCountProduct) o).id == id;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit id into an int, so equal ids always give equal hashes, as
        // equals requires.
        return Long.hashCode(id);
    }
}
