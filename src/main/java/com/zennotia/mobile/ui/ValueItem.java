package com.zennotia.mobile.ui;

/**
 * 單一選項
 */
public class ValueItem extends AreaRepository.LandInfraOption {

    public final PropertyFormView.SelectionAdapter outer;

    // title
    final public String value;

    //-- [1-2] constructor --------------   00/00

    /**
     * constructor
     *
     * @param aOuter    the owning adapter
     * @param aRegistry the registry enclosing the option
     * @param aValue    selection title
     */
    public ValueItem(PropertyFormView.SelectionAdapter aOuter, AreaRepository aRegistry, String aValue) {
        // Binds aRegistry as the enclosing instance of the inner LandInfraOption superclass.
        aRegistry.super();
        this.outer = aOuter;
        this.value = aValue;

        // Title and id are both the raw value, so two items with equal values share an id. A null
        // value leaves both null.
        this.tit = aValue;
        this.id = aValue;
    }

}
