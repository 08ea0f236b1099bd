/*
 * Adapts a list of contact phrases to a ListView, one row per phrase showing its text. Rows are
 * reused through a ViewHolder kept in each view's tag, and the item id is the phrase's own ID.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactPhraseDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PhrasesAdapter extends BaseAdapter {
    List<ContactPhraseDTO> phrasesList;
	LayoutInflater inflater;
	ViewHolder holder;

	/**
	 * Leaves the list and the inflater unset. getCount then reports 0.
	 */
	public PhrasesAdapter() {

	}

	public PhrasesAdapter(Context context, Activity activity, List<ContactPhraseDTO> list) {
		super();
		this.phrasesList = list;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		if (phrasesList != null) {
			return phrasesList.size();
		}
		return 0;
	}

	public ContactPhraseDTO getItem(int pos) {
		// Only the upper bound is checked, so a position past the end returns null instead of
		// throwing.
		if (phrasesList != null && phrasesList.size() > pos) {
			return phrasesList.get(pos);
		}
		return null;
	}

	public long getItemId(int position) {
		ContactPhraseDTO aNote = getItem(position);
		if (aNote != null) {
			return aNote.getContactPhraseID();
		}
		// 0 is returned for a position with no phrase.
		return 0;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A new row is inflated only when there is no view to reuse. A reused row gets its holder
		// back from the tag.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_phrases, null);
			holder = new ViewHolder();

			holder.phrase = (TextView) vi.findViewById(R.id.txtPhrase);

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		ContactPhraseDTO aPhrases = phrasesList.get(position);
		// A null entry leaves the row with whatever text it last showed.
		if (aPhrases == null) {
			return vi;
		}

		holder.phrase.setText(aPhrases.getPhrase());

		return vi;
	}

	static class ViewHolder {
		TextView phrase;
	}
}
