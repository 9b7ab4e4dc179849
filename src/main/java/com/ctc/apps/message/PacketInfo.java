/*
 * Serializable record of one received packet: sender type and address, sequence number, length,
 * content, and receive and send times, with a labelled text dump.
 */
package com.ctc.apps.message;

import java.io.Serializable;
import java.text.MessageFormat;

public class PacketInfo implements Serializable {
    public int senderType;
    public int flag;
    // 发信方地址
    public String senderAddress;
    // 报文序号
    public String sequenceNo;
    // 电文字数
    public int length;
    // 电文内容
    public String content;
    // 接收时间
    public long receiveTime;
    // 发送时间
    public long sendTime;

    public PacketInfo() {
    }

    @Override
    public String toString() {
        // The receive-time label has no line break after it, so both times share the last line;
        // the long times get locale grouping, e.g. 12345 prints as 12,345 in an English locale.
        return MessageFormat.format("发信方类型: {0}\r\n" +
                        "发送方地址: {1}\r\n" +
                        "报文序号: {2}\r\n" +
                        "电文长度: {3}\r\n" +
                        "电文内容: {4}\r\n" +
                        "接收时间: {5}" +
                        "发送时间: {6}",
                senderType, senderAddress, sequenceNo, length, content, receiveTime, sendTime);
    }
}
