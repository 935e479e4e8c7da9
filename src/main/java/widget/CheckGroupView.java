package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of check boxes, maxInRow per row. Each box's tag is its value. With a maximum set, a tap
 * that would check one box too many is undone and reported as onMaxCheckedClick; every other tap
 * is reported as onItemClick after the box has changed.
 */
public class CheckGroupView extends TableLayout {

    public interface CheckGroupListener {
        void onMaxCheckedClick(ViewGroup container, CheckBox currentBox);

        void onItemClick(ViewGroup container, CheckBox currentBox);
    }

    public int maxInRow = 1;
    /**
     * 0 means no maximum.
     */
    public int maxCheckedCount;
    public final List<CheckBox> checkBoxes = new ArrayList<>();
    public CheckGroupListener listener;

    public CheckGroupView(Context context) {
        super(context);
        setStretchAllColumns(true);
    }

    public void setMaxInRow(int maxInRow) {
        this.maxInRow = Math.max(1, maxInRow);
    }

    public void setMaxCheckedCount(int maxCheckedCount) {
        this.maxCheckedCount = maxCheckedCount;
    }

    public void setOnClickListener(CheckGroupListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the boxes and lays them out in rows.
     */
    public void setCheckBoxes(CheckBox[] boxes) {
        removeAllViews();
        checkBoxes.clear();
        TableRow row = null;
        for (int i = 0; i < boxes.length; i++) {
            final CheckBox box = boxes[i];
            if (i % maxInRow == 0) {
                row = new TableRow(getContext());
                addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            if (!(box.getLayoutParams() instanceof TableRow.LayoutParams)) {
                box.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1F));
            }
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBoxClicked(box);
                }
            });
            checkBoxes.add(box);
            row.addView(box);
        }
    }

    public final void onBoxClicked(CheckBox box) {
        if (box.isChecked() && maxCheckedCount > 0 && getCheckedCount() > maxCheckedCount) {
            box.setChecked(false);
            if (listener != null) {
                listener.onMaxCheckedClick(this, box);
            }
            return;
        }
        if (listener != null) {
            listener.onItemClick(this, box);
        }
    }

    public final int getCheckedCount() {
        int count = 0;
        for (CheckBox box : checkBoxes) {
            if (box.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Checks exactly the boxes whose value is one of tags.
     */
    public void setCheckedTags(Object[] tags) {
        List<Object> values = Arrays.asList(tags);
        for (CheckBox box : checkBoxes) {
            box.setChecked(box.getTag() != null && values.contains(box.getTag()));
        }
    }

    /**
     * Checks the box of this value and unchecks all others.
     */
    public void checkOnly(String tag) {
        for (CheckBox box : checkBoxes) {
            box.setChecked(tag != null && tag.equals(box.getTag()));
        }
    }

    public void uncheck(String tag) {
        for (CheckBox box : checkBoxes) {
            if (tag != null && tag.equals(box.getTag())) {
                box.setChecked(false);
            }
        }
    }

    public void clearChecked() {
        for (CheckBox box : checkBoxes) {
            box.setChecked(false);
        }
    }
}
