/*
 * Makes every group tap in this expandable list go to one of two handlers it inherits, chosen by
 * whether that group is expanded at the moment of the tap.
 */
package com.zennotia.mobile.ui;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

import expandable.ExpandableListBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandableGroupList extends ExpandableListBase {
    public static final Logger LOG = LoggerFactory.getLogger(ExpandableGroupList.class);

    public ExpandableGroupList(Context context) {
        super(context);

        // Passing null removes the default expand/collapse arrow drawn beside each group row.
        setGroupIndicator(null);
        setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Hand the click to the base list depending on the group's
                // current state and consume it.
                if (isGroupExpanded(groupPosition)) {
                    onExpandedGroupClicked(groupPosition);
                } else {
                    onCollapsedGroupClicked(groupPosition);
                }
                // Returning true tells ExpandableListView the click is handled, so it skips its
                // own expand/collapse toggle; any change of state has to come from the two
                // handlers above.
                return true;
            }
        });
    }

    public void reset() {

    }
}
