/*
 * Supplies the cells of a grid of StopActionsButton items. getView inflates a cell or reuses one,
 * keeping its four child views in a RecordHolder tag, and binds the button's image, title and
 * optional corner image and text. Buttons with status 2 are dimmed, lose their corner content and
 * are disabled, and isEnabled later reads that flag. getStopActionButtonByStringID finds a button
 * by matching its title against a string resource.
 */
package abs.ra.activity;

import abs.ra.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class StopActionsGridViewAdapter extends ArrayAdapter<StopActionsButton> {
    private Context context;
    private int layoutResourceId;
    /**
     * Holds the caller's list itself, because the constructor assigns the reference, so later
     * changes to that list show in the grid.
     */
    private ArrayList<StopActionsButton> listOfButtons = new ArrayList<>();

    public StopActionsGridViewAdapter(Context context, int layoutResourceId,
                                      ArrayList<StopActionsButton> listOfButtons) {
        super(context, layoutResourceId, listOfButtons);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.listOfButtons = listOfButtons;
    }

    public StopActionsButton getItem(int position) {
        return listOfButtons.get(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any button with an upper-left image makes the adapter report that not all items are
        // enabled; a null or empty list counts as all enabled.
        if (listOfButtons != null && listOfButtons.size() > 0) {
            for (StopActionsButton button : listOfButtons) {
                if (button.getButtonUpperLeft() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Reads the button's own enabled flag, which getView clears for status-2 buttons.
        return listOfButtons.get(position).isEnabled();
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        RecordHolder holder ;

        if (row == null) {
            // The context must be an Activity; any other Context fails this cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.item_text = row.findViewById(R.id.item_text);
            holder.item_text_colors = holder.item_text.getTextColors();
            holder.item_image = (ImageView) row.findViewById(R.id.item_image);
            holder.item_text_right_top = (TextView) row.findViewById(R.id.item_text_right_top);
            holder.item_image_left_top = (ImageView) row.findViewById(R.id.item_image_left_top);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        StopActionsButton button = listOfButtons.get(position);
        Drawable drawable_image= button.getButtonImage();
        // getButtonImage may return a drawable dimmed to 70 by an earlier status-2 bind, and
        // resetting its alpha to 255 undoes that for a normal cell.
        drawable_image.mutate().setAlpha(255);
        holder.item_image.setImageDrawable(drawable_image);
        holder.item_text.setText(button.getTitle().getText());
        holder.item_image_left_top.setImageDrawable(button.getButtonUpperLeft() != null ? button.getButtonUpperLeft() : null);
        holder.item_text_right_top.setText(button.getTextUpperRight() != null ? button.getTextUpperRight().getText() : "");

        // status 2: show the button greyed out and not clickable
        if (button.getStatus() == 2) {
            button.setEnabled(false);
            button.setClickable(false);
            button.setFocusable(false);
            holder.item_text.setTextColor(Color.LTGRAY);
            holder.item_image_left_top.setImageDrawable(null);
            holder.item_text_right_top.setText("");
            Drawable unpressedImage = button.getButtonImage();
            unpressedImage.mutate().setAlpha(70);
            holder.item_image.setImageDrawable(unpressedImage);
        } else {
            button.setEnabled(true);
            holder.item_text.setTextColor(holder.item_text_colors);
        }

        return row;
    }

    static class RecordHolder {
        TextView item_text;
        ColorStateList item_text_colors;
        TextView item_text_right_top;
        ImageView item_image;
        ImageView item_image_left_top;
    }

    /**
     * Resolves stringID to text and returns the first button whose title matches it exactly, or
     * null when none match or the list is empty.
     */
    public StopActionsButton getStopActionButtonByStringID(int stringID){
        if (!listOfButtons.isEmpty()){
            for (StopActionsButton button : listOfButtons){
                if (context.getString(stringID).equals(button.getTitle().getText().toString())) {
                    return button;
                }
            }
        }
        return null;
    }

}
