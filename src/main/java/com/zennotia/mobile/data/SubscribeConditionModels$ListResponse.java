package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Unlike the batch lists, subscriptionList is returned as is and may be null. result reads as
 * false when absent.
 */
public final class SubscribeConditionModels$ListResponse implements Serializable {
    @SerializedName(
            alternate = {"isLimit"},
            value = "is_limit"
    )
    private Boolean isLimit;
    private String message;
    private boolean result;
    @SerializedName("subscriptionList")
    private List<SubscribeConditionModels$Subscription> subscriptionList;

    public SubscribeConditionModels$ListResponse() {
    }

    public Boolean getIsLimit() {
        return this.isLimit;
    }

    public String getMessage() {
        return this.message;
    }

    public List<SubscribeConditionModels$Subscription> getSubscriptionList() {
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
