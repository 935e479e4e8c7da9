package com.zennotia.mobile.data;

import java.io.Serializable;

import dump.FieldDumper;

/**
 * Pairs an item with its notifyType. Both are null when their keys are missing.
 */
public final class SubscribeConditionModels$NotifyEntry implements Serializable {
    private Item item;
    private String notifyType;

    public SubscribeConditionModels$NotifyEntry() {
    }

    public Item getItem() {
        return this.item;
    }

    public String getNotifyType() {
        return this.notifyType;
    }

    @Override
    public String toString() {
        return FieldDumper.dump(this);
    }
}
