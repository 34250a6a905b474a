/*
 * Runs a settlement request through the card reader in use and, when the reply asks for it, signs
 * in again, loads the returned keys onto the reader and stores the advanced batch and trace
 * numbers there. startPaying starts a 60-second countdown and hands sendSettlement to a worker
 * thread. From there the chain runs sendSignIn, injectKeys, a reader-specific key load,
 * onKeysInjected and a reader-specific save, with each step started from the previous step's
 * callback. Outcomes are posted as codes to messageHandler, which shows the text through
 * showResult; the trading flag, the key halves, batchNo and the MAC pair are shared across these
 * threads and callbacks. calculateMac serves the ISO 8583 packer as its MacProvider by asking the
 * reader for a MAC and polling for the answer.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.b.a.e;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 支付过程画面
 */
public class Paying extends Activity implements View.OnClickListener, MacProvider
{
  private RelativeLayout contentLayout;
  private ImageView lineView;
  private RelativeLayout countLayout;
  private TextView titleView;
  private TextView secondsView;
  private TextView countDownView;
  private Button backButton;
  /**
   * Runs for 60 seconds from startPaying; each handler message and showResult cancel it once a
   * result is known.
   */
  private PayTimeoutTimer timeoutTimer;
  /**
   * PIN half: the first half of the switching data from the sign-in reply, loaded onto the reader
   * as the PIN key.
   */
  private String firstKeyPart;
  /**
   * MAC half: the second half of the switching data from the sign-in reply, loaded onto the reader
   * as the MAC key.
   */
  private String secondKeyPart;
  /**
   * Field 48 text read from the intent extra "domain48" in bindViews and sent unchanged in the
   * settlement request.
   */
  private String additionalData48;
  /**
   * Batch number from the sign-in reply; onKeysInjected compares it with AppContext.batchNo to
   * choose between starting a new batch and advancing the trace.
   */
  private String batchNo;
  /**
   * True while a request or reader step is in progress; handleBack refuses to leave while it is
   * set, and every handler message and showResult clear it.
   */
  private boolean trading;
  
  /**
   * MAC returned by the last calculateMac call; a new MAC counts as arrived only when pendingMac
   * differs from it.
   */
  private String macResult = null;
  
  /**
   * Written by the reader callbacks and read by the polling loop in calculateMac.
   */
  private String pendingMac = null;

  /**
   * Created together with the activity, so messages from worker threads and reader callbacks are
   * handled on the main thread, where views may be changed. Each message first clears trading and
   * stops the countdown; codes 2 to 5 and any unlisted code change nothing else, so the screen
   * keeps its current state.
   */
  private Handler messageHandler = new Handler() {
    public void handleMessage(Message msg) {
      Paying.this.trading = false;
      if (Paying.this.timeoutTimer != null) Paying.this.timeoutTimer.cancel();
      switch (msg.what)
      {
      case 1:
        // Code 1 is posted only after the batch and trace numbers were stored on the reader.
        String str = Paying.this.getString(R.string.payed_success);
        Paying.this.showResult(str);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
      default:
        break;
      case -1:
        // Codes -1 and -2 carry their text in msg.obj; a null obj shows an empty text.
        Paying.this.showResult(msg.obj == null ? "" : (String)msg.obj);
        break;
      case -2:
        Paying.this.showResult(msg.obj == null ? "" : (String)msg.obj);
        break;
      case -3:
        // Code -3 follows a CommException from the network task.
        Paying.this.showResult(Paying.this.getString(R.string.error_code_68));
        break;
      case -6:
        // Code -6 stands for a MacException with errorType 1, and -7 for any other errorType.
        Paying.this.showResult(Paying.this.getString(R.string.error_trade, Paying.this.getString(R.string.error_phone_mac)));
        break;
      case -7:
        Paying.this.showResult(Paying.this.getString(R.string.error_trade, Paying.this.getString(R.string.error_msg_8583_mac)));
        break;
      case -102:
        // The device-error head is formatted with an empty argument, and the detail from msg.obj,
        // such as ":E14#5", is appended; injectKeys posts -102 with no object, so then only the
        // head shows.
        String errorHead = Paying.this.getString(R.string.error_call_dev, "");
        Paying.this.showResult(errorHead + (msg.obj == null ? "" : (String)msg.obj));
      }
    }
  };

  /**
   * Views must be bound before startPaying, because it can call showResult at once when the
   * network or the reader is missing.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.paying_layout);
    bindViews();
    startPaying();
  }

  /**
   * ME30 stores batch and trace as one string under index 1; a nonzero errCode posts -102 with the
   * code after ":D142", and zero posts success.
   */
  private void saveSerialEvent(final String serialNo)
  {
    AppContext.me30Controller.saveUserData(1, serialNo, new SaveUserDataListener()
    {
      public void result(int errCode) {
        if (errCode != 0) {
          AppLogger.info("121保存流水号失败eventId:" + AppContext.errorMessages.fromCode(Integer.valueOf(errCode), ErrorCategory.NL));
          HandlerUtil.send(Paying.this.messageHandler, -102, ":D142" + errCode);
        } else {
          AppLogger.info("更新批次号+流水号，成功");
          HandlerUtil.sendEmpty(Paying.this.messageHandler, 1);
        }
      }
    });
  }
  
  /**
   * C821 stores the combined batch and trace in one call; its success callback posts code 1 and
   * its failure callback posts -102 with the code after ":F143".
   */
  private void saveSerialCenterm(final String serialNo) {
    AppContext.c821Controller.a(serialNo, new com.centerm.c.b_2() {
      public void h() {
        AppLogger.info("更新批次号+流水号，成功");
        HandlerUtil.sendEmpty(Paying.this.messageHandler, 1);
      }
      
      public void a(int errorCode, String errorMsg) {
        AppLogger.info("121保存流水号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -102, ":F143" + errorCode);
      }
    });
  }
  
  /**
   * ME11 stores the combined string; on failure it posts -1 with a full text built here, the
   * device-error head with ":T105" plus the mapped error, rather than -102.
   */
  private void saveSerialAd(final String serialNo) {
    AppContext.me11Controller.adSaveUserData(serialNo, new SaveUserDataListener() {
      public void result(int errCode) {
        if (errCode != 0) {
          AppLogger.info("12保存流水号失败errCode:" + AppContext.errorMessages.fromCode(Integer.valueOf(errCode), ErrorCategory.NL));
          HandlerUtil.send(Paying.this.messageHandler, -1, Paying.this.getString(R.string.error_call_dev, ":T105") + AppContext.errorMessages.fromCode(Integer.valueOf(errCode), ErrorCategory.NL));
        } else {
          AppLogger.info("更新批次号+流水号，成功");
          HandlerUtil.sendEmpty(Paying.this.messageHandler, 1);
        }
      }
    });
  }
  
  /**
   * For M35 the batch is written first, and its success callback writes AppContext.traceNo, which
   * onKeysInjected has just reset to "000001". Other readers take the two-step path through
   * saveUserData with index 0. A failure posts -102 with a fixed detail text.
   */
  private void saveBatchNumber(final String serialNo) {
    if (AppContext.getDeviceType() != DeviceType.M35) {
      saveUserData(0, serialNo);
      return;
    }
    AppContext.deviceController.a(0, serialNo, new e.cv() {
      public void a() {
        AppLogger.info("保存批次号成功");
        Paying.this.saveTraceNumber(AppContext.traceNo);
      }
      
      public void a(int errorCode, String errorMsg) {
        AppLogger.info("保存批次号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -102, "M35E01:9980");
      }
      
    }
    , 6000);
  }
  
  /**
   * Writes only the trace, for M35 under index 1. It is entered directly when the batch did not
   * change, and after saveBatchNumber when it did; success posts code 1.
   */
  private void saveTraceNumber(final String serialNo) {
    if (AppContext.getDeviceType() != DeviceType.M35) {
      saveUserData(1, serialNo);
      return;
    }
    AppContext.deviceController.a(1, serialNo, new e.cv() {
      public void a() {
        AppLogger.info("11保存流水号成功");
        HandlerUtil.sendEmpty(Paying.this.messageHandler, 1);
      }
      
      public void a(int errorCode, String errorMsg) {
        AppLogger.info("22保存流水号失败errCode:" + errorCode + ",errDesc:" + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -102, "M35E01:99850");
      }
      
    }
    , 6000);
  }
  
  /**
   * TY and MF keep the batch in slot 0 and the trace in slot 1, as their initialization writes
   * them; a saved batch goes on to save the trace, and success (code 1) follows the trace.
   */
  private void saveUserData(final int index, final String data) {
    // Reached only through saveBatchNumber and saveTraceNumber, which onKeysInjected calls for
    // M35, TY and MF; M35 returns before delegating, so the else branch serves MF.
    if (AppContext.getDeviceType() == DeviceType.TY) {
      AppContext.tyMpos.TYMposSetUserData(index, data, new com.whty.lfmposlib.listener.SetUserDataListener() {
        public void onSetUserDataSucc() {
          Paying.this.onUserDataSaved(index);
        }

        public void onError(int errorCode, String errorMsg) {
          Paying.this.onUserDataFailed(index, errorCode);
        }
      }, 6000);
    } else {
      AppContext.mfController.MfsetUserData(index, data, new com.mf.mpos.lefu.SetUserDataListener() {
        public void onSetUserDataSucc() {
          Paying.this.onUserDataSaved(index);
        }

        public void onError(int errorCode, String errorMsg) {
          Paying.this.onUserDataFailed(index, errorCode);
        }
      }, 6000);
    }
  }

  private void onUserDataSaved(int index) {
    AppLogger.info("保存用户数据" + index + "成功");
    // Index 0 was the batch, so the trace is saved next; index 1 ends the chain with code 1.
    if (index == 0) {
      saveUserData(1, AppContext.traceNo);
    } else {
      HandlerUtil.sendEmpty(this.messageHandler, 1);
    }
  }

  private void onUserDataFailed(int index, int errorCode) {
    AppLogger.info("保存用户数据" + index + "失败errCode:" + errorCode);
    // The detail tells the two steps apart: a batch save failing with code 7 gives ":E14#7", a
    // trace save failing with the same code gives ":E13#7".
    HandlerUtil.send(this.messageHandler, -102, (index == 0 ? ":E14#" : ":E13#") + errorCode);
  }

  /** QPOS takes batch and trace with "000" after them, as ASCII in hex; QposListener hears the answer. */
  private void saveSerialQpos(final String serialNo) {
    // For example, batch "000002" and trace "000001" give "000002000001000", 15 characters, which
    // become 30 hex digits.
    AppContext.qposService.c(HexUtil.bytesToHex((serialNo + "000").getBytes()), 5);
  }

  /**
   * Stops before any request when the network is down or an ME11 reader is disconnected. Otherwise
   * the countdown runs 60 seconds in 1-second ticks, and the settlement, which blocks on the
   * network, runs off the main thread.
   */
  private void startPaying() {
    if (AppUtils.isNetworkConnected(this)) {
      if ((AppContext.getDeviceType() == DeviceType.ME11) && (!AppContext.deviceConnected)) {
        trading = false;
        showResult(getString(R.string.device_out));
      } else {
        timeoutTimer = new PayTimeoutTimer(60000L, 1000L);
        timeoutTimer.start();
        trading = true;
        new Thread() {
          public void run() {
            Paying.this.sendSettlement();
          }
        }
        .start();
      }
    } else {
      trading = false;
      showResult(getString(R.string.network_not_connected));
    }
  }

  /**
   * Changes views, so it must run on the main thread; it is reached from the handler and from the
   * countdown timer. It also marks the trade finished in AppContext and turns the countdown area
   * into the result area with the back button shown.
   */
  private void showResult(String errorMsg)
  {
    trading = false;
    AppContext.tradeFinished = true;
    contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
    countLayout.setVisibility(View.INVISIBLE);
    titleView.setVisibility(View.INVISIBLE);
    lineView.setVisibility(View.INVISIBLE);
    countDownView.setText(errorMsg);
    countDownView.setTextColor(Color.rgb(255, 108, 0));
    countDownView.setPadding(0, 0, 0, 50);
    backButton.setVisibility(View.VISIBLE);
    if (timeoutTimer != null) timeoutTimer.cancel();
  }

  // Inserts 16 zero hex digits after the first 16 characters of the key
  private byte[] buildDesKey(String oriKey)
  {
    // A 24-character half gives 16 + 16 + 8 = 40 hex digits, or 20 bytes, and injectKeysQpos
    // relies on that 40-digit length. An input shorter than 16 characters throws from substring.
    String format16Key = oriKey.substring(0, 16) + "0000000000000000" + oriKey.substring(16, oriKey.length());
    return AppUtils.hexToBytes(format16Key);
  }

  /**
   * Runs on a worker thread. The request is packed with this activity as MacProvider, which puts
   * calculateMac at the packer's disposal, and is sent through TransTask.
   */
  private void sendSettlement() {
    Iso8583Message input = new Iso8583Message();
    UnionPayBean body = new UnionPayBean();
    input.setType(TransactionType.SETTLE);

    body.setSystemsTraceAuditNumber(AppContext.traceNo);
    body.setCardAcceptorTerminalId(AppContext.getTerminalId());
    body.setCardAcceptorId(AppContext.getMerchantId());
    body.setAdditionalData48(this.additionalData48);
    body.setCurrencyCode("156");
    body.setMsgTypeCode("22");
    body.setBatchNo(AppContext.batchNo);
    
    body.setOperator("01 ");
    input.setBody(body);
    try
    {
      byte[] data = MessagePacker.pack(input, this);
      TransRequest request = new TransRequest();
      request.account = AppContext.getAccount();
      request.deviceSn = AppContext.getDeviceSn();
      request.appVersion = AppContext.getAppVersion();
      request.sessionId = AppContext.getSessionId();
      request.key = AppContext.getLoginKey();
      request.setPayload(data);
      TransTask task = new TransTask();

      // execute returns the reply or throws, so this method must stay off the main thread.
      ResponseTransBean rec = task.execute(request);
      // A tag of "00" means a reply to parse; "01" and "02" are reported as a phone MAC error, and
      // any other tag as a generic error.
      if ("00".equals(rec.tag)) {
        UnionPayBean outBody = ResponseParser.parse(rec.isoMessage, this);
        // The last character of field 48 decides. "0" or "1" leads to sign-in and posts nothing
        // yet, so trading stays set and the countdown keeps running. Any other character maps the
        // response code to a message. An empty or null field throws and ends in the generic error
        // below.
        String domain63 = outBody.getAdditionalData48();
        String signState = domain63.substring(domain63.length() - 1, domain63.length());
        if (("0".equals(signState)) || ("1".equals(signState)))
          startSignIn();
        else {
          String deMsg = AppContext.errorMessages.fromResponse(outBody.getResponseCode(), ErrorCategory.TRANS);

          HandlerUtil.send(this.messageHandler, -1, deMsg);
        }
      } else if (("01".equals(rec.tag)) || ("02".equals(rec.tag))) {
        AppLogger.error("PayingScreen-0");
        HandlerUtil.send(this.messageHandler, -1, getString(R.string.error_phone_mac));
      } else {
        AppLogger.error("PayingScreen-1");
        HandlerUtil.send(this.messageHandler, -1, getString(R.string.error_other_code));
      }
    } catch (CommException e) {
      // Communication failures show a fixed message; MAC failures are split by errorType into
      // codes -6 and -7.
      AppLogger.exception("PayingScreen-2", e);
      HandlerUtil.sendEmpty(this.messageHandler, -3);
    }
    catch (MacException e) {
      AppLogger.exception("PayingScreen-3", e);
      if (1 == e.errorType)
        HandlerUtil.sendEmpty(this.messageHandler, -6);
      else
        HandlerUtil.sendEmpty(this.messageHandler, -7);
    }
    catch (Exception e) {
      // Any other exception, including one from parsing the reply, posts the generic error text as
      // -1.
      AppLogger.exception("PayingScreen-4", e);
      HandlerUtil.send(this.messageHandler, -1, getString(R.string.error_other_code));
    }
  }

  /**
   * Also reads the "domain48" extra here, before startPaying builds the settlement that carries
   * it.
   */
  private void bindViews() {
    this.contentLayout = ((RelativeLayout)findViewById(R.id.content));
    this.countLayout = ((RelativeLayout)findViewById(R.id.count_araa));
    this.titleView = ((TextView)findViewById(R.id.title));
    this.lineView = ((ImageView)findViewById(R.id.line));
    this.countDownView = ((TextView)findViewById(R.id.count_down));
    this.secondsView = ((TextView)findViewById(R.id.second));
    this.backButton = ((Button)findViewById(R.id.back));
    this.backButton.setOnClickListener(this);

    Intent intent = getIntent();
    this.additionalData48 = intent.getStringExtra("domain48");
  }

  /**
   * Starts a further worker thread for sign-in and sets trading again, because its network call
   * must not run on the main thread.
   */
  private void startSignIn() {
    new Thread()
    {
      public void run() {
        Paying.this.trading = true;
        Paying.this.sendSignIn();
      }
    }
    .start();
  }

  /**
   * Sign-in is packed and parsed with a null MacProvider, so calculateMac is not offered to the
   * packer for this request.
   */
  private void sendSignIn() {
    Iso8583Message tmpbean = new Iso8583Message();
    UnionPayBean tmpbody = new UnionPayBean();
    tmpbean.setType(TransactionType.SIGN_IN);

    tmpbody.setSystemsTraceAuditNumber(AppContext.traceNo);
    tmpbody.setCardAcceptorTerminalId(AppContext.getTerminalId());
    tmpbody.setCardAcceptorId(AppContext.getMerchantId());
    tmpbody.setMsgTypeCode("00");
    tmpbody.setBatchNo(AppContext.batchNo);
    tmpbody.setNetMngInfoCode("001");
    
    tmpbody.setOperator("01 ");
    tmpbean.setBody(tmpbody);
    try
    {
      byte[] data = MessagePacker.pack(tmpbean, null);
      TransTask task = new TransTask();
      TransRequest request = new TransRequest();
      request.account = AppContext.getAccount();
      request.deviceSn = AppContext.getDeviceSn();
      request.appVersion = AppContext.getAppVersion();
      request.sessionId = AppContext.getSessionId();
      request.key = AppContext.getLoginKey();
      request.setPayload(data);
      ResponseTransBean rec = task.execute(request);
      if ("00".equals(rec.tag)) {
        UnionPayBean outBody = ResponseParser.parse(rec.isoMessage, null);
        String deMsg = null;
        // On response code "00" the new batch is kept and the switching data is split in half: 48
        // characters give a 24-character PIN half and a 24-character MAC half, and with an odd
        // length the second half gets the extra character.
        if ("00".equals(outBody.getResponseCode())) {
          this.batchNo = outBody.getBatchNo();
          String keyPart = outBody.getSwitchingData();
          int midPoint = keyPart.length() / 2;
          this.firstKeyPart = keyPart.substring(0, midPoint).toString();
          this.secondKeyPart = keyPart.substring(midPoint, keyPart.length());
          // injectKeys returns as soon as it starts its own thread; the rest of the flow continues
          // in reader callbacks.
          injectKeys();
        } else {
          deMsg = AppContext.errorMessages.fromResponse(outBody.getResponseCode(), ErrorCategory.TRANS);

          // Sign-in errors use code -2, whose text the handler shows as given.
          HandlerUtil.send(this.messageHandler, -2, deMsg);
        }
      } else if (("01".equals(rec.tag)) || ("02".equals(rec.tag))) {
        HandlerUtil.send(this.messageHandler, -2, getString(R.string.error_phone_mac));
      } else {
        HandlerUtil.send(this.messageHandler, -2, getString(R.string.error_other_code));
      }
    } catch (CommException e) {
      AppLogger.exception("PayingScreen-5", e);
      HandlerUtil.sendEmpty(this.messageHandler, -3);
    }
    catch (MacException e) {
      AppLogger.exception("PayingScreen-6", e);
      if (1 == e.errorType)
        HandlerUtil.sendEmpty(this.messageHandler, -6);
      else
        HandlerUtil.sendEmpty(this.messageHandler, -7);
    }
    catch (Exception e) {
      AppLogger.exception("PayingScreen-7", e);
      // Unexpected failures use -1, as in the settlement step.
      HandlerUtil.send(this.messageHandler, -1, getString(R.string.error_other_code));
    }
  }

  /**
   * While trading is set the back action only shows a toast; otherwise it opens OrderScreen and
   * closes this screen.
   */
  private void handleBack() {
    if (this.trading) AppUtils.showToast(this, getString(R.string.trading)); else {
      startActivity(new Intent(this, OrderScreen.class));
      finish();
    }
  }

  public void onClick(View arg0) {
    switch (arg0.getId()) {
    case R.id.back:
      handleBack();
      break;
    }
  }

  protected void onDestroy() {
    this.messageHandler = null;
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean isValid = true;
    // Key codes 24 and 25 are the Android volume keys and 4 is back. Volume presses are consumed
    // with no effect, back goes through handleBack, and any other key falls to the default
    // handling.
    if ((!(25 == keyCode)) && (!(24 == keyCode))) {
      if (4 == keyCode) {
        handleBack();
        isValid = true;
      } else {
        isValid = super.onKeyDown(keyCode, event);
      }
    }
    return isValid;
  }
  
  @Override
  public String calculateMac(String mac) {
    // Asks the reader in use for a MAC over the given hex text, then waits for a callback to set
    // pendingMac. ME11 and ME30 hand the MAC back as a string, and the other readers as bytes read
    // as US-ASCII. A reader type not listed starts nothing, and the method then waits out the full
    // poll.
    int i = 0;
    
    if (AppContext.getDeviceType() == DeviceType.ME11)
    {
      AppContext.me11Controller.adGetMAC(mac, new GetMACListener()
      {
        public void result(String mac, int retCode) {
          // Only retCode 0 stores the MAC; a failure is only logged, so the poll below runs to its
          // limit.
          if (retCode == 0) {
            Paying.this.pendingMac = mac; 
            AppLogger.info("get mac:" + Paying.this.pendingMac);
          }
          else {
            AppLogger.info("计算mac失败:" + AppContext.errorMessages.fromCode(Integer.valueOf(retCode), ErrorCategory.NL));
          }
        }
      });
    }
    else if (AppContext.getDeviceType() == DeviceType.M35 || AppContext.getDeviceType() == DeviceType.Qpos) {
      // Appends 16 hex zeros to the MAC input, i.e. 8 zero bytes. A 16-hex-digit input becomes 32
      // hex digits, or 16 bytes. QPOS answers the same Landi MAC call.
      byte[] data = AppUtils.hexToBytes(mac + "0000000000000000");
      // One listener serves both M35 and QPOS; a decoding failure leaves pendingMac unchanged.
      e.l macListener = new e.l() {
        public void a(byte[] b) {
          try {
            Paying.this.pendingMac = new String(b, "US-ASCII");
          } catch (UnsupportedEncodingException ex) {
          }
          AppLogger.info("get mac:" + Paying.this.pendingMac);
        }
        
        public void a(int errorCode, String errorMsg) {
          AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
        }
      };
      if (AppContext.getDeviceType() == DeviceType.M35) {
        AppContext.deviceController.a(data, macListener);
      } else {
        AppContext.qposService.a(data, macListener);
      }
    }
    
    else if (AppContext.getDeviceType() == DeviceType.C821) {
      // C821 passes the MAC input without the 8 zero bytes that the M35, QPOS, TY and MF paths
      // append.
      byte[] data = com.centerm.mpos.b.d.a(mac);
      AppContext.c821Controller.d(0, data, new com.centerm.c.b_2() {
        public void a(byte[] b) {
          try {
            Paying.this.pendingMac = new String(b, "US-ASCII");
          } catch (UnsupportedEncodingException ex) {
          }
          AppLogger.info("get mac:" + Paying.this.pendingMac);
        }
        
        public void a(int errorCode, String errorMsg) {
          AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
        }
      });
    }
    
    else if (AppContext.getDeviceType() == DeviceType.ME30)
    {
      AppContext.me30Controller.getMAC(mac, new GetMACListener()
      {
        public void result(String mac, int retCode) {
          if (retCode == 0) {
            Paying.this.pendingMac = mac;
            AppLogger.info("get mac:" + Paying.this.pendingMac);
          }
          else {
            AppLogger.info("计算mac失败:" + AppContext.errorMessages.fromCode(Integer.valueOf(retCode), ErrorCategory.NL));
          }
        }
      }); }
    else if (AppContext.getDeviceType() == DeviceType.TY) {
      // TY and MF pad the input with 8 zero bytes, as M35 does, and hand the result to onMac.
      AppContext.tyMpos.TYMposCalculateMac(AppUtils.hexToBytes(mac + "0000000000000000"), new com.whty.lfmposlib.listener.CalcMacListener() {
        public void onCalcMacSucc(byte[] b) {
          Paying.this.onMac(b);
        }

        public void onError(int errorCode, String errorMsg) {
          AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
        }
      });
    }
    else if (AppContext.getDeviceType() == DeviceType.MF) {
      AppContext.mfController.MfcalculateMac(AppUtils.hexToBytes(mac + "0000000000000000"), new com.mf.mpos.lefu.CalcMacListener() {
        public void onCalcMacSucc(byte[] b) {
          Paying.this.onMac(b);
        }

        public void onError(int errorCode, String errorMsg) {
          AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
        }
      });
    }
    // Poll until the device callback delivers a MAC different from the previous one
    while (i <= 100) {
      // At most 101 rounds of 200 ms, about 20 seconds. If no new MAC arrives, the previous
      // macResult is returned, which is null before the first success. An interrupted sleep skips
      // the increment, so that round is not counted.
      try {
        Thread.sleep(200L);
        AppLogger.info("sleep oldMac" + this.pendingMac + ",mac:" + this.macResult);
        // A MAC equal to the previous result is treated as not yet arrived.
        if ((this.pendingMac == null) || (this.pendingMac.equals(this.macResult))) { ++i; continue; }
        this.macResult = this.pendingMac;
        break; } catch (InterruptedException ie) {
      }
    }
    AppLogger.info("generate mac: " + this.macResult);
    return this.macResult;
  }

  /** The MAC of TY and MF: ASCII text. */
  private void onMac(byte[] b) {
    try {
      this.pendingMac = new String(b, "US-ASCII");
    } catch (UnsupportedEncodingException ex) {
    }
    AppLogger.info("get mac:" + this.pendingMac);
  }

  protected void injectKeys() {
    // Each reader's key load runs on its own thread, and an exception thrown there posts -102 with
    // no detail. A disconnected ME11 posts the device-out message instead, and a reader type not
    // listed starts nothing, which leaves trading set until the countdown ends.
    if (AppContext.getDeviceType() == DeviceType.ME11) {
      if (AppContext.deviceConnected) {
        new Thread()
        {
          public void run() {
            try {
              Paying.this.injectMacKeyMe11();
            } catch (Exception ex) {
              HandlerUtil.sendEmpty(Paying.this.messageHandler, -102);
            }
          } } 
        .start();
      }
      else {
        HandlerUtil.send(this.messageHandler, -1, getString(R.string.device_out));
      }
    } else if (AppContext.getDeviceType() == DeviceType.M35) {
      new Thread()
      {
        public void run() {
          try {
            Paying.this.injectMacKeyM35();
          } catch (Exception ex) {
            HandlerUtil.sendEmpty(Paying.this.messageHandler, -102);
          }
        } } 
      .start();
    }
    
    else if (AppContext.getDeviceType() == DeviceType.C821) {
      new Thread()
      {
        public void run() {
          try {
            Paying.this.injectMacKeyCenterm();
          } catch (Exception ex) {
            HandlerUtil.sendEmpty(Paying.this.messageHandler, -102);
          }
        } } 
      .start();
    }
    
    else if (AppContext.getDeviceType() == DeviceType.ME30) {
      new Thread()
      {
        public void run() {
          try {
            Paying.this.injectMacKeyMe30();
          } catch (Exception ex) {
            HandlerUtil.sendEmpty(Paying.this.messageHandler, -102);
          }
        } } 
      .start();
    }

    else if (AppContext.getDeviceType() == DeviceType.TY || AppContext.getDeviceType() == DeviceType.MF
        || AppContext.getDeviceType() == DeviceType.Qpos) {
      new Thread()
      {
        public void run() {
          try {
            if (AppContext.getDeviceType() == DeviceType.TY) {
              Paying.this.injectMacKeyTy();
            } else if (AppContext.getDeviceType() == DeviceType.MF) {
              Paying.this.injectMacKeyMf();
            } else {
              Paying.this.injectKeysQpos();
            }
          } catch (Exception ex) {
            HandlerUtil.sendEmpty(Paying.this.messageHandler, -102);
          }
        } } 
      .start();
    }
  }

  /** TY loads the MAC key first, then the PIN key, as InitializationTy does. */
  protected void injectMacKeyTy() {
    // The second half becomes the MAC key and the first half the PIN key, both widened by
    // buildDesKey. The PIN load starts only from the MAC success callback, and a failure at either
    // step reports "TYE01:".
    AppContext.tyMpos.TYMposLoadMacKey((byte) 0, buildDesKey(this.secondKeyPart), new com.whty.lfmposlib.listener.LoadMacKeyListener() {
      public void onLoadMacKeySucc() {
        AppContext.tyMpos.TYMposLoadPinKey((byte) 0, buildDesKey(Paying.this.firstKeyPart), new com.whty.lfmposlib.listener.LoadPinKeyListener() {
          public void onLoadPinKeySucc() {
            AppLogger.info("导入密钥成功");
            Paying.this.onKeysInjected();
          }

          public void onError(int errorCode, String errorMsg) {
            Paying.this.onKeyFailed("TYE01:", errorCode, errorMsg);
          }
        });
      }

      public void onError(int errorCode, String errorMsg) {
        Paying.this.onKeyFailed("TYE01:", errorCode, errorMsg);
      }
    });
  }

  /** MF loads the MAC key first, then the PIN key, as InitializationMf does. */
  protected void injectMacKeyMf() {
    // Same order and halves as TY, with "MFE01:" on failure.
    AppContext.mfController.MfloadMacKey((byte) 0, buildDesKey(this.secondKeyPart), new com.mf.mpos.lefu.LoadMacKeyListener() {
      public void onLoadMacKeySucc() {
        AppContext.mfController.MfloadPinKey((byte) 0, buildDesKey(Paying.this.firstKeyPart), new com.mf.mpos.lefu.LoadPinKeyListener() {
          public void onLoadPinKeySucc() {
            AppLogger.info("导入密钥成功");
            Paying.this.onKeysInjected();
          }

          public void onError(int errorCode, String errorMsg) {
            Paying.this.onKeyFailed("MFE01:", errorCode, errorMsg);
          }
        });
      }

      public void onError(int errorCode, String errorMsg) {
        Paying.this.onKeyFailed("MFE01:", errorCode, errorMsg);
      }
    });
  }

  private void onKeyFailed(String head, int errorCode, String errorMsg) {
    AppLogger.info("导入密钥失败:" + errorCode + "," + errorMsg);
    // Code -2 makes the handler show the head followed by the MAC error text.
    HandlerUtil.send(this.messageHandler, -2, head + getString(R.string.error_msg_8583_mac));
  }

  /**
   * QPOS takes both keys in one call, each as its first 16 characters, sixteen zeros and the
   * next 8 characters, as QPInitializationQpos sends them; QposListener hears the answer.
   */
  protected void injectKeysQpos() {
    // For a 40-digit key, [0,32) is the first part, and [32,40) plus 8 zeros is the second. The
    // PIN key fills the first two pairs and the MAC key the third.
    String pinKey = HexUtil.bytesToHex(buildDesKey(this.firstKeyPart));
    String macKey = HexUtil.bytesToHex(buildDesKey(this.secondKeyPart));
    // The listener is registered before the key call so that its answer reaches onKeysInjected or
    // onKeyFailed; saveSerialQpos later relies on the same listener for its answer.
    AppContext.qposService.a(new QposListener());
    AppContext.qposService.a(pinKey.substring(0, 32), pinKey.substring(32, 40) + "00000000", pinKey.substring(0, 32),
        pinKey.substring(32, 40) + "00000000", macKey.substring(0, 32), macKey.substring(32, 40) + "00000000", 0, 5);
  }
  
  protected void injectMacKeyCenterm()
  {
    // C821 receives the raw halves, not widened by buildDesKey; the MAC half is passed before the
    // PIN half, after a null argument.
    byte[] key = com.centerm.mpos.b.d.a(this.secondKeyPart);

    byte[] pinKey = com.centerm.mpos.b.d.a(this.firstKeyPart);
    AppContext.c821Controller.a(0, null, key, pinKey, new com.centerm.c.b_2() {
      public void b() {
        AppLogger.info("导入密钥成功");
        Paying.this.onKeysInjected();
      }
      public void a(int errorCode, String errorMsg) {
        AppLogger.info("导入mac密钥失败:" + errorCode + "," + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -2, "C821E01:" + Paying.this.getString(R.string.error_msg_8583_mac));
      }
    });
  }
  
  protected void injectMacKeyMe30() {
    
    // ME30 takes the raw halves as bytes; retCode 0 continues to onKeysInjected, and any other
    // value posts -2.
    byte[] key = ISOUtils.hex2byte(this.secondKeyPart);
    
    byte[] pinKey = ISOUtils.hex2byte(this.firstKeyPart);
    AppContext.me30Controller.disperseWKey(key, pinKey, 1, 3, 2, new DisperseWKeyListener()
    {
      public void result(int retCode) {
        if (retCode == 0) {
          AppLogger.info("导入密钥成功");
          Paying.this.onKeysInjected();
        } else {
          AppLogger.info("导入密钥失败:" + AppContext.errorMessages.fromCode(Integer.valueOf(retCode), ErrorCategory.NL));
          HandlerUtil.send(Paying.this.messageHandler, -2, "ME30E01:" + Paying.this.getString(R.string.error_msg_8583_mac));
        }
      }
    });
  }
  
  protected void injectMacKeyMe11() {
    // ME11 uses the same key order and result check as ME30.
    byte[] key = ISOUtils.hex2byte(this.secondKeyPart);
    
    byte[] pinKey = ISOUtils.hex2byte(this.firstKeyPart);
    
    AppContext.me11Controller.adDisperseWKey(key, pinKey, 1, 3, 2, new DisperseWKeyListener()
    {
      public void result(int retCode) {
        if (retCode == 0) {
          AppLogger.info("导入密钥成功");
          Paying.this.onKeysInjected();
        } else {
          AppLogger.info("导入密钥失败:" + AppContext.errorMessages.fromCode(Integer.valueOf(retCode), ErrorCategory.NL));
          HandlerUtil.send(Paying.this.messageHandler, -2, "ME30E01:" + Paying.this.getString(R.string.error_msg_8583_mac));
        }
      }
    });
  }
  
  protected void injectMacKeyM35() {
    // M35 loads the MAC key first, and only its success callback starts the PIN key load in
    // injectPinKeyM35.
    byte[] key = buildDesKey(this.secondKeyPart);
    AppContext.deviceController.a(Byte.valueOf((byte) 0), key, new e.bm()
    {
      public void a() {
        AppLogger.info("导入mac密钥成功");
        Paying.this.injectPinKeyM35();
      }

      public void a(int errorCode, String errorMsg) {
        AppLogger.info("导入mac密钥失败:" + errorCode + "," + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -2, "M35E01:" + Paying.this.getString(R.string.error_msg_8583_mac));
      }
    });
  }
  
  protected void injectPinKeyM35()
  {
    // The PIN half is widened like the MAC half; success moves on to the batch and trace update.
    byte[] pinKey = buildDesKey(this.firstKeyPart);
    AppContext.deviceController.a(Byte.valueOf((byte) 0), pinKey, new e.bo()
    {
      public void a() {
        AppLogger.info("导入Pin密钥成功");
        Paying.this.onKeysInjected();
      }

      public void a(int errorCode, String errorMsg) {
        AppLogger.info("导入Pin密钥失败:" + errorCode + "," + errorMsg);
        HandlerUtil.send(Paying.this.messageHandler, -2, "M35E01:" + Paying.this.getString(R.string.error_msg_8583_mac));
      }
    });
  }

  public void onKeysInjected() {
    // A disconnected ME11 ends with the device-out message instead of a save.
    if ((AppContext.getDeviceType() == DeviceType.ME11) && (!AppContext.deviceConnected))
    {
      HandlerUtil.send(this.messageHandler, -1, getString(R.string.device_out));
    } else if (AppContext.getDeviceType() == DeviceType.M35 || AppContext.getDeviceType() == DeviceType.TY
        || AppContext.getDeviceType() == DeviceType.MF) {
      // A new batch from sign-in restarts the trace at "000001"; the same batch advances the trace
      // by one, so "000041" becomes formatTraceNo(42). M35, TY and MF then save batch and trace in
      // separate steps.
      if (!AppContext.batchNo.equals(this.batchNo)) {
        AppContext.traceNo = "000001";
        AppContext.batchNo = this.batchNo;

        saveBatchNumber(this.batchNo);
      } else {
        AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);

        saveTraceNumber(AppContext.traceNo);
      }
    } else {
      // The other readers update the numbers the same way but save the batch followed by the trace
      // as one string: batch "000002" with trace "000001" gives "000002000001".
      if (!AppContext.batchNo.equals(this.batchNo)) {
        AppContext.traceNo = "000001";
        AppContext.batchNo = this.batchNo;
      } else {
        AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
      }

      if (AppContext.getDeviceType() == DeviceType.ME11) {
        saveSerialAd(AppContext.batchNo + AppContext.traceNo);
      } else if (AppContext.getDeviceType() == DeviceType.C821) {
        saveSerialCenterm(AppContext.batchNo + AppContext.traceNo);
      } else if (AppContext.getDeviceType() == DeviceType.ME30) {
        saveSerialEvent(AppContext.batchNo + AppContext.traceNo);
      } else if (AppContext.getDeviceType() == DeviceType.Qpos) {
        saveSerialQpos(AppContext.batchNo + AppContext.traceNo);
      }
    }
  }

  /** The QPOS reader's answers to the key load and to the save of batch and trace; nothing else is asked of it here. */
  class QposListener implements com.dspread.xpos.a_2.j {
    public void a(com.dspread.xpos.a_2.m result) {
      // UPDATE_SUCCESS from the key load continues the chain; any other result fails with code 0
      // and the result's name as the message.
      if (result == com.dspread.xpos.a_2.m.UPDATE_SUCCESS) {
        AppLogger.info("导入密钥成功");
        Paying.this.onKeysInjected();
      } else {
        Paying.this.onKeyFailed("QPOSE01:", 0, String.valueOf(result));
      }
    }

    public void b(boolean ok, Hashtable<String, Object> result) {
      // Answer to the batch-and-trace save: true posts success, and false posts -102.
      if (ok) {
        AppLogger.info("更新批次号+流水号，成功");
        HandlerUtil.sendEmpty(Paying.this.messageHandler, 1);
      } else {
        HandlerUtil.send(Paying.this.messageHandler, -102, ":E14#onSetParamsResult");
      }
    }

    /**
     * Every other callback below is empty, so any other reader event is ignored on this screen.
     */
    public void a() {
    }

    public void a(boolean b) {
    }

    public void a(boolean b, String s) {
    }

    public void a(boolean b, String s, int n) {
    }

    public void a(boolean b, String s, String t, int n) {
    }

    public void a(boolean b, Hashtable<String, String> table) {
    }

    public void a(byte[] data) {
    }

    public void a(com.dspread.xpos.a_2.e display) {
    }

    public void a(com.dspread.xpos.a_2.g card, Hashtable<String, String> decodeData) {
    }

    public void a(com.dspread.xpos.a_2.i error) {
    }

    public void a(com.dspread.xpos.a_2.k result) {
    }

    public void a(int n, String s, String t) {
    }

    public void a(String s) {
    }

    public void a(ArrayList<String> apps) {
    }

    public void a(HashMap<String, String> map) {
    }

    public void a(Hashtable<String, String> posInfo) {
    }

    public void a(LinkedHashMap<Integer, String> map) {
    }

    public void b() {
    }

    public void b(boolean b) {
    }

    public void b(boolean b, String s) {
    }

    public void b(boolean b, String s, int n) {
    }

    public void b(boolean b, String s, String t, int n) {
    }

    public void b(com.dspread.xpos.a_2.m result) {
    }

    public void b(String tlv) {
    }

    public void b(Hashtable<String, String> table) {
    }

    public void c() {
    }

    public void c(boolean ok) {
    }

    public void c(boolean b, String s) {
    }

    public void c(String s) {
    }

    public void c(Hashtable<String, String> table) {
    }

    public void d() {
    }

    public void d(boolean b) {
    }

    public void d(String s) {
    }

    public void d(Hashtable<String, String> table) {
    }

    public void e() {
    }

    public void e(boolean b) {
    }

    public void e(String mac) {
    }

    public void f() {
    }

    public void f(boolean b) {
    }

    public void f(String s) {
    }

    public void g() {
    }

    public void g(boolean b) {
    }

    public void g(String s) {
    }

    public void h() {
    }

    public void h(String s) {
    }

    public void i() {
    }

    public void j() {
    }

    public void k() {
    }

    public void l() {
    }
  }

  /**
   * Counts down the 60 seconds set in startPaying; when time runs out, the result area shows the
   * timeout message with the network error text.
   */
  class PayTimeoutTimer extends CountDownTimer
  {
    public PayTimeoutTimer(long millisInFuture, long countDownInterval)
    {
      super(millisInFuture, countDownInterval);
    }

    public void onFinish() {
      if (Paying.this.timeoutTimer != null) Paying.this.timeoutTimer.cancel();
      Paying.this.showResult(Paying.this.getString(R.string.error_operator_timeout, Paying.this.getString(R.string.error_net)));
    }

    public void onTick(long millisUntilFinished) {
      // Integer division drops the remainder, so 59,400 ms left shows 59.
      long valTime = millisUntilFinished / 1000L;
      Paying.this.secondsView.setText(String.valueOf(valTime));
      // Each tick also checks the ME11 connection and ends with the device-out message once it
      // drops.
      if ((AppContext.getDeviceType() == DeviceType.ME11) && (!AppContext.deviceConnected))
      {
        Paying.this.showResult(Paying.this.getString(R.string.device_out));
        if (Paying.this.timeoutTimer != null) Paying.this.timeoutTimer.cancel();
      }
    }
  }
}
