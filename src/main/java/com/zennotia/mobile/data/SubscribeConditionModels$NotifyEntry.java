package com.zennotia.mobile.data;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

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
        return ReflectionToStringBuilder.toString(this);
    }
}
