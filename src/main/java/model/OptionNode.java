package model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * One search option as a group of the expandable option list: the option itself plus its details,
 * held in detail groups (the children of the list).
 *
 * @param <O> the option
 * @param <D> the option's detail (choice)
 */
public class OptionNode<O, D> extends ExpandableGroup<OptionNode.OptionDetailGroup<D>> {

    private final O option;
    /**
     * Set while an expand or collapse of this group is to be animated; the list clears it once
     * the animation has started.
     */
    private boolean expanded;

    public OptionNode(String title, O option, List<OptionDetailGroup<D>> items) {
        super(title, items);
        this.option = option;
    }

    public O getOption() {
        return option;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * A titled list of an option's details.
     */
    public static class OptionDetailGroup<D> extends ExpandableGroup<D> {

        public OptionDetailGroup(String title, List<D> items) {
            super(title, items);
        }
    }
}
