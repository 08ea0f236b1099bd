/*
 * Reads and maintains wearer records for the route assistant's local database, mostly through raw
 * SQL whose placeholder order must match the argument arrays built beside it. Listing and
 * return-item queries read configuration and module flags on each call, store some of them in
 * instance fields, and use them to decide which columns, joins and sort keys go into the SQL.
 * Result rows are then parsed by column position. Wearer-number helpers check active wearers plus
 * the separate inactive-wearer table, so that a new number does not clash with either. Locker and
 * product-sort-group lookups match the last three characters of the locker code. Failures are
 * logged and turned into empty, zero or default results rather than thrown.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class WearerDBManager extends RaBaseDaoImpl<WearerDTO, Long>
{
	private static final String TAG = WearerDBManager.class.getName();

	/**
	 * Set from the MERCHANDISEBUYOUTCHARGE module each time getReturnItems runs; when true, the
	 * return-item query joins customer products and leaves out items whose merchandise buyout
	 * charge is 1.
	 */
	private boolean hasMerchandiseBuyoutCharge;
	// RAWEARERSORTORDER configuration value; 2 sorts by admin number
	// before the wearer number
	private int raWearerSortOrder;

	public WearerDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, WearerDTO.class);
	}

	public WearerDBManager(Class<WearerDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	/**
	 * Marks as inactive every wearer whose customer is a stop on one of the given routes. The
	 * first bound argument is the "0" written to ACTIVEYN, followed by the route ids, which is the
	 * order in which the placeholders appear in the SQL.
	 */
	public void inactivateAllRecords(List<Long> wearerDTOIds) {
		try {
			String placeholders = inPlaceholders(wearerDTOIds);
			String[] selectionArgs = leadingArgumentAndIds(String.valueOf(0), wearerDTOIds);
			String sql = "update WEARERDTO\n" +
                             "   set ACTIVEYN = ?\n" +
                             " where CUSTOMERID in\n" + 
                             "       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + placeholders + "))\n";
			updateRaw(sql, selectionArgs);
		}
		catch (Exception e) { RaLog.e(TAG, e); }
	}
	
    /**
     * Deletes every wearer row with ActiveYN 0 across all customers, whatever set the flag, so it
     * also removes rows inactivated by inactivateAllRecords.
     */
    public void cleanRelatedWearersAndWearerInvForRouteDeleted() {
    	try {
            updateRaw("delete from WearerDTO where ActiveYN = ?", new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
    }

	/**
	 * Returns only active wearers (activeYN 1) of one customer, built straight from a joined raw
	 * query instead of through ORM mapping. The sort is by department number when requested, then
	 * by admin number when RAWEARERSORTORDER is 2, then by wearer number. Sorting on the length of
	 * the admin number first puts "9" before "10", because string comparison alone would put "10"
	 * first.
	 */
	public List<WearerDTO> getAllWearersForCustomer(long customerID, boolean sortByDepartment) {
		List<WearerDTO> wearerList = new ArrayList<WearerDTO>();
		raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		try {
			raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
			String sql = "SELECT w.id, " +
		    		                  "       w.wearerID, " +
		    		                  "       w.fullName, " +
		    		                  "       w.wearerNumber, " +
		    		                  "       w.adminNumber, " +
		    		                  "       w.bankCode, " +
		    		                  "       w.lockerCode, " +
		    		 		          "\t\tw.dateInactive, " +
		    		                  "\t\twf.id, " +
		    		                  "       wf.functionDescription, " +
		    		                  "       trans.id, " +
		    		                  "       trans.type, " +
		    		                  "       dept.id, " +
		    		                  "       dept.departmentNumber " +
		           "  FROM wearerdto w " +
		    		       "       LEFT OUTER JOIN " +
		    		       "       departmentdto dept ON w.departmentID = dept.id " +
		    		       "       LEFT OUTER JOIN " +
		    		       "       wearerfunctiondto wf ON w.functionID = wf.id " +
		        		   "       LEFT OUTER JOIN " +
		        		   "       transactionDTO trans ON w.transactionDto_id = trans.id " +
		        " WHERE w.customerID = ? AND " +
		    		        "       w.activeYN = ? " + 
		        " ORDER BY " + 
		        (sortByDepartment ? "dept.departmentNumber, " : "") +
		        (raWearerSortOrder == 2 ? "length(w.adminNumber) asc, w.adminNumber asc, " : "") +
		        " w.wearerNumber"; 
			String[] selectionArgs = new String[] {String.valueOf(customerID), String.valueOf(1)};
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			WearerDTO wearerDTO;
			// Columns are read by position: 0 to 7 come from the wearer, 8 and 9 from the
			// function, 10 and 11 from the transaction, and 12 and 13 from the department. Any
			// change to the SELECT list must shift these indexes to match.
			for (String[] resultArray : results) 
			{
				wearerDTO = new WearerDTO();
				wearerDTO.setId((Long.parseLong(resultArray[0])));
				wearerDTO.setWearerID(Long.parseLong(resultArray[1]));
				wearerDTO.setFullName(resultArray[2]);
				wearerDTO.setWearerNumber(Long.parseLong(resultArray[3]));
				wearerDTO.setAdminNumber(resultArray[4]);
				wearerDTO.setBankCode(resultArray[5]);
				wearerDTO.setLockerCode(resultArray[6]);
				// dateInactive is parsed without a null check, so a row with no date makes
				// parseLong throw. That abandons the rest of the loop, and only the wearers
				// collected so far are returned.
				wearerDTO.setDateInactive((Long.parseLong(resultArray[7])));
				wearerDTO.setActiveYN(true);
				String functionDTOId = resultArray[8];
				// The outer joins leave the function, transaction and department ids null when
				// there is no match. Each nested object or field is set only when its id is
				// present.
				if (functionDTOId != null) {
					wearerDTO.setFunctionID(Long.parseLong(functionDTOId));
					wearerDTO.setFunctionDescription(resultArray[9]);
				}
				String transactionId = resultArray[10];
				if (transactionId != null) {
					wearerDTO.setTransaction(new TransactionDTO());
					wearerDTO.getTransaction().setId(Long.parseLong(transactionId));
					wearerDTO.getTransaction().setType(Integer.valueOf(resultArray[11]));
				}
				String departmentId = resultArray[12];
				if (departmentId != null) {
					wearerDTO.setDepartmentID(Long.parseLong(departmentId));
					wearerDTO.setDepartmentNumber(Long.parseLong(resultArray[13]));
				}
				
				wearerList.add(wearerDTO);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return wearerList;
	}

	/**
	 * Type 1 fills the first gap in the customer's wearer numbers, type 2 returns the current
	 * highest number, and any other type yields 0.
	 */
	public long getDefaultNewWearerNumber(int raWearerAutoGenerationType, long customerID) {
		if (raWearerAutoGenerationType == 1) {
			return getFirstFreeWearerNumber(customerID);
		}

		else if (raWearerAutoGenerationType == 2) {
			return getMaxWearerNumber(customerID);
		}

		return 0;

	}

	public long getFirstFreeWearerNumber(long customerID) {
		return getFirstFreeWearerNumber(customerID, "");
	}

	/**
	 * This method will return a long value of the first wearer number not used
	 * by any wearer of the customer. Input values for check are used as well for
	 * selected a free value.
	 * 
	 * @param customerID
	 *            CustomerDtoID
	 * @param alreadyEnteredNumbersList
	 *            list of already input wearer numbers
	 * @return long value
	 */
	public long getFirstFreeWearerNumber(long customerID, String alreadyEnteredNumbersList) {
		// Walks the ascending list of used numbers looking for a gap, and skips candidates found
		// in the exclusion list. For used numbers [1,2,5] and no exclusions, step 5 finds a gap
		// after 2, so current becomes 3, is decremented to 2, and the loop breaks. The code after
		// the loop then increments current back to 3 and returns 3. With used [4,5], the
		// first-element branch tries 1 and returns 1. With no used numbers, current goes from -1
		// to 0 to 1.
		List<Long> takenNumbers;
		long result = 0;
		try {
			takenNumbers = getAnOrderedAndSortedListOfAllWearerNumbersOfCustomer(customerID);
			long current = -1;

			for (Long i : takenNumbers) {
				result = i;

				// A gap exists between the previous used number and this one. Each number in the
				// gap is tried in turn, and the search moves on to the next gap if the whole range
				// is excluded.
				if (current != -1 && (result - current) > 1) { // skip case where
					// last wearer
					// number is number
					// 1
					// we found interval
					current++;
					while (!isValidNumber(current, alreadyEnteredNumbersList) && current < result) {
						current++;
					}
					if (current < result) {
						// we found the next possible number
						current--;
						break;
					} else {
						// continue because the interval can not be used
					}
				} else if (current == -1 && result > 1) { // first
					// element != 1
					// check <1,
					// result)
					current = 1;
					while (!isValidNumber(current, alreadyEnteredNumbersList) && current < result) {
						current++;
					}
					if (current < result) {
						// we found the next possible number
						current--;
						break;
					} else {
						// continue because the interval can not be used
					}
				}

				// No usable gap was found before this number, so the search continues from here.
				// If the loop ends this way, the candidate becomes the largest used number plus 1.
				current = result;

			}
			if (current == -1) {
				current = 0;
			}
			current++;
			while (!isValidNumber(current, alreadyEnteredNumbersList) && current < Long.MAX_VALUE) {
				current++;
			}

			result = current;
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		// Reached when the lowest used numbers are negative. For example, used [-5] gives -4,
		// which is replaced by the first allowed number starting from 1.
		if (result < 0) {
			result = 1;
			while (!isValidNumber(result, alreadyEnteredNumbersList) && result < Long.MAX_VALUE) {
				result++;
			}
		}

		return result;
	}

	/**
	 * This method will return a long value of the max wearer Number for the
	 * input parameters CUSTOMER Id
	 * 
	 * @return return long value
	 */
	public long getMaxWearerNumber(long customerID) {
		long result = 0;
		try {
			String sql = "select max(wearernumber) from (\n"
				    + "select distinct w.wearerNumber\n"
				    + "from WearerDTO w\n"
				    + "where w.customerID = ?\n"
				    + "union \n"
					+ "select distinct iw.wearerNumber\n"
				    + "from InactiveWearerDTO iw\n"
					+ "where iw.customerID = ?\n"
					+ ") ";
			String[] selectionArgs = new String[] {String.valueOf(customerID), String.valueOf(customerID)};
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();			
			for (String[] resultArray : results) {
				result = Long.parseLong(resultArray[0]);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return result;
	}

	/**
	 * This method will check that the actual number is not included in the
	 * list of Number to be excluded
	 * 
	 * @param actualNumber
	 *            actualNumber
	 * @param numbersToBeExcluded
	 *            comma separated numbers to be excluded
	 * @return <b>boolean</b> return boolean
	 */
	private boolean isValidNumber(long actualNumber, String numbersToBeExcluded) {
		if (numbersToBeExcluded.equals(""))
			return true;
		else
			return !numbersToBeExcluded.equals("") && numbersToBeExcluded.indexOf("," + actualNumber + ",") >= 0 ? false
					: true;
	}

	/**
	 * Only other active wearers of the customer are checked, since the wearer's own row is skipped
	 * by its id. If none matches, the inactive-wearer table decides. A failed query returns false.
	 */
	public boolean isWearerNumberAlreadyInUse(long customerDtoID, long wearerDTOID, long wearerNumber) {
		try {
			QueryBuilder<WearerDTO, Long> queryBuilder = queryBuilder();

			queryBuilder.where()
					.eq("customerID", customerDtoID).and()
					.eq("wearerNumber", wearerNumber).and()
					.ne("id", wearerDTOID).and()
					.eq("activeYN", true);
			List<WearerDTO> wearerList = queryBuilder.query();

			if (wearerList != null && wearerList.size() > 0) {
				return true;
			} else {
				return DatabaseHelper.getInstance().getInactiveWearerDBManager().isWearerNumberAlreadyInUseForInactiveWearers(customerDtoID, wearerNumber);
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return false;
	}

	/**
	 * This method will remove all TEMPORARY wearer records for customer that
	 * have never been in use
	 */
	public void deleteTemporaryWearersForCustomer(long customerID) {
		// A wearer is treated as temporary and unused when all four hold: the employment id is 0
		// or less, it is inactive, and it has no linked transaction.
		try {
			DeleteBuilder<WearerDTO, Long> dBuilder = deleteBuilder();
			dBuilder.where().eq("customerID", customerID).and()
					.le("wearerEmploymentID", 0)
					.and().eq("activeYN", false)
					.and().isNull("transactionDto_id");
			dBuilder.delete();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * where.and(3) joins the three clauses added before it with AND. A wearer counts when it is
	 * active and its dateInactive is today's local date or later.
	 */
	public long getNumberOfActiveWearersForCustomer(long customerID) {
		try {
			QueryBuilder<WearerDTO, Long> qBuilder = queryBuilder();
			Where<WearerDTO, Long> where = qBuilder.where();
			where.eq("customerID", customerID);
			where.eq("activeYN", true);
			
			long current = ABSDateUtils.getLocalDateLong();
			where.ge("dateInactive", current);
			where.and(3);
			
			return qBuilder.countOf();
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		return 0;
	}

	/**
	 * Query to check whether the given bank and locker is used by other Wearers
	 * 
	 * @param bankNumber
	 * @param bankLocker
	 * @param customerDtoID
	 * @param currentWearerId 
	 * @return
	 */
	public boolean isBankAndLockerOccupied(String bankNumber, String bankLocker, long customerDtoID, long currentWearerId) {
		// Each eq or ne call adds a separate clause, and where.and(4) then joins all four. The
		// result is true as soon as one matching wearer is found.
		boolean result = false;
		try {
			QueryBuilder<WearerDTO, Long> qBuilder = queryBuilder();
			Where<WearerDTO, Long> where = qBuilder.where();
			where.eq("customerID", customerDtoID);
			where.eq("bankCode", bankNumber);
			where.eq("lockerCode", bankLocker);
			// An id of -1 excludes the wearers not yet known to the server, among them the one
			// being added.
			where.ne("wearerID", currentWearerId);
			where.and(4);
			WearerDTO wearerDTO = qBuilder.queryForFirst();
			if (null != wearerDTO)
				result = true;
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return result;
	}

	/**
	 * This method will check whether the given customer has any wearers; when
	 * onlyAssignedWearers is set, only wearers with a wearer ID other than -1
	 * are counted. Returns true if the check fails.
	 * 
	 * @param customerDtoID
	 * @return boolean
	 */
	public boolean hasCurrentStopWearers(long customerDtoID, boolean onlyAssignedWearers) {
		// Starts at true so that a failed query reports that wearers exist. where.and(2) is needed
		// only when the second clause is added.
		boolean result = true;

		try {
			QueryBuilder<WearerDTO, Long> qBuilder = queryBuilder();
			Where<WearerDTO, Long> where = qBuilder.where();
			where.eq("customerID", customerDtoID);
			if (onlyAssignedWearers) {
				where.ne("wearerID", -1);
				where.and(2);			
			}

			WearerDTO wearerDTO = qBuilder.queryForFirst();
			if (wearerDTO == null) {
				// no records was found, so result is false
				result = false;
			} else {
				// at least one record was found so result is true
				result = true;
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return result;
	}

	/**
	 * when wearerID == -1 then read all the items of the whole stop otherwise
	 * read it only for that specific wearer
	 * 
	 * @param wearerId
	 * @param customerDTOId
	 * @return Arraylist of ReturnItemsData
	 */
	public List<ReturnItemsData> getReturnItems(long wearerId, long customerDTOId) {
		// The SELECT list changes shape with three flags: the admin number column appears when
		// RAWEARERSORTORDER is 2, the product and size columns appear for a single wearer, and the
		// department number appears with RASHOWDEPARTMENT. The parsing loop below tracks these
		// with colPos. Items whose loss status is 0 are always left out.
		List<ReturnItemsData> returnItems = new ArrayList<ReturnItemsData>();
		hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
		raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		boolean hasDepartmentInformation = RouteAssistantApp.hasModule("RASHOWDEPARTMENT");
		try {
			// For a single wearer, rows are grouped per inventory item and sorted by product code
			// and size sequence. For the whole stop (wearerId -1), rows are grouped per wearer, so
			// the quantities and amounts are that wearer's totals. The first amount column
			// multiplies the quantity to be returned by the price, and the second multiplies
			// maxInv by the price. Each product is rounded to cents before it is summed.
			String sql = "select w.id,\n" + 
                         "       w.wearerNumber,\n" + 
		                  (raWearerSortOrder == 2 ? "       w.adminNumber,\n" : "") +
                         "       w.fullName,\n" + 
                         "       w.bankCode,\n" + 
                         "       w.lockerCode,\n" + 
                         "  \t\twi.id,\n" + 
                         "       wi.replacementprice,\n" + 
                         (wearerId != -1 ?
                         ("       (select p.productDescription\n" +
                          "          from ProductDTO p\n" +
                          "         where p.id = wi.productdtoID) productDescription,\n"  +
                          "       (select s.sizeDescription from SizeDTO s where s.id = wi.sizedtoID) sizeDescription,\n" +
                          "       (select p.productCode from ProductDTO p where p.id = wi.productdtoID) productcode,\n" +
                          "       (select ps.sizeSequence\n" +
                          "          from ProductSizeDTO ps\n" +
                          "         where ps.productdto_id = wi.productdtoID\n" +
                          "           and ps.sizedto_id = wi.sizedtoID) sizeSequence,\n") : "") +
                         "       sum(wi.qtyToBeReturned),\n" + 
                         "       min(wi.lossStatus) minlossstatus,\n" + 
                         "       max(wi.lossStatus) maxlossstatus,\n" +
                         "  sum(round(wi.qtytobereturned * wi.replacementprice * 100) / 100) amount, \n" + 
                         "  sum(round(wi.maxInv * wi.replacementprice * 100) / 100) amount \n" + 
                         (hasDepartmentInformation ? "  ,dept.departmentNumber\n" : "") + 
                         "  from WearerDTO w, WearerInventoryDTO wi" +
                         (hasMerchandiseBuyoutCharge ? ", CustomerProductDTO cp\n" : "\n") +
                         (hasDepartmentInformation ? 
                         "  left outer join\n" +
                         "  departmentdto dept on w.departmentID = dept.id \n" : "") +
                         " where wi.customerID = ?\n" + 
                         "   and wi.lossstatus <> ?\n" +
                         (hasMerchandiseBuyoutCharge ? "   and wi.customerID = cp.customer_id\n" +
                                          "   and wi.productdtoID = cp.productDto_id\n" + 
            		                      "\t  and wi.finishingmethoddtoID = cp.finishingMethodDto_id\n" +
                                          "   and cp.merchandiseBuyoutCharge <> 1\n" : "") + 
                          "   and w.id = wi.wearerDto_id\n" +
                          (wearerId != -1 ? " and w.id = ?\n" : "") +
                          " group by " + (wearerId != -1 
                        		           ? "wi.id,\n" + 
                        		             "          productDescription,\n" + 
                        		             "          sizedescription,\n" +
                        		             "          sizesequence, " : "") + 
                          "  w.id, w.wearernumber, w.fullname, w.bankcode, w.lockerCode\n";
            if (wearerId != -1) {
            	sql += "order by productCode, sizeSequence\n";
            } else {
                sql += " ORDER BY " + 
         		       (hasDepartmentInformation ? "dept.departmentNumber, " : "") +
                       (raWearerSortOrder == 2 ?  "length(w.adminNumber) asc, w.adminNumber asc, " : "") +
         		       " w.wearerNumber"; 
            }
			// The single-wearer query has a third placeholder for w.id, so the argument array has
			// to grow with it.
			GenericRawResults<String[]> rawResults = null;
			if (wearerId != -1) {
				String[] selectionArgs = new String[] {String.valueOf(customerDTOId), 
						                               String.valueOf(0), 
						                               String.valueOf(wearerId)};
				rawResults = queryRaw(sql, selectionArgs);
			} else {
				String[] selectionArgs = new String[] {String.valueOf(customerDTOId),
                                                       String.valueOf(0)};
				rawResults = queryRaw(sql, selectionArgs);		
			}
			List<String[]> results = rawResults.getResults();			
			for (String[] resultArray : results) {
				ReturnItemsData returnItemsData = new ReturnItemsData();
				returnItemsData.setWearerDTO_id(Long.parseLong(resultArray[0]));
				returnItemsData.setWearerNumber(Long.parseLong(resultArray[1]));
				// Worked layout with sort order 2 and a single wearer: the admin number is at
				// index 2, the name at 3, the bank and locker at 4 and 5, and the inventory id and
				// price at 6 and 7. Product description, size description and code are at 8 to 10,
				// with size sequence at 11. Quantity, min and max loss are at 12 to 14, and the
				// two amounts at 15 and 16.
				int colPos = 2;
				if (raWearerSortOrder == 2) {
					returnItemsData.setAdminNumber(resultArray[colPos++]);
				}
				returnItemsData.setWearerName(resultArray[colPos++]);
				returnItemsData.setBank(resultArray[colPos++]);
				returnItemsData.setLocker(resultArray[colPos++]);
				returnItemsData.setWearerInventoryDTO_id(Long.parseLong(resultArray[colPos++]));
				returnItemsData.setReplacementPrice(Double.parseDouble(resultArray[colPos++]));
				if (wearerId != -1) {
					returnItemsData.setProductDescription(resultArray[colPos++]);
					returnItemsData.setSizeDescription(resultArray[colPos++]);
					returnItemsData.setProductCode(resultArray[colPos++]);
					// skip the sizeSequence column
					colPos++;
				}
				returnItemsData.setQtyToBeReturned(Integer.parseInt(resultArray[colPos++]));
				returnItemsData.setMinLossStatus(Integer.parseInt(resultArray[colPos++]));
				returnItemsData.setMaxLossStatus(Integer.parseInt(resultArray[colPos++]));
				returnItemsData.setAmount(Double.parseDouble(resultArray[colPos++]));
				returnItemsData.setAmountBasedOnMax(Double.parseDouble(resultArray[colPos++]));
				if (hasDepartmentInformation) {
				   // The department number is the last column, so colPos is not advanced after
				   // reading it.
				   returnItemsData.setDepartmentNumber(resultArray[colPos]);
				}
				returnItems.add(returnItemsData);
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return returnItems;

	}

	/**
	 * True when the wearer's linked transaction has type 300. A wearer with no transaction, or any
	 * other type, gives false, and so does a failed query.
	 */
	public boolean isAddedWearer(long wearerDTOId) {
		boolean isAddedWearer = false;
		
		String sql = "select w.id\n" +
	                 " from WearerDTO w, TransactionDTO t \n" +
		             " where t.id = w.transactionDto_id \n" +
	                 " and t.type = 300 \n" +
		             " and w.id = ?";

		String[] selectionArgs = new String[] {String.valueOf(wearerDTOId)};

		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			if (results.size() != 0) {
				isAddedWearer = true;
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return isAddedWearer;
	}

	/**
	 * @param customerDTOId customer ID
	 * @return ArrayList with all wearer numbers used for a customer
	 */	
	public List<Long> getAnOrderedAndSortedListOfAllWearerNumbersOfCustomer(long customerDTOId) {
		// Collects the distinct wearer numbers used by the customer's active and inactive wearers.
		// The TreeSet keeps them unique and ascending whatever order the rows arrive in, which is
		// what getFirstFreeWearerNumber relies on. A failure returns whatever was read before it.
		List<Long> numbers;
		Set<Long> set = new TreeSet<Long>();

		String sql = "select w.wearerNumber from (\n"
				+ "select distinct w.wearerNumber\n"
				+ "from WearerDTO w\n"
			    + "where w.customerID = ?\n"
				+ "union \n" 
			    + "select distinct iw.wearerNumber\n"
				+ "from InactiveWearerDTO iw\n"
				+ "where iw.customerID = ?\n"
				+ ") as w order by w.wearerNumber asc\n";
		
		String[] selectionArgs = new String[] {String.valueOf(customerDTOId), String.valueOf(customerDTOId)};
		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			for (String[] resultArray : results) {
				long wearerNumber = Long.parseLong(resultArray[0]);
				set.add(wearerNumber);
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		numbers = new ArrayList<Long>(set);

		return numbers;
	}

	public Map<Long, WearerDTO> getWearerHashMap() {
		// Keys every wearer in the table, for all customers, by its wearerID. Wearers that share a
		// wearerID, such as several that are still -1, collapse into one entry, and the one read
		// last replaces the others.
		java.util.Map<Long, WearerDTO> result = new HashMap<Long, WearerDTO>();
		
		try {
			ArrayList<WearerDTO> wearerDTOs = (ArrayList<WearerDTO>) queryBuilder().query();
			for (WearerDTO wearerDTO : wearerDTOs) {
				result.put(wearerDTO.getWearerID(), wearerDTO);
			}
			
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return result;
	}
	
	// Finds the wearers whose locker code ends with the given code and who have
	// inventory of the given product sort group
	public List<WearerDTO> getWearersMatchingLockerAndProduct(long customerDtoID, String lockerCode, int productSortGroup, boolean excludeLossOrMBYO) {
		// The clause from SmartBarcodeHelper is appended after the product sort group. The
		// arguments must match its placeholders: one extra "0" when excluding loss or buyout
		// items, and otherwise five extra values.
		List<WearerDTO> resultWearers = new ArrayList<WearerDTO>();

		try {
			String sql = "select distinct (W.ID), WF.ID, WF.FUNCTIONDESCRIPTION\n" + 
                         "  from PRODUCTDTO         P,\n" + 
			             "       CUSTOMERPRODUCTDTO CP,\n" + 
                         "       WEARERINVENTORYDTO WI,\n" + 
			             "       WEARERDTO          W\n" + 
                         "  left outer join WEARERFUNCTIONDTO WF\n" + 
			             "    on W.FUNCTIONID = WF.ID\n" + 
                         " where W.ID = WI.WEARERDTO_ID\n" +
                         "   and CP.PRODUCTDTO_ID = P.ID\n" +
                         "   and CP.CUSTOMER_ID = W.CUSTOMERID\n" +
                         "   and WI.PRODUCTDTOID = P.ID\n" +
                         "   and W.CUSTOMERID = ?\n" +
            		     "   and SUBSTR(W.LOCKERCODE, -3) = ?\n" +
			             "   and P.PRODUCTSORTGROUP = ?" + SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(excludeLossOrMBYO);
			
			GenericRawResults<String[]> rawResults = excludeLossOrMBYO ? queryRaw(sql, new String[] {String.valueOf(customerDtoID), 
																	        String.valueOf(lockerCode), 
																	        String.valueOf(productSortGroup), 
																	        String.valueOf(0)}) 
																      : queryRaw(sql, new String[] {String.valueOf(customerDtoID), 
															 				   String.valueOf(lockerCode), 
															 				   String.valueOf(productSortGroup), 
															 				   String.valueOf(301),
									                                           String.valueOf(303),
									                                           String.valueOf(304),
									                                           String.valueOf(305),
									                                           String.valueOf(306)}); 
					                                           
	        List<String[]> results = rawResults.getResults();
			WearerDTO wearerDTO;
			// Each matched id is reloaded with queryForId to get the full wearer record. The
			// function id and description from the outer join are then set on it, because they are
			// not columns of the wearer row itself.
			for (String[] resultArray : results) {
				wearerDTO = new WearerDTO(Long.parseLong(resultArray[0]));
				wearerDTO = queryForId(wearerDTO.getId());
				String wearerFunctionId = resultArray[1];
				if (wearerFunctionId != null) {
					wearerDTO.setFunctionID(Long.parseLong(wearerFunctionId));
					wearerDTO.setFunctionDescription(resultArray[2]);
				}
				resultWearers.add(wearerDTO);
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
		
		// The helper runs on the list even when the query failed, in which case the list holds
		// only the wearers collected before the failure.
		SmartBarcodeHelper.getInstance().filterWearersList(excludeLossOrMBYO, resultWearers);

		return resultWearers;
	}

	// Returns true if exactly one MBYO inventory and no other inventory is found
	// for the locker and product sort group.
	public boolean isUniqueMatchMBYOWearerInventory(long customerDtoID, String lockerCode, int productSortGroup) {
		// Runs two scalar subqueries in one statement, so each needs its own copy of the three
		// arguments. In the subqueries, a wearer inventory with no customer product row has a null
		// charge, which fails both "= 1" and "<> 1", so it counts in neither total. Example:
		// totals of 1 and 0 give true, while 1 and 1, or 2 and 0, give false.
		boolean isUniqueMatchMBYOWearerInventory = false;
		String sql = "select (" + "select count(1)\n"
			+ "          from PRODUCTDTO P, WEARERINVENTORYDTO WI, WEARERDTO W\n"
			+ "          left outer join CUSTOMERPRODUCTDTO CP\n"
			+ "            on CP.CUSTOMER_ID = W.CUSTOMERID\n"
			+ "           and CP.PRODUCTDTO_ID = WI.PRODUCTDTOID\n"
			+ "         where W.ID = WI.WEARERDTO_ID\n"
			+ "           and WI.PRODUCTDTOID = P.ID\n"
			+ "           and W.CUSTOMERID = ?\n"
			+ "           and SUBSTR(W.LOCKERCODE, -3) = ?\n"
			+ "           and P.PRODUCTSORTGROUP = ?\n"
			+ " and CP.MERCHANDISEBUYOUTCHARGE = 1) as TOTALMBYO,\n" + " ("
			+ "select count(1)\n"
			+ "          from PRODUCTDTO P, WEARERINVENTORYDTO WI, WEARERDTO W\n"
			+ "          left outer join CUSTOMERPRODUCTDTO CP\n"
			+ "            on CP.CUSTOMER_ID = W.CUSTOMERID\n"
			+ "           and CP.PRODUCTDTO_ID = WI.PRODUCTDTOID\n"
			+ "         where W.ID = WI.WEARERDTO_ID\n"
			+ "           and WI.PRODUCTDTOID = P.ID\n"
			+ "           and W.CUSTOMERID = ?\n"
			+ "           and SUBSTR(W.LOCKERCODE, -3) = ?\n"
			+ "           and P.PRODUCTSORTGROUP = ?\n"
			+ " and CP.MERCHANDISEBUYOUTCHARGE <> 1) as TOTALNONMBYO\n";
		String[] selectionArgs = new String[] {String.valueOf(customerDtoID), 
				                               String.valueOf(lockerCode), 
				                               String.valueOf(productSortGroup),
											   String.valueOf(customerDtoID), 
											   String.valueOf(lockerCode), 
											   String.valueOf(productSortGroup)};
		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			if (results.iterator().hasNext()) {
				String[] result = results.iterator().next();
				isUniqueMatchMBYOWearerInventory = Integer.parseInt(result[0]) == 1
					&& Integer.parseInt(result[1]) == 0;
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return isUniqueMatchMBYOWearerInventory;
	}

	/**
	 * Matches on the item's wearerInventoryID column rather than the row id. The result is true
	 * when at least one item of that locker suffix and sort group has that id.
	 */
	public boolean isForCurrentWearerInventory(long customerDtoID, String lockerCode, int productSortGroup, long currentWearerInventoryID) {
		boolean isForCurrentWearerInventory = false;

		String sql = "select count(1)\n"
				+ " from WearerDTO w, WearerInventoryDTO wi, ProductDTO p\n"
				+ "where w.id = wi.wearerDto_id\n"
				+ "and wi.productdtoID = p.id\n" 
				+ "and w.customerID = ?\n"
				+ "and substr(w.lockerCode,-3) = ?\n"
				+ "and p.productSortGroup = ?\n"
				+ "and wi.wearerInventoryID = ?\n";

		String[] selectionArgs = new String[] { String.valueOf(customerDtoID),
				String.valueOf(lockerCode),
				String.valueOf(productSortGroup),
				String.valueOf(currentWearerInventoryID) };

		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			if (results.iterator().hasNext()) {
				String[] result = results.iterator().next();
				isForCurrentWearerInventory = Integer.parseInt(result[0]) > 0;
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return isForCurrentWearerInventory;
	}
	
	/**
	 * Same count as isForCurrentWearerInventory, but restricted to the wearer whose wearerID
	 * equals the given value. Any count above zero means the locker and sort group belong to that
	 * wearer.
	 */
	public boolean isForCurrentWearer(long customerDtoID, String lockerCode, int productSortGroup, long currentWearerID) {
		boolean isForCurrentWearer = false;

		String sql = "select count(1)\n"
				+ " from WearerDTO w, WearerInventoryDTO wi, ProductDTO p\n"
				+ "where w.id = wi.wearerDto_id\n"
				+ "and wi.productdtoID = p.id\n" 
				+ "and w.customerID = ?\n"
				+ "and substr(w.lockerCode,-3) = ?\n"
				+ "and p.productSortGroup = ?\n"
				+ "and w.wearerID = ?\n";

		String[] selectionArgs = new String[] { String.valueOf(customerDtoID),
				String.valueOf(lockerCode),
				String.valueOf(productSortGroup),
				String.valueOf(currentWearerID) };

		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, selectionArgs);
			List<String[]> results = rawResults.getResults();
			if (results.iterator().hasNext()) {
				String[] result = results.iterator().next();
				isForCurrentWearer = Integer.parseInt(result[0]) > 0;
			}

		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}

		return isForCurrentWearer;
	}

}
