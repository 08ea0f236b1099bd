/*
 * Reads the current stop's soil ticket lines and works out which are confirmed, meaning a type 403
 * transaction on the stop holds the line id in LONG1. getSoilCountProductList builds the display
 * list, and getProductsWithoutTransaction filters it down to unconfirmed lines.
 * existsSoilCountLinesWithoutCountEntered runs a separate count limited to auto-soil lines. The
 * queries read the current stop id from RouteAssistantApp, and the list query also reads the
 * current route's driving date, so both must be set before these methods are called.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.SoilTicketLineDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SoilTicketLineDBManager extends RaBaseDaoImpl<SoilTicketLineDTO, Long> {

    public static final String TAG = SoilTicketLineDBManager.class.getName();

	/**
	 * Value of the AUTOSOIL column that marks a line as auto-soil; both the list mapping and the
	 * count query compare against it.
	 */
	public static final int SOILTICKET_AUTOSOIL = 0;

	public SoilTicketLineDBManager(Class<SoilTicketLineDTO> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public SoilTicketLineDBManager(ConnectionSource connectionSource,
                                   Class<SoilTicketLineDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The CASE turns an empty custom code or description into null, so IFNULL falls back to the
     * product's own code or description.
     */
    public List<SoilCountProduct> getSoilCountProductList() {
        List<SoilCountProduct> soilCountProduct = new ArrayList<>();
        try {
            String query =
                    "select ST.ID,\n" +
                    "       IFNULL(case CP.CUSTOMCODE\n" +
                    "              when '' then null\n" +
                    "              else CP.CUSTOMCODE\n" +
                    "              end, P.PRODUCTCODE) as PRODUCTCODE,\n" +
                    "       IFNULL(case CP.CUSTOMDESCRIPTION\n" +
                    "              when '' then null\n" +
                    "              else CP.CUSTOMDESCRIPTION\n" +
                    "              end, P.PRODUCTDESCRIPTION) as PRODUCTDESCRIPTION,\n" +
                    "       Z.SIZEDESCRIPTION,\n" +
                    "       ST.INVENTORY,\n" +
                    "       ST.AUTOSOIL,\n" +
                    "       T.ID\n" +
                    "  from SOILTICKETLINEDTO ST\n" +
                    "  join STOPDTO S\n" +
                    "    on ST.STOPDTO_ID = S.ID\n" +
                    "  join PRODUCTDTO P\n" +
                    "    on P.ID = ST.PRODUCTDTO_ID\n" +
                    "  join SIZEDTO Z\n" +
                    "    on Z.ID = ST.SIZEDEFINITIONDTO_ID\n" +
                    "  left outer join CUSTOMERPRODUCTDTO CP\n" +
                    "    on (CP.CUSTOMER_ID = S.CUSTOMERID and\n" +
                    "       CP.PRODUCTDTO_ID = ST.PRODUCTDTO_ID and\n" +
                    "       CP.SIZEDTO_ID = ST.SIZEDEFINITIONDTO_ID and\n" +
                    "       CP.FINISHINGMETHODDTO_ID = ST.FINMETHODDTO_ID and\n" +
                    "       CP.DATEACTIVE <= ? and CP.DATEINACTIVE > ?)\n" +
                    "  left outer join TRANSACTIONDTO T\n" +
                    "    on (T.STOPDTO_ID = ST.STOPDTO_ID and T.TYPE = ? and T.LONG1 = ST.ID)\n" +
                    " where ST.STOPDTO_ID = ?\n" +
                    " order by PRODUCTCODE, SIZEDESCRIPTION\n";
            // Values bind in placeholder order: the driving date twice, for the customer product's
            // active window (DATEACTIVE <= date < DATEINACTIVE), then transaction type 403, then
            // the current stop id.
            GenericRawResults<String[]> rawResults = queryRaw (query,
                    new String[] {String.valueOf(RouteAssistantApp.getCurrentRoute().getDrivingDate()),
                                  String.valueOf(RouteAssistantApp.getCurrentRoute().getDrivingDate()),
                                  String.valueOf(403),
                            String.valueOf(RouteAssistantApp.getCurrentStopID())});
            List<String[]> itemDTOs = rawResults.getResults();
            for (String[] item : itemDTOs) {
                SoilCountProduct product = new SoilCountProduct();
                product.setId(Long.parseLong(item[0]));
				// A line can come back several times when more than one customer product or
				// transaction row joins to it. Only the first row per line is kept, as judged by
				// SoilCountProduct's equals on a product that has only its id set.
				if(!soilCountProduct.contains(product)){
					product.setProductCode(item[1]);
					product.setProductDescription(item[2]);
					product.setSizeDescription(item[3]);
					product.setInventory(Integer.parseInt(item[4]));
					// A line counts as auto-soil when its AUTOSOIL value equals
					// SOILTICKET_AUTOSOIL, which is 0.
					product.setAutoSoil(Integer.parseInt(item[5]) == SOILTICKET_AUTOSOIL);
					String transactionID = item[6];
					// A null seventh column means no transaction joined, so the line stays
					// unconfirmed. Otherwise the full transaction row is loaded by its id.
					if (transactionID != null) {
						product.setTransactionDTO(DatabaseHelper.getInstance()
                                .getTransactionDBManager().queryForId(Long.valueOf(transactionID)));
					} else {
						product.setTransactionDTO(null);
					}
					soilCountProduct.add(product);
                }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return soilCountProduct;
    }

	/**
	 * True when at least one line of the current stop has no matching transaction.
	 */
	public boolean existsProductsNotConfirmed() {
		List<SoilCountProduct> products = getProductsWithoutTransaction();
		return products != null && !products.isEmpty();
	}

	public List<SoilCountProduct> getProductsWithoutTransaction() {
		// Goes through the DatabaseHelper's manager instead of this one. A query failure there
		// gives an empty or partial list here, which shows up as fewer unconfirmed lines.
		List<SoilCountProduct> products = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
		List<SoilCountProduct> productsWithoutTransaction = new ArrayList<SoilCountProduct>();
		for (SoilCountProduct product : products) {
			if (product.getTransactionDTO() == null) {
				productsWithoutTransaction.add(product);
			}
		}
		return productsWithoutTransaction;
	}

    /**
     * Counts auto-soil lines of the current stop whose id is not the LONG1 of any type 403
     * transaction on that stop. The count query returns one row, so any value above 0 gives true,
     * and a failure gives false.
     */
    public boolean existsSoilCountLinesWithoutCountEntered() {
        boolean exists = false;
        try {
            String query =
                    "select count(*)\n" +
                    "  from SOILTICKETLINEDTO ST, STOPDTO S\n" +
                    " where ST.STOPDTO_ID = S.ID\n" +
                    "   and ST.STOPDTO_ID = ?\n" +
                    "   and ST.AUTOSOIL = ?\n" +
                    "   and ST.ID not in (select T.LONG1\n" +
                    "                       from TRANSACTIONDTO T\n" +
                    "                      where T.STOPDTO_ID = ST.STOPDTO_ID\n" +
                    "                        and T.TYPE = ?)";
            GenericRawResults<String[]> rawResults = queryRaw(query,
                    new String[] { String.valueOf(RouteAssistantApp.getCurrentStopID()),
                                   String.valueOf(SOILTICKET_AUTOSOIL),
                                   String.valueOf(403)});
            List<String[]> result = rawResults.getResults();
            for (String[] resultLine : result) {
                if (resultLine[0] != null) {
                    Integer count = Integer.parseInt(resultLine[0]);
                    if (count > 0) {
                        exists = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return exists;
    }

}
