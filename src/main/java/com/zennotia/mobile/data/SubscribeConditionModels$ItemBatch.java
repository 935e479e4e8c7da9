package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * One batch of notified items, together with the time it was pushed.
 */
public final class SubscribeConditionModels$ItemBatch implements Serializable {
    @SerializedName("itemList")
    private List<SubscribeConditionModels$NotifyEntry> itemList;
    private String pushedAt;

    public SubscribeConditionModels$ItemBatch() {
    }

    /**
     * Never returns null. When the list is absent, the empty list returned cannot be modified.
     */
    public List<SubscribeConditionModels$NotifyEntry> getItemList() {
        return this.itemList == null ? Collections.emptyList() : this.itemList;
    }

    public String getPushedAt() {
        return this.pushedAt;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
