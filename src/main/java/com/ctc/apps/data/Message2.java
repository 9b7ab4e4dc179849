/*
 * Holds one message or draft row as a serializable value: MessageStore.readMessages fills every
 * field through the ten-argument constructor, and callers read it back through the getters. Two
 * objects are equal only when all ten fields match, so a reloaded row equals an earlier copy only
 * if nothing in it changed, status and read included.
 */
package com.ctc.apps.data;

import java.io.Serializable;

/**
 * 实例化一条短信和草稿实体类，
 */
public class Message2  implements Serializable {

	public Message2() {
	}
	
	/**
	 * @param id 短信ID
	 * @param address 对方号码
	 * @param name 联系人姓名
	 * @param date 短信接收时间
	 * @param dateSent 短信发送时间
	 * @param body 短信内容
	 * @param read 是否已读
	 * @param type 短信类型 3:草稿
	 * @param status 发送状态
	 * @param addressType 对方号码类型 1:北斗地址 2:GSM号码
	 */
	public Message2(int id, String address, String name, long date, long dateSent, String body, int read, int type, int status, int addressType) {
		super();
		this.id = id;
		this.address = address;
		this.name = name;
		this.date = date;
		this.dateSent = dateSent;
		this.body = body;
		this.read = read;
		this.type = type;
		this.status = status;
		this.addressType = addressType;
	}
	
	/**
	 * Sets only the contact fields; id, both dates, read, type, status and addressType stay 0 and
	 * body stays empty.
	 */
	public Message2(String address, String name) {
		this.address = address;
		this.name = name;
	}

	private int id;
	/**
	 * The string fields start as empty strings rather than null, so toString and equals work on
	 * objects built by the empty or two-argument constructor.
	 */
	private String address = "";
	private int addressType;
	private String name = "";
	private long date; // 日期
	private long dateSent;
	private String body = ""; // 短信内容
	private int read; // 是否已读
	private int type; // 短信类型，3为草稿
	private int status; // 发送状态
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
	public long getDateSent() {
		return dateSent;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public int getRead() {
		return this.read;
	}
	public int getType() {
		return this.type;
	}
	public int getStatus() {
		return status;
	}
	public void setAddressType(int addressType) {
		this.addressType = addressType;
	}
	public int getAddressType() {
		return addressType;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// The text leaves out id, read and addressType, so two messages that differ only in those
		// fields print the same.
		return "联系号码：" + address + " , 姓名：" + name + ", 接收时间：" + date 
				+ "\n发送时间：" + dateSent + "，" +
 " 内容：" + body + "，" + " 类型    " + type + "， 状态："
				+ status + "\n";
	}

	@Override
	public boolean equals(Object cmp) {
		if (cmp == null || !(cmp instanceof Message2)) {
			return false;
		}
		// Primitive fields are compared with == and strings with equals, and every one of them
		// must match for the result to be true.
		Message2 target2 = (Message2) cmp;
		if (target2.address.equals(address) && 
			target2.addressType == addressType &&
				target2.body.equals(body) && 
				target2.date == date && 
				target2.dateSent == dateSent &&
				target2.id == id && 
				target2.name.equals(name) && 
				target2.read == read && 
				target2.status == status && 
				target2.type == type) {
			return true;
		}
		return false;
	}
}
