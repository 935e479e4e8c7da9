package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * The map campaign (mapCampaign of app.config.data): its icon and period, start and end as
 * "yyyy-MM-dd HH:mm:ss" server time. notShowTime is local: the UTC time until which the user hid it.
 */
public class MapEventData implements Serializable {

    @DatabaseField(generatedId = true)
    private Long id;
    @DatabaseField
    private String icon;
    @DatabaseField
    private String startTime;
    @DatabaseField
    private String endTime;
    @DatabaseField
    private String notShowTime;

    public String getIcon() {
        return icon;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getNotShowTime() {
        return notShowTime;
    }

    public void setNotShowTime(String notShowTime) {
        this.notShowTime = notShowTime;
    }
}
