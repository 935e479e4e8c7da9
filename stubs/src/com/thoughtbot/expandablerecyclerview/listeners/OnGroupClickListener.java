// Stand-in for com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener (thoughtbot
// expandable-recycler-view, not served here): told about a tap on a group row.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    /** flatPos is the row's position in the adapter. */
    boolean onGroupClick(int flatPos);
}
