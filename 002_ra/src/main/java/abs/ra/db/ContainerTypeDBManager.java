/*
 * Queries container types in two ways: as ORMLite rows for a mobile-device-data record, or through
 * raw SQL as per-stop counts joined from transport items and transactions. The raw queries bind
 * positional parameters as strings in the order the ? marks appear. They read numeric columns back
 * from string rows, so a change in column order must be matched in the parsing code. Container
 * type id 0 is handled separately through transactions of a given type, both in the to-deliver
 * list and in the unscheduled count.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContainerTypeDBManager extends RaBaseDaoImpl<ContainerTypeDTO, Long>
{
    public ContainerTypeDBManager(Class<ContainerTypeDTO> dtoClass) throws SQLException
    {
        super(dtoClass);
    }


    public ContainerTypeDBManager(ConnectionSource connectionSource)
            throws SQLException
    {
        super(connectionSource, ContainerTypeDTO.class);
    }

    /**
     * Returns an empty list when no rows match, and null after logging when the query fails.
     */
    public List<ContainerTypeDTO> getAllContainerTypesForMobileDeviceData(long mobileDeviceDataId)
    {
        try
        {
            Where<ContainerTypeDTO, Long> queryBuilder = queryBuilder().where();
            queryBuilder.eq("mobileDeviceData_id", mobileDeviceDataId);

            return queryBuilder.query();
        } catch (SQLException e)
        {
            RaLog.e(ContainerTypeDBManager.class.getName(),
                    "SQLException during getAllContainerTypesForMobileDeviceData", e );
        } catch (Exception e)
        {
            RaLog.e(ContainerTypeDBManager.class.getName(),
                    "Exception during getAllContainerTypesForMobileDeviceData", e );
        }
        return null;
    }

    /**
     * Builds one row per container type at the stop. The first UNION branch counts distinct
     * transport-item idcodes per type. The second adds container type 0 with a count of 0 when the
     * stop has a transaction of transactionTypeId pointing at it through long2. The outer GROUP BY
     * with max merges both branches, so type 0 shows its item count if it has items and 0
     * otherwise. Example: items with idcodes A, A, B of type 3 give toDeliver 2. Returned DTOs
     * carry only id, description and toDeliver, and SQL errors propagate to the caller.
     */
    public List<ContainerTypeDTO> getContainerTypesToDelivForStop(final long stopId, final long transactionTypeId) throws SQLException
    {
        List<ContainerTypeDTO> containerTypesToDeliver = new ArrayList<ContainerTypeDTO>();
        final String queryStmt = "SELECT x.containertype,\n"+
            "       x.description,\n"+
            "       max( x.toDeliver ) AS toDeliver\n"+
            "  FROM ( \n"+
            "    SELECT ti.containertypedto_id containertype,\n"+
            "           ct.description description,\n"+
            "           count( DISTINCT ti.idcode ) AS toDeliver\n"+
            "      FROM transportitemdto ti, \n"+
            "           containertypedto ct\n"+
            "     WHERE ct.id = ti.containertypedto_id \n"+
            "           AND\n"+
            "           ti.stopdto_id = ?\n"+
            "          GROUP BY containertype\n"+
            "    UNION\n"+
            "    SELECT ti.long2 containertype,\n"+
            "           ct.description description,\n"+
            "           0\n"+
            "      FROM transactiondto ti, \n"+
            "           containertypedto ct\n"+
            "     WHERE ct.id = ti.long2 \n"+
            "           AND\n"+
            "           ti.stopdto_id = ? \n"+
            "           AND\n"+
            "           ti.type = ? \n"+
            "\t\t\tAND  ct.id = 0"+
            "          GROUP BY containertype\n"+
            ") x\n"+
            "\n"+
            " GROUP BY x.containertype";

        // Three parameters bind in order: the stop id for each branch, then the transaction type.
        GenericRawResults<String[]> result = queryRaw(queryStmt, String.valueOf(stopId), String.valueOf(stopId), String.valueOf(transactionTypeId));
        final List<String[]> rows = result.getResults();
        for( String[] row : rows )
        {
            ContainerTypeDTO container = new ContainerTypeDTO();
            // Columns follow the SELECT order: container type id, description, then the merged
            // toDeliver count.
            container.setId(Long.parseLong(row[0]));
            container.setDescription(row[1]);
            container.setToDeliver(Integer.parseInt(row[2]));
            containerTypesToDeliver.add(container);
        }

        return containerTypesToDeliver;
    }

    /**
     * Counts transactions at the stop whose long1 references a transport item of the given
     * container type. containerTypeId binds to the first ? and stopId to the second. Grouping on a
     * single fixed id yields at most one row, so nr stays 0 when nothing matches.
     */
    public int getNrOfItemsForContainerType(long stopId, long containerTypeId) throws SQLException
    {
		int nr = 0;

		final String queryStmt = "select count(ct.id)"
				+ " from transactiondto td, containertypedto ct, transportitemdto ti"
				+ " where ti.containertypedto_id = ct.id and td.long1 = ti.id and ct.id = ? and td.stopdto_id = ? group by ct.id";

		GenericRawResults<String[]> result = queryRaw(queryStmt,
				containerTypeId + " ", stopId + " ");
		final List<String[]> rows = result.getResults();
		for (String[] row : rows) {
			nr = Integer.parseInt(row[0]);
		}

		return nr;
	}

    /**
     * Counts transactions of the given type at the stop whose long2 references container type 0.
     * This is the same set the second branch of getContainerTypesToDelivForStop draws from.
     * Returns 0 when there are none.
     */
    public int getNrOfItemsForContainerTypeUnscheduled(long stopId, long transactionType) throws SQLException
    {
    	int nr = 0;
    	
    	final String queryStmt = "SELECT count( ct.id )\n"+
            "  FROM transactiondto td, \n"+
            "       containertypedto ct\n"+
            " WHERE ct.id = td.long2 AND ct.id = 0\n"+
            "       AND\n"+
            "       td.stopdto_id = ?\n"+
            "\t\t\t\tAND td.type = ?\n"+
            "  GROUP BY ct.id";

        GenericRawResults<String[]> result = queryRaw(queryStmt, String.valueOf(stopId), String.valueOf(transactionType));
        final List<String[]> rows = result.getResults();
        for( String[] row : rows )
        {
        	nr = Integer.parseInt(row[0]);
        }
        
        return nr;
    }

}
