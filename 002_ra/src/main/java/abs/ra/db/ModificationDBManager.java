/*
 * Generic ORMLite access to modification rows with no queries of its own; storeDownloadInfo saves
 * modifications without clearing rows first.
 */
package abs.ra.db;

import abs.ra.dao.ModificationDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the garment modifications.
 */
public class ModificationDBManager extends RaBaseDaoImpl<ModificationDTO, Long>
{
	public ModificationDBManager(Class<ModificationDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	/**
	 * Binds the DAO to an explicit ConnectionSource; the other constructor passes only the entity
	 * class.
	 */
	public ModificationDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ModificationDTO.class);
	}

}
