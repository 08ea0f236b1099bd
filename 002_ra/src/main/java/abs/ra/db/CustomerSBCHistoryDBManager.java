/*
 * Looks up the SBC history table in both directions: customer ids for a five-character smart
 * barcode prefix, and prefixes for a customer id. Each lookup maps the matching rows to one field
 * through a stream and returns an empty list when the query fails.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CustomerSBCHistoryDBManager extends RaBaseDaoImpl<CustomerSBCHistoryDTO, Long> {

	private static final String TAG = CustomerSBCHistoryDTO.class.getName();

	public CustomerSBCHistoryDBManager(ConnectionSource connectionSource, Class<CustomerSBCHistoryDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CustomerSBCHistoryDBManager(Class<CustomerSBCHistoryDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Returns one customer id per matching row, so a customer recorded twice for the same prefix
	 * appears twice.
	 */
	public List<Long> getCustomersSBCHistoryList(String firstFiveCharOfBarcode) {
		try {

			QueryBuilder<CustomerSBCHistoryDTO, Long> queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("firstFiveCharOfSmartBarcode", firstFiveCharOfBarcode).query();

			return queryBuilder.query().stream()
					.map(CustomerSBCHistoryDTO::getCustomerID)
					.collect(Collectors.toList());

		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return new ArrayList<>();
	}

	/**
	 * Returns every stored prefix for the customer, one per row, duplicates included.
	 */
	public List<String> getSBCHistoryListForCustomerID(long customerID) {
		try {

			QueryBuilder<CustomerSBCHistoryDTO, Long> queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("customerID", customerID).query();

			return queryBuilder.query().stream()
					.map(CustomerSBCHistoryDTO::getFirstFiveCharOfSmartBarcode)
					.collect(Collectors.toList());

		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return new ArrayList<>();
	}

}
