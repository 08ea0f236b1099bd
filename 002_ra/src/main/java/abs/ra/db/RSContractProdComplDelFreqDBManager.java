package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RSContractProdComplDelFreqDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for the delivery frequencies a combination contract product allows.
 */
public class RSContractProdComplDelFreqDBManager extends RaBaseDaoImpl<RSContractProdComplDelFreqDTO, Long>
{
	private static final String TAG = RSContractProdComplDelFreqDBManager.class.getName();

	public RSContractProdComplDelFreqDBManager(Class<RSContractProdComplDelFreqDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public RSContractProdComplDelFreqDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, RSContractProdComplDelFreqDTO.class);
	}

	/**
	 * Returns the allowed frequencies of the contract product in ascending order; an empty list
	 * means the product is no combination contract (or the read failed).
	 */
	public List<RSContractProdComplDelFreqDTO> getDeliveryFrequencyComplContractList(long contractProdId)
	{
		List<RSContractProdComplDelFreqDTO> list = new ArrayList<RSContractProdComplDelFreqDTO>();
		try
		{
			QueryBuilder<RSContractProdComplDelFreqDTO, Long> qb = queryBuilder();
			qb.where().eq(RSContractProdComplDelFreqDTO.COLUMN_CONTRACTPROD_ID, contractProdId);
			qb.orderBy(RSContractProdComplDelFreqDTO.COLUMN_DELIVERY_FREQ, true);
			list = qb.query();
		}
		catch (SQLException e)
		{
			RaLog.e(TAG, "", e);
		}
		return list;
	}

}
