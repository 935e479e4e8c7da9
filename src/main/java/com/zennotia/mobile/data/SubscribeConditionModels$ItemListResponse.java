package com.zennotia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * One page of item batches for a condition, with the cursor for the next page.
 */
public final class SubscribeConditionModels$ItemListResponse implements Serializable {
    @SerializedName("batchList")
    private List<SubscribeConditionModels$ItemBatch> batchList;
    private String condition;
    private String conditionKey;
    private String conditionText;
    /**
     * Written as hasMore, while has_more is accepted only when reading. Null when neither key is
     * present.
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
     * A primitive, so a missing key reads as false.
     */
    private boolean result;

    public SubscribeConditionModels$ItemListResponse() {
    }

    /**
     * Never null. The empty fallback cannot be modified.
     */
    public List<SubscribeConditionModels$ItemBatch> getBatchList() {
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
