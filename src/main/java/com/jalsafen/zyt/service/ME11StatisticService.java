/*
 * Decides from the stored response counters whether to upload request and response statistics.
 * When an upload is needed and at least one of the four counters is non-zero, it posts them with
 * the device id, customer number and app version. On success it stamps the statistic time and
 * resets the counters; on failure it stores 0 as the time. When no upload is needed, it stamps the
 * time and resets the counters without sending anything.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.StatisticMath;

import java.util.HashMap;
import java.util.Map;

/**
 * ME11 统计数据上报
 */
public class ME11StatisticService extends IntentService {

	/**
	 * Passes only the response success and failure counts through two StatisticMath.computeRate
	 * calls. A result above 0.3 means an upload is needed. Any exception makes it return false.
	 */
	private boolean isStatisticNeeded() {
		boolean needResult = false;
		int resCount = AppContext.getResCount();
		int resFailedCount = AppContext.getResFailedCount();
		try {
			Double failRates = Double.parseDouble("0.3");
			// The int is turned into a Double by way of its decimal text, for example 12 becomes
			// "12" and then 12.0.
			Double dReSucCount = Double.valueOf(resCount + "");
			Double dReqFailedCount = Double.valueOf(resFailedCount + "");
			Double failTotalCount = StatisticMath.computeRate(dReSucCount, dReqFailedCount);
			Double failTotalRates = StatisticMath.computeRate(dReSucCount, failTotalCount, 2);
			if (failTotalRates > failRates) {
				needResult = true;
			}
		} catch (Exception e) {
			AppLogger.error("calculation-ME11--ERR");
		}
		return needResult;
	}

	public ME11StatisticService() {
		super("ME11StatisticService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent arg0) {
		if (isStatisticNeeded()) {
			try {
				int reqSucCount = AppContext.getReqSucCount();
				int reqFailedCount = AppContext.getReqFailedCount();
				int resCount = AppContext.getResCount();
				int resFailedCount = AppContext.getResFailedCount();
	
				// 当四个统计参数都为0时就不再提交参数。
				if (reqSucCount == 0 && reqFailedCount == 0 && resCount == 0
						&& resFailedCount == 0) {
					// All four counters are zero, so the time is stamped and nothing needs
					// resetting.
					AppLogger.info("me11 statistic param all is 0,then don't send");
					AppContext.setStatisticTime(this, Long.valueOf(System.currentTimeMillis()));
				} else {
					AppLogger.info("me11 statistic start...");
					String url = "https://app.service.example/mes/masc/sm";
					Map<String, String> map = new HashMap<String, String>();
					map.put("di", AppContext.getPhoneId());
					map.put("ot", "ANDROID");
					map.put("cn", AppContext.getCustomerNo());
					map.put("rc", String.valueOf(reqSucCount));
					map.put("rfc", String.valueOf(reqFailedCount));
					map.put("sc", String.valueOf(resCount));
					map.put("sfc", String.valueOf(resFailedCount));
					map.put("sv", AppContext.appVersion);
					// The post goes out with an empty key, unlike the other services, which pass
					// the login or request key.
					String retStr = HttpClient.post(map, "", url);
					// 解析返回的结果
					if (ResponseParser.isSuccess(retStr)) {
						AppLogger.error("me11 statistic send success");
						AppContext.setStatisticTime(this, Long.valueOf(System.currentTimeMillis()));
						AppContext.resetStatisticCounts(this);
					} else {
						// Stores 0 on failure and keeps the counters, so their values are still
						// there for the next upload.
						AppContext.setStatisticTime(this, Long.valueOf(0));
					}
				}
			} catch (ApiException ae) {
				AppLogger.info("ME11StatisticService :" + ae.toString());
			} catch (Exception e) {
				AppLogger.error("final err,", e);
			}
		} else {
			// Reached when the rate is at or below the threshold or could not be computed. The
			// counters are discarded without being sent.
			AppLogger.error("me11 statistic send success");
			AppContext.setStatisticTime(this, Long.valueOf(System.currentTimeMillis()));
			AppContext.resetStatisticCounts(this);
		}
	}
}
