/*
 * Reads delivery frequency options for service contract products through the ORMLite base DAO,
 * each method running a raw SQL query mapped by the DAO's raw row mapper. The filters share a
 * pattern: a frequency must be at least the customer's minimum delivery frequency, some queries
 * also require it to be a multiple of that minimum, and frequencies a customer product already
 * holds are left out. Context such as the current contract product and customer comes from
 * RouteAssistantApp, so it must be set first. Errors are logged and give null or an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractProdDelFDBManager
  extends RaBaseDaoImpl<RSContractProdDelFDTO, Long>
{
  public RSContractProdDelFDBManager(ConnectionSource connectionSource, Class<RSContractProdDelFDTO> dataClass)
    throws SQLException
  {
    super(connectionSource, dataClass);
  }
  
  public RSContractProdDelFDBManager(Class<RSContractProdDelFDTO> dataClass)
    throws SQLException
  {
    super(dataClass);
  }
  
  /**
   * Lists the current contract product's frequencies that are at least the customer's stored
   * minimum and divisible by the minimum on customerDTO, smallest first, at most 8 rows. Example:
   * with a minimum of 2 and offered values 1, 2, 3, 4 and 6, the result is 2, 4 and 6.
   */
  public List<RSContractProdDelFDTO> getContractProductDelFreqs(CustomerDTO customerDTO)
  {
    List<RSContractProdDelFDTO> contractProducts = null;
    try
    {
      String query = "";
      query = query + "select *\n ";
      query = query + "  from RSCONTRACTPRODDELFDTO RSC\n ";
      query = query + " where RSC.CONTRACTPROD_ID = ?\n";
      query = query + "   and RSC.DELIVERYFREQUENCY >=\n";
      query = query + "       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n";
      query = query + "   and RSC.DELIVERYFREQUENCY % ? = 0\n";
      query = query + " order by RSC.DELIVERYFREQUENCY asc limit ?";
      GenericRawResults<RSContractProdDelFDTO> qryResults = 
        queryRaw(query, getRawRowMapper(), 
        
        String.valueOf(RouteAssistantApp.getCurrentContractProductId()), String.valueOf(customerDTO.getId()), String.valueOf(customerDTO.getMinDeliveryFrequency()), String.valueOf(8));
      contractProducts = qryResults.getResults();
    }
    catch (Exception e)
    {
      RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
    }
    return contractProducts;
  }
  
  /**
   * Lists contract frequencies for the product, size and finishing method of cProductDto that are
   * at least the current customer's minimum, not already on that customer product, and from a
   * contract linked to the current customer, ascending by frequency.
   */
  public List<RSContractProdDelFDTO> getRemainingContractProdDelF(CustomerProductDTO cProductDto, boolean isRootUser)
  {
    List<RSContractProdDelFDTO> results = new ArrayList();
    try
    {
      String query = "";
      query = query + "select RSCPDF.*\n ";
      query = query + "  from RSCONTRACTPRODDELFDTO RSCPDF, RSCONTRACTPRODDTO RSCP\n ";
      query = query + " where RSCPDF.CONTRACTPROD_ID = RSCP.ID\n ";
      query = query + "   and RSCP.PRODUCT_ID = ?\n ";
      query = query + "   and RSCP.SIZEDEFINITION_ID = ?\n ";
      query = query + "   and RSCP.FINISHINGMETHOD_ID = ?\n ";
      query = query + "   and RSCPDF.DELIVERYFREQUENCY >=\n ";
      query = query + "       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n ";
      query = query + "   and RSCPDF.DELIVERYFREQUENCY not in\n ";
      query = query + "       (select D. DELIVERYFREQUENCY\n ";
      query = query + "          from CUSTOMERPRODDELFDTO D\n ";
      query = query + "         where D.CUSTOMERPRODUCT_ID = ?)\n ";
      query = query + "   and RSCP.CONTRACT_ID in\n ";
      query = query + "       (select distinct RSC.ID\n ";
      query = query + "          from RSCPERCUSTOMERDTO RS, RSCONTRACTDTO RSC\n ";
      query = query + "         where RS.CUSTOMER_ID = ?\n ";
      query = query + "           and RS.CONTRACT_ID = RSC.ID\n ";
      // The root branch closes the subquery with an extra AND, keeping only linked contracts whose
      // route service contract flag equals the last bound value.
      query = isRootUser == true ? query + "           and RSC.ROUTESERVICECONTRACT = ?)\n\n" : query + ")\n\n";
      query = query + " order by RSCPDF.DELIVERYFREQUENCY asc\n";
      GenericRawResults<RSContractProdDelFDTO> qryResults;
      // Customer id is bound twice: once for the minimum frequency subquery, once for the contract
      // membership subquery, with the customer product id for the held frequencies between them;
      // the root branch adds 1 for the flag.
      if (isRootUser == true) {
        qryResults = queryRaw(query, getRawRowMapper(), 
          
          new String[] {
          String.valueOf(cProductDto.getProductDTO().getId()), 
          String.valueOf(cProductDto.getSizeDTO().getId()), 
          String.valueOf(cProductDto.getFinMethodDTO().getID()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()), 
          String.valueOf(cProductDto.getId()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()), 
          String.valueOf(1) }); } else {
        qryResults = queryRaw(query, getRawRowMapper(), 
          
          new String[] {
          String.valueOf(cProductDto.getProductDTO().getId()), 
          String.valueOf(cProductDto.getSizeDTO().getId()), 
          String.valueOf(cProductDto.getFinMethodDTO().getID()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()), 
          String.valueOf(cProductDto.getId()), 
          String.valueOf(RouteAssistantApp.getCurrentCustomerID()) });
      }
      // On failure the list is returned empty, or with the rows copied before the error.
      for (RSContractProdDelFDTO result : qryResults.getResults()) {
        results.add(result);
      }
    }
    catch (Exception e)
    {
      RaLog.e(RSContractProdDelFDBManager.class.getName(), e.getMessage(), e);
    }
    return results;
  }
  
  /**
   * Returns the frequencies still open for one contract product, reached either through a customer
   * product or directly. Frequencies used in this customer's transactions of the bound type are
   * removed, as are those already held. Only multiples of the customer's minimum are kept, at most
   * 8 rows, ascending. Returns null on failure.
   */
  public List<RSContractProdDelFDTO> getRemainedContractProductDelFreqs(long customerProductId, long contractProductId, CustomerDTO customerDTO)
  {
    // Bound to T.TYPE in the transaction subquery, which selects the transactions that count as
    // using a frequency.
    int transactionType = 500;
    GenericRawResults<RSContractProdDelFDTO> qryResults;
    List<RSContractProdDelFDTO> contractProducts = null;
    try
    {
      String query = "";
      // DISTINCT keeps one copy of each frequency row, because the left join to CUSTOMERPRODUCTDTO
      // can repeat it once for each matching customer product.
      query = query + "select distinct CPD.*\n";
      query = query + "  from RSCONTRACTPRODDTO RCP\n";
      query = query + "  left outer join CUSTOMERPRODUCTDTO CP\n";
      query = query + "    on RCP.PRODUCT_ID = CP.PRODUCTDTO_ID\n";
      query = query + "   and RCP.SIZEDEFINITION_ID = CP.SIZEDTO_ID\n";
      query = query + "   and RCP.FINISHINGMETHOD_ID = CP.FINISHINGMETHODDTO_ID\n";
      query = query + "  join RSCONTRACTPRODDELFDTO CPD\n";
      query = query + "    on RCP.ID = CPD.CONTRACTPROD_ID\n";
      query = query + "  left outer join RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF\n";
      query = query + "    on (CPD.CONTRACTPROD_ID = RSCPCDF.CONTRACTPROD_ID and\n";
      query = query + "       CPD.DELIVERYFREQUENCY = RSCPCDF.DELIVERYFREQUENCY)\n";
      
      query = query + "   where ";
      // A positive customerProductId selects the contract product through the matching customer
      // product on CP.ID; zero or a negative value falls back to the contract product id on
      // RCP.ID.
      if (customerProductId > 0L) {
        query = query + "CP.ID = ?\n";
      } else {
        query = query + "RCP.ID = ?\n";
      }
      // Removes frequency rows whose value equals T.LONG3 on a transaction of the bound type by
      // this customer, for a customer product with the same product, size and finishing method.
      query = query + "   and CPD.ID not in\n";
      query = query + "       (select CPD2.ID\n";
      query = query + "          from TRANSACTIONDTO        T,\n";
      query = query + "               CUSTOMERPRODUCTDTO    CP2,\n";
      query = query + "               RSCONTRACTPRODDTO     RCP2,\n";
      query = query + "               RSCONTRACTPRODDELFDTO CPD2\n";
      query = query + "         where T.CUSTOMERPRODUCT_ID = CP2.ID\n";
      query = query + "           and T.CUSTOMERID = ?\n";
      query = query + "           and RCP2.PRODUCT_ID = CP2.PRODUCTDTO_ID\n";
      query = query + "           and RCP2.SIZEDEFINITION_ID = CP2.SIZEDTO_ID\n";
      query = query + "           and RCP2.FINISHINGMETHOD_ID = CP2.FINISHINGMETHODDTO_ID\n";
      query = query + "           and RCP2.ID = CPD2.CONTRACTPROD_ID\n";
      query = query + "           and CPD2.DELIVERYFREQUENCY = T.LONG3\n";
      query = query + "           and T.TYPE = ?)\n";
      
      // Also drops frequency values the customer already holds on a customer product of the same
      // product combination, counting only held values at or above the customer's own minimum. CP4
      // or RCP3 ties this set to the same selector used in the outer WHERE.
      query = query + "   and CPD.DELIVERYFREQUENCY not in\n";
      query = query + "       (select CPD3.DELIVERYFREQUENCY\n";
      query = query + "          from RSCONTRACTPRODDTO RCP3\n";
      query = query + "          left outer join CUSTOMERPRODUCTDTO CP3\n";
      query = query + "            on (RCP3.PRODUCT_ID = CP3.PRODUCTDTO_ID and\n";
      query = query + "               RCP3.SIZEDEFINITION_ID = CP3.SIZEDTO_ID and\n";
      query = query + "               RCP3.FINISHINGMETHOD_ID = CP3.FINISHINGMETHODDTO_ID)\n";
      query = query + "          left outer join CUSTOMERPRODUCTDTO CP4\n";
      query = query + "            on (CP4.PRODUCTDTO_ID = CP3.PRODUCTDTO_ID and\n";
      query = query + "               CP4.SIZEDTO_ID = CP3.SIZEDTO_ID and\n";
      query = query + "               CP4.FINISHINGMETHODDTO_ID = CP3.FINISHINGMETHODDTO_ID)\n";
      query = query + "          join CUSTOMERPRODDELFDTO CPD3\n";
      query = query + "            on CP3.ID = CPD3.CUSTOMERPRODUCT_ID\n";
      query = query + "           and CPD3.DELIVERYFREQUENCY >=\n";
      query = query + "               (select C.MINDELIVERYFREQUENCY\n";
      query = query + "                  from CUSTOMERDTO C\n";
      query = query + "                 where C.ID = CP3.CUSTOMER_ID)\n";
      query = query + "         where CP3.CUSTOMER_ID = ?\n";
      query = query + "           and ";
      if (customerProductId > 0L) {
        query = query + "CP4.ID = ?\n";
      } else {
        query = query + "RCP3.ID = ?\n";
      }
      query = query + ")";
      
      // The divisor comes from customerDTO, so a minimum of 3 keeps 3, 6 and 9 but drops 4.
      query = query + "   and CPD.DELIVERYFREQUENCY % ? = 0\n";
      // When the contract product has rows in RSCONTRACTPRODCOMPLDELFREQDTO, only frequencies that
      // the outer join found there pass. When it has none, this test lets every frequency through.
      query = query + "   and ((exists (select 1\n";
      query = query + "                   from RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF2\n";
      query = query + "                  where RSCPCDF2.CONTRACTPROD_ID = CPD.CONTRACTPROD_ID) and\n";
      query = query + "        RSCPCDF.CONTRACTPROD_ID is not null) or not exists\n";
      query = query + "        (select 1\n";
      query = query + "           from RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF3\n";
      query = query + "          where RSCPCDF3.CONTRACTPROD_ID = CPD.CONTRACTPROD_ID))\n";
      query = query + " order by CPD.DELIVERYFREQUENCY asc\n limit ?";
      
      // Bound in order: the selector id for the first WHERE, the customer id and 500 for the
      // transaction subquery, the customer id and the same selector id for the held-frequency
      // subquery, then the minimum for the modulo and 8 for LIMIT.
      qryResults = queryRaw(query, getRawRowMapper(), 
        
        String.valueOf(customerProductId > 0L ? customerProductId : contractProductId), String.valueOf(customerDTO.getId()), String.valueOf(transactionType), String.valueOf(customerDTO.getId()), 
        
        String.valueOf(customerProductId <= 0L ? contractProductId : customerProductId), 
        String.valueOf(customerDTO.getMinDeliveryFrequency()), String.valueOf(8));
      contractProducts = qryResults.getResults();
    }
    catch (Exception e)
    {
      RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
    }
    return contractProducts;
  }
}
