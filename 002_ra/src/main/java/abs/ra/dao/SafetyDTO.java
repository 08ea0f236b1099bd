/*
 * Maps one pre-departure safety check to the SafetyDTO table and stores a route's checks from
 * either download format. getDTOFromSoap reads one SOAP entry into a new object and inserts it,
 * while saveSafetyList inserts each entry of the list Gson already filled on the route. Both paths
 * link each object to the route before inserting and use create, so every call adds a new row
 * under a newly generated local id and never updates an earlier one.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SafetyDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A safety check (tyres, lights...) that the driver answers for a route before leaving; the
 * answers are stored as type-102 transactions. Rows go away with their route.
 */
@DatabaseTable(daoClass = SafetyDBManager.class, tableName = "SafetyDTO")
public class SafetyDTO implements Serializable {

    /**
     * Public column names for building queries; each must stay equal to the columnName in its
     * annotation below, or a query by that name misses the column.
     */
    public static final String COLUMN_ROUTE_ID = "routeDto_id";
    public static final String COLUMN_CODE = "code";

    /**
     * Local key that the database generates on create; neither loader reads an id from the server,
     * so it stays 0 until the row is inserted.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Cannot be null, so create fails unless setRouteDto was called first; both loaders set it
     * just before inserting.
     */
    @DatabaseField(columnName = COLUMN_ROUTE_ID, foreign = true, canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade")
    private RouteDTO routeDto;

    /**
     * Required and at most 10 characters; Gson and the SOAP loader both read it from the CO key.
     */
    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_CODE, dataType = DataType.STRING, width = 10, canBeNull = false)
    private String code;

    @SerializedName("DE")
    @DatabaseField(dataType = DataType.STRING, width = 60)
    private String description;

    /**
     * The answer the check starts with.
     */
    @SerializedName("OK")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean ok;

    public SafetyDTO() {
    }

    public void setRouteDto(RouteDTO routeDto) {
        this.routeDto = routeDto;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    /**
     * safetySoap is one entry of the route's "safetyData"; it is inserted for the route, which
     * must have been created already.
     */
    public static void getDTOFromSoap(SoapObject safetySoap, RouteDTO routeDTO) throws Exception {
        SafetyDTO dto = new SafetyDTO();
        dto.setCode(Utils.safelyParseStringAttr(safetySoap, "CO"));
        dto.setDescription(Utils.safelyParseStringAttr(safetySoap, "DE"));
        dto.setOk(Utils.safelyParseBooleanAttr(safetySoap, "OK"));
        dto.setRouteDto(routeDTO);
        DatabaseHelper.getInstance().getSafetyDbMgr().create(dto);
    }

    /**
     * REST counterpart of getDTOFromSoap for the route's "SFL" list.
     */
    public static void saveSafetyList(RouteDTO routeDTO) throws SQLException {
        // Gson filled code, description and ok from the route's JSON but left the route link
        // empty.
        List<SafetyDTO> safetyList = routeDTO.getSafetyList();
        if (!Utils.isEmptyList(safetyList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving safety list");
            for (SafetyDTO dto : safetyList) {
                dto.setRouteDto(routeDTO);
                DatabaseHelper.getInstance().getSafetyDbMgr().create(dto);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving safety list");
        }
    }
}
