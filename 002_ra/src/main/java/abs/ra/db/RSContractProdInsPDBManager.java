/*
 * Reads the insurance rows of service contract products through the ORMLite base DAO. Its one
 * query takes the contract product id from RouteAssistantApp, so that id must be set before
 * calling.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class RSContractProdInsPDBManager
  extends RaBaseDaoImpl<RSContractProdInsPDTO, Long>
{
  public static final String TAG = RSContractProdInsPDBManager.class.getName();
  
  public RSContractProdInsPDBManager(ConnectionSource connectionSource, Class<RSContractProdInsPDTO> dataClass)
    throws SQLException
  {
    super(connectionSource, dataClass);
  }
  
  public RSContractProdInsPDBManager(Class<RSContractProdInsPDTO> dataClass)
    throws SQLException
  {
    super(dataClass);
  }
  
  /**
   * Returns the current contract product's rows in ascending insuranceTypeCode order. If the query
   * fails, the error is logged and null is returned, so callers must handle null.
   */
  public List<RSContractProdInsPDTO> getContractInsurances()
  {
    List<RSContractProdInsPDTO> result = null;
    try
    {
      QueryBuilder<RSContractProdInsPDTO, Long> queryBuilder = queryBuilder();
      Where<RSContractProdInsPDTO, Long> where = queryBuilder.where();
      where.eq("contractProd_id", Long.valueOf(RouteAssistantApp.getCurrentContractProductId()));
      
      queryBuilder.orderBy("insuranceTypeCode", true);
      result = queryBuilder.query();
    }
    catch (Exception e)
    {
      RaLog.e(TAG, "", e);
    }
    return result;
  }
}
