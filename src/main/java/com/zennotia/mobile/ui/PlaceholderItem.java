package com.zennotia.mobile.ui;

/**
 * placeholder option shown when no value is available
 */
public class PlaceholderItem extends AreaRepository.LandInfraOption {

    public final PropertyFormView.SelectionAdapter outer;

    //-- [1-2] constructor --------------   00/00

    /**
     * constructor
     *
     * @param aOuter    the owning adapter
     * @param aRegistry the registry enclosing the option
     */
    public PlaceholderItem(PropertyFormView.SelectionAdapter aOuter, AreaRepository aRegistry) {
        // A qualified super call; LandInfraOption is an inner class, and this binds aRegistry as
        // its enclosing instance.
        aRegistry.super();
        this.outer = aOuter;

        // The id equals the shown label, so this placeholder is matched by the same text it
        // displays.
        this.tit = "暫無";
        this.id = "暫無";
    }


}
