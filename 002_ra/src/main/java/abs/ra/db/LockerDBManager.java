/*
 * Reads and maintains LockerDTO rows through the ORMLite DAO base RaBaseDaoImpl.
 * inactivateAllRecords sets ActiveYN to 0 on every row, and cleanRelatedLockersForRouteDeleted
 * then deletes the rows still at 0. The query methods share one rule: a locker is free when it
 * belongs to the customer, is active, and its id is not the lockerID of any wearerDTO row with the
 * same customerID. Every method catches any exception, logs it through RaLog and returns its
 * default (null or false).
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LockerDBManager extends RaBaseDaoImpl<LockerDTO, Long> {
	private static final String TAG = LockerDBManager.class.getName();
	public LockerDBManager(Class<LockerDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public LockerDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, LockerDTO.class);
	}

	/**
	 * Method to update all lockerDTOs and set activeYN to false
	 */
	public void inactivateAllRecords(){
		try {
			// The value is bound as the string "0" and there is no where clause, so every row gets
			// ActiveYN 0. A failure is only logged.
			updateRaw("update LockerDTO set ActiveYN = ?" , new String[]{"0"});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Deletes each row whose ActiveYN is 0, using updateRaw, which runs any statement. After
	 * inactivateAllRecords it removes every locker that was not set active again in between.
	 */
	public void cleanRelatedLockersForRouteDeleted(){
		try {
			updateRaw("delete from LockerDTO where ActiveYN = ?" , new String[]{"0"});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	public ArrayList<LockerDTO> getAllBanksWithFreeLockers(long customerID) {
		ArrayList<LockerDTO> result = null;
			
		// Distinct keeps one row per bank. For example, free lockers in banks A, A and B give two
		// results, A then B.
		String query = " select distinct l.bank "
				+ " from lockerDTO l "
				+ " where l.customerID = ? "
				+ " \tand l.activeYN = 1 "
				+ " \tand l.id not in "
				+ " (select lockerID "
				+ " from wearerDTO w "
				+ " where w.customerID = l.customerID) "
				+ " order by l.bank ";

		try {
			String [] args = {customerID + ""};
			GenericRawResults<String[]> rawResults = queryRaw(query, args);
			List<String[]> results = rawResults.getResults();
			for (String[] resultColumns : results) {
				// The list is created only when the first row arrives. So the method returns null,
				// not an empty list, when nothing matches or the query fails.
				if (result == null) {
					result = new ArrayList<LockerDTO>();
				}
				LockerDTO tempCode = new LockerDTO();
				// A null or empty bank becomes "". Passed back to getAlllockerForCustomerAndBank,
				// "" matches lockers whose bank is null or empty.
				if (resultColumns[0] != null && !resultColumns[0].equals("")) {
					tempCode.setBank(resultColumns[0]);
				} else {
					tempCode.setBank("");
				}
				result.add(tempCode);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return result;
	}
	
	/**
	 * Returns the free lockers of one bank, ordered by locker code. Each result carries only its
	 * id and locker code, and the result is null when none match or on error.
	 */
	public ArrayList<LockerDTO> getAlllockerForCustomerAndBank(long customerID, String bank) {
		ArrayList<LockerDTO> result = null;
			
		String query = " select l.id, l.locker "
				+ " from lockerDTO l "
				+ " where l.customerID = ? "
				+ "\tand l.activeYN = 1 "
				+ " \tand ifnull(l.bank, '') = ? "
				+ " \tand l.id not in "
				+ " \t\t\t\t\t\t\t\t(select lockerID from wearerDTO w where w.customerID = l.customerID) "
				+ " order by l.locker";
		try {
			// A null bank is passed as "", so a null or empty argument matches lockers whose bank
			// is null or empty.
			String [] args = {customerID + "", bank == null ? "" : bank};
			GenericRawResults<String[]> rawResults = queryRaw(query, args);
			List<String[]> results = rawResults.getResults();
			for (String[] resultColumns : results) {
				if (result == null) {
					result = new ArrayList<LockerDTO>();
				}
				// Column 0 is the locker row id and column 1 its locker code, in the order of the
				// select list.
				LockerDTO tempCode = new LockerDTO(Long.parseLong(resultColumns[0]));
				tempCode.setLocker(resultColumns[1]);
				result.add(tempCode);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return result;
	}
	
	/**
	 * Returns the first locker with exactly this bank, locker code and customer, or null when none
	 * matches or the query fails.
	 */
	public LockerDTO getLockerByBankAndLockerCodes(String bank, String locker, long customerID) {
		LockerDTO lockerDTO = null;
		try {
			QueryBuilder<LockerDTO, Long> queryBuilder = queryBuilder();
			Where<LockerDTO, Long> where = queryBuilder.where();
			where.eq("bank", bank);
			where.eq("locker", locker);
			where.eq("customerID", customerID);
			where.and(3);
			// The and(3) call just above joins the three eq clauses into a single AND condition.
			lockerDTO = queryBuilder.queryForFirst();
		} 
		catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return lockerDTO;
	}

	/**
	 * Counts the customer's free lockers and returns true when the count is above zero. It returns
	 * false when there is no row or on any error.
	 */
	public boolean hasCustomerAnyFreeLockers(long customerID) {

		boolean freeLockersFound = false;
		String query = "select count(1)\n" +
				"  from LOCKERDTO L\n" +
				" where L.CUSTOMERID = ?\n" +
				"   and L.ACTIVEYN = 1\n" +
				"   and L.ID not in\n" +
				"       (select W.LOCKERID from WEARERDTO W where W.CUSTOMERID = L.CUSTOMERID)";

		try {
			String[] args = {String.valueOf(customerID)};
			GenericRawResults<String[]> rawResults = queryRaw(query, args);
			List<String[]> results = rawResults.getResults();

			for (String[] resultColumn : results) {
				// Structure expected:  count(1)
				int usedLockers = Integer.parseInt(resultColumn[0]);
				// The count query yields one row, so the loop runs once; the parsed value is the
				// number of free lockers.
				if (usedLockers > 0) {
					freeLockersFound = true;
				} else {
					freeLockersFound = false;
				}
			}
		}
		catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return freeLockersFound;
	}
}
