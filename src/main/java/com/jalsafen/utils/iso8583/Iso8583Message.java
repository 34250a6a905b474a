package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.common.TransactionType;

/** An ISO 8583 message to pack: its message type (MTI) and its fields. */
public class Iso8583Message {
	String mti;
	UnionPayBean bean;

	public Iso8583Message() {
	}

	/** A message with the given MTI, e.g. a reply "0210". */
	public Iso8583Message(String mti, UnionPayBean bean) {
		this.mti = mti;
		this.bean = bean;
	}

	public void setTransactionType(TransactionType type) {
		this.mti = type.mti;
	}

	public void setTransType(TransactionType type) {
		setTransactionType(type);
	}

	public void setType(TransactionType type) {
		setTransactionType(type);
	}

	public void setBean(UnionPayBean bean) {
		this.bean = bean;
	}

	public void setUnionPayBean(UnionPayBean bean) {
		setBean(bean);
	}

	public void setBody(UnionPayBean bean) {
		setBean(bean);
	}

	public void setPayload(UnionPayBean bean) {
		setBean(bean);
	}

	public void setFields(UnionPayBean bean) {
		setBean(bean);
	}

	public void setBizData(UnionPayBean bean) {
		setBean(bean);
	}

	public void setMessageBody(UnionPayBean bean) {
		setBean(bean);
	}
}
