/*
 * Adapts a list of flags to a list view and filters it by description text. flagsList holds every
 * flag, and temporarylist holds the rows shown; getCount, getItem and getView all read
 * temporarylist. The filter builds a new list from flagsList, and publishResults swaps it into
 * temporarylist and refreshes the view.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.FlagDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FlagsAdapter extends BaseAdapter implements Filterable
{
    /**
     * Holds the holder from the most recent getView call only; each row keeps its own holder in
     * its tag.
     */
    ViewHolder    holder;
    LayoutInflater inflater;
    /**
     * Starts as the same list instance as flagsList and is replaced by each filter result.
     */
    public List<FlagDTO> temporarylist;
    List<FlagDTO>  flagsList;

    /**
     * Leaves the lists and the inflater null; getCount then returns 0.
     */
    public FlagsAdapter()
    {
    }

    public FlagsAdapter(Context context, Activity activity, List<FlagDTO> flagsList)
    {
        this.flagsList = flagsList;
        this.temporarylist = flagsList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        if (temporarylist != null)
        {
            return temporarylist.size();
        }

        return 0;
    }

    @Override
    public FlagDTO getItem(int position)
    {
        // A position at or past the end yields null, and getItemId then returns 0.
        if (temporarylist.size() > position)
        {
            return temporarylist.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        FlagDTO dto = getItem(position);
        
        if(dto != null)
        {
            return dto.getID();
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2)
    {
        View rowView = convertView;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is stored in the tag; recycled rows reuse that stored holder.
        if (rowView == null)
        {
            rowView = inflater.inflate(R.layout.list_flags, null);
            holder = new ViewHolder();
            holder.flagDescription = (TextView) rowView.findViewById(R.id.txtFlagDescription);
            rowView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) rowView.getTag();
        }

        // Unlike getItem, this has no bounds check, so the position must lie inside temporarylist.
        FlagDTO item = temporarylist.get(position);
        if (item == null)
            return rowView;

        holder.flagDescription.setText(item.getFlagDescription());
        return rowView;
    }

    static class ViewHolder
    {
        TextView  flagDescription;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // Replaces the shown list with the filter result and tells the list to redraw.
                temporarylist = (List<FlagDTO>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                List<FlagDTO> filteredArrayList = new ArrayList<FlagDTO>();

                // An empty or null constraint restores the full list.
                if (constraint == null || constraint.length() == 0)
                {

                    results.values = flagsList;
                    results.count = flagsList.size();
                }
                else
                {
                    for (int i = 0; i < flagsList.size(); i++)
                    {
                        FlagDTO data = flagsList.get(i);
                        // Matching is a case-insensitive substring test; for example, "fuel"
                        // matches a description of "Fuel surcharge".
                        if (data.getFlagDescription().toLowerCase().contains(constraint.toString().toLowerCase()))
                        {
                            filteredArrayList.add(data);
                        }
                    }
                    results.values = filteredArrayList;
                    results.count = filteredArrayList.size();
                }
                return results;
            }
        };
        return filter;
    }
}
