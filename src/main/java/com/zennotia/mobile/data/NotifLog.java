/*
 * A database row for one received notification: it is built with its type and creation time, then
 * filled in through setters, and the indexed columns let queries filter by type, value, message
 * id, status or chat ids.
 */
package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * One received notification (FCM push or realtime chat message), counted as unread while status is
 * 0. Chat rows (messageType 9) carry the chat room in rmsgMsgGrpId and the message in rmsgMsgId;
 * member rows (messageType 2) carry the member uid in messageValue.
 */
public class NotifLog implements Serializable {

    /**
     * The database assigns the id on insert, so it is null until the row is saved.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String message;
    @DatabaseField(index = true)
    private Integer messageType;
    @DatabaseField(index = true)
    private String messageValue;
    @DatabaseField(index = true)
    private String messageId;
    @DatabaseField(index = true)
    private Integer status;
    @DatabaseField
    private Long createdAt;
    @DatabaseField(index = true)
    private Long rmsgMsgId;
    @DatabaseField(index = true)
    private Long rmsgMsgGrpId;
    /**
     * A row created with no notifyId set takes -1.
     */
    @DatabaseField(defaultValue = "-1")
    private Integer notifyId;
    @DatabaseField
    private String notifyTag;

    public NotifLog() {
    }

    /**
     * Status stays null here until setStatus is called, and only status 0 marks a row as unread.
     */
    public NotifLog(Integer messageType, Long createdAt) {
        this.messageType = messageType;
        this.createdAt = createdAt;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public Long getRmsgMsgId() {
        return rmsgMsgId;
    }

    public Long getRmsgMsgGrpId() {
        return rmsgMsgGrpId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageValue(String messageValue) {
        this.messageValue = messageValue;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setRmsgMsgId(Long rmsgMsgId) {
        this.rmsgMsgId = rmsgMsgId;
    }

    public void setRmsgMsgGrpId(Long rmsgMsgGrpId) {
        this.rmsgMsgGrpId = rmsgMsgGrpId;
    }

    public void setNotifyId(Integer notifyId) {
        this.notifyId = notifyId;
    }

    public void setNotifyTag(String notifyTag) {
        this.notifyTag = notifyTag;
    }
}
