/*
 * Maps field numbers to named public fields. get returns the text MessagePacker writes, and set
 * stores the text ResponseParser reads. Fields 60, 61 and 63 are built by join from their
 * subfields and cut apart by split, both using the default lengths. copyAliases copies parsed
 * values into the extra names. setAmount turns yuan text into 12-digit fen, while the other
 * setters store values as given.
 */
package com.jalsafen.utils.iso8583;

import java.math.BigDecimal;

/**
 * The fields of an ISO 8583 message (CUP style), filled by the trade screens for a request and by
 * ResponseParser from a reply. Binary fields (52, 55, 59, 62) are held as hex text.
 */
public class UnionPayBean {
	// Defaults of the subfields of 60 (60.1 to 60.5), 61 (61.1, 61.2) and 63 (63.1, 63.2): they
	// fill an unset subfield before a set one and give the lengths; "" takes the rest.
	private static final String[] SUB60 = { "00", "000000", "000", "0", "0" };
	/**
	 * 61.1 takes six characters and 61.2 the rest of the field.
	 */
	private static final String[] SUB61 = { "000000", "" };
	/**
	 * 63.1 takes three characters, defaulting to three spaces, and 63.2 the rest.
	 */
	private static final String[] SUB63 = { "   ", "" };

	/** Message type of a parsed message, e.g. "0200". */
	public String mti;
	public String pan; // 2
	public String processCode; // 3
	public String amount; // 4
	public String systemsTraceAuditNumber; // 11
	public String dateExpiration; // 14
	public String dateSettlement; // 15
	public String posEntryModeCode; // 22
	public String cardSequenceNumber; // 23
	public String posConditionCode; // 25
	public String posPinCaptureCode; // 26
	/**
	 * The packer writes '=' as 'D' and the parser turns 'D' back, so this holds '=' as the
	 * separator.
	 */
	public String track2; // 35
	public String retrievalReferenceNumber; // 37
	public String responseCode; // 39
	public String cardAcceptorTerminalId; // 41
	public String cardAcceptorId; // 42
	public String errMsg; // 44
	public String additionalData48; // 48
	public String currencyCode; // 49
	/**
	 * Field 52 is b8, so pin holds 16 hex characters.
	 */
	public String pin; // 52
	public String securityControlInfo; // 53
	public String additionalAmount; // 54
	/**
	 * Hex text; its length prefix counts bytes, half the characters.
	 */
	public String icSystemRelated; // 55
	public String cardholderIDCheck; // 59
	/**
	 * By SUB60 these subfields are 2, 6, 3, 1 and 1 characters long.
	 */
	public String msgTypeCode, batchNo, netMngInfoCode, terminalAbility, cardConditionCode; // 60.1-60.5
	public String sourceBatchNo, sourcePosRequestId; // 61.1, 61.2
	public String switchingData; // 62
	public String operator, customField632; // 63.1, 63.2

	// The other names the screens read reply fields under (filled by ResponseParser)
	public String respCode, resultCode, field39; // 39
	public String retrievalRefNo, referenceNumber; // 37
	public String traceAuditNumber, traceNumber; // 11
	public String batchNumber; // 60.2
	public String transAmount; // 4
	public String icData, iccResponseData, bizCode, authData; // 55
	public String errorInfo, errorCode, responseMessage, responseText, rawData; // 44

	/**
	 * Called by ResponseParser after all fields are set, so a field absent from the reply leaves
	 * its aliases null.
	 */
	void copyAliases() {
		respCode = resultCode = field39 = responseCode;
		retrievalRefNo = referenceNumber = retrievalReferenceNumber;
		traceAuditNumber = traceNumber = systemsTraceAuditNumber;
		batchNumber = batchNo;
		transAmount = amount;
		icData = iccResponseData = bizCode = authData = icSystemRelated;
		errorInfo = errorCode = responseMessage = responseText = rawData = errMsg;
	}

	/** The text of field no (60, 61, 63 joined from their subfields), null when unset. */
	String get(int no) {
		// Field numbers with no case return null, so MessagePacker leaves their bitmap bits clear.
		switch (no) {
		case 2: return pan;
		case 3: return processCode;
		case 4: return amount;
		case 11: return systemsTraceAuditNumber;
		case 14: return dateExpiration;
		case 15: return dateSettlement;
		case 22: return posEntryModeCode;
		case 23: return cardSequenceNumber;
		case 25: return posConditionCode;
		case 26: return posPinCaptureCode;
		case 35: return track2;
		case 37: return retrievalReferenceNumber;
		case 39: return responseCode;
		case 41: return cardAcceptorTerminalId;
		case 42: return cardAcceptorId;
		case 44: return errMsg;
		case 48: return additionalData48;
		case 49: return currencyCode;
		case 52: return pin;
		case 53: return securityControlInfo;
		case 54: return additionalAmount;
		case 55: return icSystemRelated;
		case 59: return cardholderIDCheck;
		// msgTypeCode "22", batchNo unset and netMngInfoCode "000" with the rest unset give "22" +
		// "000000" + "000" = "22000000000".
		case 60: return join(SUB60, msgTypeCode, batchNo, netMngInfoCode, terminalAbility, cardConditionCode);
		case 61: return join(SUB61, sourceBatchNo, sourcePosRequestId);
		case 62: return switchingData;
		case 63: return join(SUB63, operator, customField632);
		default: return null;
		}
	}

	/** Stores the text of field no as parsed. */
	void set(int no, String value) {
		String[] sub;
		// Field numbers with no case are ignored.
		switch (no) {
		case 2: pan = value; break;
		case 3: processCode = value; break;
		case 4: amount = value; break;
		case 11: systemsTraceAuditNumber = value; break;
		case 14: dateExpiration = value; break;
		case 15: dateSettlement = value; break;
		case 22: posEntryModeCode = value; break;
		case 23: cardSequenceNumber = value; break;
		case 25: posConditionCode = value; break;
		case 26: posPinCaptureCode = value; break;
		case 35: track2 = value; break;
		case 37: retrievalReferenceNumber = value; break;
		case 39: responseCode = value; break;
		case 41: cardAcceptorTerminalId = value; break;
		case 42: cardAcceptorId = value; break;
		case 44: errMsg = value; break;
		case 48: additionalData48 = value; break;
		case 49: currencyCode = value; break;
		case 52: pin = value; break;
		case 53: securityControlInfo = value; break;
		case 54: additionalAmount = value; break;
		case 55: icSystemRelated = value; break;
		case 59: cardholderIDCheck = value; break;
		case 60:
			// "22000123" splits into "22" and "000123", leaving netMngInfoCode, terminalAbility
			// and cardConditionCode null.
			sub = split(value, SUB60);
			msgTypeCode = sub[0];
			batchNo = sub[1];
			netMngInfoCode = sub[2];
			terminalAbility = sub[3];
			cardConditionCode = sub[4];
			break;
		case 61:
			sub = split(value, SUB61);
			sourceBatchNo = sub[0];
			sourcePosRequestId = sub[1];
			break;
		case 62: switchingData = value; break;
		case 63:
			sub = split(value, SUB63);
			operator = sub[0];
			customField632 = sub[1];
			break;
		}
	}

	/**
	 * Trailing unset subfields are dropped, and unset ones before the last set subfield take their
	 * defaults. When every subfield is unset it returns null, so the field is left out of the
	 * message.
	 */
	private static String join(String[] defaults, String... values) {
		int last = values.length - 1;
		while (last >= 0 && isEmpty(values[last])) {
			last--;
		}
		if (last < 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			sb.append(isEmpty(values[i]) ? defaults[i] : values[i]);
		}
		return sb.toString();
	}

	/**
	 * Each part takes its default's length, or all that is left for an empty default; a short
	 * value gives a short last part, and parts past its end stay null.
	 */
	private static String[] split(String value, String[] defaults) {
		String[] parts = new String[defaults.length];
		int pos = 0;
		for (int i = 0; i < parts.length && pos < value.length(); i++) {
			int end = defaults[i].length() == 0 ? value.length()
					: Math.min(pos + defaults[i].length(), value.length());
			parts[i] = value.substring(pos, end);
			pos = end;
		}
		return parts;
	}

	/**
	 * Only null and "" count as unset; a value of spaces is still written.
	 */
	static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getDateSettlement() {
		return dateSettlement;
	}

	public String getRetrievalReferenceNumber() {
		return retrievalReferenceNumber;
	}

	public String getAdditionalData48() {
		return additionalData48;
	}

	public String getAdditionalAmount() {
		return additionalAmount;
	}

	public String getCardholderIDCheck() {
		return cardholderIDCheck;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public String getSwitchingData() {
		return switchingData;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setProcessCode(String processCode) {
		this.processCode = processCode;
	}

	/** The amount of field 4, 12 digits in fen; the screens give it so or as yuan ("12.34"). */
	public void setAmount(String amount) {
		// Twelve digits are taken as fen already, and other text is read as yuan: "12.34" becomes
		// "000000001234" and "5" becomes "000000000500". Digits past two decimals are cut by
		// longValue, so "1.239" gives 123. Text that is not a number makes BigDecimal throw
		// NumberFormatException.
		this.amount = isEmpty(amount) || amount.matches("\\d{12}") ? amount
				: String.format("%012d", new BigDecimal(amount.trim()).movePointRight(2).longValue());
	}

	public void setSystemsTraceAuditNumber(String systemsTraceAuditNumber) {
		this.systemsTraceAuditNumber = systemsTraceAuditNumber;
	}

	public void setDateExpiration(String dateExpiration) {
		this.dateExpiration = dateExpiration;
	}

	public void setPosEntryModeCode(String posEntryModeCode) {
		this.posEntryModeCode = posEntryModeCode;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public void setPosConditionCode(String posConditionCode) {
		this.posConditionCode = posConditionCode;
	}

	public void setPosPinCaptureCode(String posPinCaptureCode) {
		this.posPinCaptureCode = posPinCaptureCode;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
		this.retrievalReferenceNumber = retrievalReferenceNumber;
	}

	public void setCardAcceptorTerminalId(String cardAcceptorTerminalId) {
		this.cardAcceptorTerminalId = cardAcceptorTerminalId;
	}

	public void setCardAcceptorId(String cardAcceptorId) {
		this.cardAcceptorId = cardAcceptorId;
	}

	public void setAdditionalData48(String additionalData48) {
		this.additionalData48 = additionalData48;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public void setSecurityControlInfo(String securityControlInfo) {
		this.securityControlInfo = securityControlInfo;
	}

	public void setICSystemRelated(String icSystemRelated) {
		this.icSystemRelated = icSystemRelated;
	}

	public void setCardholderIDCheck(String cardholderIDCheck) {
		this.cardholderIDCheck = cardholderIDCheck;
	}

	public void setMsgTypeCode(String msgTypeCode) {
		this.msgTypeCode = msgTypeCode;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public void setNetMngInfoCode(String netMngInfoCode) {
		this.netMngInfoCode = netMngInfoCode;
	}

	public void setTerminalAbility(String terminalAbility) {
		this.terminalAbility = terminalAbility;
	}

	public void setCardConditionCode(String cardConditionCode) {
		this.cardConditionCode = cardConditionCode;
	}

	public void setSourceBatchNo(String sourceBatchNo) {
		this.sourceBatchNo = sourceBatchNo;
	}

	public void setSourcePosRequestId(String sourcePosRequestId) {
		this.sourcePosRequestId = sourcePosRequestId;
	}

	public void setSwitchingData(String switchingData) {
		this.switchingData = switchingData;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public void setCustomField632(String customField632) {
		this.customField632 = customField632;
	}
}
