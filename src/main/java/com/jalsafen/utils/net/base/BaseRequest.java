package com.jalsafen.utils.net.base;

/**
 * Base of the phone requests: the body comes from toBytes(); the tasks put terminalNo, operatorNo
 * and payload in the frame and MAC it with key.
 */
public abstract class BaseRequest {
	public String field5;
	public String operatorCode;
	public String loginKey;
	public String macKey;

	public String terminalNo;
	public String operatorNo;
	public String payload;
	public String key;

	// session and device fields the screens set; no frame carries them, and only sn, updateFlag,
	// orderNo and token go into a body (UpdateParamRequest, SignRequest, LogoutRequest)
	public String accessKey, accessToken, account, accountId, accountNo, appCode, appKey, appVersion;
	public String areaCode, channelKey, clientId, clientToken, clientType, clientVersion, customerNo;
	public String deviceCode, deviceId, deviceKey, deviceSerial, deviceSn, host, imei, imsi, keyIndex;
	public String licenseKey, loginAccount, loginId, loginName, merchantCode, merchantId, merchantNo;
	public String mobile, mobileNo, oc, operatorId, orderNo, path, phoneId, phoneMac, phoneNumber;
	public String productId, readerId, secret, secretKey, serialNumber, serverAddress, serverUrl;
	public String sessionId, sessionKey, sessionToken, shopCode, signKey, signature, simId, sn;
	public String terminalCode, terminalId, terminalSerial, terminalSn, timestamp, token, updateFlag;
	public String url, userId, userKey, userName, version, workKey;
	public int port;

	public abstract byte[] toBytes();

	/** the ISO 8583 message a trade request carries */
	public byte[] getMsg8583() {
		return toBytes();
	}
}
