/*
 * List adapter that shows one row per delivery note, giving the note number and the description of
 * the department found for the note's consumption point. Rows reuse views through a ViewHolder
 * stored in the view's tag, and the department is looked up in the database each time a row is
 * bound.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.db.DatabaseHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeliveryNotesAdapter extends BaseAdapter {

    List<DeliveryNoteDTO> deliveryNotesList;
    /**
     * The list that getCount, getItem and getView read. The constructor points it at the same list
     * object as deliveryNotesList, and it is public, so callers can replace it.
     */
    public List<DeliveryNoteDTO> temporarylist;
    LayoutInflater inflater;
    ViewHolder holder;


    public  DeliveryNotesAdapter(){}

    public DeliveryNotesAdapter(Context context, Activity actv, List<DeliveryNoteDTO> deliveryNotesList) {
        this.deliveryNotesList = deliveryNotesList;
        temporarylist = deliveryNotesList;
        inflater = (LayoutInflater) actv.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return temporarylist != null ? temporarylist.size() : 0;
    }

    @Override
    public DeliveryNoteDTO getItem(int position) {
        // Returns null for positions past the end instead of throwing.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        // view is a new one
        if (view == null) {
            // Inflated without a parent view, which is why the InflateParams lint warning is
            // suppressed.
            view = inflater.inflate(R.layout.list_delivery_notes, null);
            holder = new ViewHolder();
            holder.deliveryNoteNumber = (TextView) view.findViewById(R.id.txtDeliveryNoteNumber);
            holder.departmentDescription = (TextView) view.findViewById(R.id.txtDeliveryNoteDepartmentDescription);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

       DeliveryNoteDTO deliveryNote = temporarylist.get(pos);

        // A null entry returns the view without binding it, so a recycled view keeps the previous
        // row's texts.
        if (deliveryNote == null) {
            return view;
        }
        holder.deliveryNoteNumber.setText(String.valueOf(deliveryNote.getNoteNumber()));
        DepartmentDTO department = DatabaseHelper.getInstance().getDepartmentDBMgr().getDepartmentByConsumptionPoint(deliveryNote.getConsumptionPointID());
        // Shows empty text when no department matches the consumption point.
        holder.departmentDescription.setText(department != null ? department.getDepartmentDescription() : "");
        return view;
    }

    static class ViewHolder {
        TextView deliveryNoteNumber;
        TextView departmentDescription;
    }
}
