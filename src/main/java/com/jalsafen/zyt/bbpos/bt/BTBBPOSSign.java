/*
 * Captures the cardholder's signature after an approved BBPOS payment, or for an earlier order,
 * and uploads it together with the chip data. initViews reads signFlag from the Intent: 2 (the
 * default, used when BBPOSTrading_bt starts this screen) and 1 wait for the user to sign, while 0
 * skips the pad and resends a stored signature. Confirming runs processSignature on a worker
 * thread, which turns the drawing into a JBIG file. saveSignData then stores the hex form under
 * "sign_pic_" plus the reference number, and uploadSignData posts the JSON from buildSignRequest.
 * The reply arrives on signHandler and ends in a dialog.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.PosInitResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * BBPOS 签名（含补签）
 */
public class BTBBPOSSign extends Activity implements View.OnClickListener {
    private ElecSign signCanvas = null;
    /**
     * Hex text of the JBIG signature, or for signFlag 0 the value read back from storage; it is
     * sent as "picData".
     */
    private String picData = "";
    /**
     * Raw bytes of the JBIG file, filled by processSignature; it is never set on the signFlag 0
     * path.
     */
    private byte[] signData;
    private String filesDir;
    private String signBmpPath;
    private String jbgPath;
    private String signatureBmpPath;
    private String retrievalReferenceNumber;
    /**
     * Chip data read from storage in initViews; buildSignRequest uses it instead of tlv for
     * signFlag 0 and 1.
     */
    private String savedTlv = "";
    private String tlv = "";
    private int signFlag = 2;// 0:重新上传本地保存的签名; 1:补签; 2:交易成功后签名
    private Order orderInfo = null;
    private String extraData = null;

    private String cardType;

    Handler signHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 签名上传结果
                    // On status "00" the trade and signature are marked done and the stored copies
                    // are deleted; any other status keeps them and shows the server message, or an
                    // empty reason when that message is null.
                    PosInitResult posInitResult = (PosInitResult) msg.obj;
                    if ("00".equals(posInitResult.status)) {
                        AppContext.tradeFinished = true;
                        AppContext.signSucceeded = true;
                        clearSignData(true);
                        showResultDialog(getString(R.string.sign_success));
                    } else {
                        clearSignData(false);
                        String err = "";
                        try {
                            err = posInitResult.message == null ? "" : posInitResult.message;
                        } catch (Exception e) {
                        }
                        showResultDialog(getString(R.string.sign_failed, err));
                    }
                    break;
                case -1:// 签名失败
                    // Local failures and upload exceptions arrive here; the reason is whatever
                    // string obj carries (":N19" from confirmSignature or the too-long notice from
                    // saveSignData), or empty when no object was sent.
                    clearSignData(false);
                    String retMsg = "";
                    retMsg = (String) msg.obj == null ? "" : (String) msg.obj;
                    showResultDialog(getString(R.string.sign_failed, retMsg));
                    break;
                case -2:// 签名为空提示
                    AppUtils.showToast(BTBBPOSSign.this, getString(R.string.plz_sign));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 签名结果对话框
     *
     * @param message
     */
    private void showResultDialog(String message) {
        // Always ends the loading indicator and re-enables the pad before showing the dialog; the
        // dialog cannot be cancelled, so the user must choose a new sale or the order list, and
        // both choices finish this screen.
        AppUtils.dismissLoading();
        signCanvas.setEnabled(true);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater
                .inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) layout.findViewById(R.id.dialog_content_tv);
        tv.setText(message);
        new AlertDialog.Builder(this)
                .setCustomTitle(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.consume_next,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(BTBBPOSSign.this,
                                        ConsumeScreen.class));
                                finish();
                            }
                        })
                .setNegativeButton(R.string.refresh_order_list,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                startActivity(new Intent(BTBBPOSSign.this,
                                        OrderScreen.class));
                                finish();
                            }
                        }).create().show();

    }

    /**
     * 清除签名数据
     *
     * @param clearRealData 是否清除真实签名数据
     */
    private void clearSignData(boolean clearRealData) {
        // The compressed file is temporary and is removed on both outcomes; the stored chip and
        // picture entries are removed only after a successful upload, so a failed upload leaves
        // the "sign_pic_" entry that the signFlag 0 path reads.
        File signFile = new File(jbgPath);
        if (signFile.exists()) {
            signFile.delete();
        }
        if (clearRealData) {
            AppLogger.info("del sign-f55 data from local, key:sign_f55_"+ retrievalReferenceNumber);
            AppContext.removeData(this, "sign_f55_"+ retrievalReferenceNumber);
            AppLogger.info("del sign-pic data from local, key:sign_pic_"+ retrievalReferenceNumber);
            AppContext.removeData(this, "sign_pic_"+ retrievalReferenceNumber);
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        ((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
        ((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());

        findViewById(R.id.clear).setOnClickListener(this);
        findViewById(R.id.sign_sure).setOnClickListener(this);
        signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
        // All three working files sit in the app's private files directory and are overwritten on
        // each confirmation.
        filesDir = getApplicationContext().getFilesDir() + "/";//data/data/包名/files/

        signBmpPath = filesDir + "sign.bmp";// getfilesdir获取包名拼接
        jbgPath = filesDir + "test.jbg";// 记录压缩后的图片
        signatureBmpPath = filesDir + "signature.bmp";
        //接受数据
        Intent intent = getIntent();
        retrievalReferenceNumber = intent.getStringExtra("retrievalReferenceNumber");
        AppLogger.info("retrievalReferenceNumber--正常--" + retrievalReferenceNumber);
        // 接收IC卡55域数据
        tlv = intent.getStringExtra("field55ForSign");
        cardType = intent.getStringExtra("card_type");//刷卡参数
        // Defaults to 2 when the extra is absent, as it is when BBPOSTrading_bt starts this
        // screen.
        signFlag = intent.getIntExtra("signFlag", 2);// intent2是默认值
        AppLogger.info("signFlag---buon--" + signFlag);
        if (signFlag == 0 || signFlag == 1) {//补签流程，从订单信息取值
            // For flags 0 and 1 the "toSignOrderInfo" order must be present; its card number,
            // amount, batch and trace numbers overwrite the shared AppContext values, and its
            // order number replaces the reference number used in every storage key.
            orderInfo = (Order) intent.getSerializableExtra("toSignOrderInfo");
            AppContext.cardNo = orderInfo.realCardNo;
            AppContext.amountText = orderInfo.amount;
            AppContext.amount = AppUtils.formatAmount(orderInfo.amount);
            ((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
            retrievalReferenceNumber = orderInfo.orderNo;
            AppLogger.info("retrievalReferenceNumber--补签--" + retrievalReferenceNumber);
            // 运行时交易中的各参数是当前订单的各项参数
            AppContext.batchNo = orderInfo.batchNo;
            AppContext.traceNo = orderInfo.traceNo;//批次流水号
        }
        // Read before the branch so buildSignRequest can use it for flags 0 and 1; for flag 2 it
        // is ignored.
        savedTlv = AppContext.readData(this, "sign_f55_" + retrievalReferenceNumber);
        // 状态为0：直接上传本地保存的签名，跳过签名过程
        if (signFlag == 0) {
            AppLogger.info("SIGNFLG----" + signFlag);
            // With signFlag 0 the pad is never used and no signature code is set; saveSignData
            // runs at once on a worker thread.
            AppUtils.showLoading(BTBBPOSSign.this);
            new Thread() {
                @Override
                public void run() {
                    saveSignData();
                }
            }.start();
        } else {
            // 由参考号生成签名校验码
            String uniqueSrc;
            if (signFlag == 0 || signFlag == 1) {
                // For stored orders the source is the five characters of orderTime starting at
                // index 5, with dashes removed, followed by the order number; orderTime must be at
                // least 10 characters long or substring throws.
                uniqueSrc = orderInfo.orderTime.substring(5, 10).replace(
                        "-", "")
                        + orderInfo.orderNo;

            } else {
                uniqueSrc = getIntent().getStringExtra("uniqueSrc");
                AppLogger.info("uniqueSrc-------=" + uniqueSrc);
            }
            // The byte array must hold at least 8 bytes, because the two copies below read indexes
            // 0 to 3 and 4 to 7.
            byte[] uniqueTemp = HexUtil.stringToBytes(uniqueSrc);//将参考号转换成byte[]类型

            // 加密签名源
            byte[] signVal = new byte[4];
            byte[] signKey = new byte[4];
            System.arraycopy(uniqueTemp, 0, signVal, 0, 4);// 把uniqueTemp从0位置开始，拷贝到signVal的0位置，拷贝4个长度
            System.arraycopy(uniqueTemp, 4, signKey, 0, 4);// 把uniqueTemp从4位置开始，拷贝到signKey的0位置，拷贝4个长度
            // HexUtil.xorBytes combines the four bytes at indexes 0 to 3 with the four at indexes
            // 4 to 7, and the result is shown on the pad as hex.
            byte[] encodeSign = HexUtil.xorBytes(signVal, signKey, 4);
            String uniqueCode = HexUtil.bytesToHex(encodeSign);
            signCanvas.setSignatureCode(uniqueCode);
            AppLogger.info("uniqueCode---" + uniqueCode);

            // A non-empty tlv means chip data came with the Intent; it is stored at once under
            // "sign_f55_" so it is still there if the upload later fails.
            if (!TextUtils.isEmpty(tlv)) {// 说明是IC卡，已刷过
                AppContext.saveData(this, "sign_f55_" + retrievalReferenceNumber,
                        tlv);
            }
        }

    }

    /**
     * 签名内容上传到服务器
     */
    private void uploadSignData(final String data) {
        // Runs the blocking post on its own thread; a parsed reply goes to signHandler as 1, and
        // any exception as -1 with no message.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("oc", AppContext.getOperatorCode());
                    params.put("pm", AppContext.getPosMode());
                    params.put("da", data);
                    params.put("lk", AppContext.getLoginKey());
                    String result = HttpClient.post(params, AppContext.getLoginKey(),
                            "https://app.pay-service.example/mes/bb/sign");
                    PosInitResult posInitResult = ResponseParser.parsePosPayResult(result);
                    HandlerUtil.sendMessage(signHandler, 1, posInitResult);
                } catch (Exception e) {
                    HandlerUtil.sendMessage(signHandler, -1);
                }
            }
        }.start();
    }

    private void saveSignData() {
        // Flag 2 stores the chip data again for "Y" cards and then the new picture; flag 1 stores
        // only the picture, since its chip data comes from savedTlv; flag 0 reads the picture back
        // without a size check.
        if (signFlag == 2) {
            if ("Y".equals(cardType)) {// IC卡，保存55域数据
                AppLogger.info("retrievalReferenceNumber--buildData--" + retrievalReferenceNumber);
                AppLogger.info("save sign-f55 data to local, key:sign_f55_"+ retrievalReferenceNumber);
                AppContext.saveData(this, "sign_f55_" + retrievalReferenceNumber,
                        tlv);
            }
            // 签名数据，取用流程和取 f55 一样，key为根据输密后交易服务器下发的 retrievalReferenceNumber
            AppLogger.info("save sign-pic data to local, key:sign_pic_"+ retrievalReferenceNumber);
            // ========保存picdata========
            picData = HexUtil.bytesToHex(signData);
            AppLogger.info("debug- sign size:" + picData.length());
            // 最大值不要超过3000
            if (picData.length() > 3000) {
                HandlerUtil.sendMessage(signHandler, -1, getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.saveData(this, "sign_pic_" + retrievalReferenceNumber,
                    picData);
            AppLogger.info("save sign-pic data to local, length:" + picData.length());
        } else if (signFlag == 1) {// 补签流程
            picData = HexUtil.bytesToHex(signData);
            // 最大值不要超过3000
            if (picData.length() > 3000) {
                HandlerUtil.sendMessage(signHandler, -1, getString(R.string.sign_tips_data_too_long));
                return;
            }
            AppContext.saveData(this, "sign_pic_" + retrievalReferenceNumber,
                    picData);
            AppLogger.info("save sign-pic data to local, key:sign_pic_"+ retrievalReferenceNumber);
            AppLogger.info("save sign-pic data to local, length:" + picData.length());
        } else if (signFlag == 0) {// 从本地读取已保存的 picData，重传
            AppLogger.info("read sign-f55 data from local, key:sign_f55_"+ retrievalReferenceNumber);

            AppLogger.info("read sign-pic data from local, key:sign_pic_"+ retrievalReferenceNumber);
            // 签名数据
            picData = AppContext.readData(this, "sign_pic_" + retrievalReferenceNumber);
        }
        // Every path that did not return early uploads; for flag 0 the picture is whatever
        // readData returned for the key.
        uploadSignData(buildSignRequest());
    }

    /**
     * @return 组装请求数据
     */
    private String buildSignRequest() {
        // Returns null when building the JSON throws, which processSignature treats as a failure.
        String signData = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("amount", AppContext.amount);
            jo.put("externalId", retrievalReferenceNumber);
            jo.put("posCati", AppContext.getPosCati());
            jo.put("shopNo", AppContext.getShopNo());
            AppLogger.info("creatSendata--signFlag-" + signFlag);
            // For flags 0 and 1 the stored chip data replaces the Intent value, and a missing
            // value becomes an empty TLV.
            if (2 != signFlag) {// 使用本地保存的55域数据
                tlv = savedTlv;
            }
            if (TextUtils.isEmpty(tlv)) {
                tlv = "";
            }
            jo.put("TLV", tlv);
            jo.put("picData", picData);
            signData = jo.toString();
        } catch (Exception e) {
            AppLogger.info("creatSendata--BBPOS--SIGN-ERR--" + e);
        }
        return signData;
    }

    /**
     * Shown when Back is pressed during a signature right after payment: OK goes to the order list
     * and finishes, while the other button only closes the dialog so signing can continue.
     */
    private void showReversalDialog() {
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater
                .inflate(R.layout.dialog_content, null);
        TextView tv = (TextView) layout.findViewById(R.id.dialog_content_tv);
        tv.setText(R.string.reversale_tips);
        new AlertDialog.Builder(this)
                .setCustomTitle(layout)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(BTBBPOSSign.this,
                                        OrderScreen.class));
                                finish();
                            }
                        }).setNegativeButton(R.string.resume_sign,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    private void confirmSignature() {
        // The checks run in order (nothing drawn, a drawing the pad rejects, no network), and each
        // one stops with a notice before the loading indicator appears.
        if (!signCanvas.hasSignature()) {
            AppUtils.showToast(this, getString(R.string.sign_tips));
            return;
        }
        if (!signCanvas.isSignatureValid()) {
            AppUtils.showToast(this, getString(R.string.resign_tips));
            return;
        }

        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNetworkError(this);
            return;
        }
        AppUtils.showLoading(this);
        // 执行联网线程
        new Thread() {
            @Override
            public void run() {
                try {
                    processSignature();
                } catch (Exception e) {
                    HandlerUtil.sendMessage(signHandler, -1, ":N19");
                }
            }
        }.start();
    }

    public void processSignature() throws Exception {
        // The pad bitmap is processed, split into bit planes and written to sign.bmp, decoded
        // back, re-encoded to signature.bmp with BmpEncoder and converted to test.jbg; each step
        // feeds the next through those files.
        Bitmap signBitmap = signCanvas.getSignBitmap(true);
        Bitmap processedBmp = BitmapUtil.processBitmap(signBitmap);
        byte[][] bitPlanFour = BitmapCodec.toBitPlanes(processedBmp);
        // The processed bitmap is recycled once its planes are extracted, so it must not be used
        // after this line.
        processedBmp.recycle();
        BitmapCodec.writeBitPlanes(bitPlanFour, signBmpPath);
        Bitmap tempSignBitmap = BitmapFactory.decodeFile(signBmpPath);
        if (tempSignBitmap == null) {
            HandlerUtil.sendMessage(signHandler, -1);
            return;
        }

        BmpEncoder je = new BmpEncoder();
        boolean ret = je.encode(tempSignBitmap, signatureBmpPath);
        if (ret) {
            // Only a return value of 0 is treated as success; any other value, a failed encode or
            // an empty request falls through to the -1 message without text.
            int res = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
            if (res == 0) {
                byte[] data = AppUtils.readFileBytes(jbgPath);
                signData = data;
                // The request is built once here only to confirm that the JSON can be made;
                // saveSignData builds it again after picData is set.
                if (!TextUtils.isEmpty(buildSignRequest())) {
                    // 签名数据保存到本地
                    saveSignData();
                    return;
                }
            }
        }
        HandlerUtil.sendMessage(signHandler, -1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                signCanvas.clear();
                break;

            case R.id.sign_sure:// 上传IC域，code
                confirmSignature();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elec_sign_layout);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed so they do nothing on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Resent or late signatures may leave straight to the order list; a signature right
            // after payment asks first through showReversalDialog.
            if (signFlag == 0 || signFlag == 1) {// 签名失败和补签，若点击手机的返回键，跳入订单列表
                startActivity(new Intent(BTBBPOSSign.this, OrderScreen.class));
                finish();
            } else {
                showReversalDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
