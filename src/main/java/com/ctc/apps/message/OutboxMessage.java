/*
 * Serializable outgoing message, built either from text with sender and content or from a raw
 * payload, carrying retry and status counters, a position, an address type and a numeric type that
 * getTypeName maps to a display label.
 */
package com.ctc.apps.message;

import java.io.Serializable;

public class OutboxMessage implements Serializable {
    public String sender;

    public String messageId;

    public String content;

    public int type;

    /**
     * Starts at 0, as does status; nothing in this class updates either.
     */
    public int retryCount = 0;

    public int status = 0;

    public double latitude;

    public double longitude;

    public byte[] payload;

    public int addressType;

    public int messageNumber;

    public OutboxMessage() {
    }

    public OutboxMessage(String sender, String content, int type) {
        this.sender = sender;
        this.content = content;
        this.type = type;
    }

    /**
     * The message id comes first here, unlike the three-argument constructor that takes sender,
     * content and type.
     */
    public OutboxMessage(String messageId, String sender, String content, int type) {
        this(messageId, sender, content);
        this.type = type;
    }

    /**
     * type stays 0, so getTypeName returns the label for code 0.
     */
    public OutboxMessage(String messageId, String sender, String content) {
        this.messageId = messageId;
        this.sender = sender;
        this.content = content;
    }

    public OutboxMessage(byte[] payload, int type) {
        this.payload = payload;
        this.type = type;
    }

    /**
     * Codes 4 and 6, negative codes and codes above 9 have no case and yield an empty string.
     */
    public String getTypeName() {
        String typeName = "";
        switch (type) {
            case 0:
                typeName = "平安报";
                break;
            case 1:
                typeName = "报警信息";
                break;
            case 2:
                typeName = "短信消息";
                break;
            case 3:
                typeName = "北斗定位";
                break;
            case 5:
                typeName = "开机报";
                break;
            case 7:
                typeName = "调位信息";
                break;
            case 8:
                typeName = "位置报";
                break;
            case 9:
                typeName = "查询账户状态指令";
                break;
        }
        return typeName;
    }

}
