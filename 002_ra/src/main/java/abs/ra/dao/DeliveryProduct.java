/*
 * Holds one product line of a delivery in memory only; it has no database or Gson annotations.
 * Planned quantities are kept as text, while actual quantities and the other numeric fields are
 * nullable Long objects.
 */
package abs.ra.dao;

public class DeliveryProduct {

  /**
   * A Long that may be null. A product whose id is null equals only itself.
   */
  private Long id;
  private String productCode;
  private String productDescription;
  private String sizeDescription;
  private Long deliverPickUpType;
  private Long sourceID;
  /**
   * These primitive flags default to false when they are not set.
   */
  private boolean confirmYN;
  private boolean enterPickYN;
  private boolean straightEvenReturnYN;
  private String deliverySchemeCode;
  private String tube;
  /**
   * Planned quantities are Strings while the actual quantities below are Longs, so comparing them
   * needs parsing first.
   */
  private String toDeliverQty;
  private String toPickUpQty;
  private Long transactionID;
  /**
   * These Long values may be null; unboxing a null one to long throws NullPointerException.
   */
  private Long actualDeliverQty;
  private Long actualPickUpQty;

  public DeliveryProduct() {
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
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

  public Long getDeliverPickUpType() {
    return deliverPickUpType;
  }

  public void setDeliverPickUpType(Long deliverPickUpType) {
    this.deliverPickUpType = deliverPickUpType;
  }

  public Long getSourceID() {
    return sourceID;
  }

  public void setSourceID(Long sourceID) {
    this.sourceID = sourceID;
  }

  public boolean isConfirmYN() {
    return confirmYN;
  }

  public void setConfirmYN(boolean confirmYN) {
    this.confirmYN = confirmYN;
  }

  public boolean isEnterPickYN() {
    return enterPickYN;
  }

  public void setEnterPickYN(boolean enterPickYN) {
    this.enterPickYN = enterPickYN;
  }

  public boolean isStraightEvenReturnYN() {
    return straightEvenReturnYN;
  }

  public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
    this.straightEvenReturnYN = straightEvenReturnYN;
  }

  public String getDeliverySchemeCode() {
    return deliverySchemeCode;
  }

  public void setDeliverySchemeCode(String deliverySchemeCode) {
    this.deliverySchemeCode = deliverySchemeCode;
  }

  public String getTube() {
    return tube;
  }

  public void setTube(String tube) {
    this.tube = tube;
  }

  public String getToDeliverQty() {
    return toDeliverQty;
  }

  public void setToDeliverQty(String toDeliverQty) {
    this.toDeliverQty = toDeliverQty;
  }

  public String getToPickUpQty() {
    return toPickUpQty;
  }

  public void setToPickUpQty(String toPickUpQty) {
    this.toPickUpQty = toPickUpQty;
  }

  public Long getTransactionID() {
    return transactionID;
  }

  public void setTransactionID(Long transactionID) {
    this.transactionID = transactionID;
  }

  public Long getActualDeliverQty() {
    return actualDeliverQty;
  }

  public void setActualDeliverQty(Long actualDeliverQty) {
    this.actualDeliverQty = actualDeliverQty;
  }

  public Long getActualPickUpQty() {
    return actualPickUpQty;
  }

  public void setActualPickUpQty(Long actualPickUpQty) {
    this.actualPickUpQty = actualPickUpQty;
  }

  /**
   * Equality depends on id alone. hashCode is derived from id, so equal products hash alike.
   */
  @Override
  public boolean equals(Object obj){
    if (obj == null || !(obj instanceof DeliveryProduct)){
      return false;
    }
    
    Long otherId = ((DeliveryProduct) obj).getId();
    // When the other id is null, the result is true only for the same instance. Otherwise
    // Long.equals compares values, so two products with id 7 and different codes are equal and
    // collapse to one entry in a HashSet.
    return otherId == null ? obj == this : otherId.equals(getId());
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, so every product with a null id falls in the same bucket even though
    // none of them are equal.
    return id == null ? 0 : id.hashCode();
  }
}
