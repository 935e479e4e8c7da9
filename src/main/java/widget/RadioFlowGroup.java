package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio buttons laid out in rows of maxInRow, at most one checked across all rows. Each button's
 * tag is its value. A tap on an unchecked button checks it, unchecks the others and is reported to
 * the listener with the newly checked button; checking from code (checkTag, checkByTag) reports
 * nothing.
 */
public class RadioFlowGroup extends TableLayout {

    public interface RadioCheckListener {
        void onCheckedChanged(ViewGroup container, RadioButton radioButton);
    }

    public int maxInRow = 1;
    public final List<RadioButton> buttons = new ArrayList<>();
    public RadioCheckListener listener;
    public TableRow lastRow;
    /**
     * The checked button, or null.
     */
    public RadioButton checkedButton;

    public RadioFlowGroup(Context context) {
        super(context);
        setStretchAllColumns(true);
    }

    public void setMaxInRow(int maxInRow) {
        this.maxInRow = Math.max(1, maxInRow);
    }

    public void setOnCheckedChangeListener(RadioCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the buttons.
     */
    public void setRadioButtons(RadioButton[] radioButtons) {
        removeAllViews();
        buttons.clear();
        lastRow = null;
        checkedButton = null;
        addButtons(radioButtons);
    }

    /**
     * Adds buttons after the existing ones, filling the last row first.
     */
    public void addButtons(RadioButton[] radioButtons) {
        for (final RadioButton button : radioButtons) {
            if (lastRow == null || lastRow.getChildCount() >= maxInRow) {
                lastRow = new TableRow(getContext());
                addView(lastRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            if (!(button.getLayoutParams() instanceof TableRow.LayoutParams)) {
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                if (button.getLayoutParams() != null) {
                    params.width = button.getLayoutParams().width;
                    params.height = button.getLayoutParams().height;
                }
                button.setLayoutParams(params);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(button);
                }
            });
            buttons.add(button);
            lastRow.addView(button);
        }
    }

    /**
     * The tapped button has already checked itself; a tap on the button that was checked before
     * changes nothing.
     */
    public final void onButtonClicked(RadioButton clicked) {
        clicked.setChecked(true);
        if (clicked == checkedButton) {
            return;
        }
        for (RadioButton button : buttons) {
            if (button != clicked && button.isChecked()) {
                button.setChecked(false);
            }
        }
        checkedButton = clicked;
        if (listener != null) {
            listener.onCheckedChanged(this, clicked);
        }
    }

    /**
     * Checks the button of this value, unchecking the others.
     */
    public void checkTag(String tag) {
        checkByTag(tag);
    }

    public void checkByTag(Object tag) {
        checkedButton = null;
        for (RadioButton button : buttons) {
            boolean match = tag != null && tag.equals(button.getTag());
            button.setChecked(match);
            if (match) {
                checkedButton = button;
            }
        }
    }

    public void clearCheck() {
        checkedButton = null;
        for (RadioButton button : buttons) {
            button.setChecked(false);
        }
    }
}
