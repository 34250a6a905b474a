/*
 * Holds shopNo, posCati, a response code and an error reason; toString prints only shopNo and
 * posCati.
 */
package com.jalsafen.utils.model;

/**
 * BBPOS初始化Bean
 */
@SuppressWarnings("serial")
public class PosInitResult{

	public String shopNo;
	public String posCati;
	public String status;//响应码
	public String message;//错误原因

	@Override
	public String toString() {
		return "BBPOSInitializationResult [posCati=" + posCati + ", shopNo=" + shopNo + "]";
	}
}
