/*
 * Captures a handwritten signature, turns it into a JBIG image and sends it inside an ISO 8583
 * signature message through SignPicTask, then shows the outcome. The intent's signFlag picks the
 * mode: 2 signs the current purchase, 1 signs an existing Order, and 0 resends a stored signature
 * without drawing. Image work and sending run on worker threads, and results come back to the UI
 * through uiHandler as codes 1, -1 and -2. The activity is passed to MessagePacker.pack as its
 * MacProvider, and computeMac blocks its thread while polling, so it must stay off the main
 * thread.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;

public class NLSign extends Activity implements View.OnClickListener, MacProvider {
    private ElecSign signView = null;
    // 0、1 为已有订单签名，2 为当前消费签名
    private int signFlag = 2;
    private String signBmpPath, signJbgPath, signatureBmpPath, filesDirPath;

    private String retrievalReferenceNumber, icCardData;
    /**
     * JBIG bytes read from signJbgPath by processSignatureImage; sendSignTransaction hex-encodes
     * them for modes 1 and 2.
     */
    private byte[] signData;
    private Order orderInfo = null;
    /**
     * Last MAC returned by computeMac; it is kept across calls and is only logged otherwise.
     */
    private String mac = null;
    /**
     * Volatile because the device listener writes these on its own thread while computeMac reads
     * them in its polling loop.
     */
    private volatile String pendingMac = null;
    private volatile String macError = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_layout);
        initViews();
    }

    @Override
    protected void onPause() {
        AppUtils.dismissProgress();
        super.onPause();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        signView = (ElecSign) findViewById(R.id.es_canvas_02);

        // All three paths use fixed names, so each new signature overwrites the previous files.
        filesDirPath = getApplicationContext().getFilesDir() + "/";
        signBmpPath = filesDirPath + "sign.bmp";
        signJbgPath = filesDirPath + "test.jbg";
        signatureBmpPath = filesDirPath + "signature.bmp";

        Intent prevIntent = getIntent();
        retrievalReferenceNumber = prevIntent.getStringExtra("retrievalReferenceNumber");
        signFlag = prevIntent.getIntExtra("signFlag", 2);
        // For an existing order, its values overwrite the AppContext globals that
        // sendSignTransaction reads. The order number replaces the intent's reference number, so
        // the preference keys match the ones saved when that order was first signed.
        if (signFlag == 0 || signFlag == 1) {
            orderInfo = (Order) prevIntent.getSerializableExtra("toSignOrderInfo");
            AppContext.pan = orderInfo.realCardNo;
            AppContext.amountText = orderInfo.amount;
            AppContext.amount = AppUtils.toAmount(orderInfo.amount);
            retrievalReferenceNumber = orderInfo.orderNo;
            AppContext.batchNo = orderInfo.batchNo;
            AppContext.traceNo = orderInfo.traceNo;
            ((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
        }
        // Mode 0 starts sending at once with no drawing; the other modes only prepare the sign
        // code and wait for the user.
        if (signFlag == 0) {
            AppUtils.showProgress(this);
            new Thread() {
                @Override
                public void run() {
                    sendSignTransaction();
                };
            }.start();
        } else {
            byte[] seedBytes = null;
            if (signFlag == 0 || signFlag == 1) {
                String tradeTime = orderInfo.orderTime;
                // Characters 5 to 9 of orderTime, with dashes removed, are prefixed to the order
                // number, and the whole string is parsed as hex.
                seedBytes = HexUtil.hexToBytes(new StringBuilder(tradeTime.substring(5, 10).replace("-", "")).append(
                        orderInfo.orderNo).toString());
            } else {
                String strSeed = getIntent().getStringExtra("uniqueSrc");
                seedBytes = HexUtil.hexToBytes(strSeed);
            }
            // The sign code is the hex of the first four seed bytes XORed with the next four. For
            // example, seed 01 02 03 04 10 20 30 40 gives bytes 11 22 33 44. A seed shorter than 8
            // bytes makes arraycopy throw.
            byte[] leableSeedBytes = new byte[4];
            byte[] keyBytes = new byte[4];
            System.arraycopy(seedBytes, 0, leableSeedBytes, 0, 4);
            System.arraycopy(seedBytes, 4, keyBytes, 0, 4);
            String key = HexUtil.bytesToHex(HexUtil.xor(leableSeedBytes, keyBytes, 4));
            signView.setSignCode(key);
        }
    }

    /**
     * Runs on the main thread. Each message, including the -2 toast, dismisses the progress dialog
     * and sets tradeFinished before the code is handled.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUtils.dismissProgress();
            AppContext.tradeFinished = true;
            switch (msg.what) {

                // Failure keeps the stored f55 and picture preferences so mode 0 can resend them
                // later; only the JBIG file is removed.
                case -1:
                    clearSignCache(false);
                    String _info = msg.obj == null ? "" : (String) msg.obj;
                    showResultDialog(getString(R.string.sign_failed, _info));
                    break;

                // Success clears the stored data too, so the same reference number is not resent.
                case 1:
                    clearSignCache(true);
                    AppContext.signSucceeded = true;
                    showResultDialog(getString(R.string.sign_success));
                    break;

                case -2:
                    // A null obj falls back to the generic "please sign" text.
                    AppUtils.showToast(NLSign.this, msg.obj == null ? getString(R.string.plz_sign) : (String) msg.obj);
                    break;
            }
        };
    };

    /**
     * The JBIG file is deleted in every case. The preference keys are built from
     * retrievalReferenceNumber, so they must match the ones used when saving.
     */
    private void clearSignCache(boolean _all) {
        File sigJbgFile = new File(signJbgPath);
        if (sigJbgFile.exists()) {
            sigJbgFile.delete();
        }
        if (_all) {
            String signKey = "sign_f55_" + retrievalReferenceNumber;
            AppLogger.info("del " + "sign-f55 data from local" + ", key:" + signKey);
            AppContext.removePreference(this, signKey);
            String signPicKey = "sign_pic_" + retrievalReferenceNumber;
            AppLogger.info("del " + "sign-pic data from local" + ", key:" + signPicKey);
            AppContext.removePreference(this, signPicKey);
        }
    }

    // 现场签名
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.clear:
                signView.clear();
                break;

            case R.id.sign_sure:
                onSignSubmit();
                break;

            default:
                break;
        }
    }

    /**
     * Both buttons finish this activity after opening the next screen. The dialog cannot be
     * cancelled, so the user must pick one.
     */
    private void showResultDialog(String info) {
        AppUtils.dismissProgress();
        signView.setEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_content, null);
        TextView tvContent = (TextView) view.findViewById(R.id.dialog_content_tv);
        tvContent.setText(info);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog resultDialog = builder.setCustomTitle(view).setCancelable(false)
                .setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(NLSign.this, ConsumeScreen.class));
                        NLSign.this.finish();
                    }
                }).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(NLSign.this, OrderScreen.class));
                        NLSign.this.finish();
                    }
                }).create();
        resultDialog.show();
    }

    /**
     * Shown on Back during a current-purchase signature. OK leaves for the order list, while the
     * other button only closes the dialog so signing can continue.
     */
    private void showReversalDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_content, null);
        TextView tvContent = (TextView) view.findViewById(R.id.dialog_content_tv);
        tvContent.setText(R.string.reversale_tips);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog resultDialog = builder.setCustomTitle(view).setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(NLSign.this, OrderScreen.class));
                        NLSign.this.finish();
                    }
                }).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        resultDialog.show();
    }

    /**
     * An empty or invalid drawing stops here with a toast. Without a network the shared network
     * error is shown.
     */
    private void onSignSubmit() {
        if (!signView.hasSignature()) {
            AppUtils.showToast(this, getString(R.string.sign_tips));

        } else if (!signView.isSignatureValid()) {
            AppUtils.showToast(this, getString(R.string.resign_tips));

        } else {
            if (AppUtils.isNetworkAvailable(this)) {
                // On ME30 the image is processed and sent on a worker thread. A failure during
                // image conversion becomes a toast, and the user can sign again.
                if (AppUtils.isDeviceType(DeviceType.ME30)) {
                    AppUtils.showProgress(NLSign.this);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                processSignatureImage();
                            } catch (Exception e) {
                                AppLogger.error("sign err:", e);
                                // -2 shows the message text passed here as a toast.
                                HandlerUtil.sendMessage(uiHandler, -2, getString(R.string.sign_failed, "F6"));
                            }
                        };
                    }.start();
                } else {
                    // Other devices first open BtSearchNewLand with request 200; onActivityResult
                    // reruns this method when that screen returns RESULT_OK.
                    Intent intent = new Intent(this, BtSearchNewLand.class);
                    intent.putExtra("REQUEST_CODE", 200);
                    startActivityForResult(intent, 200);
                }
            } else {
                AppUtils.showNetworkError(NLSign.this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result or request code is ignored, leaving the user on the signature screen.
        if (resultCode == RESULT_OK && requestCode == 200) {
            onSignSubmit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发送签名交易 1- 参数 2- 报文 3- 请求
     */
    private void sendSignTransaction() {
        try {
            // Runs on a worker thread. Every outcome, including exceptions, is posted to uiHandler
            // instead of being returned.
            Iso8583Message rawMsg8583 = new Iso8583Message();
            /* 1- 参数 */
            UnionPayBean beanF = new UnionPayBean();
            rawMsg8583.setTransactionType(TransactionType.SIGNATURE);
            // 卡号
            beanF.setPan(AppContext.pan);
            // 消费金额
            beanF.setAmount(AppContext.amount);
            // 原消费交易的检索参考号
            beanF.setRetrievalReferenceNumber(retrievalReferenceNumber);
            // 批次号
            beanF.setBatchNo(AppContext.batchNo);
            // 平台流水号
            beanF.setSystemsTraceAuditNumber(AppContext.traceNo);
            // 终端号
            beanF.setCardAcceptorTerminalId(AppContext.getTerminalId());
            // 商户号
            beanF.setCardAcceptorId(AppContext.getMerchantId());

            // Mode 2 saves the IC data (card type "IC_CARD" only) and the picture under keys
            // derived from retrievalReferenceNumber before sending, so mode 0 can resend them.
            if (signFlag == 2) {
                if ("IC_CARD".equals(AppContext.cardType)) {
                    String signKey = "sign_f55_" + retrievalReferenceNumber;
                    AppLogger.info("save sign-f55 data to local" + ", key:" + signKey);
                    AppContext.putPreference(this, signKey, icCardData);
                    beanF.setICSystemRelated(icCardData);
                }

                String saveKey = "sign_pic_" + retrievalReferenceNumber;
                AppLogger.info("save sign-pic data to local" + ", key:" + saveKey);
                String saveValue = HexUtil.bytesToHex(signData);
                // The 3000-character limit on the hex string equals 1500 bytes of JBIG data. A
                // larger signature fails with a message and nothing is saved or sent.
                AppLogger.info("debug- sign size:" + saveValue.length());

                // 验证签名大小
                if (saveValue.length() > 3000) {
                    HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.sign_tips_data_too_long));
                    return;
                } else {
                    AppContext.putPreference(this, saveKey, saveValue);
                    beanF.setSwitchingData(saveValue);
                }

            } else if (signFlag == 1) {
                // Mode 1 stores and sends only the picture, with no IC data.
                String saveValue = HexUtil.bytesToHex(signData);
                // 验证签名大小
                if (saveValue.length() > 3000) {
                    HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.sign_tips_data_too_long));
                    return;
                } else {
                    String saveKey = "sign_pic_" + retrievalReferenceNumber;
                    AppContext.putPreference(this, saveKey, saveValue);
                    AppLogger.info("save sign-pic data to local" + ", key:" + saveKey);
                    beanF.setSwitchingData(saveValue);
                }

            } else if (signFlag == 0) {
                // Mode 0 rebuilds the request purely from the preferences saved by an earlier mode
                // 1 or 2 attempt for this reference number.
                String signKey = "sign_f55_" + retrievalReferenceNumber;
                AppLogger.info("read sign-f55 data from local" + ", key:" + signKey);
                icCardData = AppContext.getPreference(this, signKey);
                beanF.setICSystemRelated(icCardData);

                String signPicKey = "sign_pic_" + retrievalReferenceNumber;
                AppLogger.info("read sign-pic data from local" + ", key:" + signPicKey);
                String signPic = AppContext.getPreference(this, signPicKey);
                beanF.setSwitchingData(signPic);
            }
            beanF.setMsgTypeCode("22");
            rawMsg8583.setBean(beanF);

            // This activity is passed as the MacProvider, so packing can block in computeMac; its
            // errors reach the catch blocks below.
            byte[] packedTxnMsg = MessagePacker.pack(rawMsg8583, this);

            SignPicRequest req = new SignPicRequest();
            req.loginName = AppContext.getLoginName();
            req.deviceId = AppContext.getPhoneId();
            req.clientVersion = AppContext.getClientVersion();
            req.sessionId = AppContext.getSessionId();
            req.key = AppContext.getLoginKey();
            // Existing-order signatures pass the fixed value "3000", while a current purchase
            // passes AppContext.purchaseTime.
            if (signFlag == 0 || signFlag == 1) {
                req.setSignPic(packedTxnMsg, "3000");
            } else {
                req.setSignPic(packedTxnMsg, String.valueOf(AppContext.purchaseTime));
            }
            AppLogger.info("current-purchase-time:" + AppContext.purchaseTime);

            // 发送请求
            ResponseSignPicBean response = new SignPicTask().execute(req);

            // 处理响应
            if ("00".equals(response.tag)) {
                // 解析收单返回报文
                UnionPayBean responseBeanF = ResponseParser.parse(response.isoMessage, this);
                // 返回码解析
                if ("00".equals(responseBeanF.getResponseCode())) {
                    // Success requires both the transport tag and the parsed ISO response code to
                    // be "00".
                    HandlerUtil.sendMessage(uiHandler, 1);
                } else {
                    // The prefix is followed by the ISO response code, for example D66#51 for code
                    // 51.
                    HandlerUtil.sendMessage(uiHandler, -1, "D66#" + responseBeanF.getResponseCode());
                }
            } else if ("01".equals(response.tag)
                    || "02".equals(response.tag)) {
                // Tags "01" and "02" both map to the phone MAC error text.
                HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_phone_mac));
            } else {
                // Any other tag is shown after the D67# prefix.
                HandlerUtil.sendMessage(uiHandler, -1, "D67#" + response.tag);
            }
        } catch (MacException e) {
            // Code 1 maps to the phone MAC error; every other MacException code maps to the 8583
            // MAC error.
            if (1 == e.code) {
                HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_phone_mac));
            } else {
                HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_msg_8583_mac));
            }

        } catch (CommException e) {
            HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_net));

        } catch (Exception e) {
            AppLogger.error("fatal err:", e);
            // When computeMac failed through a device error, its recorded macError text is shown;
            // otherwise D68.
            HandlerUtil.sendMessage(uiHandler, -1, macError != null ? macError : "D68");
        }

    }

    /**
     * Blocks the calling thread while the terminal computes the MAC asynchronously. It returns the
     * MAC on success and throws IllegalStateException on a device error or timeout.
     */
    @Override
    public String computeMac(String source) {
        // A device error is recorded and ends the wait below.
        pendingMac = null;
        // Both flags are reset before the request so a value from an earlier call is not mistaken
        // for this call's result.
        macError = null;
        AppContext.me30Controller.getMAC(source, new GetMACListener() {
            @Override
            public void result(String s, int i) {
                // Result code 0 means success; any other code is turned into a readable message
                // through the NL error category.
                if (i == 0) {

                    pendingMac = s;
                    AppLogger.info("get mac:" + pendingMac);
                } else {
                    AppLogger.info("计算mac失败" + ":"
                            + AppContext.errorMessages.getMessage(Integer.valueOf(i), ErrorCategory.NL));
                    macError = AppContext.errorMessages.getMessage(Integer.valueOf(i), ErrorCategory.NL);
                }

            }
        });

        // 轮询等待设备返回新的 mac
        int sleepCount = 0;
        String result = null;
        // At most 101 checks 200 ms apart, about 20.2 seconds. Only checks that find no MAC
        // increase the count.
        while (sleepCount <= 100) {
            try {
                Thread.sleep(200);
                AppLogger.info("sleep oldMac" + pendingMac + ",mac:" + mac);
                // A device error or a timeout fails the packing instead of returning a MAC.
                if (null != macError) {
                    break;
                }
                if (null == pendingMac) {
                    sleepCount = sleepCount + 1;
                    continue;
                }
                result = pendingMac;
                mac = result;
                break;
            } catch (InterruptedException e) {
                // An interrupted sleep retries without counting, so repeated interrupts extend the
                // wait.
                continue;
            }
        }
        // A null result means the loop ended through macError or the timeout.
        if (null == result) {
            throw new IllegalStateException(null != macError ? macError : "mac timeout");
        }
        AppLogger.info("generate mac: " + mac);
        return mac;
    }

    /**
     * 处理签名图片 得到二进制流
     */
    public void processSignatureImage() throws Exception {
        /* 签名图片处理 */
        Bitmap bmp = signView.getSignBitmap(true);
        // Pipeline: drawn bitmap, normalize, pixel data, sign.bmp, re-decoded and re-encoded as
        // signature.bmp, then converted to test.jbg. JbigTools returns 0 on success.
        bmp = BitmapUtil.normalize(bmp);
        byte[][] processResults = BitmapCodec.toPixelData(bmp);
        // The source bitmap is recycled once its pixel data has been extracted, so it must not be
        // used after this line.
        bmp.recycle();
        bmp = null;
        BitmapCodec.writeBitmap(processResults, signBmpPath);
        Bitmap bmpImg = BitmapFactory.decodeFile(signBmpPath);
        if (bmpImg != null) {
            // 转化为标准bmp
            if (new BmpEncoder().encode(bmpImg, signatureBmpPath)) {
                // 第二步转化为jbg
                int resultCode = JbigTools.bmp2jbg(signatureBmpPath, signJbgPath);
                if (resultCode == 0) {

                    signData = AppUtils.readFile(signJbgPath);
                    // Sending happens on this same worker thread. sendSignTransaction handles its
                    // own errors, so only a failed image step reaches the exception below.
                    sendSignTransaction();
                    return;
                }
            }
        }
        throw new Exception("sign image conversion failed");
    }

    @Override
    public void finish() {
        // uiHandler is set to null here, so messages posted after finishing have no handler.
        System.gc();
        uiHandler = null;
        super.finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed and do nothing. Back returns to the order list for order
        // signatures, or asks for confirmation during a current purchase.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                break;

            case KeyEvent.KEYCODE_BACK:
                if (signFlag == 0 || signFlag == 1) {
                    startActivity(new Intent(this, OrderScreen.class));
                    finish();
                } else {
                    showReversalDialog();
                }
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
