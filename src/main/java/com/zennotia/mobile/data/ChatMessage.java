package com.zennotia.mobile.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * One chat message: built from an interactive.msg.list element or a realtime push, and the row of
 * the chat message table of older database versions (its id, createdAt and sendedAt columns).
 * createdAt is the server's createTime, sendedAt the same instant in epoch milliseconds.
 */
public class ChatMessage implements Serializable {

    public static final Integer NOT_READ = 0;
    public static final Integer IS_READ = 1;

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField(index = true)
    private String messageId;
    @DatabaseField
    private String message;
    @DatabaseField
    private String messageType;
    @DatabaseField
    private Integer status;
    @DatabaseField
    private Date createdAt;
    @DatabaseField
    private Long sendedAt;
    @DatabaseField
    private String from;
    @DatabaseField
    private String to;
    @DatabaseField(index = true)
    private String thread;
    @DatabaseField
    private boolean comming;

    private int roomType;
    private String fromName = "";
    private String hname;
    private String itemImgUrl;
    private Boolean mute;

    public ChatMessage() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * "text" or "image"; for an image, message holds the image URL.
     */
    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * IS_READ or NOT_READ.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Long getSendedAt() {
        return sendedAt;
    }

    public void setSendedAt(Long sendedAt) {
        this.sendedAt = sendedAt;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    /**
     * True for a message from the other party.
     */
    public boolean isComming() {
        return comming;
    }

    public void setComming(boolean comming) {
        this.comming = comming;
    }

    public int getRoomType() {
        return roomType;
    }

    public void setRoomType(int roomType) {
        this.roomType = roomType;
    }

    public String getFromName() {
        return fromName;
    }

    public String getHname() {
        return hname;
    }

    public String getItemImgUrl() {
        return itemImgUrl;
    }

    public Boolean getMute() {
        return mute;
    }
}
