/*
 * Reads and updates customer product rows through ORMLite, mixing query builders with raw SQL over
 * the same tables. Most lookups filter by customer id plus product, size, finishing method or plpc
 * id. They return the first match, a count turned into a boolean, or a list. Each query method
 * catches its exceptions, logs them with RaLog and falls back to -1, false, null or an empty or
 * partly filled collection. Some methods read the current customer, route, size star and other
 * managers from RouteAssistantApp and DatabaseHelper, so those must be set up before they run.
 * getProductCodeConverted chains two lookups: product to converted product id, then that id as a
 * plpc id to a product code.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerProductDBManager extends
		RaBaseDaoImpl<CustomerProductDTO, Long> {

	/**
	 * Log tag passed to RaLog by most methods here.
	 */
	public final static String TAG = CustomerProductDBManager.class.getName();
	
	/**
	 * Binds the base DAO to the CustomerProductDTO table on the given connection source.
	 */
	public CustomerProductDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, CustomerProductDTO.class);
	}

	public CustomerProductDBManager(Class<CustomerProductDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}
	
	public void inactivateAllRecords()
	{
		try {
			
			// Sets ActiveYN to 0 on every row, since there is no where clause, and only logs a
			// failure. Rows changed this way no longer pass the activeYn = 1 test in
			// getDefaultEmbTempForCustProdFm.
			updateRaw("update CustomerProductDTO set ActiveYN = ?", "0");
			
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
	}
	
	
	/**
	 * Returns the lowest emblem template id among active customer products for this customer,
	 * product and finishing method, or -1 when none matches or the query fails. A match needs a
	 * dateInactive of today or later and an active template row. Today is compared as the long
	 * from ABSDateUtils.fromLocalDateToLong.
	 */
	public long getDefaultEmbTempForCustProdFm(long customer_id, long productDto_id, long fmDto_id)
	{
		
		long embTemp = -1;
		
		try {
			
			GenericRawResults<String[]> result = queryRaw(" select min(plpc.emblemTemplateDto_id) \n" +
				        "         from CustomerProductDTO plpc, EmblemTemplateDTO embT  \n" +
				        "        where plpc.customer_id = ? \n" +
				        "          and plpc.productDto_id = ? \n" +
				        "          and plpc.finishingMethodDto_id = ? \n" +
				        "          and plpc.activeYn = 1 \n" +
				        "          and plpc.dateInactive >= ?" +
					     "          and embT.id = plpc.emblemTemplateDto_id" +
					     "          and embT.activeYN = 1  \n",
					     "" + customer_id + " ",
					     "" + productDto_id + " ",
					     "" + fmDto_id + " ",
					     "" + ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()) + " "
				 	);
	
			// min() yields one row with one column, and that column is null when no row matched,
			// so the null check keeps embTemp at -1. With templates 7 and 4 matching, the row
			// holds "4" and 4 is returned.
			for (String[] resultArray : result.getResults())
			{
				for (int i = 0; i < resultArray.length; i++)
				{
					if(resultArray[i] != null)
					{
						embTemp = Long.parseLong(resultArray[i]);
					}
				}
			}

		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
		
		return embTemp;
	}
	
	
	public boolean hasCustomerGarments(long customerId){
		
		boolean hasGarments = false;
		
		try {
			
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();

			QueryBuilder<ProductDTO, Long> queryBuilderProd = DatabaseHelper.getInstance().getProductDbMgr()
					.queryBuilder();
			// Only products whose typeOfMerchandise is 2 count as garments. The join keeps just
			// this customer's products that pass that filter, any one of them makes the result
			// true, and a failing query leaves it false.
			queryBuilderProd.where().eq("typeOfMerchandise", 2);

			// join with the product query
			queryBuilder.where().eq("customer_id", customerId);
			queryBuilder.join(queryBuilderProd);

			List<CustomerProductDTO> libele = queryBuilder.query();
			
			if(libele.size()>0)
				hasGarments = true;

		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
		
		return hasGarments;
		
	}
	
	/**
	 * The key of a row in getCustomerProductHashMap: customer id and plpc id joined by "-", so
	 * customer 1 with plpc 23 gives "1-23", and customer 12 with plpc 3 gives "12-3".
	 */
	public static String hashKey(CustomerProductDTO customerProductDTO) {
		return customerProductDTO.getCustomer_id() + "-" + customerProductDTO.getPlpc_id();
	}

	/**
	 * Loads the whole table into a map keyed by hashKey. When two rows share customer and plpc id,
	 * the one put later replaces the earlier one. A failing query leaves the map empty.
	 */
	public HashMap<String, CustomerProductDTO> getCustomerProductHashMap(){
		
		HashMap<String, CustomerProductDTO> map = new HashMap<String, CustomerProductDTO>();		
		
		try {
			
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			List<CustomerProductDTO> products = queryBuilder.query();
			
			for(CustomerProductDTO prd:products){
				
				map.put(hashKey(prd), prd);
			}

		}catch(Exception e){
			RaLog.e(TAG, "", e);
		}
		
		return map;		
	}
	
	
	/**
	 * Returns null when no row matches or when the query throws.
	 */
	public CustomerProductDTO getCustomerProduct(long plpc_id){
		CustomerProductDTO product = null;		
		
		try {
			
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			// Several rows may share a plpc id. With no order set, queryForFirst returns whichever
			// one the database yields first.
			queryBuilder.where().eq("plpc_id", plpc_id);
			
			product = queryBuilder.queryForFirst();

		} catch (Exception e) {
			RaLog.e(TAG, "",e);
			product = null;
		}
		
		return product;
		
	}
	
	public boolean existRecordsForCustomer(long customerId){
		
		boolean existRecords = false;
		
		try{
			
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			queryBuilder.where().eq("customer_id", customerId);
			
			// True when at least one row exists for the customer. False for zero rows or a failing
			// query.
			long count= queryBuilder.countOf();
			
			if (count>0)
				existRecords = true;
						
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
			existRecords =  false;
		}
		
		return existRecords;
		
	}
	
	
	/**
	 * Builds display-ready customer products for the current customer from RouteAssistantApp. It
	 * keeps rows whose dateInactive is after the current route's driving date and sorts them by
	 * the product code chosen in the select.
	 */
	public List<CustomerProductDTO> getCustomerProductList() {
		
		List<CustomerProductDTO> customerProductList = new ArrayList<CustomerProductDTO>();		
		RouteDTO route = RouteAssistantApp.getCurrentRoute();
		GenericRawResults<String[]> results;
		
		try {
			
			// The CASE expressions prefer the customer's own description and code, falling back to
			// the product's when the custom value is null or empty; a custom code of '' shows
			// P.PRODUCTCODE. The left outer join only attaches a delivery frequency row whose
			// frequency is at least the customer's minimum delivery frequency. CPDF.ID is null
			// when none qualifies, and a customer product appears once for each qualifying row.
			results = queryRaw("select CP.ID,\n" +
							           "\t\tCP.PLPC_ID,\n" +
					                   "       CP.PRODUCTDTO_ID,\n" +
					                   "       (case\n" +
					                   "         when IFNULL(CP.CUSTOMDESCRIPTION, '') = '' then\n" +
					                   "          P.PRODUCTDESCRIPTION\n" +
					                   "         else\n" +
					                   "          CP.CUSTOMDESCRIPTION\n" +
					                   "       end) PRODUCTDESCRIPTION,\n" +
					                   "       (case\n" +
					                   "         when IFNULL(CP.CUSTOMCODE, '') = '' then\n" +
					                   "          P.PRODUCTCODE\n" +
					                   "         else\n" +
					                   "          CP.CUSTOMCODE\n" +
					                   "       end) PRODUCTCODE,\n" +
					                   "       CP.SIZEDTO_ID,\n" +
					                   "       Z.SIZEDESCRIPTION,\n" +
					                   "       CP.FINISHINGMETHODDTO_ID,\n" +
					                   "       F.FINISHINGMETHODCODE,\n" +
					                   "       F.FINISHINGMETHODDESCRIPTION,\n" +
					                   "       CP.BILLINGSCREENID,\n" +
					                   "       CP.DELIVERYSCREENID,\n" +
					                   "       CP.WASHPRICE,\n" +
					                   "       CP.RENTPRICE,\n" +
					                   "       CP.SALESPRICE,\n" +
					                   "       CP.REPLACEMENTPRICE,\n" +
					                   "       CPDF.ID\n" +
					                   "  from CUSTOMERPRODUCTDTO CP\n" +
					                   "  left outer join CUSTOMERPRODDELFDTO CPDF\n" +
					                   "    on CP.ID = CPDF.CUSTOMERPRODUCT_ID and CPDF.DELIVERYFREQUENCY >=\n" +
					                   "       (select C.MINDELIVERYFREQUENCY\n" +
					                   "          from CUSTOMERDTO C\n" +
					                   "         where C.ID = CP.CUSTOMER_ID), PRODUCTDTO P, SIZEDTO Z,\n" +
					                   " FINISHINGMETHODDTO F\n" +
					                   " where CP.CUSTOMER_ID = ?\n" +
					                   "   and P.ID = CP.PRODUCTDTO_ID\n" +
					                   "   and Z.ID = CP.SIZEDTO_ID\n" +
					                   "   and F.ID = CP.FINISHINGMETHODDTO_ID" +
					                   "   and CP.dateinactive > ? \n" +
					                   " order by PRODUCTCODE asc",
					                   String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
					                   String.valueOf(route.getDrivingDate()));

			// Column indexes follow the select list: 0 id, 1 plpc id, 2 to 4 product, 5 and 6
			// size, 7 to 9 finishing method, 10 and 11 screen ids, 12 to 15 prices, 16 delivery
			// frequency row id.
			List<String[]> rows = results.getResults();
			for (String[] strings : rows) {
				// Product, size and finishing method objects are built here from the id plus the
				// joined text columns, not loaded from their own tables.
				CustomerProductDTO cp = new CustomerProductDTO();
				cp.setId(Long.parseLong(strings[0]));
				cp.setPlpc_id(Long.parseLong(strings[1]));
				cp.setProductDTO(new ProductDTO(Long.parseLong(strings[2])));
				cp.getProductDTO().setProductDescription(strings[3]);
				cp.getProductDTO().setProductCode(strings[4]);
				cp.setSizeDTO(new SizeDTO(Long.parseLong(strings[5])));
				cp.getSizeDTO().setSizeDescription(strings[6]);
				cp.setFinMethodDTO(new FinishingMethodDTO(Long.parseLong(strings[7])));
				cp.getFinMethodDTO().setFinishingMethodCode(strings[8]);
				cp.getFinMethodDTO().setFinishingMethodDescription(strings[9]);
				cp.setBillingScreenId(Integer.parseInt(strings[10]));
				cp.setDeliveryScreenId(Integer.parseInt(strings[11]));
				
				// Prices and the delivery frequency id may come back null, so each setter runs
				// only for a non-null value. A parse failure in any row ends the loop, and the
				// list returned holds only the rows added before it.
				if(strings[12] != null)
					cp.setWashPrice(Double.parseDouble(strings[12]));
				
				if(strings[13] != null)
					cp.setRentPrice(Double.parseDouble(strings[13]));
				
				if(strings[14] != null)
					cp.setSalesPrice(Double.parseDouble(strings[14]));
				
				if(strings[15] != null)
					cp.setReplacementPrice(Double.parseDouble(strings[15]));
				
				if(strings[16] != null)
					cp.setDeliveryFrequencyId(Long.parseLong(strings[16]));
				
				customerProductList.add(cp);
			}
			
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
		
		return customerProductList;
		
	}
	
	
	public boolean isCustomerProductMBYO(long customer_id, long productDto_id){
		
		boolean isCustomerProductMBYO = false;
		
		try {
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			
			queryBuilder.where().eq("customer_id", customer_id).and()
								.eq("productDto_id", productDto_id).and()
								.eq("merchandiseBuyoutCharge", true);
			
			// True when at least one row for this customer and product has merchandiseBuyoutCharge
			// set. False for none or on error.
			long siezeRecords = queryBuilder.countOf();
							
			if (siezeRecords > 0)
				isCustomerProductMBYO = true;			
			
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
			isCustomerProductMBYO = false;
		}
		
		return isCustomerProductMBYO;
				
	}
	
	
	public boolean enableIncreaseDecreaseBtn(long customer_id, long productDto_id){
		
		boolean enableIncreaseDecreaseBtn = false;
		
		try {
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			
			queryBuilder.where().eq("customer_id", customer_id).and()
								.eq("productDto_id", productDto_id).and()
								.eq("shouldEnableIncreaseDecreaseBtn", true);
			
			// Same count-based test as isCustomerProductMBYO, applied to the
			// shouldEnableIncreaseDecreaseBtn flag.
			long siezeRecords = queryBuilder.countOf();
							
			if (siezeRecords > 0)
				enableIncreaseDecreaseBtn = true;			
			
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
			enableIncreaseDecreaseBtn = false;
		}
		
		return enableIncreaseDecreaseBtn;
				
	}	
	
	

	/**
	 * Finds the customer product for a wearer inventory line by customer, product, finishing
	 * method and size. The size may be the wearer's own or the size star id from
	 * RouteAssistantApp. If rows exist for both sizes, no order here fixes which one queryForFirst
	 * returns, and the result is null when nothing matches or on error.
	 */
	public CustomerProductDTO getCustomerProduct(long customerId, WearerInventoryDTO wi_DTO) 
	{
        CustomerProductDTO customerProductDTO = null;
        try {
        	
            long sizeStarID = RouteAssistantApp.getSizeStarID();            

            Long[] sizeIDs = null;
            
            // The cast to Object[] at the in() call passes the two ids as separate values rather
            // than as one array argument.
            sizeIDs = new Long[]{(Long) wi_DTO.getSizeDTO().getId(), sizeStarID};
            
            // matches either the wearer's own size or the star size
            QueryBuilder<CustomerProductDTO, Long> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq("customer_id", customerId).and().eq("productDto_id", wi_DTO.getProductDTO()).and()
                    .eq("finishingMethodDto_id", wi_DTO.getFinishingMethodDTO()).and().in("sizeDto_id", (Object[]) sizeIDs);

            customerProductDTO = queryBuilder.queryForFirst();
            
        } 
        catch (Exception e) {
            RaLog.e(CustomerProductDBManager.class.getName(), "", e);
            return null;
        }

        return customerProductDTO;
	}

	
	public CustomerProductDTO getCustomerProduct(long customerId, InvoiceLineDTO invoiceLine) 
	{
        CustomerProductDTO customerProductDTO = null;
        try {
        	
            QueryBuilder<CustomerProductDTO, Long> queryBuilder = this.queryBuilder();
            // Resolves the invoice line's product, size and finishing method codes to ids through
            // the other managers, then matches them exactly for the customer. in() with a single
            // value acts as an equality test, and the result is null when nothing matches or on
            // error.
            long productID = DatabaseHelper.getInstance().getProductDbMgr().getProductIdForCode(invoiceLine.getCode());
            long sizeID = DatabaseHelper.getInstance().getSizeDBMgr().getSizeIdForCode(invoiceLine.getSizeCode());
            long finMethodID = DatabaseHelper.getInstance().getFinishingMethodDBMgr().getFinishingMethodIdForCode(invoiceLine.getFinMethodCode());
            
            queryBuilder.where().eq("customer_id", customerId).and().eq("productDto_id", productID).and().eq("finishingMethodDto_id", finMethodID).and()
            		.in("sizeDto_id", sizeID);

            customerProductDTO = queryBuilder.queryForFirst();
            
        } 
        catch (Exception e) {
            RaLog.e(CustomerProductDBManager.class.getName(), "", e);
            return null;
        }

        return customerProductDTO;
	}	
	
	/**
	 * Lists customer products with a transaction of the given type on the given wearer inventory
	 * id whose product is the given one. Each result carries only its id and a product holding the
	 * product id. An empty list means there is no such transaction or the query failed.
	 */
	public List<CustomerProductDTO> existsGarmentReplaceTransactionForQuitedWearerInventory(int transactionType,long wearerInventoryIDQuited, long productDTOIDByRequestReplace){
		
		List<CustomerProductDTO> customerProductList = new ArrayList<CustomerProductDTO>();
		GenericRawResults<String[]> results;

		try {
			
			results = queryRaw("select C.ID, C.PRODUCTDTO_ID\n" +
							   "  from TRANSACTIONDTO T, CUSTOMERPRODUCTDTO C\n" +
							   " where T.CUSTOMERPRODUCT_ID = C.ID\n" +
							   "   and T.TYPE = ?\n" +
							   "   and T.WEARERINVID = ?\n" +
							   "   and C.PRODUCTDTO_ID = ?\n",
					           String.valueOf(transactionType),
					           String.valueOf(wearerInventoryIDQuited),
					           String.valueOf(productDTOIDByRequestReplace));

			List<String[]> rows = results.getResults();
			for (String[] strings : rows) {
				CustomerProductDTO cp = new CustomerProductDTO();
				cp.setId(Long.parseLong(strings[0]));
				cp.setProductDTO(new ProductDTO(Long.parseLong(strings[1])));
				
				customerProductList.add(cp);
			}
			
		} catch (Exception e) {
			RaLog.e(TAG, "",e);
		}
		
		return customerProductList;
		
	}
	
	
	/**
	 * The method name is spelled this way in the code. It returns null when no row matches or when
	 * the query fails.
	 */
	public CustomerProductDTO getCustomerProductCoverted(long customerId, long convertedProductId){
		
		CustomerProductDTO customerProduct = null;
		
		try {
			
			QueryBuilder<CustomerProductDTO, Long> queryBuilder = queryBuilder();
			
			// No order is set, so when several rows exist for this customer and product, the first
			// one the database returns is used.
			queryBuilder.where().eq("customer_id", customerId).and()
								.eq("productDto_id", convertedProductId);
			
			customerProduct = queryBuilder.queryForFirst();
			
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
			customerProduct = null;
		}
		
		return customerProduct;
				
	}
	
	/**
	 * Returns null when there is no customer product or no converted product. It throws
	 * NullPointerException when the converted customer product does not exist, because
	 * getCustomerProduct can return null.
	 */
	public String getProductCodeConverted(long customerId, long newProductId){
		
		String productCode = null;
  
		CustomerProductDTO customerProduct = getCustomerProductCoverted(customerId, newProductId);
  
		if (customerProduct != null && customerProduct.getProductConvertedId() > 0)
		{
		  // The converted id is looked up as a plpc id through getCustomerProduct(long), and the
		  // code is taken from that row's product.
		  productCode = getCustomerProduct(customerProduct.getProductConvertedId()).getProductDTO().getProductCode();
		}
		
		return productCode;
	}
	
}
