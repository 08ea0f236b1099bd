/*
 * Backs a list view with contact categories, inflating list_contactcategories rows and showing
 * each category's description. Rows are recycled through a ViewHolder stored in the view's tag, so
 * each row's TextView is looked up only once, when the row is first inflated.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactCategoryDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContactCategoriesAdapter extends BaseAdapter {
	
	List<ContactCategoryDTO> contactCategoriesList;
	LayoutInflater inflater;
	ViewHolder holder;
	
	public ContactCategoriesAdapter() {
	}
	
	public ContactCategoriesAdapter(Context c, Activity a, List<ContactCategoryDTO> contactCategoriesDTO) {
		contactCategoriesList = contactCategoriesDTO;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	@Override
	public int getCount() {
		return contactCategoriesList.size();
	}

	public ContactCategoryDTO getItem(int position) {
		// Returns null instead of throwing for a position past the end of the list.
		return contactCategoriesList.size() > position ? contactCategoriesList.get(position) : null;
	}

	public long getItemId(int position) {
		ContactCategoryDTO contactCategoryDTO = getItem(position);
		// A missing item gets ID 0, so callers cannot tell it apart from a category whose ID is 0.
		return contactCategoryDTO != null ? contactCategoryDTO.getContactCategoryID() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder field is overwritten on every call and only refers to the row currently being
		// bound.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_contactcategories, null);
			holder = new ViewHolder();
			holder.contactCategory = (TextView) convertView.findViewById(R.id.contactCategory);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); 
		}
		
		ContactCategoryDTO contactCategoryDTO = contactCategoriesList.get(position);
        
        // A null entry returns the row with whatever text it was inflated or recycled with.
        if(contactCategoryDTO == null) {
        	return convertView;
        }
        
        holder.contactCategory.setText(contactCategoryDTO.getDescription());
        
		return convertView;
	}
	
	static class ViewHolder {		
		TextView contactCategory;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
