/*
 * Reads and writes contact-person rows through ORMLite query builders and raw SQL. Most queries
 * are scoped to a customer id, taken either from the customer currently selected in
 * RouteAssistantApp or from a given contact person. Lookups by the abssolute_id column serve both
 * single reads and the batch merge, where a stored row's id is reused so createOrUpdate overwrites
 * it instead of adding a row. Most methods log failures through RaLog and return null, an empty
 * list or nothing instead of throwing, so callers must check results.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactPersonDBManager extends RaBaseDaoImpl<ContactPersonDTO, Long>
{
    private static final String TAG = ContactPersonDBManager.class
            .getName();

    public ContactPersonDBManager(Class<ContactPersonDTO> dtoClass) throws SQLException
    {
        super(dtoClass);
    }


    public ContactPersonDBManager(ConnectionSource connectionSource)
            throws SQLException
    {
        super(connectionSource, ContactPersonDTO.class);
    }

    /**
     * Returns the first row whose abssolute_id equals id, or null when nothing matches or the
     * query fails. If several rows share that value, this query does not fix which one comes
     * first.
     */
    public ContactPersonDTO getContactPersonByABSSoluteID(final long id)
    {
        try
        {
            Where<ContactPersonDTO, Long> queryBuilder = queryBuilder().where();
            queryBuilder.eq("abssolute_id", id);

            return queryBuilder.queryForFirst();
        } catch (SQLException e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "SQLException during getContactPersonByID", e );
        } catch (Exception e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "Exception during getContactPersonByID", e );
        }
        return null;
    }

    /**
     * Lists the current customer's contact persons that are also active; both conditions must
     * hold. Yields an empty list when none match and null only when the query throws.
     */
    public List<ContactPersonDTO> getContactPersons()
    {
        try
        {
            Where<ContactPersonDTO, Long> queryBuilder = queryBuilder().where();
            queryBuilder
                    .eq("customer_id", RouteAssistantApp.getCurrentCustomerID())
                    .and().eq("active_YN", true);
            return queryBuilder.query();
        } catch (SQLException e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "SQLException during contactPersonsList", e );
        } catch (Exception e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "Exception during contactPersonsList", e );
        }

        return null;
    }

    /**
     * Works like getContactPersons, but keys on the given person's customer id instead of the
     * app's current one and excludes that person by id. The list is created before the try, so an
     * error yields an empty or partly filled list rather than null; a null argument ends the same
     * way through the generic catch.
     */
    public List<ContactPersonDTO> getOtherContactPersons(ContactPersonDTO currectContactPerson )
    {
        List<ContactPersonDTO> result = new ArrayList<ContactPersonDTO>();
        try
        {
            QueryBuilder<ContactPersonDTO,Long> qb = queryBuilder();

            qb
                    .where()
                    .eq("customer_id", currectContactPerson.getCustomer_id()).and()
                    .eq("active_YN", true).and()
                    .not().eq("id", currectContactPerson.getId());

            List<ContactPersonDTO> contactPersonList = qb.query();
            for( ContactPersonDTO contactPerson : contactPersonList )
            {
            	// Persons without a transaction are always kept; the type filter applies only when
            	// one is attached.
            	if(contactPerson.getTransaction() != null)
            	{
            		// contact persons with a pending transaction of type 216 are left out
            		if(contactPerson.getTransaction().getType() != 216)
            			result.add( contactPerson );
            	}
            	else
            	{
            		result.add( contactPerson );
            	}
            }
        } catch (SQLException e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "SQLException during contactPersonsList", e );
        } catch (Exception e)
        {
            RaLog.e(ContactPersonDBManager.class.getName(),
                    "Exception during contactPersonsList", e );
        }

        return result;
    }

    /**
     * Merges downloaded contact persons one at a time, matching each to a stored row by
     * abssolute_id. A stored row that already has a transaction is left untouched and the incoming
     * copy is dropped. Otherwise the incoming object takes over the stored id so createOrUpdate
     * overwrites that row, and an unmatched object is written as new. Each element costs one query
     * plus one write, and this method opens no transaction itself, so a SQLException stops the
     * loop and leaves earlier elements saved.
     */
    public void createOrUpdateListOfContactPersonsInBatch(
            final List<ContactPersonDTO> contactPersonsList) {
        try {
            for (final ContactPersonDTO contactPersonDTO : contactPersonsList) {
                QueryBuilder<ContactPersonDTO, Long> queryBuilder = queryBuilder();
                queryBuilder.where().eq("abssolute_id",
                        contactPersonDTO.getAbssolute_id());

                final ContactPersonDTO existingCP = queryBuilder
                        .queryForFirst();
                if (existingCP != null) {
                    if (existingCP.getTransaction() == null) {
						// Copying the stored id makes createOrUpdate target the existing row
						// instead of whatever id the downloaded object carries.
						contactPersonDTO.setId(existingCP.getId());
						// The stored transaction is null in this branch, so the incoming object
						// ends up without a transaction as well.
						contactPersonDTO.setTransaction(existingCP
								.getTransaction());

						createOrUpdate(contactPersonDTO);
					}
                } else {
                    createOrUpdate(contactPersonDTO);
                }
            }
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(),
                    "SQL Exception during createOrUpdateListOfContactPersonsInBatch",
                    e);
        }
    }

    /**
     * Sets ACTIVE_YN to 0 in one UPDATE for every contact person whose customer id is in
     * custIdList. Any failure is logged with an empty message and swallowed.
     */
    public void inactivateAllRecordsForCustomersDownloaded(final List<Long> custIdList) {
        try {
            // Each id is bound as its own parameter of the IN clause.
            String placeholders = inPlaceholders(custIdList);
            // The first ? in the statement belongs to ACTIVE_YN, so the 0 has to precede the ids,
            // and the number of bound ids must match the placeholders built above.
            String[] args = leadingArgumentAndIds(String.valueOf(0), custIdList);
            updateRaw("update CONTACTPERSONDTO "
                    + "   set ACTIVE_YN = ? "
                    + " where CUSTOMER_ID in (" + placeholders + ") ", args);
        } catch (Exception e) {
            RaLog.e(ContactPersonDBManager.class.getName(), "", e);
        }
    }

    /**
     * Returns the current customer's contact person flagged as invoice contact. It returns null
     * when there is none or when a SQLException occurs; other exceptions reach the caller.
     */
    public ContactPersonDTO getInvoiceContactPerson()
    {
        ContactPersonDTO result = null;

        QueryBuilder<ContactPersonDTO, Long> qb = queryBuilder();
        try
        {
            result = qb
                    .where()
                    .eq("customer_id", RouteAssistantApp.getCurrentCustomerID())
                    .and().eq("invoiceContactPersonYN", true).queryForFirst();
        } catch (SQLException e)
        {
            RaLog.e(TAG, "", e);
        }

        return result;
    }
}
