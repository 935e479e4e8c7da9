/*
 * Read-only holder of tag entries, keyword strings and a maximum tag count. It has no setters, so
 * its fields are filled by other means, and toString prints all three.
 */
package com.zennotia.mobile.data;

import java.io.Serializable;
import java.util.List;

public class TagData implements Serializable {

    private List<TagInfos> availableTags;
    private List<String> keywordTags;
    private int TagsMaxCount;

    public List<TagInfos> getAvailableTags() {
        return availableTags;
    }

    public List<String> getKeywordTags() {
        return keywordTags;
    }

    public int getTagsMaxCount() {
        return TagsMaxCount;
    }

    @Override
    public String toString() {
        return "TagData{" +
                "availableTags=" + availableTags +
                ", keywordTags=" + keywordTags +
                ", TagsMaxCount=" + TagsMaxCount +
                '}';
    }
}
