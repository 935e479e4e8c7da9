package com.zennotia.mobile.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * One row of a favourites sheet: the favourite itself, the listing recommended in its place once it
 * is off the market, whether it is advertised, and the user's tags on it.
 *
 * A detail answer (favorite.list.detail.up/down.*) lists the favourites flat: each element holds
 * the item's own fields plus "tags", and optionally "advance" and "recommendItem" (an item of the
 * same kind). Gson reads such a list through listType(itemClass).
 */
public class FavItemBase implements Serializable {

    private FavItemCompareBase item;
    private FavItemCompareBase recommendItem;
    private Boolean advance;
    private List<String> tags;

    public FavItemBase() {
    }

    /**
     * The Gson type of a detail list whose items are of itemClass.
     */
    public static Type listType(Class<? extends FavItemCompareBase> itemClass) {
        Type entryType = TypeToken.getParameterized(Entry.class, itemClass).getType();
        return TypeToken.getParameterized(List.class, entryType).getType();
    }

    public String itemId() {
        return item.itemId();
    }

    public FavItemCompareBase getItem() {
        return item;
    }

    public void setItem(FavItemCompareBase item) {
        this.item = item;
    }

    public FavItemCompareBase getRecommendItem() {
        return recommendItem;
    }

    public Boolean getAdvance() {
        return advance;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * A row read from a detail answer, its items of type T.
     */
    @JsonAdapter(EntryDeserializer.class)
    public static class Entry<T extends FavItemCompareBase> extends FavItemBase {
    }

    public static class EntryDeserializer implements JsonDeserializer<Entry<?>> {

        @Override
        public Entry<?> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!(typeOfT instanceof ParameterizedType)) {
                throw new JsonParseException("item type of " + typeOfT + " unknown");
            }
            Type itemType = ((ParameterizedType) typeOfT).getActualTypeArguments()[0];
            JsonObject obj = json.getAsJsonObject();

            Entry<?> entry = new Entry<>();
            FavItemBase row = entry;
            row.item = context.deserialize(obj, itemType);
            JsonElement recommend = obj.get("recommendItem");
            if (recommend != null && recommend.isJsonObject()) {
                row.recommendItem = context.deserialize(recommend, itemType);
            }
            JsonElement advance = obj.get("advance");
            if (advance != null && !advance.isJsonNull()) {
                row.advance = advance.getAsBoolean();
            }
            JsonElement tags = obj.get("tags");
            if (tags != null && tags.isJsonArray()) {
                row.tags = context.deserialize(tags, new TypeToken<List<String>>() {
                }.getType());
            }
            return entry;
        }
    }
}
