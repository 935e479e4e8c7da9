// Stand-in for the AnimatedExpandableListView-style widget the code calls expandable.ExpandableListBase
// (also named expandable.GroupListView; a single-file widget, never published): an ExpandableListView whose
// groups open with their child rows sliding and fading in, and close with them fading out first. Its
// adapter is a GroupAdapter, whose subclasses supply child rows through createChildView/getChildItemCount.
package expandable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ExpandableListBase extends ExpandableListView {
    private static final long ANIMATION_MILLIS = 250L;

    private GroupAdapter groupAdapter;

    public ExpandableListBase(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        groupAdapter = adapter instanceof GroupAdapter ? (GroupAdapter) adapter : null;
    }

    /** A tap on an expanded group closes it. */
    public void onExpandedGroupClicked(int groupPosition) {
        collapse(groupPosition);
    }

    /** A tap on a collapsed group opens it. */
    public void onCollapsedGroupClicked(int groupPosition) {
        expand(groupPosition);
    }

    /** Opens the group; its child rows slide in as they are laid out. */
    public boolean expand(int groupPosition) {
        if (isGroupExpanded(groupPosition)) {
            return false;
        }
        if (groupAdapter != null) {
            groupAdapter.animatingGroup = groupPosition;
        }
        return expandGroup(groupPosition);
    }

    /** Only the layout right after expand() animates the opened group's rows. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (groupAdapter != null) {
            groupAdapter.animatingGroup = -1;
        }
    }

    /** Fades out the group's visible child rows, then closes the group. */
    public boolean collapse(final int groupPosition) {
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        boolean animated = false;
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPosition) {
                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                fade.setDuration(ANIMATION_MILLIS);
                fade.setFillAfter(true);
                getChildAt(i).startAnimation(fade);
                animated = true;
            }
        }
        if (!animated) {
            return collapseGroup(groupPosition);
        }
        postDelayed(() -> {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).clearAnimation();
            }
            collapseGroup(groupPosition);
        }, ANIMATION_MILLIS);
        return true;
    }

    public abstract static class GroupAdapter extends BaseExpandableListAdapter {
        /** The group being opened with animation, or -1. */
        int animatingGroup = -1;

        public abstract View createChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent);

        public abstract int getChildItemCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getChildItemCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            View view = createChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == animatingGroup) {
                AnimationSet in = new AnimationSet(true);
                in.addAnimation(new AlphaAnimation(0f, 1f));
                in.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0f));
                in.setDuration(ANIMATION_MILLIS);
                view.startAnimation(in);
            }
            return view;
        }
    }
}
