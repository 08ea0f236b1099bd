package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDate;

/**
 * Builds the views that screens add to their layouts in code. Weights are the share of a
 * horizontal LinearLayout row (width 0 and the weight); sizes and paddings are in pixels, like the
 * margins the screens set themselves.
 */
public final class UIFactory {

    private UIFactory() {
    }

    /**
     * A horizontal row whose children share weightSum.
     */
    public static LinearLayout createLinearLayout(Context context, int width, int height, int paddingLeft,
                                                  int paddingTop, int paddingRight, int paddingBottom, float weightSum) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        linearLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        linearLayout.setWeightSum(weightSum);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        return linearLayout;
    }

    /**
     * A text in the given style, taking weight of its row and aligned by gravity.
     */
    public static TextView createTextView(Context context, String text, int style, float weight, int gravity) {
        TextView textView = new TextView(context, null, 0, style);
        textView.setText(text);
        textView.setGravity(gravity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return textView;
    }

    public static TableRow createTableRow(Context context) {
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * A text for a TableRow; its layout params are TableRow.LayoutParams, which are
     * LinearLayout.LayoutParams, so callers may change its margins.
     */
    public static TextView createTextViewForTableRow(Context context, String text, int style, float weight) {
        TextView textView = new TextView(context, null, 0, style);
        textView.setText(text);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return textView;
    }

    /**
     * An unchecked check box; tag holds the given id.
     */
    public static CheckBox newCheckBox(Context context, String text, long id, float weight) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(text);
        checkBox.setTag(id);
        checkBox.setChecked(false);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return checkBox;
    }

    /**
     * A single line edit field in the general value style.
     */
    public static EditText newEditText(Context context, float weight) {
        EditText editText = new EditText(context);
        editText.setTextAppearance(context, R.style.textViewGeneralValueStyle);
        editText.setSingleLine(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return editText;
    }

    /**
     * A button with the given background drawable, text size in sp and text gravity.
     */
    public static Button createNewButton(Context context, float weight, int backgroundResId, String text,
                                         int textSize, int gravity) {
        Button button = new Button(context);
        button.setBackgroundResource(backgroundResId);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        button.setGravity(gravity);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return button;
    }

    /**
     * A follow-up note of a message: who wrote it and when on the first line, the note below.
     */
    public static LinearLayout createFollowUpMessage(Context context, String userFullName, String date, String note) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 10, 0, 10);
        linearLayout.setLayoutParams(layoutParams);

        TextView header = new TextView(context, null, 0, R.style.textViewListLine3Style);
        header.setText((userFullName != null ? userFullName : "") + "  " + (date != null ? date : ""));
        TextView noteText = new TextView(context, null, 0, R.style.textViewGeneralValueStyle);
        noteText.setText(note);

        linearLayout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(noteText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return linearLayout;
    }

    /**
     * A statement line: description, transaction date and amount (app amount decimals) in the
     * colour colorResId.
     */
    public static View createNewLine(Context context, String description, LocalDate date, Double amount, int colorResId) {
        LinearLayout line = createLinearLayout(context, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 5, 0, 5, 4f);

        TextView txtDescription = createTextView(context, description, R.style.textViewListLine2Style, 2f,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        TextView txtDate = createTextView(context,
                date != null ? ABSDateUtils.formatDateUsingDeviceSettings(context, date.atStartOfDay(), false) : "",
                R.style.textViewListLine2Style, 1f, Gravity.CENTER);
        TextView txtAmount = createTextView(context,
                amount != null ? Utils.formatDouble(amount, RouteAssistantApp.getNoOfAmountDecimals()) : "",
                R.style.textViewGeneralValueStyle, 1f, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        txtAmount.setTextColor(Utils.getColor(colorResId));

        line.addView(txtDescription);
        line.addView(txtDate);
        line.addView(txtAmount);
        return line;
    }
}
