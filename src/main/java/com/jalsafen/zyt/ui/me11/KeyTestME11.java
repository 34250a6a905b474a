/*
 * Downloads either IC card public keys or IC card parameters from the server and writes them into
 * a card reader through AppContext.me11Controller; it can also show the reader's device details. A
 * run starts from a button and reads a batch number from the reader. It then sends a query whose
 * reply lists the items to fetch, requests and writes each item one at a time, and sends a finish
 * report to the server after the last one. The work is split among background threads, reader
 * callbacks and the main-thread handler, which turns integer message codes into the next step or a
 * toast. The mode flag, index arrays, parameter set and step counters carry the run's state
 * between these steps, and clearIndexParams resets them.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.centerm.mpos.b.b_2;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.POSDetailInfo;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.EntryMode;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * 密钥测试界面 ME11版本
 */
public class KeyTestME11 extends Activity implements View.OnClickListener {

  /**
   * Selects what a run handles: 0 for public keys (codes 370, 371, 372 and the pubkey calls) and
   * any other value, set to 1 by execAddATrem, for parameters (380, 381, 382 and the AID calls).
   * It is set at the start of each run and read by the handler, the worker threads and the reader
   * callbacks.
   */
  private int dnldFlag = 0;

  /**
   * Index of the key being downloaded and written, from 0. Past the last key, all are done.
   */
  private int indexICPKStep = 0;

  /**
   * Parameter entries still to download, each starting with 9F06, filled by parserIcParams from
   * one or more query replies. As a TreeSet it drops duplicates and hands entries out in natural
   * String order; execParamDld removes each one as it is sent, so the set is empty once the last
   * has been requested.
   */
  private TreeSet<String> indexICParams = new TreeSet<String>();

  /**
   * Stays 0 until the first parameter of a run is written; execAddIcParam clears the reader's AIDs
   * only while it is 0.
   */
  private int indexICParamFlag = 0;

  /**
   * Key data returned by each download reply, stored at the same index as its request entry in
   * indexICPKsCrt and written to the reader by execAddIcPk. parserIcPk grows this array together
   * with indexICPKsCrt, so the two keep the same length.
   */
  private String indexICPKCrt[] = new String[3];

  /**
   * The parameter from the latest download reply, with its two-character prefix removed; only one
   * is held at a time because each is written before the next is requested.
   */
  private String indexICParamCrt;

  /**
   * Request entries built by parserIcPk, one per 9F22 tag in the query reply; execParamDld sends
   * the entry at indexICPKStep, and the first null slot or the array end ends the key chain.
   */
  private String indexICPKsCrt[] = new String[3];

  /**
   * Scrollable text area for device details and firmware update results (handler codes 201, 202
   * and 300).
   */
  private TextView resShow;

  /** 进度条 */
  private ProgressBar dnldPrgsbar;

  /** 进度比率文本 */
  private TextView dnldPrgsText;

  /**
   * True while a firmware update is running; onKeyDown then refuses the back key. The handler sets
   * it false on every message and back to true only for progress code 200, so any other message
   * lifts the block.
   */
  private boolean updateFlag = false;

  /**
   * Runs on the main thread and is where toasts and views are updated; worker threads and reader
   * callbacks post integer codes to it. The 1xx codes drive the key and parameter download chain,
   * negative codes are network or MAC failures, 2xx codes are firmware update progress and 300
   * shows text.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      updateFlag = false;
      switch (msg.what) {
      // The query reply has been parsed into the index list, so the first item is downloaded.
      case 100:
        // 下载公钥或参数
        execParamDld();
        break;
      case 101:
        AppUtils.showToast(KeyTestME11.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
        break;
      case 110:// 写参数到pos
        if (dnldFlag == 0) {// 公钥
          execAddIcPk();
        } else {// 参数
          execAddIcParam();
        }
        break;
      case 111:// 下载失败
        AppUtils.showToast(KeyTestME11.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
        break;
      case 199:// 继续查询参数
        execParamQuery();
        break;
      case 120:// 公钥或参数下载完成
        // Download state is reset here, in 121 and when a new run starts, so a run that ended with
        // 101 or 111 keeps its index and step values until the next start.
        clearIndexParams();
        if (dnldFlag == 0) {
          AppUtils.showToast(KeyTestME11.this, "IC_PK_FINISH_SUCCESS");
        } else {
          AppUtils.showToast(KeyTestME11.this, "IC_PARAMS_FINISH_SUCCESS");
        }
        break;
      case 121:
        clearIndexParams();
        if (dnldFlag == 0) {
          AppUtils.showToast(KeyTestME11.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
        } else {
          AppUtils.showToast(KeyTestME11.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
        }
        break;
      // Network and MAC failures from any of the three request threads land here; they only toast
      // and leave the run's state as it is.
      case -1:
        AppUtils.showToast(KeyTestME11.this, getString(R.string.error_net));
        break;
      case -2:
        AppUtils.showToast(KeyTestME11.this, getString(R.string.error_phone_mac));
        break;
      case -3:
        AppUtils.showToast(KeyTestME11.this, getString(R.string.error_msg_8583_mac));
        break;
      case 200:// 固件更新中
        updateFlag = true;
        dnldPrgsbar.setMax(msg.arg2);
        dnldPrgsbar.setProgress(msg.arg1);
        // Integer division truncates. For example, arg1 30 of arg2 120 gives 3000 / 120 = 25,
        // shown as "25 %".
        int percent = msg.arg1 * 100 / msg.arg2;
        dnldPrgsText.setText(percent + " %");
        break;
      case 201:// 固件更新成功
        dnldPrgsbar.setMax(100);
        dnldPrgsbar.setProgress(100);
        dnldPrgsText.setText("100%");
        resShow.setText("kernal update success");
        resShow.invalidate();
        break;
      case 202:
        resShow.setText("kernal update failed, code:" + (String) msg.obj);
        break;
      case 300:
        resShow.setText((String) msg.obj);
        break;

      }

    }

  };

  /**
   * Builds one "label:value" line per reader field, joined by ",\n" with no separator after the
   * last (VID), for display in resShow through code 300.
   */
  private String getDeviceInfo(POSDetailInfo deviceInfo) {
    StringBuilder sb = new StringBuilder();

    sb.append("sn:").append(deviceInfo.getCSN()).append(",\n");

    sb.append("AppVer:").append(deviceInfo.getAppVer()).append(",\n");

    sb.append("BootVersion:").append(deviceInfo.getBootVersion()).append(",\n");

    sb.append("CustomSN:").append(deviceInfo.getCustomSN()).append(",\n");

    sb.append("FirmwareVer:").append(deviceInfo.getFirmwareVer()).append(",\n");

    sb.append("KSN:").append(deviceInfo.getKSN()).append(",\n");

    sb.append("SN:").append(deviceInfo.getSN()).append(",\n");

    sb.append("Udid:").append(deviceInfo.getUdid()).append(",\n");

    sb.append("VID:").append(deviceInfo.getVID());

    return sb.toString();
  }

  /**
   * 清空下载标志，准备下载
   */
  private void clearIndexParams() {
    // Resets the step, puts three null slots back in both key arrays, and empties the current
    // parameter, the pending set and the AID-clear flag, so the next run clears the reader again
    // before writing.
    indexICPKStep = 0;
    indexICPKCrt = new String[3];
    indexICParamCrt = "";
    indexICPKsCrt = new String[3];
    indexICParams.clear();
    indexICParamFlag = 0;
  }

  /**
   * 解析IC公钥
   */
  private void parserIcPk(String pkMsg) {
    // Drops the two-character prefix, which execParamQuery has already checked is "31", leaving
    // the TLV data.
    pkMsg = pkMsg.substring(2, pkMsg.length());
    List<TlvEntry> entries = TlvParser.parse(pkMsg);
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (TlvEntry entry : entries) {
      // A 9F06 tag starts a new entry: its value is written after the fixed text 9F0605, and the
      // next 9F22 tag completes the entry.
      if ("9F06".equals(entry.getTag())) {
        sb.append("9F0605");
        sb.append(entry.getValue());
      }
      // A 9F22 tag closes the entry: its value follows 9F2201, the whole string is stored at slot
      // i and the builder restarts. For example, 9F06 with value X then 9F22 with value Y stores
      // "9F0605X9F2201Y" at slot 0. A 9F22 with no 9F06 before it is stored alone.
      if ("9F22".equals(entry.getTag())) {
        sb.append("9F2201");
        sb.append(entry.getValue());
        // The arrays grow when there are more than three entries. Fewer than three leave null
        // slots, where the key chain stops.
        if (i == indexICPKsCrt.length) {
          indexICPKsCrt = Arrays.copyOf(indexICPKsCrt, i + 1);
          indexICPKCrt = Arrays.copyOf(indexICPKCrt, i + 1);
        }
        indexICPKsCrt[i] = sb.toString();
        sb = new StringBuilder();
        i++;
      }
    }
    AppLogger.info("indexICPK[]:" + Arrays.toString(indexICPKsCrt));
  }

  /**
   * 解析 IC参数
   */
  private void parserIcParams(String pkMsgParam) {
    // The two-character prefix is one of the reply codes execParamQuery accepts (31, 32 or 33),
    // and it is dropped before splitting.
    pkMsgParam = pkMsgParam.substring(2, pkMsgParam.length());
    String maybeFlag = "9F06";
    // Splitting on 9F06 removes the tag from each piece, so it is added back below. For example,
    // "31" + "9F06AA9F06BB" becomes "9F06AA9F06BB", which splits into "", "AA" and "BB", and the
    // set gains "9F06AA" and "9F06BB".
    String[] strArray = pkMsgParam.split(maybeFlag);

    for (int i = 0; i < strArray.length; i++) {
      // The empty piece before the first 9F06 is skipped, as is any piece containing 11223344.
      // Because entries go into a TreeSet, a piece already added from an earlier page is not added
      // twice.
      if (strArray[i] == null || "".equals(strArray[i])
          || strArray[i].contains("11223344")) {
        continue;
      }
      indexICParams.add(maybeFlag + strArray[i]);
    }
    AppLogger.info("indexICParams[]:" + indexICParams.toString());
  }

  /**
   * 下载IC卡公钥
   */
  private void execAddIcPk() {
    // The download reply that posted code 110 filled this slot, so it holds data for the current
    // step.
    AppLogger.info("write pk:" + indexICPKCrt[indexICPKStep]);
    final byte[] wpks = b_2
        .b(indexICPKCrt[indexICPKStep]);// 从服务器下载下来的
    // All public keys on the device are cleared (argument -1) only before the first key. Later
    // steps only add, so the keys of one run build up on the device.
    if (indexICPKStep == 0) {
      // The add runs only inside the clear callback, so the first key is written only after the
      // clear reports success.
      AppContext.me11Controller.adClearPubKey(-1, new ClearPubKeyListener() {

        @Override
        public void result(int state) {
          if (state == 0) {
            AppLogger.info("清除公钥成功");
            execAddPKsync(wpks);
          } else {
            AppLogger.error("清除公钥失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
            HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T16")
                + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
          }
        }
      });
    } else {
      execAddPKsync(wpks);
    }
  }

  /**
   * 下载IC卡公钥,添加公钥
   */
  private void execAddPKsync(byte[] wpks) {
    // The next step starts only from this callback, so keys are written one after another, each
    // after its own server round trip.
    AppContext.me11Controller.adAddPubKey(wpks, new AddPubKeyListener() {

      @Override
      public void result(int state) {
        if (state == 0) {
          AppLogger.info("添加公钥成功");
          // Every filled key index is downloaded per run. After the last one, the finish report
          // with code 371 is sent.
          indexICPKStep++;
          // For example, with three entries filled, steps 0, 1 and 2 each download and write, and
          // the increment to 3 reaches the array length, so the finish report follows. With two
          // filled, slot 2 is null and the report follows after step 1.
          if (indexICPKStep < indexICPKsCrt.length && indexICPKsCrt[indexICPKStep] != null) {
            execParamDld();
          } else {

            execParamDldFinish();
          }
        } else {
          AppLogger.error("添加公钥失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
          // Unlike the other reader failures, this message appends the raw state code rather than
          // its text from errorMessages.
          HandlerUtil.sendMessage(
              handler,
              111,
              getString(R.string.error_call_dev, ":T17")
                  + state);
        }
      }
    });
  }

  /**
   * 下载IC卡参数
   */
  private void execAddIcParam() {
    AppLogger.info("write param:" + indexICParamCrt);
    final byte[] wpcs = b_2.b(indexICParamCrt);
    // Only the first parameter of a run clears the reader's AIDs; later ones add to what the run
    // has already written.
    if (indexICParamFlag == 0) {
      AppContext.me11Controller.adClearAID(new byte[1], new ClearAIDListener() {

        @Override
        public void result(int state) {
          if (state == 0) {
            AppLogger.info("清除aids成功");
            execAddPCSync(wpcs);
            // The flag is set only after a successful clear, so later parameters skip it. A failed
            // clear leaves it 0 and ends the run with code 111.
            indexICParamFlag = 1;
          } else {
            AppLogger.error("清除aids失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
            HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, ":T18")
                + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
          }
        }
      });
    } else {
      execAddPCSync(wpcs);
    }
  }

  /**
   * 下载IC卡参数，添加IC卡参数
   */
  private void execAddPCSync(byte[] wpcs) {
    AppContext.me11Controller.adAddAID(wpcs, new AddAIDListener() {

      @Override
      public void result(int state) {
        if (state == 0) {
          AppLogger.info("添加AID成功");
          // The set shrinks by one on each execParamDld, so the loop ends when every parsed
          // parameter has been requested and written; then the finish report with 381 goes out.
          if (!indexICParams.isEmpty()) {
            execParamDld();// 递归下载
          } else {
            // 下载完毕
            execParamDldFinish();// 通知后台
          }
        } else {
          AppLogger.error("添加AID失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
          HandlerUtil.sendMessage(
              handler,
              111,
              getString(R.string.error_call_dev, ":T19")
                  + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
        }
      }
    });
  }

  /**
   * 通知后台下载情况
   */
  private void execParamDldFinish() {
    // The network exchange runs on a new thread, and only the handler messages it posts touch the
    // UI.
    new Thread() {
      @Override
      public void run() {
        Iso8583Message isoMsg = new Iso8583Message();
        UnionPayBean msgValue = new UnionPayBean();
        isoMsg.setTransactionType(TransactionType.IC_PK_PARAM_FINISH);
        msgValue.setCardAcceptorTerminalId(AppContext.getPosTerminalId());
        msgValue.setCardAcceptorId(AppContext.getMerchantId());
        msgValue.setMsgTypeCode("00");
        msgValue.setBatchNo(AppContext.batchNo);
        if (dnldFlag == 0) {
          msgValue.setNetMngInfoCode("371");// 公钥
        } else {
          msgValue.setNetMngInfoCode("381");// 参数
        }
        isoMsg.setMessageBody(msgValue);
        try {
          byte[] msgBs = MessagePacker.pack(isoMsg, null);
          TransRequest req = new TransRequest();
          req.terminalId = AppContext.getTerminalId();
          req.deviceId = AppContext.getPhoneId();
          req.sessionId = AppContext.getSessionId();
          req.channelKey = AppContext.getChannelKey();
          req.key = AppContext.getLoginKey();
          req.setMsg8583(msgBs);
          // The reply is checked at two levels: res.tag from the transport, then field39 of the
          // parsed ISO 8583 message. Only when both are "00" does the run count as successful
          // (code 120).
          ResponseTransBean res = new TransTask().execute(req);
          AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:"
              + res.tag);
          if ("00".equals(res.tag)) {
            UnionPayBean unionPayBean = ResponseParser.parse(res.isoMessage, null);
            if ("00".equals(unionPayBean.field39)) {
              HandlerUtil.sendMessage(handler, 120);
            } else {
              AppLogger.info("debug-32 keyTest,field39:" + unionPayBean.field39);
              HandlerUtil.sendMessage(handler, 121, "dld,f39:" + unionPayBean.field39);
            }
          } else if ("01".equals(res.tag)
              || "02".equals(res.tag)) {
            AppLogger.error("debug-33 keyTest...");
            HandlerUtil.sendMessage(handler, 121, getString(R.string.error_phone_mac));
          } else {
            AppLogger.error("debug-34 keyTest");
            HandlerUtil.sendMessage(handler, 121, getString(R.string.error_other_code));
          }
        } catch (CommException ce) {
          AppLogger.error("debug-35 keyTest", ce);
          HandlerUtil.sendMessage(handler, -1);
        } catch (MacException me) {
          AppLogger.error("debug-36 keyTest", me);
          // errorCode 1 selects the error_phone_mac toast (-2); any other code selects the
          // error_msg_8583_mac toast (-3).
          if (1 == me.errorCode) {
            HandlerUtil.sendMessage(handler, -2);
          } else {
            HandlerUtil.sendMessage(handler, -3);
          }
        } catch (Exception e) {
          AppLogger.error("debug-37 keyTest", e);
          HandlerUtil.sendMessage(handler, 121, getString(R.string.error_other_code));
        }
      }
    }.start();
  }

  /**
   * 下载IC卡公钥或参数流程
   */
  private void execParamDld() {
    // Each download round trip runs on its own thread and ends by posting one message: 110 moves
    // on to writing, and every other code ends the chain.
    new Thread() {

      @Override
      public void run() {
        Iso8583Message isoMsg = new Iso8583Message();
        UnionPayBean msgValue = new UnionPayBean();
        isoMsg.setTransactionType(TransactionType.IC_PK_PARAM_DOWNLOAD);
        msgValue.setCardAcceptorTerminalId(AppContext.getPosTerminalId());
        msgValue.setCardAcceptorId(AppContext.getMerchantId());
        msgValue.setMsgTypeCode("00");
        msgValue.setBatchNo(AppContext.batchNo);
        if (dnldFlag == 0) {// 下载ic卡公钥
          msgValue.setNetMngInfoCode("370");// 网络管理信息码
          // For keys, the request carries the entry for the current step built by parserIcPk; the
          // step advances only after the reader accepts the key.
          AppLogger.info("currPKindex:" + indexICPKsCrt[indexICPKStep]);
          msgValue.setSwitchingData(indexICPKsCrt[indexICPKStep]);// 交易数据域
        } else {// 下载ic卡配置信息
          msgValue.setNetMngInfoCode("380");
          // first() throws NoSuchElementException on an empty set, so an empty set is reported as
          // message 111 instead.
          if (indexICParams.isEmpty()) {
            HandlerUtil.sendMessage(handler, 111, getString(R.string.error_other_code));
            return;
          }
          // Parameters go out in the TreeSet's ascending String order, and each is removed before
          // its request is sent, so a failed request does not put it back.
          String currParamdIndex = indexICParams.first();
          AppLogger.info("currParamdIndex:" + currParamdIndex);
          msgValue.setSwitchingData(currParamdIndex);
          indexICParams.remove(currParamdIndex);
        }
        isoMsg.setMessageBody(msgValue);
        try {
          byte[] msgBs = MessagePacker.pack(isoMsg, null);
          TransRequest req = new TransRequest();
          req.terminalId = AppContext.getTerminalId();
          req.deviceId = AppContext.getPhoneId();
          req.sessionId = AppContext.getSessionId();
          req.channelKey = AppContext.getChannelKey();
          req.key = AppContext.getLoginKey();
          req.setMsg8583(msgBs);
          ResponseTransBean res = new TransTask().execute(req);
          AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + res.tag);
          if ("00".equals(res.tag)) {
            UnionPayBean unionPayBean = ResponseParser.parse(res.isoMessage, null);
            if ("00".equals(unionPayBean.field39)) {
              // The reply's switching data must start with "31", and the rest is the item to
              // write. For example, the reply "31ABCD" stores "ABCD".
              String returnCode = unionPayBean.getSwitchingData();
              if (returnCode != null) {
                if (dnldFlag == 0) {
                  if (returnCode.startsWith("31")) {
                    // Stored at the current step index so that execAddIcPk writes the key
                    // belonging to the entry just requested.
                    indexICPKCrt[indexICPKStep] = returnCode.substring(2, returnCode.length());
                    HandlerUtil.sendMessage(handler, 110);
                  } else {
                    HandlerUtil.sendMessage(handler, 111, "no pk. curr index:" + indexICPKStep);
                  }
                } else if (returnCode.startsWith("31")) {
                  indexICParamCrt = returnCode.substring(2, returnCode.length());
                  HandlerUtil.sendMessage(handler, 110);
                } else {
                  HandlerUtil.sendMessage(handler, 111, "no pk. curr index:" + indexICPKStep);
                }
              } else {
                HandlerUtil.sendMessage(handler, 111, "no pk.. curr index:" + indexICPKStep);
              }
            } else {
              AppLogger.info("debug-12 keyTest,field39:" + unionPayBean.field39);
              HandlerUtil.sendMessage(handler, 111, "dld,f39:" + unionPayBean.field39);
            }
          } else if ("01".equals(res.tag)
              || "02".equals(res.tag)) {
            AppLogger.error("debug-13 keyTest...");
            HandlerUtil.sendMessage(handler, 111, getString(R.string.error_phone_mac));
          } else {
            AppLogger.error("debug-14 keyTest");
            HandlerUtil.sendMessage(handler, 111, getString(R.string.error_other_code));
          }
        } catch (CommException ce) {
          AppLogger.error("debug-15 keyTest", ce);
          HandlerUtil.sendMessage(handler, -1);
        } catch (MacException me) {
          AppLogger.error("debug-16 keyTest", me);
          if (1 == me.errorCode) {
            HandlerUtil.sendMessage(handler, -2);
          } else {
            HandlerUtil.sendMessage(handler, -3);
          }
        } catch (Exception e) {
          AppLogger.error("debug-17 keyTest", e);
          HandlerUtil.sendMessage(handler, 111, getString(R.string.error_other_code));
        }
      }
    }.start();
  }

  /**
   * 查询IC卡公钥或参数索引
   */
  private void execParamQuery() {
    // Asks the server for the list of items to fetch; the same fixed switching data is sent on
    // every query, including repeated parameter pages.
    new Thread() {

      @Override
      public void run() {
        Iso8583Message isoMsg = new Iso8583Message();
        UnionPayBean msgValue = new UnionPayBean();
        isoMsg.setTransactionType(TransactionType.IC_PK_PARAM_QUERY);
        msgValue.setCardAcceptorTerminalId(AppContext.getPosTerminalId());
        msgValue.setCardAcceptorId(AppContext.getMerchantId());
        msgValue.setMsgTypeCode("00");
        msgValue.setBatchNo(AppContext.batchNo);
        if (dnldFlag == 0) {
          msgValue.setNetMngInfoCode("372");// 公钥
        } else {
          msgValue.setNetMngInfoCode("382");// 参数
        }
        msgValue.setSwitchingData("313030");
        isoMsg.setMessageBody(msgValue);
        try {
          byte[] msgBs = MessagePacker.pack(isoMsg, null);
          TransRequest req = new TransRequest();
          req.terminalId = AppContext.getTerminalId();
          req.deviceId = AppContext.getPhoneId();
          req.sessionId = AppContext.getSessionId();
          req.channelKey = AppContext.getChannelKey();
          req.key = AppContext.getLoginKey();
          req.setMsg8583(msgBs);
          ResponseTransBean res = new TransTask().execute(req);
          AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + res.tag);
          if ("00".equals(res.tag)) {
            UnionPayBean unionPayBean = ResponseParser.parse(res.isoMessage, null);
            if ("00".equals(unionPayBean.field39)) {
              String switchingData = unionPayBean.getSwitchingData();
              if (switchingData != null) {
                // For keys only the prefix "31" is accepted, and one query is enough.
                if (dnldFlag == 0) {
                  if (switchingData.startsWith("31")) {
                    parserIcPk(switchingData);
                    HandlerUtil.sendMessage(handler, 100);
                  } else {
                    HandlerUtil.sendMessage(handler, 101, "no pk.");
                  }
                } else if (switchingData.startsWith("31") || switchingData.startsWith("33")) {
                  parserIcParams(switchingData);
                  HandlerUtil.sendMessage(handler, 100);
                } else if (switchingData.startsWith("32")) {// 还有参数，继续查询
                  parserIcParams(switchingData);
                  HandlerUtil.sendMessage(handler, 199);
                } else {
                  HandlerUtil.sendMessage(handler, 101, "no param.");
                }
              } else {
                // A reply without switching data ends the run with code 101, as does every other
                // failure here; 101 only shows a toast and does not reset state.
                HandlerUtil.sendMessage(handler, 101, "no pk..");
              }
            } else {
              AppLogger.info("debug-2 keyTest,field39:" + unionPayBean.field39);
              HandlerUtil.sendMessage(handler, 101, "f39:" + unionPayBean.field39);
            }
          } else if ("01".equals(res.tag)
              || "02".equals(res.tag)) {
            AppLogger.error("debug-3 keyTest...");
            HandlerUtil.sendMessage(handler, 101, getString(R.string.error_phone_mac));
          } else {
            AppLogger.error("debug-4 keyTest");
            HandlerUtil.sendMessage(handler, 101, getString(R.string.error_other_code));
          }
        } catch (CommException ce) {
          AppLogger.error("debug-5 keyTest", ce);
          HandlerUtil.sendMessage(handler, -1);
        } catch (MacException me) {
          AppLogger.error("debug-6 keyTest", me);
          if (1 == me.errorCode) {
            HandlerUtil.sendMessage(handler, -2);
          } else {
            HandlerUtil.sendMessage(handler, -3);
          }
        } catch (Exception e) {
          AppLogger.error("debug-7 keyTest", e);
          HandlerUtil.sendMessage(handler, 101, getString(R.string.error_other_code));
        }
      }
    }.start();
  }

  /**
   * 下载公钥流程 1.发送流水批次获取公钥succ 2.循环写pk succ 3.清除暂存pk 4.返回结果给服务器
   */
  private void execAddPK() {
    // The mode is set before clearIndexParams and the fetch, so every later step reads dnldFlag 0.
    dnldFlag = 0;
    clearIndexParams();
    // Without a network the run does not start, and the network settings are opened instead.
    if (AppUtils.isNetworkAvailable(this)) {
      try {
        execFetchUserData();
      } catch (Exception e) {
        HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T23"));
      }
    } else {
      AppUtils.showNetworkSettings(this);
    }
  }

  /**
   * 下载终端参数流程
   */
  private void execAddATrem() {
    // Same flow as execAddPK but with dnldFlag 1, so the query, download and finish codes become
    // 382, 380 and 381 and writes use the AID calls.
    dnldFlag = 1;
    clearIndexParams();
    if (AppUtils.isNetworkAvailable(this)) {
      try {
        execFetchUserData();
      } catch (Exception e) {
        HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T24"));
      }
    } else {
      AppUtils.showNetworkSettings(this);
    }

  }

  /**
   * 1.发送流水批次获取公钥succ
   * 
   * 流水和批次号获取完成回调函数
   */
  private void execFetchUserData() {
    // The batch number has to be known before any request, because the query, download and finish
    // messages all copy AppContext.batchNo.
    AppContext.me11Controller.adFetchUserData(new FetchUserDataListener() {

      @Override
      public void result(String data, int state) {
        if (state == 0) {
          // Only the first six characters of the reader's data become the batch number. For
          // example, "0001230045" yields "000123".
          String temp_data = data.substring(0, 6);
          AppContext.batchNo = temp_data;
          // execParamQuery starts its own worker thread, so this thread only moves the call off
          // the reader callback.
          new Thread() {
            @Override
            public void run() {
              // 2.查询公钥或参数
              execParamQuery();
            }
          }.start();

        } else {
          AppLogger.info("流水批次获取失败:" + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));
          HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":T20")
              + AppContext.errorMessages.getMessage(state, ErrorCategory.NL));

        }
      }
    });
  }

  /**
   * 获取设备信息。
   */
  private void getPosDeviceInfo() {
    // Reader details arrive asynchronously; success and failure both go to code 300, which
    // replaces the text in resShow.
    AppContext.me11Controller.adGetPosDetailInfo(new PosDetailInfoListener() {

      @Override
      public void result(POSDetailInfo posDetailInfo, int code) {
        if (code == 0) {
          String msg = getDeviceInfo(posDetailInfo);
          HandlerUtil.sendMessage(handler, 300, msg);
        } else {
          AppLogger.error("getDeviceInfo,:" + AppContext.errorMessages.getMessage(code, ErrorCategory.NL));
          HandlerUtil.sendMessage(handler, 300, getString(R.string.error_call_dev, ":T21")
              + AppContext.errorMessages.getMessage(code, ErrorCategory.NL));
        }
      }
    });
  }

  private void execRemoteUpdate() {
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.main_head_back:// 返回
      // Leaving through the header button resets AppContext.entryMode to MERCHANT; the hardware
      // back key in onKeyDown finishes without doing so.
      AppContext.entryMode = EntryMode.MERCHANT;
      finish();
      break;
    case R.id.add_pk_btn:// 添加公钥
      execAddPK();
      break;
    case R.id.add_aid_btn:// 添加参数
      execAddATrem();
      break;
    case R.id.remote_update_btn:// 固件升级
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Are you sure?");
      // Only the positive button starts the update. updateFlag is raised first so the back key is
      // blocked, and an exception lowers it again and reports code 202.
      builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
          try {
            updateFlag = true;
            execRemoteUpdate();
          } catch (Exception re) {
            updateFlag = false;
            HandlerUtil.sendMessage(handler, 202, getString(R.string.error_call_dev, ":T25"));
          }
        }
      });
      builder.create();
      builder.show();

      break;
    case R.id.read_version_btn:// 读取设备信息
      try {
        // Errors thrown while starting the request appear in resShow through code 300, the same
        // path as callback failures.
        getPosDeviceInfo();
      } catch (Exception e) {
        AppLogger.error("KeyTest ,e:", e);
        HandlerUtil.sendMessage(handler, 300, getString(R.string.error_call_dev, ":T26"));
      }
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.key_test_layout);
    TextView text = (TextView) findViewById(R.id.main_head_title);
    text.setText("KEY TEST");
    resShow = (TextView) findViewById(R.id.result_show_01);
    resShow.setMovementMethod(ScrollingMovementMethod.getInstance());

    dnldPrgsText = (TextView) findViewById(R.id.dnld_prgs_text);
    dnldPrgsbar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
    dnldPrgsText.setText("0%");
    // The screen still opens when no reader is connected; a toast is the only warning.
    if (!AppContext.deviceConnected) {
      AppUtils.showToast(this, getString(R.string.device_out));
    }
    findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
    findViewById(R.id.main_head_back).setOnClickListener(this);
    findViewById(R.id.add_pk_btn).setOnClickListener(this);
    findViewById(R.id.add_aid_btn).setOnClickListener(this);
    findViewById(R.id.remote_update_btn).setOnClickListener(this);
    findViewById(R.id.read_version_btn).setOnClickListener(this);
    findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    handler = null;
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Returning true marks the key as handled.
    boolean rt = true;
    switch (keyCode) {
    // Key codes 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN and are consumed
    // with no action. Code 4 is KEYCODE_BACK, which finishes the screen unless a firmware update
    // is running.
    case 25:
    case 24:
      break;
    case 4:
      if (updateFlag) {
        AppUtils.showToast(this, getString(R.string.waiting));
      } else {
        finish();
      }
      break;
    default:
      rt = super.onKeyDown(keyCode, event);
    }
    return rt;
  }
}
