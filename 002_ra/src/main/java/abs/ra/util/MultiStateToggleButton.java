package abs.ra.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of buttons, one for each text of the layout's android:entries array. With single choice
 * pressing a button selects it and clears the others; with multiple choice it flips that button
 * only. A selected button is drawn selected and fully opaque, the others faded.
 */
public class MultiStateToggleButton extends ToggleButton {

    private static final float UNSELECTED_ALPHA = 0.5f;

    private boolean multipleChoice = true;

    public MultiStateToggleButton(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] texts = attributes.getTextArray(0);
        attributes.recycle();
        if (texts != null) {
            for (CharSequence text : texts) {
                addButton(text);
            }
        }
    }

    public void enableMultipleChoice(boolean enable) {
        this.multipleChoice = enable;
    }

    /**
     * Selects the buttons whose position holds true. Positions beyond the entries get a button
     * without text.
     */
    public void setStates(boolean[] selected) {
        while (getChildCount() < selected.length) {
            addButton("");
        }
        for (int i = 0; i < getChildCount(); i++) {
            setButtonState(getChildAt(i), i < selected.length && selected[i]);
        }
    }

    private void addButton(CharSequence text) {
        final Button button = new Button(getContext());
        final int position = getChildCount();
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multipleChoice) {
                    setButtonState(button, !button.isSelected());
                } else {
                    for (int i = 0; i < getChildCount(); i++) {
                        setButtonState(getChildAt(i), i == position);
                    }
                }
                notifyValueChanged(position);
            }
        });
        addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setButtonState(button, false);
    }

    private static void setButtonState(View button, boolean selected) {
        button.setSelected(selected);
        button.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
    }
}
