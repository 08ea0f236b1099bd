/*
 * Generic ORMLite access to modification group rows with no queries of its own; storeDownloadInfo
 * saves groups just before modifications, without clearing rows first.
 */
package abs.ra.db;

import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database access for the groups of garment modifications.
 */
public class ModificationGroupDBManager extends RaBaseDaoImpl<ModificationGroupDTO, Long>
{
	public ModificationGroupDBManager(Class<ModificationGroupDTO> dataClass) throws SQLException
	{
		super(dataClass);
	}

	/**
	 * Binds the DAO to an explicit ConnectionSource; the other constructor passes only the entity
	 * class.
	 */
	public ModificationGroupDBManager(ConnectionSource connectionSource) throws SQLException
	{
		super(connectionSource, ModificationGroupDTO.class);
	}

}
