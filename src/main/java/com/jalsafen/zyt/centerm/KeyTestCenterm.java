/*
 * Loads IC card public keys or AID parameters as a chain of asynchronous steps. Device callbacks
 * and worker threads do the work, and each step reports back by sending an integer code to the
 * main-thread handler, which then starts the next step or shows the outcome. The fields keyType,
 * pkIndexes, pkData, pkPosition, paramIndexes, paramData and aidsCleared carry state from one step
 * to the next. resetState clears them before each run and again after a finish result or a
 * download or write failure. Device info, firmware update and link status are separate actions
 * that report through the same handler with their own codes.
 */
package com.jalsafen.zyt.centerm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.centerm.bean.SnResult;
import com.centerm.callback.DeviceCallback;
import com.centerm.mpos.util.DataConverter;
import com.centerm.mpos.util.HexUtils;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Test screen that fetches IC card public keys or AID parameters from the host over ISO 8583 and
 * writes them into the reader through AppContext.c821Controller. It also reads device info, runs a
 * firmware update and shows link status. The chain is: batch number, then query indexes, then for
 * each index download and write, then notify finish.
 */
public class KeyTestCenterm extends Activity implements View.OnClickListener{
    
    /**
     * Scrollable output area. It shows the text sent with codes 300 and 202, the success text for
     * code 201, and the link status written directly by the link-status button.
     */
    private TextView resultView;
    /**
     * Progress bar and percentage label, updated only by handler codes 200 and 201 during a
     * firmware update.
     */
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * The C821 check does not stop setup. When it fails, the search screen is started on top, but
     * this screen still wires all its buttons, so it is usable on return.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_test_layout);
        
        ((TextView)findViewById(R.id.main_head_title)).setText("KEY TEST");
        resultView = (TextView)findViewById(R.id.result_show_01);
        // Lets long device-info text scroll inside the TextView instead of being cut off.
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        progressText = (TextView)findViewById(R.id.dnld_prgs_text);
        progressBar = (ProgressBar)findViewById(R.id.dnld_prgsbar);
        progressText.setText("0%");
        
        if(!AppUtils.checkDeviceType(DeviceType.C821)){
            Intent intent = new Intent(this, BtSearchCenterm.class);
            startActivity(intent);
        }
        
        findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
        findViewById(R.id.main_head_back).setOnClickListener(this);
        findViewById(R.id.add_pk_btn).setOnClickListener(this);
        findViewById(R.id.add_aid_btn).setOnClickListener(this);
        findViewById(R.id.remote_update_btn).setOnClickListener(this);
        findViewById(R.id.read_version_btn).setOnClickListener(this);
        findViewById(R.id.check_bt_link_status_btn).setOnClickListener(this);
        
    }
    
    /**
     * 下载密钥的类型：0：公钥，1：AID
     */
    private int keyType = 0;
    
    /**
     * Both key buttons differ only in keyType (0 for keys, 1 for AIDs), which every later step
     * reads to choose the net management code, the index parser and the device write call. When
     * permission is missing, only a request is made, so the user must tap again after granting it.
     */
    @Override
    public void onClick(View v){
        
        switch(v.getId()){
        case R.id.add_pk_btn:
            keyType = 0;
            if(!AppUtils.checkPermission(this)){
                AppUtils.requestPermission(this);
            }else{
                try{
                    // resetState runs before fetchBatchNo so that indexes, position and the
                    // AID-cleared flag left by an earlier run do not leak into this one. The catch
                    // only sees exceptions thrown while starting; later failures arrive as handler
                    // codes.
                    resetState();
                    fetchBatchNo();
                }catch(Exception e){
                    HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":F24"));
                }
            }
            break;
        case R.id.add_aid_btn:
            keyType = 1;
            if(!AppUtils.checkPermission(this)){
                AppUtils.requestPermission(this);
            }else{
                try{
                    resetState();
                    fetchBatchNo();
                }catch(Exception e){
                    HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":F24"));
                }
            }
            break;
        case R.id.read_version_btn:
            try{
                readVersion();
            }catch(Exception e){
                AppLogger.error("KeyTest ,e:", e);
                HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":F26"));
            }
            break;
        case R.id.remote_update_btn:
            // The firmware update starts only after confirmation. busy is raised before the call
            // so the back key is held, and lowered again if starting throws.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which){
                    try{
                        busy = true;
                        startFirmwareUpdate();
                    }catch(Exception e){
                        busy = false;
                        HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":F25"));
                    }
                }
            });
            builder.create();
            builder.show();
            break;
        case R.id.check_bt_link_status_btn:
            try{
                // Link status is read synchronously on the UI thread and written straight to
                // resultView, without going through the handler.
                boolean linked = isBtLinked();
                resultView.setText("BT is linked:" + linked);
                AppLogger.info("BT is Linked:" + linked);
            }catch(Exception e){
                HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":F261"));
            }
            
            break;
        case R.id.main_head_back:
            // Resets the shared entry mode to MERCHANT before leaving, so other screens do not
            // keep running in this test mode.
            AppContext.entryMode = EntryMode.MERCHANT;
            finish();
            break;
        }
    }
    
    @Override
    protected void onDestroy(){
        // Worker threads and device callbacks read this field only when they send, so any result
        // that arrives after destruction passes null to HandlerUtil.send.
        handler = null;
        super.onDestroy();
    }
    
    /**
     * Builds one "label:value," line per SnResult field; the last line has no trailing comma. The
     * KSN bytes are converted with DataConverter and the product id with HexUtils. readVersion
     * shows the result through code 300.
     */
    private String formatDeviceInfo(SnResult result){
        StringBuilder sb = new StringBuilder();
        sb.append("sn:" + result.getSn() + ",\n");
        sb.append("vendorID:" + result.getVendorId() + ",\n");
        sb.append("hardwareVer:" + result.getHardwareVer() + ",\n");
        sb.append("softwareVer:" + result.getSoftwareVer() + ",\n");
        sb.append("KSN:" + DataConverter.toHexString(result.getKsn()) + ",\n");
        sb.append("MPOSModel:" + result.getMposModel() + ",\n");
        sb.append("modulesStatus:" + result.getModulesStatus() + ",\n");
        sb.append("isInit:" + result.getIsInit() + ",\n");
        sb.append("productId:" + HexUtils.encode(result.getProductId()));
        return sb.toString();
    }
    
    private boolean isBtLinked(){
        
        // True only when the controller status equals 3; every other status value gives false.
        return AppContext.c821Controller.getStatus() == 3;
        
    }
    
    /**
     * Blocks the back key in onKeyDown while true. It is set when a firmware update starts and on
     * each progress message, and cleared by every other handler message.
     */
    private boolean busy = false;
    
    /**
     * Runs on the main thread, so device writes and view updates started here happen there. Codes
     * 1xx belong to the key/AID chain, 2xx to the firmware update and 300 to plain text. The
     * negative codes report network or MAC errors without calling resetState.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Any result, success or error, re-enables the back key. Code 200 sets busy again
            // below because update progress means work is still running.
            busy = false;
            switch(msg.what){
            case 101:
                AppUtils.showMessage(KeyTestCenterm.this, "IC_PK_QUERY_FAILED:" + (String)msg.obj);
                break;
            case 100:
                // Code 100 follows a successful index query. The first download uses pkPosition 0
                // for keys or the smallest entry in paramIndexes for AIDs.
                downloadNextPk();
                break;
            case 111:
                // Code 111 covers every download or write failure in the chain. Resetting here
                // means the next button tap starts a new run instead of resuming at the failed
                // index.
                resetState();
                AppUtils.showMessage(KeyTestCenterm.this, "IC_PK_DNLOD_FAILED:" + (String)msg.obj);
                break;
            case 120:
                resetState();
                if(keyType == 0){
                    AppUtils.showMessage(KeyTestCenterm.this, "IC_PK_FINISH_SUCCESS");
                }else{
                    AppUtils.showMessage(KeyTestCenterm.this, "IC_PARAMS_FINISH_SUCCESS");
                }
                break;
            case 121:
                resetState();
                if(keyType == 0){
                    AppUtils.showMessage(KeyTestCenterm.this, "IC_PK_FINISH_FAILED:" + (String)msg.obj);
                }else{
                    AppUtils.showMessage(KeyTestCenterm.this, "IC_PARAMS_FINISH_FAILED:" + (String)msg.obj);
                }
                break;
            case 110:
                // Code 110 means downloadNextPk has stored fresh hex in pkData[pkPosition] or
                // paramData. The write is chosen by keyType and started from the main thread.
                if(keyType == 0){
                    writePk();
                }else{
                    writeParam();
                }
                break;
            case -1:
                AppUtils.showMessage(KeyTestCenterm.this, getString(R.string.error_net));
                break;
            case 300:
                resultView.setText((String)msg.obj);
                break;
            case 199:
                // Code 199 follows a parameter query reply that starts with "32". paramIndexes is
                // not cleared here, so the indexes from each reply add up in the TreeSet until a
                // reply that starts with "31" or "33" leads to code 100.
                queryParams();
                break;
            case -2:
                AppUtils.showMessage(KeyTestCenterm.this, getString(R.string.error_phone_mac));
                break;
            case -3:
                AppUtils.showMessage(KeyTestCenterm.this, getString(R.string.error_msg_8583_mac));
                break;
            case 200:{
                // Example: progress 37 arrives as arg1=37 and arg2=100, so 37*100/100 = 37 and the
                // label reads "37 %". Integer division truncates. The only sender of code 200 is
                // startFirmwareUpdate, which passes 100 as arg2.
                busy = true;
                progressBar.setMax(msg.arg2);
                progressBar.setProgress(msg.arg1);
                int pr = msg.arg1 * 100 / msg.arg2;
                progressText.setText(pr + " %");
                break;
            }
            case 201:
                // Forces the bar to full whatever progress was last shown, because the final
                // callback may skip intermediate values.
                progressBar.setMax(100);
                progressBar.setProgress(100);
                progressText.setText("100%");
                resultView.setText("kernal update success");
                resultView.invalidate();
                break;
            case 202:
                resultView.setText("kernal update failed, code:" + (String)msg.obj);
                break;
            }
        }
    };
    
    /**
     * Index into pkIndexes and pkData. Only addPublicKey advances it, after the device confirms an
     * add.
     */
    private int pkPosition = 0;// 当前公钥下标
    /**
     * Slots hold index strings built by parsePkIndexes. Unused slots stay null, and addPublicKey
     * treats a null slot as the end of the list. The array starts with three slots, and resetState
     * puts it back to three.
     */
    private String[] pkIndexes = new String[3];// 公钥索引
    /**
     * Parallel to pkIndexes: slot i holds the key hex downloaded for pkIndexes[i], with the
     * two-character reply prefix removed.
     */
    private String[] pkData = new String[3];
    /**
     * Holds only the current AID parameter. Each download overwrites it, which works because each
     * parameter is written to the device before the next download starts.
     */
    private String paramData;
    /**
     * A sorted set, so downloadNextPk always requests the smallest remaining index. Duplicates
     * from repeated query replies collapse into one entry. Entries are removed as they are
     * requested.
     */
    private TreeSet<String> paramIndexes = new TreeSet<String>();
    
    /*
     * 解析公钥编号
     */
    private void parsePkIndexes(String parmString){
        // The caller has already checked the "31" prefix, so the first two characters are dropped
        // before TLV parsing. Example: a 9F06 entry with value AABBCCDDEE followed by a 9F22 entry
        // with value 01 stores "9F0605AABBCCDDEE9F220101" in slot 0. The lengths 05 and 01 are
        // written as fixed text whatever the value length. A 9F22 with no 9F06 since the last
        // stored index gives just "9F2201" plus its value.
        String tlvString = parmString.substring(2, parmString.length());
        List<TlvEntry> tlvEntries = TlvParser.parse(tlvString);
        int count = 0;
        StringBuilder sb = new StringBuilder();
        for(TlvEntry e : tlvEntries){
            if("9F06".equals(e.getTag())){
                sb.append("9F0605");
                sb.append(e.getValue());
            }
            if("9F22".equals(e.getTag())){
                sb.append("9F2201").append(e.getValue());
                // Each 9F22 fills the next slot in pkIndexes, in the order the tags arrive. The
                // arrays grow when the host sends more indexes than there are slots.
                if(count == pkIndexes.length){
                    pkIndexes = Arrays.copyOf(pkIndexes, count + 1);
                    pkData = Arrays.copyOf(pkData, count + 1);
                }
                pkIndexes[count] = sb.toString();
                // A new builder after each stored index makes sure a 9F06 is paired only with the
                // next 9F22 that follows it.
                sb = new StringBuilder();
                count++;
            }
        }
        // Logs the whole array, including any trailing null slots that were not filled.
        AppLogger.info("indexICPK[]:" + Arrays.toString(pkIndexes));
    }
    
    /*
     * 解析参数编号
     */
    private void parseParamIndexes(String parmString){
        // Splits the remainder after the two-character prefix on the literal "9F06". Example: "31"
        // + "9F0608AAAA9F0608BBBB" becomes "9F0608AAAA9F0608BBBB", which splits into "", "08AAAA"
        // and "08BBBB". The two non-empty pieces become "9F0608AAAA" and "9F0608BBBB". This works
        // only because the tag text is searched as plain characters, so a value that happens to
        // contain "9F06" would also be split.
        String tmpString = parmString.substring(2, parmString.length());
        String[] indexes = tmpString.split("9F06");
        for(int i = 0; i < indexes.length; i++){
            if(!"".equals(indexes[i]) && indexes[i] != null){
                // Pieces that contain "11223344" are dropped, so that index is never requested or
                // written.
                if(!indexes[i].contains("11223344")){
                    // The "9F06" removed by split is put back so the stored string can be sent
                    // unchanged as switching data in downloadNextPk.
                    paramIndexes.add("9F06" + indexes[i]);
                }
            }
        }
        AppLogger.info("indexICParams[]:" + paramIndexes.toString());
    }
    
    /**
     * Fresh three-slot arrays undo any growth done by parsePkIndexes in the last run. keyType and
     * AppContext.batchNo are left unchanged; the next button tap sets both again.
     */
    private void resetState(){
        pkPosition = 0;
        pkIndexes = new String[3];
        pkData = new String[3];
        
        paramIndexes.clear();
        paramData = "";
        
        aidsCleared = 0;
    }
    
    /**
     * 0 until the first AID write of a run has cleared the device's AID list. It makes sure the
     * clear-all happens once per run rather than before every parameter.
     */
    private int aidsCleared = 0;
    
    private void addAids(final byte[] aidParam){
        // Mode 2 adds one AID parameter set. When it completes, the chain goes on while
        // paramIndexes still has entries. downloadNextPk removes each index as it requests it, so
        // an empty set means this was the last write, and the finish notice follows.
        AppContext.c821Controller.updateAids(2, aidParam, new DeviceCallback(){

            @Override
            public void onError(int errCode, String msg){
                AppLogger.error("添加AID失败:errCode" + errCode + ",msg:" + msg);
                // The error text joins the local call code with the controller's description of
                // errCode.
                HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":F18") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
            }

            @Override
            public void onComplete(){
                AppLogger.info("添加AID成功");
                if(!paramIndexes.isEmpty()){
                    downloadNextPk();
                }else{
                    finishParamDownload();
                }
            }
        });
    }
    
    private void writePk(){
        // Reads the slot that downloadNextPk filled just before it sent code 110.
        final String pkValue = pkData[pkPosition];
        AppLogger.info("write pk:" + pkValue);
        final byte[] pk = DataConverter.fromHexString(pkValue);
        // Only the first key of a run clears all device keys first (mode 1, no data), so keys from
        // an earlier load do not stay next to the new set. Later keys are only added.
        if(pkPosition == 0){
            // 第一次下载时，先删除所有公钥再添加
            AppContext.c821Controller.updateKeys(1, null, new DeviceCallback(){

                @Override
                public void onError(int errCode, String msg){
                    AppLogger.error("清除公钥失败:errCode" + errCode + ",msg:" + msg);
                    HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":F17") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
                }

                @Override
                public void onDone(){
                    AppLogger.info("清除公钥成功");
                    addPublicKey(pk);
                }
            });
        }else{
            addPublicKey(pk);
        }
    }
    
    private void addPublicKey(final byte[] pk){
        // Mode 2 adds the given key bytes. Unlike the other callbacks, the error text here appends
        // the raw errCode and not the controller's description.
        AppContext.c821Controller.updateKeys(2, pk, new DeviceCallback(){

            @Override
            public void onError(int errCode, String msg){
                AppLogger.error("添加公钥失败:errCode" + errCode + ",msg:" + msg);
                HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":F19") + errCode);
            }

            @Override
            public void onDone(){
                AppLogger.info("添加公钥成功");
                pkPosition++;
                // The key chain runs through every index the host returned. pkPosition moves
                // forward only after the device confirms the add, so a failed add leaves it on the
                // failing index.
                if(pkPosition < pkIndexes.length && pkIndexes[pkPosition] != null){
                    downloadNextPk();
                }else{
                    finishParamDownload();
                }
            }
        });
        
    }
    
    private void writeParam(){
        // The same shape as writePk, but clearing depends on aidsCleared rather than position,
        // because parameter indexes are taken from a set instead of an indexed array.
        final String paramValue = paramData;
        
        AppLogger.info("write param:" + paramValue);
        final byte[] param = DataConverter.fromHexString(paramValue);
        
        if(aidsCleared == 0){
            AppContext.c821Controller.updateAids(1, null, new DeviceCallback(){

                @Override
                public void onError(int errCode, String msg){
                    AppLogger.error("清除aids失败:errCode" + errCode + ",msg:" + msg);
                    HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":F18") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
                }

                @Override
                public void onComplete(){
                    AppLogger.info("清除aids成功");
                    addAids(param);
                    // The flag is set after addAids has been called, so any later writeParam in
                    // this run only adds. resetState sets it back to 0.
                    aidsCleared = 1;
                }
            });
        }else{
            addAids(param);
        }
    }
    
    /**
     * 通知交易机IC卡参数下载完成
     */
    private void finishParamDownload(){
        // Runs on a new thread because TransTask.execute returns the host response directly and so
        // blocks until the exchange ends. Success sends 120 and every failure sends 121 or a
        // negative code, so this is the last step of a run.
        new Thread(){

            @Override
            public void run(){
                
                Iso8583Message msg = new Iso8583Message();
                msg.setTransactionType(TransactionType.IC_PK_PARAM_FINISH);
                UnionPayBean msg8583 = new UnionPayBean();
                msg8583.setCardAcceptorTerminalId(AppContext.getTerminalId());
                msg8583.setCardAcceptorId(AppContext.getMerchantId());
                msg8583.setMsgTypeCode("00");
                msg8583.setBatchNo(AppContext.batchNo);
                
                if(keyType == 0){
                    // Finish codes pair with the query and download codes: 372/370/371 for keys
                    // and 382/380/381 for AID parameters.
                    msg8583.setNetMngInfoCode("371");
                }else{
                    msg8583.setNetMngInfoCode("381");
                }
                msg.setPayload(msg8583);
                
                try{
                    byte[] temp = MessagePacker.pack(msg, null);
                    TransRequest request = new TransRequest();
                    request.deviceId = AppContext.getPhoneId();
                    request.accountId = AppContext.getAccountId();
                    request.accessKey = AppContext.getAccessKey();
                    request.secret = AppContext.getSecret();
                    request.key = AppContext.getLoginKey();
                    request.setMsg8583(temp);
                    ResponseTransBean responsetranbean = new TransTask().execute(request);
                    AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:" + responsetranbean.tag);
                    // The transport tag is checked before anything is parsed. "01" and "02" are
                    // reported as the phone MAC error, any other non-"00" tag as a general error,
                    // and only "00" goes on to parse the ISO response and check field 39.
                    if(!"00".equals(responsetranbean.tag)){
                        if("01".equals(responsetranbean.tag) || "02".equals(responsetranbean.tag)){// MAC错误
                            AppLogger.error("debug-33 keyTest...");
                            HandlerUtil.send(handler, 121, getString(R.string.error_phone_mac));
                        }else{
                            AppLogger.error("debug-34 keyTest");
                            HandlerUtil.send(handler, 121, getString(R.string.error_other_code));
                        }
                    }else{// 交易机返回通讯成功
                        UnionPayBean _8583Msg = ResponseParser.parse(responsetranbean.isoMessage, null);
                        if("00".equals(_8583Msg.field39)){// 交易成功
                            HandlerUtil.send(handler, 120);
                        }else{
                            AppLogger.info("debug-32 keyTest,field39:" + _8583Msg.field39);
                            HandlerUtil.send(handler, 121, "dld,f39:" + _8583Msg.field39);
                        }
                    }
                }catch(CommException e1){
                    // The same exception mapping appears in all three host exchanges:
                    // CommException gives -1, a MacException with code 1 gives -2 and other MAC
                    // codes give -3. None of these codes reset the chain state.
                    AppLogger.error("debug-35 keyTest", e1);
                    HandlerUtil.send(handler, -1);
                }catch(MacException e2){
                    AppLogger.error("debug-36 keyTest", e2);
                    if(1 == e2.code){// 手机端MAC校验失败
                        HandlerUtil.send(handler, -2);
                    }else{
                        HandlerUtil.send(handler, -3);
                    }
                    
                }catch(Exception e2){
                    AppLogger.error("debug-37 keyTest", e2);
                    HandlerUtil.send(handler, 121, getString(R.string.error_other_code));
                }
            }
            
        }.start();
        
    }
    
    /**
     * 通知交易机下载IC卡公钥
     */
    private void downloadNextPk(){
        // For keys, requests the index at pkPosition without moving it on; addPublicKey moves it
        // after the write. For AIDs, takes the smallest index and removes it before sending, so it
        // is not requested again even if this download fails.
        new Thread(){

            @Override
            public void run(){
                Iso8583Message msg = new Iso8583Message();
                msg.setTransactionType(TransactionType.IC_PK_PARAM_DOWNLOAD);
                UnionPayBean msg8583 = new UnionPayBean();
                msg8583.setCardAcceptorTerminalId(AppContext.getTerminalId());
                msg8583.setCardAcceptorId(AppContext.getMerchantId());
                msg8583.setMsgTypeCode("00");
                msg8583.setBatchNo(AppContext.batchNo);
                String currIndex = "";
                if(keyType == 0){
                    msg8583.setNetMngInfoCode("370");
                    // The composite index string built by parsePkIndexes is sent unchanged as
                    // switching data.
                    currIndex = pkIndexes[pkPosition];
                    AppLogger.info("currPKindex:" + currIndex);
                    msg8583.setSwitchingData(currIndex);
                }else{
                    msg8583.setNetMngInfoCode("380");
                    if(paramIndexes.isEmpty()){
                        // An empty set ends the thread with code 111 and sends nothing to the
                        // host.
                        HandlerUtil.send(handler, 111, "no param index.");
                        return;
                    }
                    currIndex = paramIndexes.first();
                    AppLogger.info("currParamdIndex:" + currIndex);
                    msg8583.setSwitchingData(currIndex);
                    paramIndexes.remove(currIndex);
                }
                msg.setPayload(msg8583);
                
                try{
                    byte[] temp = MessagePacker.pack(msg, null);
                    
                    TransRequest request = new TransRequest();
                    request.deviceId = AppContext.getPhoneId();
                    request.accountId = AppContext.getAccountId();
                    request.accessKey = AppContext.getAccessKey();
                    request.secret = AppContext.getSecret();
                    request.key = AppContext.getLoginKey();
                    request.setMsg8583(temp);
                    ResponseTransBean responsetranbean = new TransTask().execute(request);
                    AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + responsetranbean.tag);
                    if(!"00".equals(responsetranbean.tag)){
                        if("01".equals(responsetranbean.tag) || "02".equals(responsetranbean.tag)){// MAC错误
                            AppLogger.error("debug-13 keyTest...");
                            HandlerUtil.send(handler, 111, getString(R.string.error_phone_mac));
                        }else{
                            AppLogger.error("debug-14 keyTest");
                            HandlerUtil.send(handler, 111, getString(R.string.error_other_code));
                        }
                    }else{// 交易机返回通讯成功
                        UnionPayBean _8583Msg = ResponseParser.parse(responsetranbean.isoMessage, null);
                        if("00".equals(_8583Msg.field39)){// 交易成功
                            String switchingData = _8583Msg.getSwitchingData();
                            if(switchingData != null){
                                if(keyType == 0){
                                    // A usable reply must start with "31". Those two characters
                                    // are removed and the rest is kept as hex, which writePk or
                                    // writeParam later turns into bytes for the device. Any other
                                    // prefix, or no switching data at all, ends the chain with
                                    // code 111.
                                    if(switchingData.startsWith("31")){
                                        pkData[pkPosition] = switchingData.substring(2, switchingData.length());
                                        HandlerUtil.send(handler, 110);
                                    }else{
                                        HandlerUtil.send(handler, 111, "no pk. curr index:" + pkPosition);
                                    }
                                }else{
                                    if(switchingData.startsWith("31")){
                                        paramData = switchingData.substring(2, switchingData.length());
                                        HandlerUtil.send(handler, 110);
                                    }else{
                                        HandlerUtil.send(handler, 111, "no pk. curr index:" + pkPosition);
                                    }
                                }
                            }else{
                                HandlerUtil.send(handler, 111, "no pk.. curr index:" + pkPosition);
                            }
                        }else{
                            AppLogger.info("debug-12 keyTest,field39:" + _8583Msg.field39);
                            HandlerUtil.send(handler, 111, "dld,f39:" + _8583Msg.field39);
                        }
                        
                    }
                    
                }catch(CommException e1){
                    AppLogger.error("debug-15 keyTest", e1);
                    HandlerUtil.send(handler, -1);
                }catch(MacException e2){
                    AppLogger.error("debug-16 keyTest", e2);
                    if(1 == e2.code){// 手机端MAC校验失败
                        HandlerUtil.send(handler, -2);
                    }else{
                        HandlerUtil.send(handler, -3);
                    }
                    
                }catch(Exception e2){
                    AppLogger.error("debug-17 keyTest", e2);
                    HandlerUtil.send(handler, 111, getString(R.string.error_other_code));
                }
            }
        }.start();
    }
    
    private void fetchBatchNo(){
        AppContext.c821Controller.getBatchNo(new DeviceCallback(){

            @Override
            public void onError(int errCode, String msg){
                AppLogger.info("流水批次获取失败：code:" + errCode + "msg" + msg);
                HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":F20") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
            }

            @Override
            public void onBatchNo(String batchNoBack){
                // Only the first six characters of the device's reply are kept. Every ISO message
                // built later in this run reads that value from AppContext. A reply shorter than
                // six characters makes substring throw inside this callback.
                AppContext.batchNo = batchNoBack.substring(0, 6);
                // queryParams starts its own thread, so this wrapper only moves the call off the
                // callback thread.
                new Thread(){

                    @Override
                    public void run(){
                        queryParams();
                    }
                }.start();
            }

        });
        
    }
    
    /**
     * Asks the host which indexes exist, using code 372 for keys or 382 for AID parameters. The
     * prefix of the reply decides the next step: keys need "31"; for AIDs, "31" or "33" parse and
     * start downloads (code 100), "32" parses and queries again (code 199), and anything else
     * fails with code 101.
     */
    private void queryParams(){
        new Thread(){

            @Override
            public void run(){
                Iso8583Message msg = new Iso8583Message();
                msg.setTransactionType(TransactionType.IC_PK_PARAM_QUERY);
                UnionPayBean msg8583 = new UnionPayBean();
                msg8583.setCardAcceptorTerminalId(AppContext.getTerminalId());
                msg8583.setCardAcceptorId(AppContext.getMerchantId());
                msg8583.setMsgTypeCode("00");
                msg8583.setBatchNo(AppContext.batchNo);
                if(keyType == 0){
                    msg8583.setNetMngInfoCode("372");
                }else{
                    msg8583.setNetMngInfoCode("382");
                }
                // The same fixed switching data is sent on every query, including the repeats
                // started by code 199.
                msg8583.setSwitchingData("313030");
                msg.setPayload(msg8583);
                try{
                    byte[] temp = MessagePacker.pack(msg, null);
                    TransRequest request = new TransRequest();
                    request.deviceId = AppContext.getPhoneId();
                    request.accountId = AppContext.getAccountId();
                    request.accessKey = AppContext.getAccessKey();
                    request.secret = AppContext.getSecret();
                    request.key = AppContext.getLoginKey();
                    request.setMsg8583(temp);
                    ResponseTransBean responsetranbean = new TransTask().execute(request);
                    AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + responsetranbean.tag);
                    if(!"00".equals(responsetranbean.tag)){
                        if("01".equals(responsetranbean.tag) || "02".equals(responsetranbean.tag)){// MAC错误
                            AppLogger.error("debug-3 keyTest...");
                            HandlerUtil.send(handler, 101, getString(R.string.error_phone_mac));
                        }else{
                            AppLogger.error("debug-4 keyTest");
                            HandlerUtil.send(handler, 101, getString(R.string.error_other_code));
                        }
                    }else{// 交易机返回通讯成功
                        UnionPayBean _8583Msg = ResponseParser.parse(responsetranbean.isoMessage, null);
                        if("00".equals(_8583Msg.field39)){// 交易成功
                            String switchingData = _8583Msg.getSwitchingData();
                            if(switchingData != null){
                                if(keyType == 0){
                                    if(switchingData.startsWith("31")){
                                        parsePkIndexes(switchingData);
                                        HandlerUtil.send(handler, 100);
                                    }else{
                                        HandlerUtil.send(handler, 101, "no pk.");
                                    }
                                }else{
                                    if(switchingData.startsWith("31") || switchingData.startsWith("33")){
                                        // A reply that starts with "33" goes through the same
                                        // parser, which drops only the first two characters, so
                                        // either prefix leaves the same index text.
                                        parseParamIndexes(switchingData);
                                        HandlerUtil.send(handler, 100);
                                    }else if(switchingData.startsWith("32")){
                                        parseParamIndexes(switchingData);
                                        HandlerUtil.send(handler, 199);
                                        
                                    }else{
                                        HandlerUtil.send(handler, 101, "no param.");
                                    }
                                }
                            }else{
                                HandlerUtil.send(handler, 101, "no pk..");
                            }
                        }else{
                            AppLogger.info("debug-2 keyTest,field39:" + _8583Msg.field39);
                            HandlerUtil.send(handler, 101, "f39:" + _8583Msg.field39);
                        }
                        
                    }
                    
                }catch(CommException e1){
                    AppLogger.error("debug-5 keyTest", e1);
                    HandlerUtil.send(handler, -1);
                }catch(MacException e2){
                    AppLogger.error("debug-6 keyTest", e2);
                    if(1 == e2.code){// 手机端MAC校验失败
                        HandlerUtil.send(handler, -2);
                    }else{
                        HandlerUtil.send(handler, -3);
                    }
                    
                }catch(Exception e2){
                    AppLogger.error("debug-7 keyTest", e2);
                    HandlerUtil.send(handler, 101, getString(R.string.error_other_code));
                }
            }
        }.start();
        
    }
    
    private void readVersion(){
        // The device info arrives on the callback and is handed to the main thread as code 300
        // text, because views may only be changed there.
        AppContext.c821Controller.getDeviceInfo(new DeviceCallback(){

            @Override
            public void onError(int errCode, String msg){
                AppLogger.error("getDeviceInfo,errCode:" + errCode + ",msg:" + msg);
                HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":F21") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
            }

            @Override
            public void onDeviceInfo(SnResult info){
                String deviceInfo = formatDeviceInfo(info);
                HandlerUtil.send(handler, 300, deviceInfo);
            }

        });
    }
    
    /*
     * 开始内核升级
     */
    private void startFirmwareUpdate(){
        // onProgress reports complete=false as a failure (code 202, ":F23"). With complete=true,
        // progress below 100 becomes code 200 and 100 or more becomes code 201. Start errors also
        // use code 202, so resultView shows either kind of failure.
        AppContext.c821Controller.enterFirmwareMode(openFirmwareFile(), new DeviceCallback(){

            @Override
            public void onError(int errCode, String msg){
                AppLogger.error("enterFirmwareUpdateMode,errorcode:" + errCode + ",msg:" + msg);
                HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":F22-") + AppContext.errorMessages.describeError(errCode, ErrorCategory.ST));
            }

            @Override
            public void onProgress(int progress, boolean complete){
                if(!complete){
                    AppLogger.error("enterFirmwareUpdateMode,errorcode:333");
                    HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":F23"));
                }else{
                    if(progress < 100){
                        HandlerUtil.send(handler, 200, progress, 100);
                    }else{
                        HandlerUtil.send(handler, 201);
                    }
                }
            }
        });
    }
    
    public InputStream openFirmwareFile(){
        InputStream firmwareInputStream = null;
        try{
            // Opens the firmware image from the app's assets. If opening fails, the stack trace is
            // printed and null is returned, and that null is passed on to enterFirmwareMode.
            firmwareInputStream = getResources().getAssets().open("LefumPOS_C821-3_H310S102B09");
        }catch(IOException e){
            e.printStackTrace();
        }
        return firmwareInputStream;
    }

    /**
     * Volume keys are consumed and do nothing on this screen. Back closes the screen only while
     * busy is false; otherwise it shows the waiting message and stays.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        switch(keyCode){
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;
        case KeyEvent.KEYCODE_BACK:
            if(busy){
                AppUtils.showMessage(KeyTestCenterm.this, getString(R.string.waiting));
            }else{
                finish();
            }
            return true;
            
        default:
            return super.onKeyDown(keyCode, event);
        }
        
    }
}
