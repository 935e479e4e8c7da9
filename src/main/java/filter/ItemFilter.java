package filter;

/**
 * Decides which option groups of a search-option list can be picked.
 */
public interface ItemFilter {

    boolean isSelectable(int groupId);
}
