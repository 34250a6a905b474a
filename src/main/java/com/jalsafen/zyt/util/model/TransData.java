package com.jalsafen.zyt.util.model;

import java.io.Serializable;

import com.jalsafen.utils.iso8583.util.HexUtil;

/**
 * The purchase under cardholder verification: the original reply's data and what the cardholder
 * enters on the verify screen. The check travels as TLV DF40 (hex), its value the ASCII text
 * verifyType|idCardNo|phoneNo|cvv2|validDate|checkCode; the host's C2/C3 reply sends the
 * verifyType it wants first (1 = cardholder data, 2 = check code).
 */
public class TransData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String amount;
	public String batchNo;
	public String retrievalReferenceNumber;
	public String traceNumber;
	public String processCode;
	public int verifyType = 1;

	private String idCardNo = "";
	private String phoneNo = "";
	private String cvv2 = "";
	private String validDate = "";
	private String checkCode = "";

	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setCvv2(String cvv2) {
		this.cvv2 = cvv2;
	}

	public void setIdCardNo(String idCardNo) {
		this.idCardNo = idCardNo;
	}

	public void setIdCardNumber(String idCardNo) {
		setIdCardNo(idCardNo);
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public void setPhoneNumber(String phoneNo) {
		setPhoneNo(phoneNo);
	}

	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}

	/** The DF40 TLV of the entered data, as hex. */
	public String buildCardholderIdCheck() {
		String value = verifyType + "|" + text(idCardNo) + "|" + text(phoneNo) + "|" + text(cvv2) + "|"
				+ text(validDate) + "|" + text(checkCode);
		byte[] v = value.getBytes();
		byte[] tlv = new byte[v.length + 3];
		tlv[0] = (byte) 0xDF;
		tlv[1] = 0x40;
		tlv[2] = (byte) v.length;
		System.arraycopy(v, 0, tlv, 3, v.length);
		return HexUtil.bytesToHex(tlv);
	}

	public String buildIdCheck() {
		return buildCardholderIdCheck();
	}

	public String getIdCheckField() {
		return buildCardholderIdCheck();
	}

	public String getCardholderCheck() {
		return buildCardholderIdCheck();
	}

	/** Reads the verifyType the host asks for from its DF40 TLV (hex); false when unreadable. */
	public boolean parseCardholderIdCheck(String hex) {
		if (hex == null || hex.length() < 8 || !hex.toUpperCase().startsWith("DF40")) {
			return false;
		}
		byte[] tlv = HexUtil.hexToBytes(hex);
		int len = tlv[2] & 0xFF;
		if (len < 1 || tlv.length < 3 + len) {
			return false;
		}
		String value = new String(tlv, 3, len);
		char type = value.charAt(0);
		if (type != '1' && type != '2') {
			return false;
		}
		verifyType = type - '0';
		return true;
	}

	public boolean parseIdCheck(String hex) {
		return parseCardholderIdCheck(hex);
	}

	public boolean isCheckValid(String hex) {
		return parseCardholderIdCheck(hex);
	}

	/** Clears what was entered; the cardholder is asked for the card data again. */
	public void reset() {
		verifyType = 1;
		idCardNo = "";
		phoneNo = "";
		cvv2 = "";
		validDate = "";
		checkCode = "";
	}

	public void resetVerifyInfo() {
		reset();
	}

	public void resetInput() {
		reset();
	}

	public void clearCardData() {
		reset();
	}

	public void skipVerification() {
		reset();
	}

	public void prepareValidityCheck() {
		reset();
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
