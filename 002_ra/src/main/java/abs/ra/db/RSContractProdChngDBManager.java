/*
 * Reads change options attached to contract products through the ORMLite base DAO.
 * getContractProductChanges filters by the contract product id held in RouteAssistantApp and sorts
 * by the changes column. getRemainingContractProdChng uses raw SQL to list change rows for a
 * product, size and finishing method combination that the current customer product does not
 * already carry, limited to contracts linked to the current customer. Both read their context from
 * RouteAssistantApp, so it must be set before either call.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractProdChngDBManager
  extends RaBaseDaoImpl<RSContractProdChngDTO, Long>
{
  public static final String TAG = RSContractProdChngDBManager.class.getName();
  
  public RSContractProdChngDBManager(ConnectionSource connectionSource, Class<RSContractProdChngDTO> dataClass)
    throws SQLException
  {
    super(connectionSource, dataClass);
  }
  
  public RSContractProdChngDBManager(Class<RSContractProdChngDTO> dataClass)
    throws SQLException
  {
    super(dataClass);
  }
  
  /**
   * Returns the current contract product's changes, ascending by changes; on failure the error is
   * logged and null is returned, so callers must check for null.
   */
  public List<RSContractProdChngDTO> getContractProductChanges()
  {
    List<RSContractProdChngDTO> result = null;
    try
    {
      QueryBuilder<RSContractProdChngDTO, Long> queryBuilder = queryBuilder();
      Where<RSContractProdChngDTO, Long> where = queryBuilder.where();
      where.eq("contractProd_id", Long.valueOf(RouteAssistantApp.getCurrentContractProductId()));
      
      queryBuilder.orderBy("changes", true);
      result = queryBuilder.query();
    }
    catch (Exception e)
    {
      RaLog.e(TAG, "", e);
    }
    return result;
  }
  
  /**
   * Builds the changes a customer product may still add: rows whose contract product matches the
   * product, size and finishing method of cProductDto, whose changes value is not already on the
   * current customer product, and whose contract is returned by the membership subquery.
   */
  public List<RSContractProdChngDTO> getRemainingContractProdChng(CustomerProductDTO cProductDto, boolean isRootUser)
  {
    List<RSContractProdChngDTO> results = new ArrayList();
    try
    {
      String query = "";
      query = query + "select RSCPCH.*\n ";
      query = query + "  from RSCONTRACTPRODCHNGDTO RSCPCH, RSCONTRACTPRODDTO RSCP\n ";
      query = query + " where RSCPCH.CONTRACTPROD_ID = RSCP.ID\n ";
      query = query + "   and RSCP.PRODUCT_ID = ?\n ";
      query = query + "   and RSCP.SIZEDEFINITION_ID = ?\n ";
      query = query + "   and RSCP.FINISHINGMETHOD_ID = ?\n ";
      query = query + "   and RSCPCH.CHANGES not in\n ";
      query = query + "       (select D.CHANGES\n ";
      query = query + "          from CUSTOMERPRODCHNGDTO D\n ";
      query = query + "         where D.CUSTOMERPRODUCT_ID = ?)\n ";
      query = query + "   and RSCP.CONTRACT_ID in\n ";
      query = query + "       (select distinct RSC.ID\n ";
      query = query + "          from RSCPERCUSTOMERDTO RS, RSCONTRACTDTO RSC\n ";
      query = query + "         where RS.CUSTOMER_ID = ?\n ";
      query = query + "           and RS.CONTRACT_ID = RSC.ID\n ";
      // The root branch appends an OR on the route service contract flag to the subquery's WHERE,
      // which takes the sixth bound value.
      query = isRootUser == true ? query + "           or RSC.ROUTESERVICECONTRACT = ?\n" : query + "\n";
      query = query + ")\n";
      query = query + " order by RSCPCH.CHANGES asc\n";
      GenericRawResults<RSContractProdChngDTO> qryResults;
      if (isRootUser == true) {
        // Arguments follow placeholder order: product, size and finishing method ids, then the
        // current customer product id, then the current customer id, and in the root branch 1 for
        // the flag.
        qryResults = queryRaw(query, getRawRowMapper(),
        
          new String[] {
          String.valueOf(cProductDto.getProductDTO().getId()), 
          String.valueOf(cProductDto.getSizeDTO().getId()), 
          String.valueOf(cProductDto.getFinMethodDTO().getID()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()), 
          String.valueOf(1) });
      } else {
        qryResults = queryRaw(query, getRawRowMapper(),
        
          new String[] {
          String.valueOf(cProductDto.getProductDTO().getId()), 
          String.valueOf(cProductDto.getSizeDTO().getId()), 
          String.valueOf(cProductDto.getFinMethodDTO().getID()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()) });
      }
      // Rows come mapped by the DAO's raw row mapper and are copied in; on failure the list is
      // returned empty or as far as it got.
      for (RSContractProdChngDTO result : qryResults.getResults()) {
        results.add(result);
      }
    }
    catch (Exception e)
    {
      RaLog.e(TAG, e.getMessage(), e);
    }
    return results;
  }
}
