/*
 * Holds the insurance entries of a customer product and writes them during a download.
 * getDTOFromSoap inserts one row per SOAP entry with its type code, percentage and price.
 * saveCustomerProdInsPList sets the parent on Gson-read entries and writes them in a batch. Both
 * only add rows, so CustomerProductDTO deletes the product's old entries and stores the parent
 * before calling them.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdInsPDBManager;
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
 * An insurance (protection plan) of a customer product: MMP and MLP are charged as a percentage,
 * the other types (GMP, GSP, GLP, GRP, image care) as a price. Rows go away with their customer
 * product.
 */
@DatabaseTable(daoClass = CustomerProdInsPDBManager.class, tableName = "CustomerProdInsPDTO")
public class CustomerProdInsPDTO implements Serializable {

    /**
     * CustomerProductDTO deletes a product's old entries through COLUMN_CUSTOMERPRODUCT_ID before
     * writing the list again.
     */
    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_INSURANCE_TYPE_CODE = "insuranceTypeCode";

    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private transient long id;

    /**
     * Only the parent's local id is stored. Being transient, the field is skipped by Gson and must
     * be set by the save methods, as the column may not be null.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, columnDefinition = "long references CustomerProductDTO(id) on delete cascade", foreign = true, canBeNull = false)
    private transient CustomerProductDTO customerProduct;

    /**
     * Up to 3 characters in the column; inside an entry of custProdInsPList the key IT means this
     * code, not the product's inventory billing type.
     */
    @SerializedName("IT")
    @DatabaseField(columnName = COLUMN_INSURANCE_TYPE_CODE, dataType = DataType.STRING, width = 3)
    private String insuranceTypeCode;

    /**
     * Primitive doubles, so a JSON entry without PE or PR keeps 0 rather than null.
     */
    @SerializedName("PE")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double percentage;

    @SerializedName("PR")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
    private double price;

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public String getInsuranceTypeCode() {
        return insuranceTypeCode;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * Saves the entries of the customer product's "custProdInsPList".
     */
    public static void getDTOFromSoap(SoapObject customerProductSoap, CustomerProductDTO customerProduct) throws Exception {
        SoapObject listSoap = (SoapObject) customerProductSoap.getProperty("custProdInsPList");
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            SoapObject itemSoap = (SoapObject) listSoap.getProperty(i);
            CustomerProdInsPDTO dto = new CustomerProdInsPDTO();
            dto.setCustomerProduct(customerProduct);
            dto.setInsuranceTypeCode(Utils.safelyParseStringAttr(itemSoap, "IT"));
            dto.setPercentage(Utils.safelyParseDoubleAttr(itemSoap, "PE"));
            dto.setPrice(Utils.safelyParseDoubleAttr(itemSoap, "PR"));
            // Only inserts; the product's old entries must already be deleted.
            DatabaseHelper.getInstance().getCustomerProdInsPDBManager().create(dto);
        }
    }

    /**
     * REST counterpart of getDTOFromSoap.
     */
    public static void saveCustomerProdInsPList(CustomerProductDTO customerProduct, List<CustomerProdInsPDTO> list) {
        // Nothing is written when the list is null or empty; otherwise each entry is linked to the
        // parent before the batch call.
        if (!Utils.isEmptyList(list)) {
            for (CustomerProdInsPDTO dto : list) {
                dto.setCustomerProduct(customerProduct);
            }
            DatabaseHelper.getInstance().getCustomerProdInsPDBManager().createOrUpdateListOfRecordsInBatch(list);
        }
    }
}
