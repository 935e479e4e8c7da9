package com.zennotia.mobile.data;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * One saved subscription condition with its area and timestamps. Every field is null until filled.
 */
public final class SubscribeConditionModels$Subscription implements Serializable {
    private String city;
    private String condition;
    private String conditionKey;
    private String createTime;
    private Boolean isRead;
    private String updateTime;
    private String zipcode;

    public SubscribeConditionModels$Subscription() {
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

    /**
     * Returns null when isRead was never set, so unboxing the result can throw.
     */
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
     * Always stores a non-null value.
     */
    public void setRead(boolean read) {
        this.isRead = read;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
