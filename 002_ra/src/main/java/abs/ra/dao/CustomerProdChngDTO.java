/*
 * Holds one rent price per number of changes for a customer product, and writes such rows during a
 * download. getDTOFromSoap reads the SOAP list and inserts each entry. saveCustomerProdChngList
 * attaches Gson-read entries to their parent and hands them to the manager in one batch. Neither
 * method removes older rows: CustomerProductDTO deletes them first, so these methods must run
 * after that delete and after the parent has its local id.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdChngDBManager;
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
 * The rent price of a customer product for a number of changes (garment changes per week); -1
 * changes stands for all. Rows go away with their customer product.
 */
@DatabaseTable(daoClass = CustomerProdChngDBManager.class, tableName = "CustomerProdChngDTO")
public class CustomerProdChngDTO implements Serializable {

    /**
     * Column names used in queries; CustomerProductDTO deletes a product's old rows through
     * COLUMN_CUSTOMERPRODUCT_ID before a list is written again.
     */
    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_CHANGES = "changes";

    /**
     * Local key only; Gson by default skips transient fields, so entries read from JSON keep 0
     * here.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * ORMLite stores only the parent's local id in this column, and canBeNull is false, so the
     * parent must be set before a write. Gson skips the transient field, which is why both save
     * methods set it.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, columnDefinition = "long references CustomerProductDTO(id) on delete cascade", foreign = true, canBeNull = false)
    private transient CustomerProductDTO customerProduct;

    /**
     * The same short keys, CH and RP, name the fields in the JSON and in the SOAP attributes.
     */
    @SerializedName("CH")
    @DatabaseField(columnName = COLUMN_CHANGES, dataType = DataType.INTEGER, canBeNull = false)
    private int changes;

    @SerializedName("RP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    /**
     * The rent price the driver enters on the billing screen; not stored.
     */
    private transient Double newRentPrice;

    public CustomerProductDTO getCustomerProduct() {
        return customerProduct;
    }

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public int getChanges() {
        return changes;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getNewRentPrice() {
        return newRentPrice;
    }

    public void setNewRentPrice(Double newRentPrice) {
        this.newRentPrice = newRentPrice;
    }

    /**
     * Saves the entries of the customer product's "custProdChngList".
     */
    public static void getDTOFromSoap(SoapObject customerProductSoap, CustomerProductDTO customerProduct) throws Exception {
        SoapObject listSoap = (SoapObject) customerProductSoap.getProperty("custProdChngList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerProdChngDTO dto = new CustomerProdChngDTO();
            dto.setCustomerProduct(customerProduct);
            dto.setChanges(Utils.safelyParseIntAttr(itemSoap, "CH"));
            dto.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(itemSoap, "RP"));
            // A plain insert with no matching, so running it twice for one product without the
            // delete in CustomerProductDTO leaves each entry twice.
            DatabaseHelper.getInstance().getCustomerProdChngDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveCustomerProdChngList(CustomerProductDTO customerProduct, List<CustomerProdChngDTO> list) {
        // A null or empty list returns at once without touching the database.
        if (!Utils.isEmptyList(list)) {
            for (CustomerProdChngDTO dto : list) {
                dto.setCustomerProduct(customerProduct);
            }
            DatabaseHelper.getInstance().getCustomerProdChngDBManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }
}
