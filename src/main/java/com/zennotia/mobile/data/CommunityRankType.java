package com.zennotia.mobile.data;

import android.text.Html;
import android.text.Spanned;

import com.zennotia.mobile.R;

/**
 * The community rankings the server ranks communities in; the constant names are the rankType
 * values it sends. Each has its icon, its labels and the web page of the full ranking.
 */
public enum CommunityRankType {
    /** Most viewed communities of the district. */
    popular("人氣社區", R.drawable.icon_fire),
    /** Communities with the most deals of the district. */
    deal("熱門成交社區", R.drawable.ic_crown);

    private final String title;
    private final int iconRes;

    CommunityRankType(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    /**
     * The ranking named name, or null for an unknown, empty or null name.
     */
    public static CommunityRankType getByName(String name) {
        for (CommunityRankType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * The web page key of the full ranking, opened with auto login.
     */
    public String getAutoLoginUrlAction() {
        return "community_rank_" + name();
    }

    /**
     * Label of a community header in a result list, e.g. "區域人氣社區第3名".
     */
    public String getSellListHeadTxt(int rank) {
        return String.format("區域%s第%d名", title, rank);
    }

    /**
     * Label of a listing row whose community ranks; rank is the rank as text.
     */
    public String getSellListItemTxt(String zipcode, String rank) {
        return String.format("%s第%s名", title, rank);
    }

    public Spanned getSellItemdetailCommunityBannerTxt(int rank) {
        return Html.fromHtml(String.format("區域%s第<b>%d</b>名", title, rank));
    }
}
