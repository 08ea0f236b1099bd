/*
 * Looks up the contract-product QM group limit row, either directly by QM group id and contract
 * product id, or by first working out those two ids from a wearer and an invoice line. The
 * wearer-based lookup reads the customer product and the customer through the shared
 * DatabaseHelper singleton, then hands the ids to the direct lookup. Both lookups log any
 * exception and return null instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RSContractProdQMGLDBManager extends RaBaseDaoImpl<RSContractProdQMGLDTO, Long> {

    private static String TAG = RSContractProdQMGLDBManager.class.getName();

    public RSContractProdQMGLDBManager(Class<RSContractProdQMGLDTO> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public RSContractProdQMGLDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, RSContractProdQMGLDTO.class);
    }

    /**
     * Both columns must match. The first row found is returned, and no ordering is set, so if
     * several rows share the pair the one returned is not fixed. Returns null when nothing matches
     * or the query fails.
     */
    public RSContractProdQMGLDTO retrieveContractProdQMGroupLimit(long contractQMGroupId, long contractProductId) {
        RSContractProdQMGLDTO result = null;
        try {
            QueryBuilder qb = queryBuilder();
            qb.where().eq("contractQMGroupId", contractQMGroupId).and().eq("contractProd_id", contractProductId);
            result = (RSContractProdQMGLDTO) qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    public RSContractProdQMGLDTO retrieveContractProdQMGroupLimitForWearerInventory(long wearerId, InvoiceLineDTO invoiceLineDTO) {
        RSContractProdQMGLDTO remainQuote = null;
        try {
            CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(wearerId, invoiceLineDTO);
            CustomerDTO wearer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(wearerId);
            // The refresh reloads the customer's fields from the database before its QM group id
            // is read below.
            DatabaseHelper.getInstance().getCustomerDBManager().refresh(wearer);
            // A contract product id of 0 counts as no contract product, so no lookup is made and
            // null is returned.
            if (customerProductDTO != null && wearer != null && customerProductDTO.getContractProductId() != 0) {
                remainQuote = retrieveContractProdQMGroupLimit(wearer.getContractQMGroupId(), customerProductDTO.getContractProductId());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return remainQuote;
    }
}
