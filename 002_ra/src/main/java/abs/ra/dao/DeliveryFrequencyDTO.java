/*
 * Stores the delivery frequencies a device may use as single-column ORMLite rows keyed by the
 * integer value itself, and turns a value into display text. Rows arrive either from a SOAP
 * response through getDTOFromSoap or from the REST device data through saveDeliveryFrequencyList.
 * Both write each value with createOrUpdate, so a value that is already stored just rewrites its
 * row instead of failing on the duplicate key. getDescription, which toString also uses, maps a
 * stored value to a localized label.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryFrequencyDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "DeliveryFrequencyDTO", daoClass = DeliveryFrequencyDBManager.class)
public class DeliveryFrequencyDTO implements Serializable {

    public final static int DeliveryFrequencyLimit = 8;
    /**
     * The frequency value is also the primary key, so the table holds each value at most once.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, id = true)
    private int delf;

    public DeliveryFrequencyDTO() {
    }

    public DeliveryFrequencyDTO(int delf) {
        this.delf = delf;
    }

    public int getDelf() {
        return delf;
    }

    public void setDelf(int delf) {
        this.delf = delf;
    }

    public static void getDTOFromSoap(SoapObject response) throws Exception   {
        // Получить делфы
        SoapObject delfListObj = (SoapObject)response.getProperty("delFreqList");
        // Each child property is one frequency as text; a non-numeric entry makes parseInt throw,
        // and the rows written before it stay in place.
        for (int j = 0; j < delfListObj.getPropertyCount(); j++) {
            DeliveryFrequencyDTO df = new DeliveryFrequencyDTO();
            df.setDelf(Integer.parseInt(delfListObj.getPropertyAsString(j)));
            DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().createOrUpdate(df);
        }
    }

    public static void saveDeliveryFrequencyList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<Integer> deliveryFrequencyList = mobileDeviceRestDataDTO.getDeliveryFrequencyList();
        if (!Utils.isEmptyList(deliveryFrequencyList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery frequency list");

            for (Integer integer : deliveryFrequencyList) {
                DeliveryFrequencyDTO d  = new DeliveryFrequencyDTO();
                // Unboxing here means a null element in the list would throw NullPointerException.
                d.setDelf(integer);
                DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().createOrUpdate(d);
            }

            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery frequency list");
        }
    }

    @Override
    public String toString() {
        return getDescription(delf);
    }

    /**
     * Example: -1 gives the "once" text, 0 gives an empty string, 1 gives the weekly text, and 3
     * gives "3 " followed by the weekly text.
     */
    public static String getDescription(int delFreq)   {
        switch (delFreq) {
            case -1: {
                return RouteAssistantApp.getContext().getResources().getString(R.string.txtOnce);
            }
            case 0: {
                return "";
            }
            case 1: {
                return RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly);
            }
            default: {
                return String.valueOf(delFreq) + " "+RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly);
            }
        }
    }
}
