// Stand-in for com.balysv.materialmenu.MaterialMenu (the material-menu library, not served here): an icon
// that can animate between its states.
package com.balysv.materialmenu;

public interface MaterialMenu {
    void animateIconState(MaterialMenuDrawable.IconState state);
}
