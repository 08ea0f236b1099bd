/*
 * Holds one rent price per delivery frequency for a customer product, writes such rows during a
 * download, and serves as a spinner item. The two static methods mirror those of the change rows:
 * getDTOFromSoap inserts each SOAP entry, and saveCustomerProdDelFList sets the parent on each
 * Gson-read entry and writes them in a batch. Both rely on CustomerProductDTO having deleted the
 * old rows and stored the parent first. Identity is the local id, so equals and hashCode let a
 * list lookup find the same stored row across separate reads.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdDelFDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The rent price of a customer product for one delivery frequency (every n weeks). Rows go away
 * with their customer product.
 */
@DatabaseTable(daoClass = CustomerProdDelFDBManager.class, tableName = "CustomerProdDelFDTO")
public class CustomerProdDelFDTO implements Serializable {

    /**
     * Column names for ORMLite queries; CustomerProductDTO deletes a product's old rows through
     * COLUMN_CUSTOMERPRODUCT_ID.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_DELIVERY_FREQ = "deliveryFrequency";

    /**
     * The value equals and hashCode compare; Gson skips this transient field, so a JSON entry
     * keeps 0 until the row is created.
     */
    @DatabaseField(columnName = COLUMN_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, columnDefinition = "long references CustomerProductDTO(id) on delete cascade", foreign = true, canBeNull = false)
    private transient CustomerProductDTO customerProduct;

    /**
     * DF and RP are the same keys in the JSON and in the SOAP attributes.
     */
    @SerializedName("DF")
    @DatabaseField(columnName = COLUMN_DELIVERY_FREQ, dataType = DataType.INTEGER, canBeNull = false)
    private int deliveryFrequency;

    @SerializedName("RP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    /**
     * Two rows are the same frequency entry when their ids match, so a row read again (by id or
     * in a list) is found in a list read before.
     */
    @Override
    public boolean equals(Object o) {
        // Only the id counts; frequency and price are not compared, so a row whose price changed
        // still matches its earlier read.
        return o instanceof CustomerProdDelFDTO && ((CustomerProdDelFDTO) o).id == id;
    }

    @Override
    public int hashCode() {
        // Built from the same id as equals, so rows that are equal also hash alike in sets and
        // maps.
        return Long.hashCode(id);
    }

    /**
     * Text shown in the delivery frequency spinner.
     */
    @Override
    public String toString() {
        // Lets the spinner show a description for each frequency value instead of the object's
        // default text.
        return DeliveryFrequencyDTO.getDescription(getDeliveryFrequency());
    }

    /**
     * Saves the entries of the customer product's "custProdDelFList".
     */
    public static void getDTOFromSoap(SoapObject customerProductSoap, CustomerProductDTO customerProduct) throws Exception {
        SoapObject listSoap = (SoapObject) customerProductSoap.getProperty("custProdDelFList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerProdDelFDTO dto = new CustomerProdDelFDTO();
            dto.setCustomerProduct(customerProduct);
            dto.setDeliveryFrequency(Utils.safelyParseIntAttr(itemSoap, "DF"));
            dto.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "RP"));
            // Inserts without looking for an existing row; the delete in CustomerProductDTO must
            // come first or the entries are doubled.
            DatabaseHelper.getInstance().getCustomerProdDelFDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveCustomerProdDelFList(CustomerProductDTO customerProduct, List<CustomerProdDelFDTO> list) {
        // Null or empty lists write nothing; otherwise every entry gets the parent before the
        // single batch call.
        if (!Utils.isEmptyList(list)) {
            for (CustomerProdDelFDTO dto : list) {
                dto.setCustomerProduct(customerProduct);
            }
            DatabaseHelper.getInstance().getCustomerProdDelFDBManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }
}
