/*
 * Gson-mapped answers of the subscription-condition calls, grouped as static nested classes; each
 * one is Serializable and prints all its fields through ReflectionToStringBuilder.
 * ItemListResponse holds ItemBatch groups, and each group holds NotifyEntry rows that wrap an Item
 * with its notifyType. ListResponse holds Subscription rows, and ConditionStatePayload carries the
 * subscribe flags of one condition. Subscription is the only class with a setter (setRead); the
 * others are only filled by Gson.
 */
package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * The subscription-condition API models, as static nested classes.
 */
public final class SubscribeConditionModels {

public static final class ConditionStatePayload implements Serializable {
    /**
     * value is the snake_case name and alternate the camelCase one; Gson accepts either when
     * reading, and if both appear the one read last wins.
     */
    @SerializedName(
            alternate = {"canSubscribe"},
            value = "can_subscribe"
    )
    private Boolean canSubscribe;
    /**
     * Boxed Booleans stay null when the answer lacks every accepted name, so callers must treat
     * null apart from false.
     */
    @SerializedName(
            alternate = {"isLimit"},
            value = "is_limit"
    )
    private Boolean isLimit;
    /**
     * Three spellings are accepted here, including the bare "subscribed".
     */
    @SerializedName(
            alternate = {"isSubscribed", "subscribed"},
            value = "is_subscribed"
    )
    private Boolean isSubscribed;

    public ConditionStatePayload() {
    }

    public Boolean getCanSubscribe() {
        return this.canSubscribe;
    }

    public Boolean getIsLimit() {
        return this.isLimit;
    }

    public Boolean getIsSubscribed() {
        return this.isSubscribed;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

public static final class ItemBatch implements Serializable {
    @SerializedName("itemList")
    private List<NotifyEntry> itemList;
    private String pushedAt;

    public ItemBatch() {
    }

    public List<NotifyEntry> getItemList() {
        // A missing itemList gives the shared immutable empty list, so callers can loop without a
        // null check but must not add to the result.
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

public static final class ItemListResponse implements Serializable {
    @SerializedName("batchList")
    private List<ItemBatch> batchList;
    private String condition;
    private String conditionKey;
    private String conditionText;
    /**
     * Here camelCase is the primary name and snake_case the alternate, the reverse of
     * ConditionStatePayload.
     */
    @SerializedName(
            alternate = {"has_more"},
            value = "hasMore"
    )
    private Boolean hasMore;
    private String message;
    @SerializedName(
            alternate = {"next_cursor"},
            value = "nextCursor"
    )
    private String nextCursor;
    /**
     * Primitive boolean, so an answer without "result" reads as false rather than null.
     */
    private boolean result;

    public ItemListResponse() {
    }

    public List<ItemBatch> getBatchList() {
        // Same null guard as ItemBatch.getItemList: an absent batchList yields an immutable empty
        // list.
        return this.batchList == null ? Collections.emptyList() : this.batchList;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getConditionKey() {
        return this.conditionKey;
    }

    public String getConditionText() {
        return this.conditionText;
    }

    public Boolean getHasMore() {
        return this.hasMore;
    }

    public String getMessage() {
        return this.message;
    }

    public String getNextCursor() {
        return this.nextCursor;
    }

    public boolean isResult() {
        return this.result;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

public static final class ListResponse implements Serializable {
    @SerializedName(
            alternate = {"isLimit"},
            value = "is_limit"
    )
    private Boolean isLimit;
    private String message;
    private boolean result;
    @SerializedName("subscriptionList")
    private List<Subscription> subscriptionList;

    public ListResponse() {
    }

    public Boolean getIsLimit() {
        return this.isLimit;
    }

    public String getMessage() {
        return this.message;
    }

    public List<Subscription> getSubscriptionList() {
        // Unlike the list getters above, this returns null when the answer has no
        // subscriptionList.
        return this.subscriptionList;
    }

    public boolean isResult() {
        return this.result;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}

public static final class NotifyEntry implements Serializable {
    private Item item;
    private String notifyType;

    public NotifyEntry() {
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

public static final class Subscription implements Serializable {
    private String city;
    private String condition;
    private String conditionKey;
    private String createTime;
    /**
     * Gson maps the JSON key "isRead" by this field name; the getter and setter names do not
     * affect the mapping.
     */
    private Boolean isRead;
    private String updateTime;
    private String zipcode;

    public Subscription() {
    }

    public String getCity() {
        return this.city;
    }

    public String getCondition() {
        return this.condition;
    }

    public String getConditionKey() {
        return this.conditionKey;
    }

    public String getCreateTime() {
        return this.createTime;
    }

    public Boolean getRead() {
        return this.isRead;
    }

    public String getUpdateTime() {
        return this.updateTime;
    }

    public String getZipcode() {
        return this.zipcode;
    }

    /**
     * The primitive argument is boxed, so after this call getRead never returns null.
     */
    public void setRead(boolean read) {
        this.isRead = read;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
}
