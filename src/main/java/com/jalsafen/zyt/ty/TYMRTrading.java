/*
 * Runs a mobile recharge paid by a swiped card. Once both the network and the TY reader are
 * confirmed, a 60-second countdown starts and a worker thread builds the ISO 8583 request from
 * AppContext data. The thread packs it with this activity as MacProvider and sends it through
 * MobileRechargeTask. MACs come from the reader via AppContext.tyMpos, and calculateMac polls
 * shared volatile fields for the callback's answer. Outcomes reach the UI thread as Handler
 * message codes that swap the loading layout for a success or failure result, and flag keeps the
 * back key from leaving while a trade runs.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.UnsupportedEncodingException;

public class TYMRTrading extends Activity implements View.OnClickListener,MacProvider{
	
	private TextView resultText;
	private RelativeLayout loadingLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	/**
	 * Created only after both checks in startTrade pass, so it may be null in showFailure and
	 * onDestroy.
	 */
	private RechargeCountDownTimer countDownTimer;
	/**
	 * Last MAC returned by calculateMac; a callback value equal to it is not treated as a new
	 * answer.
	 */
	private String macResult = null;
	/**
	 * Set on the reader's callback thread and read by the polling loop, hence volatile.
	 */
	private volatile String _macResult = null;
	/**
	 * Reset at each calculateMac call and set by the reader's error callback.
	 */
	private volatile boolean macError = false;
	/**
	 * Guards the back key: while true, onKeyDown only shows a toast.
	 */
	private boolean flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		initViews();
		startTrade();
	}
	
	/**
	 * 初始化布局控件
	 */
	private void initViews(){
		loadingLayout = (RelativeLayout) this.findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout)this.findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView)this.findViewById(R.id.second_change);
		resultText = (TextView)this.findViewById(R.id.sjcz_result_001);
		this.findViewById(R.id.swipe_continue).setOnClickListener(this);
		this.findViewById(R.id.result_back).setOnClickListener(this);
	}
	
	/**
	 * 开始交易
	 */
	private void startTrade(){
		// The network is checked first, then the reader; each missing one shows its own failure at
		// once, without starting the timer.
		if(AppUtils.isNetworkConnected(this)){
			if(AppUtils.isDeviceConnected(DeviceType.TY)){
				countDownTimer = new RechargeCountDownTimer(60*1000, 1000);
				countDownTimer.start();
				flag = true;
				// The extra catch reports anything that escapes doRechargeTrade as -1 with the E45
				// text.
				new Thread(){
					public void run() {
						try {
							doRechargeTrade();
						} catch (Exception e) {
							HandlerUtil.sendMessage(handler, -1, ":E45");
						}
					};
				}.start();
			} else {
				flag = false;
				showFailure(getString(R.string.device_out));
			}
		} else{
			flag = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * 显示失败UI
	 * @param result 失败的详细信息
	 */
	private void showFailure(String result){
		flag = false;
		if(countDownTimer!=null)
			countDownTimer.cancel();
		loadingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String infoString = getString(R.string.cz_result_failed, TextUtils.isEmpty(result)?"":result);
		resultText.setText(infoString);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	/**
	 * 刷卡交易处理
	 */
	private void doRechargeTrade(){
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// Entry mode depends only on whether the PIN block equals the sixteen-F literal; any
			// other value is sent as the PIN with its security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean
					.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPayBean
					.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2);
			// The retrieval reference number from AppContext is part of this request, next to
			// track 2 and the terminal and store codes.
			unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
			unionPayBean
					.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean
					.setCardAcceptorId(AppContext.getStoreCode());
			unionPayBean.setAdditionalData48(AppContext.additionalData);
			unionPayBean
					.setCurrencyCode("156");
			unionPayBean
					.setProcessCode("003000");
			unionPayBean
					.setMsgTypeCode("22");
			unionPayBean
			.setBatchNo(AppContext.batchNo);
			
			Iso8583Message iso8583Message = new Iso8583Message();
			iso8583Message.setUnionPayBean(unionPayBean);
			iso8583Message
					.setTransactionType(TransactionType.MOBILE_CHARGE);

			// pack is given this activity as MacProvider, so this worker thread may block in
			// calculateMac.
			byte[] sendBytes = MessagePacker.pack(iso8583Message, this);

			TransRequest requestTransBean = new TransRequest();
			requestTransBean.field5 = AppContext
					.getField5();
			requestTransBean.key = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext
					.getMacKey();
			requestTransBean.operatorCode = AppContext
					.getOperatorCode();
			requestTransBean.setMsg8583(sendBytes);
			String errorCode = null;
			// execute returns the reply directly; tag reports the transport outcome before the ISO
			// 8583 reply is parsed.
			ResponseTransBean responseBean = new MobileRechargeTask().execute(requestTransBean);
			if("00".equals(responseBean.tag)){
				UnionPayBean responseParser = ResponseParser.parse(responseBean.isoMessage, this);
				// Approval posts 0 and the reader gets no online result here. "A0" restarts
				// initialization, and other codes are looked up in the ErrorCategory.RCG table.
				if ("00".equals(responseParser.responseCode)) {
					handler.sendEmptyMessage(0);
				} else if("A0".equals(responseParser.getResponseCode())){
					startActivity(new Intent(TYMRTrading.this,InitializationTy.class));
					finish();
				} else{
					errorCode = AppContext.errorMessages
							.getErrorMessage(responseParser.getResponseCode(), ErrorCategory.RCG);
					HandlerUtil.sendMessage(handler, -1, errorCode);
				}
			} else if("01".equals(responseBean.tag)||"02".equals(responseBean.tag)){
				// Tags "01" and "02" show the phone MAC error; "10" and any unknown tag show the
				// timeout text; "08" returns to InitializationTy.
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else if("10".equals(responseBean.tag)){
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			} else if("08".equals(responseBean.tag)){
				startActivity(new Intent(TYMRTrading.this,InitializationTy.class));
				finish();
			} else{
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			// CommException maps to -2, MacException to -6 for errorType 1 and -7 otherwise, and
			// other exceptions to -1 with the generic text.
			HandlerUtil.sendEmptyMessage(handler, -2);
		} catch (MacException e) {
			if(1==e.errorType){
				HandlerUtil.sendEmptyMessage(handler, -6);
			} else{
				HandlerUtil.sendEmptyMessage(handler, -7);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}
	
	/**
	 * 显示交易成功UI
	 */
	private void showSuccess() {
		flag = false;
		if(countDownTimer!=null)
			countDownTimer.cancel();
		loadingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs on the UI thread and clears flag first, so every outcome, including an unknown
			// code, lets the back key leave.
			flag = false;
			switch (msg.what) {
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -1:
				String errorCode = (String) (msg.obj == null ? "" : msg.obj);
				showFailure(errorCode);
				break;
			case 0:
				showSuccess();
				break;
			case -6:
				showFailure(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				String errorCode2 = (msg.obj == null ? "" : (String) msg.obj);
				showFailure(errorCode2);
				break;
			default:
		    	break;
		    }
			
		};
	};
	
	/**
	 * Counts down on screen and shows the network timeout failure if no result has cancelled it by
	 * the end.
	 */
	class RechargeCountDownTimer extends CountDownTimer
	{
		public RechargeCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish()
		{
			countdownText.setText("0");
			if(countDownTimer!=null)
				countDownTimer.cancel();
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
		
		@Override
		public void onTick(long millisUntilFinished)
		{
			// Integer division truncates, so 12 400 ms left shows 12.
			long second = millisUntilFinished / 1000;
			countdownText.setText(""+second);
		}
	}

	@Override
	public String calculateMac(String text) {
		// Sixteen '0' characters are appended and formatMacData prepares the text; macError is
		// cleared so that an earlier failure cannot end this call.
		text = text + "0000000000000000";
		text = AppUtils.formatMacData(text);
		macError = false;
		AppContext.tyMpos.TYMposCalculateMac(text,new CalcMacListener() {
			
			@Override
			public void onError(int errorcode, String info) {
				macError = true;
			}
			
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					_macResult = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// 轮询等待刷卡器返回新的MAC，最多约20秒
		int count = 0;
	    // Sleeps 200 ms per pass and throws if the reader reported an error. A value is accepted
	    // only when it is non-null and differs from the last returned MAC. After 101 counted
	    // passes without one, the earlier macResult is returned unchanged.
	    while (count <= 100) {
      try {
        Thread.sleep(200L);
        if (macError) {
          throw new IllegalStateException("calculate mac error");
        }
        if ((_macResult == null) || (_macResult.equals(this.macResult))) {
          count++;
          continue;
        }
        this.macResult = _macResult;
      } catch (InterruptedException localInterruptedException) {
    	  // An interrupt clears flag and loops again without increasing count.
    	  flag = false;
    	  continue;
      }
      break;
	    }
	    return this.macResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is refused with a toast while a trade runs, and otherwise returns to UINavi in TOOL
		// mode. Volume keys are swallowed.
		switch (keyCode) {   
	    case KeyEvent.KEYCODE_BACK: 
	    	if(flag) {
	    		AppUtils.showToast(this, getString(R.string.trading));
	    	} else {
	    		Intent intent = new Intent(TYMRTrading.this,UINavi.class);
				AppContext.entryMode=EntryMode.TOOL;
				startActivity(intent);
	    		TYMRTrading.this.finish();
	    	}
	        break;
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	return true;
		default:
			return super.onKeyDown(keyCode, event);				
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Continue resets the TY reader before opening MobileRechargeScreen; Back goes to UINavi
		// in TOOL entry mode without a reader reset.
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(TYMRTrading.this,MobileRechargeScreen.class));
			AppUtils.resetDevice(DeviceType.TY);
			TYMRTrading.this.finish();
			break;
		case R.id.result_back:
			Intent intent = new Intent(TYMRTrading.this,UINavi.class);
			AppContext.entryMode=EntryMode.TOOL;
			startActivity(intent);
			TYMRTrading.this.finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels the countdown so onFinish cannot update views after destruction, then drops the
		// handler reference.
		if(countDownTimer!=null)
			countDownTimer.cancel();
		handler = null;
		super.onDestroy();
	}
}
