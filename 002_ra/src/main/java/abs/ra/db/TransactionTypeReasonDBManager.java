package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionTypeReasonDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TransactionTypeReasonDBManager extends
		RaBaseDaoImpl<TransactionTypeReasonDTO, Long> {

	private static String TAG = TransactionTypeReasonDBManager.class.getName();

	/**
	 * Constructor
	 */
	public TransactionTypeReasonDBManager(Class<TransactionTypeReasonDTO> dataClass)
			throws SQLException {
		super(dataClass);
	}

	/**
	 * Constructor
	 */
	public TransactionTypeReasonDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, TransactionTypeReasonDTO.class);
	}


	/**
	 * Returns <code>true</code> if the combination MDD, Reason code, and Transaction type exists.
	 * @param mddID mobile device data id to check reason code for
	 * @param reasonCodeID reason code id
	 * @param ttID transaction type id
	 */
	public boolean existsTransactionType(long mddID, long reasonCodeID, long ttID){
		boolean rc = false;
		try {

			QueryBuilder<TransactionTypeReasonDTO, Long> queryBuilder = queryBuilder();

			Where<TransactionTypeReasonDTO, Long> where = queryBuilder.where();

			where.eq("mobileDeviceDataDTO_ID", mddID);
			where.eq("reasonCode_id", reasonCodeID);
			where.eq("transactionType_ID", ttID);
			where.and(3);

			TransactionTypeReasonDTO transType = queryBuilder.queryForFirst();

			if (transType != null) {
				rc = true;
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return rc;
	}
}
