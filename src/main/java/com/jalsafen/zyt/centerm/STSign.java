/*
 * Captures a cardholder's handwritten signature for a card payment, compresses it to JBIG and
 * uploads it to the server inside an ISO 8583 signature message. The launch intent's signFlag
 * picks the path: flags 2 (the default) and 1 wait for the user to sign and confirm, while flag 0
 * at once resends field 55 and signature data saved earlier under preference keys built from the
 * retrieval reference number. Encoding and network work run on background threads, and the MACs
 * needed while packing and parsing come from calculateMac, which blocks until an external
 * controller answers. Results return as handler messages on the UI thread, which clears or keeps
 * the saved data and shows a dialog leading to the consume or order screen.
 */
package com.jalsafen.zyt.centerm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Implements MacProvider so MessagePacker.pack and ResponseParser.parse, which both receive this
 * activity, can obtain MACs through calculateMac.
 */
public class STSign extends Activity implements View.OnClickListener, MacProvider {
    private String retrievalReferenceNumber;
    private int signFlag;                    //2是消费签名标志,0是补传的标志,1是冲正(拒绝)标志.
    private ElecSign signCanvas;
    /**
     * Contents of the JBIG file written by convertSignature; flag 0 never encodes a signature, so
     * it stays null on that path.
     */
    private byte[] signBytes;
    private String filesDir;
    private String signBmpPath;            //bmp文件路径
    private String jbgPath;                //jbg文件路径
    private String signatureBmpPath;    //待转换bmp路径
    private Order orderInfo;
    private String field55ForSign;        //消费成功后返回的f55
    private String mac;
    /**
     * Written by the controller callback thread and read by the polling loop in mac(), so both
     * fields are volatile.
     */
    private volatile String receivedMac;
    private volatile boolean macFailed;

    public STSign() {
        signCanvas = null;
        // Matches the default used when the intent carries no signFlag extra.
        signFlag = 2;
        orderInfo = null;
        mac = null;
        receivedMac = null;
    }

    /**
     * The JBIG file is deleted on every call. Saved keys are removed only on success, so after a
     * failure a flag 0 resend can still read them.
     */
    private void clearLocalSignData(boolean clearKeys) {
        File signJbgFile = new File(jbgPath);
        if (signJbgFile.exists()) {
            signJbgFile.delete();
        }
        if (clearKeys) {
            AppLogger.info("del sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
            AppContext.removePreference(this, "sign_f55_" + retrievalReferenceNumber);
            AppLogger.info("del sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
            AppContext.removePreference(this, "sign_pic_" + retrievalReferenceNumber);
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
        // All three work files live in the app's private files directory and are overwritten on
        // each signing attempt.
        filesDir = getApplicationContext().getFilesDir() + "/";
        signBmpPath = filesDir + "sign.bmp";
        jbgPath = filesDir + "test.jbg";
        signatureBmpPath = filesDir + "signature.bmp";
        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        signFlag = intent.getIntExtra("signFlag", 2);
        field55ForSign = intent.getStringExtra("field55ForSign");
        // An empty or missing extra falls back to the field 55 kept globally from the last
        // purchase.
        if (TextUtils.isEmpty(field55ForSign)) {
            field55ForSign = AppContext.field55;
        }
        // sendSignTransaction reads pan, amount, batch and trace from AppContext, so the stored
        // order is copied there first. Its order number also replaces the reference number, so the
        // preference keys are built from it.
        if (signFlag == 0 || signFlag == 1) {
            orderInfo = (Order) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.pan = orderInfo.realCardNo;
            AppContext.amountText = orderInfo.amount;
            AppContext.amount = AppUtils.formatAmount(orderInfo.amount);
            retrievalReferenceNumber = orderInfo.orderNo;
            AppContext.batchNo = orderInfo.batchNo;
            AppContext.traceNo = orderInfo.traceNo;
            ((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
        }
        // A resend needs no drawing, so it starts at once and returns before any unique code is
        // put on the canvas.
        if (signFlag == 0) {
            AppUtils.showProgress(this);
            new Thread() {
                public void run() {
                    sendSignTransaction();
                }
            }.start();
            return;
        }
        String s;
        // For flags 0 and 1 the source is MMdd from a yyyy-MM-dd order time, since substring(5,
        // 10) gives MM-dd and the dashes are removed, followed by the order number.
        if (signFlag != 0 && signFlag != 1)
            s = getIntent().getStringExtra("uniqueSrc");
        else
            s = (new StringBuilder(String.valueOf(orderInfo.orderTime.substring(5, 10).replace("-", "")))).append(orderInfo.orderNo).toString();
        // The source must give at least 8 bytes (16 hex digits), or arraycopy throws. Bytes 0-3
        // are XORed with bytes 4-7: 01 02 03 04 against 10 20 30 40 gives 11 22 33 44, an 8-digit
        // code shown on the canvas.
        byte uniqueBytes[] = HexUtil.hexToBytes(s);
        byte firstHalf[] = new byte[4];
        byte secondHalf[] = new byte[4];
        System.arraycopy(uniqueBytes, 0, firstHalf, 0, 4);
        System.arraycopy(uniqueBytes, 4, secondHalf, 0, 4);
        s = HexUtil.bytesToHex(HexUtil.xor(firstHalf, secondHalf, 4));
        signCanvas.setUniqueCode(s);
        return;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK, and 200 is the request code used in startSign when no device is
        // connected, so signing is retried with all its checks once the search screen returns
        // successfully.
        if (resultCode == -1 && requestCode == 200) {
            startSign();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void onClick(View v) {
        switch (v.getId()) {
            // 清空全部
            case R.id.clear:
                signCanvas.clear();
                break;
            // 确认签名
            case R.id.sign_sure:
                startSign();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_layout);
        initViews();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == 25 || keyCode == 24) {
            //消除音量键
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Saved or rejected orders go straight back to the order list. For a fresh purchase
            // the user must first confirm in the reversal dialog.
            if (signFlag == 0 || signFlag == 1) {
                startActivity(new Intent(this, OrderScreen.class));
                finish();
            } else {
                showReversalDialog();
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }


    protected void onPause() {
        AppUtils.dismissProgress();
        super.onPause();
    }


    /**
     * Not cancelable; both buttons finish this activity and open either the consume screen or the
     * order list. The canvas is re-enabled before the dialog appears.
     */
    private void showResultDialog(String message) {
        AppUtils.dismissProgress();
        signCanvas.setEnabled(true);
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv)).setText(message);
        (new android.app.AlertDialog.Builder(this)).setCustomTitle(view).setCancelable(false).setPositiveButton(R.string.consume_next, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(STSign.this, ConsumeScreen.class));
                STSign.this.finish();
            }
        }).setNegativeButton(R.string.refresh_order_list, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(STSign.this, OrderScreen.class));
                STSign.this.finish();
            }
        }).create().show();
    }

    private void showReversalDialog() {
        View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_content, null);
        ((TextView) view.findViewById(R.id.dialog_content_tv)).setText(R.string.reversale_tips);
        (new android.app.AlertDialog.Builder(this)).setCustomTitle(view).setPositiveButton(R.string.btn_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(STSign.this, OrderScreen.class));
                STSign.this.finish();
            }
        }).setNegativeButton(R.string.resume_sign, new android.content.DialogInterface.OnClickListener() {
            // Dismissing keeps the user on this screen with the drawn signature intact.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Checks run in order: something drawn, drawing valid, network up, device connected. The
     * encode-and-send work runs off the UI thread because calculateMac blocks while polling.
     */
    private void startSign() {
        if (!signCanvas.isSigned()) {
            AppUtils.showMessage(this, getString(R.string.sign_tips));
            return;
        }
        if (!signCanvas.isSignValid()) {
            AppUtils.showMessage(this, getString(R.string.resign_tips));
            return;
        }
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNetworkSettings(this);
            return;
        }
        if (AppUtils.isDeviceConnected(DeviceType.C821)) {
            AppUtils.showProgress(this);
            (new Thread() {
                public void run() {
                    try {
                        convertSignature();
                    } catch (Exception e) {
                        AppLogger.error("sign err:", e);
                        // Code -2 only shows a toast and keeps the screen open, so the user can
                        // sign again.
                        HandlerUtil.sendMessage(handler, -2, getString(R.string.sign_failed, "F6"));
                    }
                    return;
                }

            }).start();
        } else {
            Intent open_blue = new Intent(this, BtSearchCenterm.class);
            open_blue.putExtra("REQUEST_CODE", 200);
            startActivityForResult(open_blue, 200);
        }

    }


    /**
     * Builds the signature message in one of three ways chosen by signFlag, packs it with MACs
     * from this activity, and posts it with SignPicTask. Every outcome is reported to the handler
     * as what = 1 (success) or -1 (failure with text); this runs on a worker thread.
     */
    private void sendSignTransaction() {
        try {
            Iso8583Message iso8583Message = new Iso8583Message();
            UnionPayBean bean = new UnionPayBean();
            iso8583Message.setTransactionType(TransactionType.SIGNATURE);
            bean.setPan(AppContext.pan);
            bean.setAmount(AppContext.amount);
            bean.setRetrievalReferenceNumber(retrievalReferenceNumber);
            bean.setBatchNo(AppContext.batchNo);
            bean.setSystemsTraceAuditNumber(AppContext.traceNo);
            bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
            bean.setCardAcceptorId(AppContext.getMerchantId());
            // Field 55 is saved and sent only for IC cards. The signature hex is saved before
            // sending so a failed upload can be resent later with flag 0.
            if (signFlag == 2) {
                if ("IC_CARD".equals(AppContext.cardType)) {
                    AppLogger.info("save sign-f55 data to local, key:sign_f55_" + retrievalReferenceNumber);
                    AppContext.savePreference(this, "sign_f55_" + retrievalReferenceNumber, field55ForSign);
                    AppLogger.info("save sign-f55 data to local, length:" + (field55ForSign == null ? 0 : field55ForSign.length()));
                    bean.setICSystemRelated(field55ForSign);
                }
                AppLogger.info("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                String signPic = HexUtil.bytesToHex(signBytes);
                AppLogger.info((new StringBuilder("debug- sign size:")).append(signPic.length()).toString());
                // Hex doubles the size, so the limit of 3000 characters allows at most 1500 bytes
                // of JBIG data; larger signatures fail before anything is saved.
                if (signPic.length() > 3000) {
                    HandlerUtil.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.savePreference(this, "sign_pic_" + retrievalReferenceNumber, signPic);
                AppLogger.info("save sign-pic data to local, length:" + signPic.length());
                bean.setSwitchingData(signPic);

            } else if (signFlag == 1) {
                String signPic = HexUtil.bytesToHex(signBytes);
                AppLogger.info((new StringBuilder("debug- sign size:")).append(signPic.length()).toString());
                if (signPic.length() > 3000) {
                    HandlerUtil.sendMessage(handler, -1, getString(R.string.sign_tips_data_too_long));
                    return;
                }
                AppContext.savePreference(this, "sign_pic_" + retrievalReferenceNumber, signPic);
                AppLogger.info("save sign-pic data to local, key:sign_pic_" + retrievalReferenceNumber);
                AppLogger.info("save sign-pic data to local, length:" + signPic.length());
                bean.setSwitchingData(signPic);
            } else if (signFlag == 0) {
                AppLogger.info("read sign-f55 data from local, key:sign_f55_" + retrievalReferenceNumber);
                field55ForSign = AppContext.readPreference(this, "sign_f55_" + retrievalReferenceNumber);
                AppLogger.info("read sign-f55 data from local, length:" + (field55ForSign == null ? 0 : field55ForSign.length()));
                bean.setICSystemRelated(field55ForSign);
                AppLogger.info("read sign-pic data from local, key:sign_pic_" + retrievalReferenceNumber);
                String iso8583Sign = AppContext.readPreference(this, "sign_pic_" + retrievalReferenceNumber);
                AppLogger.info("read sign-pic data from local, length:" + (iso8583Sign == null ? 0 : iso8583Sign.length()));
                bean.setSwitchingData(iso8583Sign);
            }
            bean.setMsgTypeCode("22");
            iso8583Message.setBean(bean);
            // Packing calls calculateMac, so it can block for up to about 20 seconds or throw.
            byte iso8583_packet_Buf[] = MessagePacker.pack(iso8583Message, this);
            SignPicRequest signPicRequest = new SignPicRequest();
            signPicRequest.account = AppContext.getAccount();
            signPicRequest.deviceId = AppContext.getPhoneId();
            signPicRequest.appVersion = AppContext.getAppVersion();
            signPicRequest.sessionId = AppContext.getSessionId();
            signPicRequest.key = AppContext.getLoginKey();
            // Saved and rejected orders pass a fixed value here instead of
            // AppContext.purchaseTime.
            if (signFlag == 0 || signFlag == 1)
                signPicRequest.setSignPic(iso8583_packet_Buf, "3000");
            else
                signPicRequest.setSignPic(iso8583_packet_Buf, String.valueOf(AppContext.purchaseTime));
            AppLogger.info((new StringBuilder("current-purchase-time:")).append(AppContext.purchaseTime).toString());
            ResponseSignPicBean signPicBean = (new SignPicTask()).execute(signPicRequest);
            AppLogger.info((new StringBuilder("debug- send")).append(signPicBean.tag).toString());
            // Tag 00 means the server returned an ISO reply, whose field 39 must also be 00 for
            // success; other codes become F67#code. Tags 01 and 02 map to the phone MAC error, and
            // any other tag to F68#tag.
            if ("00".equals(signPicBean.tag)) {
                UnionPayBean unionPayBean = ResponseParser.parse(signPicBean.isoMessage, this);
                AppLogger.info((new StringBuilder("debug- send2")).append(unionPayBean.responseMessage).toString());
                if ("00".equals(unionPayBean.getResponseCode()))
                    HandlerUtil.sendEmptyMessage(handler, 1);
                else
                    HandlerUtil.sendMessage(handler, -1,
                            (new StringBuilder("F67#")).append(unionPayBean.getResponseCode()).toString());
            } else if ("01".equals(signPicBean.tag) || "02".equals(signPicBean.tag))
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            else
                HandlerUtil.sendMessage(handler, -1,
                        (new StringBuilder("F68#")).append(signPicBean.tag).toString());
        } catch (MacException e) {
            // Code 1 and all other codes map to two different error strings.
            if (1 == e.code)
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
            else
                HandlerUtil.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
        } catch (CommException e) {
            HandlerUtil.sendMessage(handler, -1, getString(R.string.error_net));
        } catch (Exception e) {
            AppLogger.error("fatal err:", e);
            // When the controller callback has already reported F69, the loop's
            // IllegalStateException lands here, and this flag stops a second F70 failure message.
            if (!macFailed)
                HandlerUtil.sendMessage(handler, -1, "F70");
        }
    }

    /**
     * Pipeline: scale the canvas bitmap, turn it into a pixel matrix, write sign.bmp, decode it
     * back, re-encode it to signature.bmp, then convert that to test.jbg. A zero result from
     * bmp2jbg counts as success.
     */
    public void convertSignature() throws Exception {
        Bitmap bitmap = BitmapUtil.scaleBitmap(signCanvas.getSignBitmap(true));
        byte[][] pixels = BitmapCodec.toPixels(bitmap);
        // The scaled bitmap is no longer needed once its pixels are copied into the matrix.
        bitmap.recycle();
        BitmapCodec.writeBmp(pixels, signBmpPath);
        Bitmap resultBitmap = BitmapFactory.decodeFile(signBmpPath);
        // The conditions short-circuit, so a null decode skips encoding and a failed encode skips
        // the JBIG step; each case shows the same F6 toast.
        if (resultBitmap != null && new BmpEncoder().encode(resultBitmap, signatureBmpPath)
                && JbigTools.bmp2jbg(signatureBmpPath, jbgPath) == 0) {
            signBytes = AppUtils.readFile(jbgPath);
            sendSignTransaction();
        } else {
            HandlerUtil.sendMessage(handler, -2, getString(R.string.sign_failed, "F6"));
        }
    }

    /**
     * Starts an asynchronous request on the controller held in AppContext and then blocks the
     * calling thread, polling every 200 ms until the callback supplies a new value or reports
     * failure.
     */
    private String mac(String respCode) {
        int retryCount = 0;
        byte[] decrypt_buf;
        decrypt_buf = com.centerm.mpos.b.d.a(respCode);
        // Reset before each request so a failure from an earlier call does not end this wait.
        macFailed = false;
        AppContext.c821Controller.d(0, decrypt_buf, new com.centerm.c.b_2() {

            @Override
            public void a(int errorCode, String errorMsg) {
                AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
                // The failure text F69#code is sent from here, and the flag makes the polling loop
                // throw so packing or parsing stops.
                macFailed = true;
                HandlerUtil.sendMessage(handler, -1, "F69#" + errorCode);
            }

            @Override
            public void a(byte[] decrypt_buf) {
                try {
                    // US-ASCII is a charset every Java platform must support, so this exception is
                    // not raised in practice.
                    STSign.this.receivedMac = new String(decrypt_buf, "US-ASCII");
                } catch (UnsupportedEncodingException e) {
                    ;
                }
                AppLogger.info("get mac:" + STSign.this.receivedMac);
            }

        });

        // 轮询等待设备回调返回新的mac
        while (retryCount <= 100) {
            try {
                Thread.sleep(200);
                if (macFailed) {
                    throw new IllegalStateException("F69");
                }
                AppLogger.info("sleep oldMac" + receivedMac + ",mac:" + mac);
                // A value is accepted only when it differs from the previous mac, so a result left
                // over from an earlier call is not reused. If nothing new arrives, F69 is thrown.
                if (receivedMac == null || receivedMac.equals(mac)) {
                    retryCount++;
                    continue;
                }
                mac = receivedMac;
            } catch (InterruptedException e) {
                continue;
            }
            break;
        }
        if (retryCount > 100) throw new IllegalStateException("F69");

        AppLogger.info((new StringBuilder("generate mac: ")).append(mac).toString());
        return mac;
    }

    @Override
    public String calculateMac(String macSource) {
        return mac(macSource);
    }

    /**
     * The handler is dropped so it no longer references this activity; memory collection is also
     * requested.
     */
    public void finish() {
        System.gc();
        handler = null;
        super.finish();
    }

    /**
     * Created while the activity is built on the main thread, so these messages are handled on the
     * UI thread. What -1 is a failure with text, 1 is success, and -2 shows a toast only.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String resultMsg;
            AppUtils.dismissProgress();
            AppContext.refreshOrderList = true;
            switch (msg.what) {
                case -1:
                    // Keeps the saved field 55 and signature so the order can be resent later, but
                    // removes the JBIG work file.
                    clearLocalSignData(false);
                    resultMsg = msg.obj == null ? "" : (String) msg.obj;
                    showResultDialog(getString(R.string.sign_failed, new Object[]{resultMsg}));
                    break;
                case 1:
                    // Success removes the saved data for this reference number and sets a global
                    // flag that other screens can read.
                    clearLocalSignData(true);
                    AppContext.signSucceeded = true;
                    showResultDialog(getString(R.string.sign_success));
                    break;
                case -2:
                    AppUtils.showMessage(STSign.this, msg.obj == null ? getString(R.string.plz_sign) : (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };


}
