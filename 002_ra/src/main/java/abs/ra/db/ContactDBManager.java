/*
 * Serves customer messages (contacts): it lists them per customer, builds route tasks from a raw
 * join with customers and stops, counts unread or unanswered ones, and merges downloaded contacts
 * into rows matched by abssolute_id. A contact counts as answered once its transaction reference
 * is set, and both the reply count and the merge rely on that. Errors are logged and give an empty
 * list, null, 0 or no change.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.dao.StopDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Manages the access methods to the DB for the contact related information
 * 
 * 
 */
public class ContactDBManager extends RaBaseDaoImpl<ContactDTO, Long>
{
	/**
	 * Log tag used by getRouteTaskMessages.
	 */
	public static final String TAG = ContactDBManager.class.getName();

	public ContactDBManager(Class<ContactDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	public ContactDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ContactDTO.class);
	}

	/**
	 * Returns all the messages for a certain customer ID.
	 * 
	 * @param customerID
	 *            id of the customer
	 * @return the messages, those with a follow-up date first
	 */
	public List<ContactDTO> getMessages(long customerID)
	{
		List<ContactDTO> contacts = null;
		try
		{
			// Rows come sorted by transaction id, then follow-up date ascending, then priority
			// descending; the comparator below reorders only by whether a follow-up date is set.
			QueryBuilder<ContactDTO, Long> queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("customer_id", customerID);
			queryBuilder.orderBy("TRANSACTIONDTO_ID", true).orderBy("FOLLOWUPDATE", true)
					.orderBy("PRIORITY", false);
			contacts = queryBuilder.query();

		}
		catch (SQLException e)
		{
			RaLog.e(ContactDBManager.class.getName(), "exception during messagesList", e);
			return new ArrayList<ContactDTO>();
		}
		// Puts contacts with a non-zero follow-up date before those with zero and treats any two
		// in the same group as equal. Collections.sort is stable, so the database order survives
		// within each group: follow-up dates 0, 5, 3 end up as 5, 3, 0.
		class ContactComparator implements Comparator<ContactDTO>
		{

			@Override
			public int compare(ContactDTO lhs, ContactDTO rhs)
			{
				if ((lhs.getFollowUpDate() == 0) && (rhs.getFollowUpDate() != 0))
				{
					return 1;
				}
				else if ((lhs.getFollowUpDate() != 0) && (rhs.getFollowUpDate() == 0))
				{
					return -1;
				}

				return 0;
			}

		}

		// If the query failed, an empty list has already been returned above.
		Collections.sort(contacts, new ContactComparator());
		return contacts;
	}

	/**
	 * Returns all RouteTask messages sorted by followUpDate mixed with
	 * priorities
	 */
	public List<RouteTaskDTO> getRouteTaskMessages(long newDate)
	{
		List<RouteTaskDTO> routeTasks = new ArrayList<RouteTaskDTO>();
		try
		{
			// A contact is paired with every stop of its customer, so a customer with two stops
			// yields two route tasks. Follow-up dates of 0 or below sort as 20991212, after
			// smaller dates, and ties put the higher priority first. Only contacts whose NEWDATE
			// is at or before newDate are read.
			String queryString = "select CT.ID,\n" +
									"       CT.CONTACTNOTES,\n" +
									"       CT.PRIORITY,\n" +
									"       CT.FOLLOWUPDATE,\n" +
									"       CT.BLOCKDEPARTUREONSTOP,\n" +
									"\t   CT.CHECKBEFOREROUTESTART,\n" +
									"       CT.CUSTOMER_ID,\n" +
									"       C.CUSTOMERNAME,\n" +
									"\t   S.ID,\r\n" +
									"       S.STOPNUMBER\n" +
									"  from CONTACTDTO CT\n" +
									"  join CUSTOMERDTO C\n" +
									"    on CT.CUSTOMER_ID = C.ID\n" +
									"  left outer join STOPDTO S\n" +
									"    on S.CUSTOMERID = CT.CUSTOMER_ID\n" +
									" where CT.NEWDATE <= ?\n" +
									" order by case when\n" +
									"           CT.FOLLOWUPDATE > 0 then CT.FOLLOWUPDATE\n" +
									"           else 20991212 end asc,\n" +
									" CT.PRIORITY desc";

			GenericRawResults<String[]> rawResults = queryRaw(queryString, String.valueOf(newDate));

			for (String[] resultArray : rawResults.getResults())
			{
				RouteTaskDTO routeTask = new RouteTaskDTO();

				ContactDTO contact = new ContactDTO(Long.parseLong(resultArray[0]));
				contact.setContactNotes(resultArray[1]);
				contact.setPriority(Integer.parseInt(resultArray[2]));
				contact.setFollowUpDate(Long.parseLong(resultArray[3]));
				// Only the text "1" reads as true; any other value, null included, gives false.
				contact.setBlockDepartureOnStop("1".equals(resultArray[4]));
				contact.setCheckBeforeRouteStart("1".equals(resultArray[5]));
				contact.setCustomer_id(Long.parseLong(resultArray[6]));
				routeTask.setContactDTO(contact);

				CustomerDTO customer = new CustomerDTO(contact.getCustomer_id());
				customer.setCustomerName(resultArray[7]);
				routeTask.setCustomerDTO(customer);

				// Null when the customer has no stop, and such a row is dropped, so only tasks
				// tied to a stop are returned.
				String stopId = resultArray[8];
				if (null != stopId)
				{
					StopDTO stop = new StopDTO(Long.parseLong(stopId));
					stop.setStopnumber(Integer.parseInt(resultArray[9]));
					routeTask.setStopDTO(stop);

					routeTasks.add(routeTask);
				}
			}
		}
		catch (Exception e)
		{
			// A row that fails to parse ends the loop, so the list holds only the tasks built
			// before it.
			RaLog.e(TAG, "", e);
		}

		return routeTasks;
	}

	public long countContactNotYetReplied(long customerId, long currentDate)
	{
		long count = 0;
		try
		{
			QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();

			// The where chain reads as two groups joined by or. Group one is an unanswered,
			// non-deleted contact with a follow-up date from 1 up to currentDate. Group two is an
			// unanswered, non-deleted contact that blocks departure. Each group is built
			// explicitly, so the precedence does not depend on the order of the chain.
			Where<ContactDTO, Long> where = queryBuilder.where();
			where.or(
				where.and(where.eq("customer_id", customerId), where.isNull("transactionDto_id"),
					where.not(where.eq("abssolute_id", -1)), where.le("followUpDate", currentDate),
					where.ne("followUpDate", 0)),
				where.and(where.eq("customer_id", customerId), where.isNull("transactionDto_id"),
					where.not(where.eq("abssolute_id", -1)), where.eq("blockDepartureOnStop", true)));

			// Counts the matching rows without loading them, and stays 0 if the query fails.
			count = queryBuilder.countOf();

		}
		catch (SQLException e)
		{
			RaLog.e(StopDBManager.class.getName(), "", e);
		}

		return count;
	}

	public long countContactNotYetViewed(long customerId)
	{
		long count = 0;
		try
		{
			QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();

			// Counts each contact of the customer whose messageViewed flag is false.
			queryBuilder.where().eq("customer_id", customerId).and().eq("messageViewed", false);

			count = queryBuilder.countOf();

		}
		catch (SQLException e)
		{
			RaLog.e(StopDBManager.class.getName(), "", e);
		}

		return count;
	}

	public ContactDTO getContactForTransaction(long transactionId)
	{
		try
		{
			QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();

			queryBuilder.where().eq("transactionDto_id", transactionId);

			// Returns the first contact linked to the transaction, or null when none is linked or
			// the query fails.
			return queryBuilder.queryForFirst();

		}
		catch (SQLException e)
		{
			RaLog.e(StopDBManager.class.getName(), "", e);
		}
		return null;
	}

	public void createOrUpdateListOfContactsInBatch(List<ContactDTO> allContacts)
	{
		// update contact dtos

		try
		{
			// One lookup per incoming contact, keyed by abssolute_id.
			for (ContactDTO newContact : allContacts)
			{
				QueryBuilder<ContactDTO, Long> queryBuilderContacts = queryBuilder();
				queryBuilderContacts.where().eq("abssolute_id", newContact.getAbssolute_id());
				ContactDTO existingContact = queryBuilderContacts.queryForFirst();

				if (existingContact != null)
				{
					// An existing contact with a transaction counts as answered and the incoming
					// copy is dropped, so a download does not overwrite it.
					if ((existingContact.getTransaction() == null))
					{
						// Reusing the local id makes createOrUpdate update the existing row
						// instead of inserting a duplicate; the transaction stays null as before.
						newContact.setId(existingContact.getId());
						newContact.setTransaction(existingContact.getTransaction());
						createOrUpdate(newContact);
					}
				}
				else
				{
					// No local row has this abssolute_id, so the contact is stored as new.
					createOrUpdate(newContact);
				}
			}
		}

		catch (Exception e)
		{
			// One failing contact stops the loop, and contacts already written stay written.
			RaLog.e(dataClass.getName(), "", e);
		}
	}

	public void inactivateAllRecordsForCustomersDownloaded(List<Long> customerIds)
	{
		try
		{
			StringBuilder placeholders = new StringBuilder();
			// args[0] is the bound Active_YN value, and args[1] onward are the customer ids, one
			// per placeholder. For ids 4 and 9 the clause becomes "in (?,?)" with args "0", "4",
			// "9".
			String[] args = new String[customerIds.size() + 1];
			args[0] = "0";
			for (int i = 0; i < customerIds.size(); i++)
			{
				if (i > 0)
				{
					placeholders.append(',');
				}
				placeholders.append('?');
				args[i + 1] = String.valueOf(customerIds.get(i));
			}
			String queryString = "update ContactDTO" + "    set Active_YN = ? " + " where "
									+ "CUSTOMER_ID in (" + placeholders + ") ";

			// Each id is bound as its own parameter of the in clause.
			updateRaw(queryString, args);
		}
		catch (Exception e)
		{
			RaLog.e(ContactDBManager.class.getName(), "", e);
		}

	}

}
