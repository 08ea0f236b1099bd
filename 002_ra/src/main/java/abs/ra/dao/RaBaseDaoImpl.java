package abs.ra.dao;

import abs.ra.RaLog;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base of every DB manager. The common single-row operations log their SQLException and return a
 * neutral value (0, null or an empty status) instead of throwing, so screens can call them without
 * a try block. List writes run as one ORMLite batch.
 */
public abstract class RaBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {

	protected RaBaseDaoImpl(Class<T> dataClass) throws SQLException {
		super(dataClass);
	}

	protected RaBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * One "?" per id, joined by commas, for an IN clause.
	 */
	protected static String inPlaceholders(List<Long> ids) {
		return TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
	}

	/**
	 * The leading value followed by each id, so every id is bound as its own parameter.
	 */
	protected static String[] leadingArgumentAndIds(String leading, List<Long> ids) {
		String[] args = new String[ids.size() + 1];
		args[0] = leading;
		for (int i = 0; i < ids.size(); i++) {
			args[i + 1] = String.valueOf(ids.get(i));
		}
		return args;
	}

	/**
	 * Every failure caught here goes through this method.
	 */
	protected void logError(String msg, Exception e) {
		RaLog.e(getClass().getName(), msg, e);
	}

	/**
	 * Returns null when the row does not exist or the read fails.
	 */
	@Override
	public T queryForId(ID id) {
		try {
			return super.queryForId(id);
		} catch (SQLException e) {
			logError("Exception during queryForId", e);
		}
		return null;
	}

	/**
	 * Returns null when the read fails.
	 */
	@Override
	public List<T> queryForAll() {
		try {
			return super.queryForAll();
		} catch (SQLException e) {
			logError("Exception during queryForAll", e);
		}
		return null;
	}

	@Override
	public int create(T data) {
		try {
			return super.create(data);
		} catch (SQLException e) {
			logError("Exception during create", e);
		}
		return 0;
	}

	/**
	 * A failed save reports neither created nor updated, with zero rows changed. The saved object
	 * leaves the object cache: it may link bare foreign objects (an id only), so a later read comes
	 * from the row, with those references refreshed.
	 */
	@Override
	public CreateOrUpdateStatus createOrUpdate(T data) {
		try {
			CreateOrUpdateStatus status = super.createOrUpdate(data);
			if (getObjectCache() != null) {
				getObjectCache().remove(getDataClass(), extractId(data));
			}
			return status;
		} catch (SQLException e) {
			logError("Exception during createOrUpdate", e);
		}
		return new CreateOrUpdateStatus(false, false, 0);
	}

	@Override
	public int update(T data) {
		try {
			return super.update(data);
		} catch (SQLException e) {
			logError("Exception during update", e);
		}
		return 0;
	}

	@Override
	public int refresh(T data) {
		try {
			return super.refresh(data);
		} catch (SQLException e) {
			logError("Exception during refresh", e);
		}
		return 0;
	}

	@Override
	public int delete(T data) {
		try {
			return super.delete(data);
		} catch (SQLException e) {
			logError("Exception during delete", e);
		}
		return 0;
	}

	@Override
	public int delete(Collection<T> datas) {
		try {
			return super.delete(datas);
		} catch (SQLException e) {
			logError("Exception during delete", e);
		}
		return 0;
	}

	@Override
	public int deleteById(ID id) {
		try {
			return super.deleteById(id);
		} catch (SQLException e) {
			logError("Exception during deleteById", e);
		}
		return 0;
	}

	/**
	 * Gives the named foreign collection field of parent an empty collection, so that adding to
	 * it stores the children.
	 */
	@Override
	public void assignEmptyForeignCollection(T parent, String fieldName) {
		try {
			super.assignEmptyForeignCollection(parent, fieldName);
		} catch (SQLException e) {
			logError("Exception during assignEmptyForeignCollection", e);
		}
	}

	/**
	 * Deletes every row of the table (child rows go with them through their cascades) and empties
	 * the object cache, which a builder delete does not touch.
	 */
	public void deleteAllRecords() {
		try {
			deleteBuilder().delete();
			clearObjectCache();
		} catch (SQLException e) {
			logError("Exception during deleteAllRecords", e);
		}
	}

	/**
	 * Creates or updates every record in one batch. A failing record stops the batch, whose writes
	 * are then rolled back, and the error is only logged. A null or empty list does nothing.
	 * Foreign collections that a record doesn't hold yet are assigned empty first, so a manager's
	 * createOrUpdate can add the record's children to them.
	 */
	public void createOrUpdateListOfRecordsInBatch(final List<T> records) {
		if (records == null || records.isEmpty()) {
			return;
		}
		try {
			callBatchTasks(() -> {
				for (T record : records) {
					for (FieldType collection : getTableInfo().getForeignCollections()) {
						if (collection.extractJavaFieldValue(record) == null) {
							assignEmptyForeignCollection(record, collection.getFieldName());
						}
					}
					CreateOrUpdateStatus status = createOrUpdate(record);
					// create and update log their own failure and report no row changed
					if (status.getNumLinesChanged() == 0) {
						throw new SQLException("createOrUpdate did not save the record");
					}
				}
				return null;
			});
		} catch (SQLException e) {
			logError("Exception during createOrUpdateListOfRecordsInBatch", e);
		}
	}

	/**
	 * Updates every record in one batch, with the same failure handling as
	 * createOrUpdateListOfRecordsInBatch. A null or empty list does nothing.
	 */
	public void updateListOfRecordsInBatch(final List<T> records) {
		if (records == null || records.isEmpty()) {
			return;
		}
		try {
			callBatchTasks(() -> {
				for (T record : records) {
					super.update(record);
				}
				return null;
			});
		} catch (SQLException e) {
			logError("Exception during updateListOfRecordsInBatch", e);
		}
	}

	/**
	 * Reads the first column of the first row of a raw query typed as DOUBLE, e.g. a SUM. No row,
	 * a null value (SUM over no rows) or a failure all give 0. The results are closed here.
	 */
	protected double getDoubleValueFromGenericRawResultsDouble(GenericRawResults<Object[]> rawResults) {
		double value = 0;
		if (rawResults == null) {
			return value;
		}
		try {
			Object[] firstRow = rawResults.getFirstResult();
			if (firstRow != null && firstRow.length > 0 && firstRow[0] instanceof Number) {
				value = ((Number) firstRow[0]).doubleValue();
			}
		} catch (SQLException e) {
			logError("Exception during getDoubleValueFromGenericRawResultsDouble", e);
		} finally {
			try {
				rawResults.close();
			} catch (Exception e) {
				logError("Exception closing raw results", e);
			}
		}
		return value;
	}
}
