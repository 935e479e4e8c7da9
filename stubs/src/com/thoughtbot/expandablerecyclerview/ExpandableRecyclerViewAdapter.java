// Stand-in for com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter (thoughtbot
// expandable-recycler-view, not served here): a RecyclerView adapter over groups, each shown as a group
// row followed, while the group is expanded, by one row per child item. A third type parameter names the
// group class, so subclasses read their own group type from getGroups() and the bind methods.
package com.thoughtbot.expandablerecyclerview;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder,
        G extends ExpandableGroup> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CHILD_VIEW_TYPE = 1;
    private static final int GROUP_VIEW_TYPE = 2;
    private static final long SEQUENTIAL_STEP_MILLIS = 100L;

    private final List<G> groups;
    /** The expanded groups, by identity, so the state follows a group when the list changes. */
    private final Set<ExpandableGroup> expanded = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGroupClickListener groupClickListener;
    /** A tap on a group row goes to the app's listener, or toggles the group when there is none. */
    private final OnGroupClickListener rowClicks = flatPos -> groupClickListener != null
            ? groupClickListener.onGroupClick(flatPos) : toggleGroup(flatPos);

    public ExpandableRecyclerViewAdapter(List<? extends G> groups) {
        this.groups = (List<G>) groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, G group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, G group, int childIndex);

    public List<G> getGroups() {
        return groups;
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case GROUP_VIEW_TYPE:
                return onCreateGroupViewHolder(parent, viewType);
            case CHILD_VIEW_TYPE:
                return onCreateChildViewHolder(parent, viewType);
            default:
                throw new IllegalArgumentException("unknown view type " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        G group = groups.get(at[0]);
        if (at[1] >= 0) {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
            return;
        }
        GVH groupHolder = (GVH) holder;
        groupHolder.setOnGroupClickListener(rowClicks);
        onBindGroupViewHolder(groupHolder, position, group);
        if (expanded.contains(group)) {
            groupHolder.onExpand();
        } else {
            groupHolder.onCollapse();
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (G group : groups) {
            count += 1 + (expanded.contains(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP_VIEW_TYPE : CHILD_VIEW_TYPE;
    }

    public boolean isGroupExpanded(G group) {
        return expanded.contains(group);
    }

    /** Whether the group owning the row at flatPos is expanded; false for a position outside the list. */
    public boolean isGroupExpandedAt(int flatPos) {
        if (flatPos < 0 || flatPos >= getItemCount()) {
            return false;
        }
        return expanded.contains(groups.get(locate(flatPos)[0]));
    }

    /** Expands or collapses the group whose row is at flatPos; returns whether it is now expanded. */
    public boolean toggleGroup(int flatPos) {
        if (flatPos < 0 || flatPos >= getItemCount()) {
            return false;
        }
        int[] at = locate(flatPos);
        boolean expand = !expanded.contains(groups.get(at[0]));
        if (at[1] < 0) {
            setExpanded(at[0], expand);
            return expand;
        }
        return !expand;
    }

    /** Position of a group's row, or -1 for an index outside the group list. */
    public int getFlatPosition(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= groups.size()) {
            return -1;
        }
        int position = 0;
        for (int i = 0; i < groupIndex; i++) {
            G group = groups.get(i);
            position += 1 + (expanded.contains(group) ? group.getItemCount() : 0);
        }
        return position;
    }

    /** Expands the groups at these indexes in one change. */
    public void expandGroups(int[] groupIndexes) {
        for (int index : groupIndexes) {
            expanded.add(groups.get(index));
        }
        notifyDataSetChanged();
    }

    /** Expands the groups at these indexes one after another, each animated on its own. */
    public void expandGroupsSequentially(final int[] groupIndexes) {
        expandFrom(groupIndexes, 0);
    }

    private void expandFrom(final int[] groupIndexes, final int next) {
        if (next >= groupIndexes.length) {
            return;
        }
        if (groupIndexes[next] < groups.size()) {
            setExpanded(groupIndexes[next], true);
        }
        handler.postDelayed(() -> expandFrom(groupIndexes, next + 1), SEQUENTIAL_STEP_MILLIS);
    }

    public void collapseGroup(G group) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i) == group) {
                setExpanded(i, false);
                return;
            }
        }
    }

    /** Sets the state of a group just put into the list at groupIndex (no change is notified). */
    public void insertGroupState(int groupIndex, boolean isExpanded) {
        if (isExpanded) {
            expanded.add(groups.get(groupIndex));
        } else {
            expanded.remove(groups.get(groupIndex));
        }
    }

    /** Drops the state of the group at groupIndex, before it leaves the list (no change is notified). */
    public void removeGroupState(int groupIndex) {
        expanded.remove(groups.get(groupIndex));
    }

    /** Forgets the state of groups that are no longer in the list. */
    public void rebuildIndex() {
        Set<ExpandableGroup> present = Collections.newSetFromMap(new IdentityHashMap<>());
        present.addAll(groups);
        expanded.retainAll(present);
    }

    private void setExpanded(int groupIndex, boolean expand) {
        G group = groups.get(groupIndex);
        if (expanded.contains(group) == expand) {
            return;
        }
        int flat = getFlatPosition(groupIndex);
        if (expand) {
            expanded.add(group);
        } else {
            expanded.remove(group);
        }
        notifyItemChanged(flat);
        int children = group.getItemCount();
        if (children > 0) {
            if (expand) {
                notifyItemRangeInserted(flat + 1, children);
            } else {
                notifyItemRangeRemoved(flat + 1, children);
            }
        }
    }

    /** {group index, child index or -1 for the group row} of a row. */
    private int[] locate(int flatPos) {
        int position = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (position == flatPos) {
                return new int[]{i, -1};
            }
            position++;
            G group = groups.get(i);
            if (expanded.contains(group)) {
                int children = group.getItemCount();
                if (flatPos < position + children) {
                    return new int[]{i, flatPos - position};
                }
                position += children;
            }
        }
        throw new IndexOutOfBoundsException("no row at " + flatPos);
    }
}
