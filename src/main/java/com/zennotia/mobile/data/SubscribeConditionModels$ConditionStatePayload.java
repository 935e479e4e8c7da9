package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Each flag is null when its key is absent. Reading accepts the snake_case name or the listed
 * alternates; writing always uses the snake_case name.
 */
public final class SubscribeConditionModels$ConditionStatePayload implements Serializable {
    @SerializedName(
            alternate = {"canSubscribe"},
            value = "can_subscribe"
    )
    private Boolean canSubscribe;
    @SerializedName(
            alternate = {"isLimit"},
            value = "is_limit"
    )
    private Boolean isLimit;
    /**
     * Also accepts the bare "subscribed" key when reading.
     */
    @SerializedName(
            alternate = {"isSubscribed", "subscribed"},
            value = "is_subscribed"
    )
    private Boolean isSubscribed;

    public SubscribeConditionModels$ConditionStatePayload() {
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
