/*
 * Captures a cardholder's handwritten signature, converts it to a JBIG image and sends it inside
 * an ISO 8583 signature message. The signFlag intent extra picks the flow: 2 signs a fresh
 * purchase, 1 signs a stored order, and 0 resends the picture and field 55 saved earlier under the
 * retrieval reference number without waiting for drawing. Confirming runs generateSignBitmap on a
 * worker thread, which calls submitSignature; packing calls back into calculateMac, which blocks
 * until the card reader's asynchronous MAC arrives. Results reach the UI only through
 * resultHandler, which cleans files and shows the result dialog.
 */
package com.jalsafen.zyt.ty;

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
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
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
import com.whty.lfmposlib.listener.CalcMacListener;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class TYSign extends Activity implements View.OnClickListener ,MacProvider{

  private ElecSign signCanvas = null;
  /**
   * Selects the flow described above; 2 is used when the intent carries no signFlag.
   */
  private int signFlag = 2;

  /**
   * The four paths are built in initViews and are null before it runs.
   */
  private String filesDirPath;
  private String signBmpPath;
  private String jbgPath;
  private String signatureBmpPath;

  /**
   * Set only for flags 0 and 1; flag 2 leaves it null.
   */
  private Order orderInfo = null ;
  private String retrievalReferenceNumber ;
  private String field55ForSign;
  /**
   * Last MAC accepted by calculateMac; a new result counts only when it differs from this value.
   */
  private String macResult = null ;
  /**
   * Written by the reader's listener thread and read by the polling thread, hence volatile.
   */
  private volatile String macResultAsync = null ;
  private volatile String macErrorMsg = null ;

  /**
   * Deletes only the JBIG file; the two BMP files are overwritten on the next attempt. Saved field
   * 55 and picture are removed only on success, so a failed send can later be retried with
   * signFlag 0.
   */
  private void cleanSignFiles(boolean signSuccess){

    File jbg = new File(jbgPath);
    if(jbg.exists())
      jbg.delete();
    if(signSuccess){
      AppContext.removeValue(this, "sign_f55_" + retrievalReferenceNumber);
      AppContext.removeValue(this, "sign_pic_" + retrievalReferenceNumber);
    }
  }



  /**
   * Must run after setContentView, because it looks up views and fills the path and key fields
   * that later steps read.
   */
  private void initViews() {

    ((TextView)findViewById(R.id.amount)).setText(AppContext.amount);
    ((AlwaysMarqueeTextView)findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
    findViewById(R.id.clear).setOnClickListener(this);
    findViewById(R.id.sign_sure).setOnClickListener(this);

    signCanvas = (ElecSign)findViewById(R.id.es_canvas_02);
    filesDirPath = getApplicationContext().getFilesDir()
        + "/";
    signBmpPath = filesDirPath + "sign.bmp";
    jbgPath = filesDirPath + "test.jbg";
    signatureBmpPath = filesDirPath + "signature.bmp";

    Intent i = getIntent();
    // May be replaced by the order number below for flags 0 and 1.
    retrievalReferenceNumber = i.getStringExtra("retrievalReferenceNumber");
    signFlag = i.getIntExtra( "signFlag" , 2);


    field55ForSign = i.getStringExtra("field55ForSign");
    // Falls back to the field 55 kept in AppContext when the caller passes none.
    if(TextUtils.isEmpty(field55ForSign)){
      field55ForSign = AppContext.field55;
    }

    if ((signFlag == 0) || (signFlag == 1)) {

      orderInfo = (Order)i.getSerializableExtra("toSignOrderInfo");

      AppContext.pan = orderInfo.realCardNo;
      AppContext.amount = orderInfo.amount;

      // The raw amount is kept for display while AppContext holds the ISO-formatted value used
      // when packing.
      AppContext.amount = AppUtils.toIsoAmount(orderInfo.amount);
      ((TextView)findViewById(R.id.amount)).setText(orderInfo.amount);
      retrievalReferenceNumber = orderInfo.orderNo;

      AppContext.batchNo = orderInfo.batchNo;
      AppContext.traceNo = orderInfo.traceNo;
    }

    // Flag 0 has nothing to draw: it shows progress and submits the stored data at once on a
    // worker thread.
    if (signFlag == 0) {
      AppUtils.showProgress(this);
      new Thread() {
        @Override
        public void run() {
          submitSignature();
        }
      }.start();
    } else {
      String uniqueSrc = null ;

      // Inside this branch signFlag is not 0, so only flag 1 takes the order path.
      if((signFlag == 0) || (signFlag == 1)) {

        // Takes characters 5 to 9 of orderTime and drops dashes, then appends the order number;
        // for example "abcde12-34…" with order "ABCDEF12" gives "1234ABCDEF12".
        uniqueSrc = orderInfo.orderTime.substring(5, 10).replace("-", "")
            + orderInfo.orderNo ;
      } else {
        Intent j = getIntent();
        uniqueSrc = j.getStringExtra("uniqueSrc");
      }

      String tmpString = uniqueSrc;

      // The hex source must decode to at least 8 bytes, or the copies below throw.
      byte[] stringBytes = HexUtil.hexToBytes(tmpString);

      // The signature key is the XOR of the first two 4-byte halves of the unique source
      byte[] checkKey = new byte[4];
      byte[] authCodeKey = new byte[4];
      System.arraycopy(stringBytes, 0, checkKey, 0, 4);
      System.arraycopy(stringBytes, 4, authCodeKey, 0, 4);

      // Example: halves 01020304 and 10203040 give 11223344 as the canvas key.
      byte[] xorBytes = HexUtil.xor(checkKey, authCodeKey, 4);
      String initKeyString = HexUtil.bytesToHex(xorBytes);



      signCanvas.setSignKey(initKeyString);
    }
  }

  /**
   * Runs on the UI thread via resultHandler; re-enables the canvas and, being non-cancelable,
   * forces a choice between a new sale and the order list.
   */
  private void showResultDialog(String message){

    AppUtils.dismissProgress();
    signCanvas.setEnabled(true);

    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    View re= inflater.inflate(R.layout.dialog_content, null);
    TextView contentText = (TextView)re.findViewById(R.id.dialog_content_tv);
    contentText.setText(message);

    new AlertDialog.Builder(TYSign.this).setCustomTitle(re).setCancelable(false)
        .setPositiveButton(R.string.consume_next,new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            TYSign.this.startActivity(new Intent(TYSign.this, ConsumeScreen.class));
            TYSign.this.finish();
          }
        }).setNegativeButton(R.string.refresh_order_list,
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            TYSign.this.startActivity(new Intent(TYSign.this, OrderScreen.class));
            TYSign.this.finish();
          }
        }).create().show();
  }


  /**
   * Reached only from the back key when signFlag is not 0 or 1; OK leaves for the order list, the
   * other button returns to signing.
   */
  private void showReversalDialog(){
    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    View re= inflater.inflate(R.layout.dialog_content, null);
    TextView contentText = (TextView)re.findViewById(R.id.dialog_content_tv);
    contentText.setText(R.string.reversale_tips);

    new AlertDialog.Builder(TYSign.this).setCustomTitle(re).setPositiveButton(
        R.string.btn_ok,new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            TYSign.this.startActivity(new Intent(TYSign.this, OrderScreen.class));
            TYSign.this.finish();
          }
        }).setNegativeButton(R.string.resume_sign,
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
          }
        }).create().show();
  }

  /**
   * Checks run in order: something drawn, signature valid, network up, reader connected; only then
   * does work start.
   */
  private void startSign(){

    if (!signCanvas.hasSignature()) {
      AppUtils.showToast(this,getString( R.string.sign_tips));

    } else if (!signCanvas.isSignatureValid()) {

      AppUtils.showToast(this,getString( R.string.resign_tips));
    } else {
      if(AppUtils.isNetworkConnected(this)){
        if(AppUtils.isDeviceConnected(DeviceType.TY)) {
          AppUtils.showProgress(this);
          new Thread() {
            @Override
            public void run() {
              try {
                generateSignBitmap();
              } catch (Exception e) {
                // A conversion failure is sent as a PLZ_SIGN toast rather than FAIL, so no dialog
                // appears and the user can sign again.
                HandlerUtil.sendMessage(resultHandler,MessagePackerF.PLZ_SIGN, getString(R.string.sign_failed, "F6"));
              }
            }
          }.start();
        }else{

          // Without a connected reader, opens the Bluetooth search; onActivityResult retries
          // startSign when it returns OK for request 200.
          Intent intent = new Intent(TYSign.this, com.jalsafen.zyt.ty.BtSearchTy.class);
          intent.putExtra("REQUEST_CODE", 200);
          startActivityForResult(intent, 200);
        }

      }else{


        AppUtils.showNetworkError(this);
      }
    }
  }
  /**
   * Runs on a worker thread and never touches views; every outcome is posted to resultHandler.
   */
  private void submitSignature() {
    try {
      Iso8583Message msg = new Iso8583Message();
      UnionPayBean bean = new UnionPayBean();
      msg.setTransactionType(TransactionType.SIGNATURE);
      bean.setPan(AppContext.pan);
      bean.setAmount(AppContext.amount);
      bean.setRetrievalReferenceNumber(retrievalReferenceNumber);
      bean.setBatchNo(AppContext.batchNo);
      bean.setSystemsTraceAuditNumber(AppContext.traceNo);

      bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
      bean.setCardAcceptorId(AppContext.getMerchantId());

      // For flags 2 and 1, signData must already be set by generateSignBitmap.
      if (signFlag == 2){

        if("IC_CARD".equals(AppContext.cardType)){
          // Field 55 is saved per retrieval reference number so a later flag 0 run can resend it.
          AppContext.saveValue(TYSign.this,"sign_f55_" + retrievalReferenceNumber,field55ForSign);
          bean.setICSystemRelated(field55ForSign);
        }

        String signString = HexUtil.bytesToHex(signData);
        // 3000 hex characters equals 1500 bytes of JBIG data; larger images fail before anything
        // is sent.
        if(signString.length() >3000){
          HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL,this.getString(R.string.sign_tips_data_too_long));
          return ;
        }

        // Saved before sending so a failed send can be retried with flag 0.
        AppContext.saveValue(TYSign.this, "sign_pic_" + retrievalReferenceNumber, signString);
        bean.setSwitchingData(signString);
        
      }else if(signFlag == 1) {
        String signString = HexUtil.bytesToHex(signData);
        if(signString.length() >3000){
          HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL,this.getString(R.string.sign_tips_data_too_long));
          return ;
        }

        AppContext.saveValue(TYSign.this, "sign_pic_" + retrievalReferenceNumber, signString);
        bean.setSwitchingData(signString);

      }else if(signFlag == 0) {

        // Flag 0 rebuilds both fields purely from the values saved by an earlier attempt.
        field55ForSign = AppContext.getValue(TYSign.this,"sign_f55_" + retrievalReferenceNumber);
        bean.setICSystemRelated(field55ForSign);

        bean.setSwitchingData(AppContext.getValue(TYSign.this, "sign_pic_" + retrievalReferenceNumber));
      }

      bean.setMsgTypeCode("22");


      msg.setBean(bean);

      // Packing calls calculateMac on this object, so a reader error only shows in macErrorMsg,
      // checked right after.
      byte[] message8583 = MessagePacker.pack(msg, TYSign.this);
      if(macErrorMsg != null){
        HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, macErrorMsg);
        return ;
      }

      SignPicRequest request = new SignPicRequest();

      request.customerNo = AppContext.getCustomerNo();
      request.accountNo = AppContext.getAccountNo();

      request.deviceSn = AppContext.getDeviceSn();
      request.token = AppContext.getToken();
      request.key = AppContext.getLoginKey();

      // Order flows pass the fixed "3000" while a fresh purchase passes the stored purchase time.
      if ((signFlag == 0) || (signFlag == 1)) {
        request.setIsoMessage(message8583, "3000");
      } else {
        request.setIsoMessage(message8583, String.valueOf(AppContext.purchaseTime));
      }

      SignPicTask signTask = new SignPicTask();

      ResponseSignPicBean response = signTask.execute(request);

      AppLogger.info("debug- send" + response.tag + response.toString());

      // Tag "00" means the server answered; success also requires response code "00" inside the
      // parsed ISO reply.
      if("00".equals(response.tag)){
        UnionPayBean bean1 = ResponseParser.parse(response.isoMessage, this);

        AppLogger.info("debug- send2" + bean1.rawData);

        if("00".equals(bean1.getResponseCode())){
          HandlerUtil.sendMessage(resultHandler,MessagePackerF.SUCCESS);

        }else{

          HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, "E68#" + bean1.getResponseCode());
        }
      }else if("01".equals(response.tag) || "02".equals(response.tag)){

        HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, getString(R.string.error_phone_mac));
      }else{
        HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, "E69#" + response.tag) ;
      }
    } catch (MacException e) {
      // Error code 1 maps to the phone MAC message; every other code maps to the ISO 8583 MAC
      // message.
      if (1 == e.errorCode) {
        HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, getString(R.string.error_phone_mac));
      } else {

        HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, getString(R.string.error_msg_8583_mac));
      }

    } catch (CommException e) {

      HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, getString(R.string.error_net));
    } catch (Exception e) {

      // Also catches the F69 timeout from calculateMac; a reader error message, if set, is
      // preferred over "E70".
      HandlerUtil.sendMessage(resultHandler,MessagePackerF.FAIL, macErrorMsg != null ? macErrorMsg : "E70");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.clear:
      signCanvas.clear();
      break;
    case R.id.sign_sure:
      startSign();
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
    boolean result = true;
    switch (keyCode) {
    case KeyEvent.KEYCODE_VOLUME_DOWN:
      break;
    case KeyEvent.KEYCODE_VOLUME_UP:
      break;
    case KeyEvent.KEYCODE_BACK:
      // Order flows return straight to the order list; a fresh purchase asks first through the
      // reversal dialog.
      if ((signFlag == 0) || (signFlag == 1)) {
        startActivity(new Intent(TYSign.this, OrderScreen.class));
        finish();
      } else{
        showReversalDialog();
      }
      break;
    default:
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }

  @Override
  public void finish() {
    // Nulls resultHandler as the activity closes.
    System.gc();
    resultHandler = null;
    super.finish();
  }

  /**
   * JBIG file bytes, set in generateSignBitmap just before submitSignature reads them.
   */
  private byte[] signData ;

  /**
   * Steps in order: render the canvas, write a BMP, decode it, re-encode it to a second BMP, then
   * convert that to JBIG. Submission only happens when the JBIG conversion returns 0. Any other
   * outcome throws without submitting.
   */
  public void generateSignBitmap() throws Exception{

    // Runs on the worker thread started by startSign.
    Bitmap bitmap = BitmapUtil.toSignBitmap(signCanvas.getSignBitmap(true));

    byte[][] pixels = BitmapCodec.toPixels(bitmap);


    // The bitmap is recycled only after its pixels have been copied out.
    bitmap.recycle();
    BitmapCodec.writeBmp(pixels, signBmpPath);

    Bitmap original = BitmapFactory.decodeFile(signBmpPath);

    if (original != null) {
      BmpEncoder encoder = new BmpEncoder();
      boolean encodeResult = encoder.encode(original, signatureBmpPath);
      if (encodeResult) {
        int callResult2 = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
        if (callResult2 == 0) {

          signData = AppUtils.readFile(jbgPath);
          // Submits on the same worker thread, so the send follows the conversion directly.
          submitSignature();

          return;
        }
      }
    }
    throw new Exception("Signature image conversion failed");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK&&requestCode == 200) {
      startSign();
    } 
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public String calculateMac(String macBlock) {
    byte[] macBlockPaded = AppUtils.toMacBytes(macBlock + "0000000000000000");
    // Cleared before each request so an error from an earlier call does not end this wait.
    macErrorMsg = null;

    AppContext.tyMpos.TYMposCalculateMac(macBlockPaded, new CalcMacListener() {

      @Override
      public void onCalcMacSucc(byte[] macValue) {
        try {
          // The reader's MAC bytes are stored as an ASCII string.
          macResultAsync = new String(macValue , "US-ASCII");
        } catch (UnsupportedEncodingException e) {
        }
      }

      @Override
      public void onError(int errCode, String errMsg) {
        macErrorMsg = "E66#" + errCode;
      }
    });

    // Poll for a new asynchronous MAC result, up to about 20 seconds
    int checkTimes = 0 ;
    // The loop polls at most 101 times at 200 ms each. A value equal to the previous macResult
    // counts as not new, so if nothing new arrives, F69 is thrown.
    while(checkTimes <= 100){
      try {
        Thread.sleep(200);
        // A reader error ends the wait early with checkTimes at most 100, so no F69 is thrown and
        // the previous macResult is returned; submitSignature then reports macErrorMsg.
        if(macErrorMsg != null){
          break;
        }
        if(macResultAsync == null || macResultAsync.equals(macResult)){
          checkTimes ++ ;
        }else{
          macResult = macResultAsync ;
          break;
        }
      } catch (InterruptedException e) {
      }
    }
    // Only 101 polls without a new value, checkTimes reaching 101, lead here.
    if(checkTimes > 100){
      throw new IllegalStateException("F69");
    }

    return macResult;
  }

  /**
   * Created while the activity is constructed on the main thread, so handleMessage runs on the UI
   * thread whatever thread posts.
   */
  private Handler resultHandler = new Handler(){
    @Override
    public void handleMessage(Message msg) {

      AppUtils.dismissProgress();
      // Marks the app idle for every message, including PLZ_SIGN toasts.
      AppContext.isIdle = true ;
      switch (msg.what) {

      case MessagePackerF.SUCCESS:

        cleanSignFiles(true);
        showResultDialog(TYSign.this.getString(R.string.sign_success));
        break;
      case MessagePackerF.FAIL:

        cleanSignFiles(false);
        // A FAIL without text shows the failure string with an empty detail.
        String msgStr =  msg.obj == null ? "" : (String)msg.obj;
        showResultDialog(TYSign.this.getString(R.string.sign_failed, msgStr));
        break;
      case MessagePackerF.PLZ_SIGN:

        // Without text, the generic please-sign prompt is shown.
        String plzStr = msg.obj == null ? getString( R.string.plz_sign) : (String)msg.obj;
        AppUtils.showToast(TYSign.this,plzStr);
        break;
      default:
        break;
      }
    }
  };

  @Override
  protected void onPause() {
    // Hides the progress indicator when the screen leaves the foreground so it is not left behind.
    AppUtils.dismissProgress();
    super.onPause();
  }

  /**
   * Message codes shared by the worker threads and resultHandler; FAIL and SUCCESS lead to the
   * result dialog, PLZ_SIGN only to a toast.
   */
  private class MessagePackerF{
    private static final int FAIL = -1;
    private static final int SUCCESS = 1;
    private static final int PLZ_SIGN = -2;
  }

}
