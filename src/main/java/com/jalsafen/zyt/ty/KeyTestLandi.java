/*
 * Drives a card reader through loading IC-card public keys (PKs) or AID parameters from a payment
 * server, and also offers a firmware update, a version read and a Bluetooth link check. A load
 * runs as a chain. A button click resets state and reads the batch number from the device. An ISO
 * 8583 query lists the entries, each entry is downloaded with its own request and written to the
 * device, and a finish request closes the run. Server requests run on worker threads and post
 * result codes to a handler on the UI thread, which starts the next step; device callbacks chain
 * directly. The fields keyType, index, pkSwitchData, pkPayloads, aidSet, aidData and stage carry a
 * run's state between steps and are cleared by reset.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.firmware.res.raw.RawResources;
import com.landicorp.b.a.a.m;
import com.landicorp.b.a.e;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.lefu8.jtf.R;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.AppPaths;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements View.OnClickListener itself, so every button wired in onCreate is routed to the one
 * onClick switch on view id.
 */
public class KeyTestLandi extends Activity implements View.OnClickListener {

	/** 0-pk 1-aid */
	private int keyType = 0;
	/** 公钥的switching data */
	private String[] pkSwitchData = new String[3];
	/** 载荷 */
	private String[] pkPayloads = new String[3];
	/** pk的索引值 */
	private int index = 0;
	
	/**
	 * Sorted, de-duplicated AID entries, each starting with 9F06. It can fill over several queries
	 * when the server answers with prefix 32, and requestPkDownload takes its lowest entry each
	 * time, so downloads go in string order.
	 */
	private TreeSet<String> aidSet = new TreeSet<String>();
	/**
	 * Hex payload of the AID entry most recently downloaded; sendCurrentAid turns it into bytes
	 * for the device.
	 */
	private String aidData;
	
	/**
	 * 0 until the preliminary device call before the first AID write has succeeded, then 1 so
	 * later AID writes go straight to the device; reset returns it to 0.
	 */
	private int stage = 0;
	
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView resultText;
	
	/**
	 * True while a firmware update runs, which makes the back key show a waiting toast instead of
	 * closing; the handler clears it on every message and sets it again on each progress message.
	 */
	private boolean busy = false;
	
	/**
	 * Scans the public fields of RawResources by reflection, resolves each name to a raw resource
	 * id, and copies only the resource whose name equals the literal below into a .bin file of
	 * that name under AppPaths.rootDir. Returns that file's path, or an empty string when no field
	 * matches or the copy threw, since filepath is set only after both streams have closed;
	 * startRemoteUpdate treats the empty string as failure.
	 */
	public static String copyRawKeyFiles(Context cxt){
		Field[] fields = RawResources.class.getFields();
		Field field;
		String filepath = "";
		for (int i = 0; i < fields.length; i++) {
			try {
				field = fields[i];
				int fileId = cxt.getResources().getIdentifier(
						field.getName(), "raw", cxt.getPackageName());
				if (field.getName().equals("d010lefum35x01_071_20140725")) {
					String path = AppPaths.rootDir + "/"+field.getName()+".bin";
					BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(new File(
							path)));
					// The nested try/finally blocks close both streams even when reading or
					// writing throws; the exception then reaches the catch below and the path is
					// not recorded.
					try {
						BufferedInputStream inStream = new BufferedInputStream(
								cxt.getResources().openRawResource(fileId));
						try {
							// Copies in 20 KB chunks until read stops returning a positive count
							// at the end of the stream.
							byte[] buffer = new byte[20 * 1024];
							int readLength = 0;
							while ((readLength = inStream.read(buffer)) > 0) {
								outStream.write(buffer, 0, readLength);
							}
							outStream.flush();
						} finally {
							inStream.close();
						}
					} finally {
						outStream.close();
					}
					filepath = path;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return filepath;
	}
	
	/**
	 * Joins the fields of the device's version result into labelled lines, each but the last ended
	 * by a comma and newline, for display through handler code 300.
	 */
	private String formatVersionInfo(m bean){
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:").append(bean.g).append(",\n");
		sb.append("bootSoftVer:").append(bean.e).append(",\n");
		sb.append("clientSN:").append(bean.m).append(",\n");
		sb.append("ctrlSoftVer:").append(bean.f).append(",\n");
		sb.append("deviceSN:").append(bean.a).append(",\n");
		sb.append("filesysSoftVer:").append(bean.h).append(",\n");
		sb.append("hardwareSN:").append(bean.j).append(",\n");
		sb.append("hardwareVer:").append(bean.i).append(",\n");
		sb.append("pinpadSN:").append(bean.b).append(",\n");
		sb.append("productModel:").append(bean.d).append(",\n");
		sb.append("productType:").append(bean.c);		
		return sb.toString();
	}
	
	/**
	 * Clears the per-run state before a new load and after a finish result. keyType is left alone
	 * so the handler can still pick the PK or AID wording after reset. The arrays go back to three
	 * slots, so growth from an earlier run does not carry over.
	 */
	private void reset(){
		index = 0;
		pkSwitchData = new String[3];
		pkPayloads = new String[3];
		aidSet.clear();
		aidData = "";
		stage = 0;
	}
	
	/**
	 * Builds one download request per key from the PK query reply. The first two characters (the
	 * 31 prefix queryParams checked) are dropped, the rest is parsed as TLV, and each 9F06 value
	 * is buffered until the next 9F22 closes the entry. For example, entries 9F06=X, 9F22=01,
	 * 9F06=Y, 9F22=02 give slot 0 = 9F0605X9F220101 and slot 1 = 9F0605Y9F220102. The length bytes
	 * 05 and 01 are literals, not taken from the values, and a trailing 9F06 with no later 9F22 is
	 * never stored.
	 */
	private void parsePkQueryResult(String pkSwitchingData){
		List<TlvEntry> data = TlvParser.parse(pkSwitchingData.substring(2,pkSwitchingData.length()));
		StringBuilder sb = new StringBuilder();
		int plainPos = 0;
		String tag22 = null;
		for (TlvEntry tlvEntry : data) {
			if("9F06".equals(tlvEntry.getTag())){
				sb.append("9F0605").append(tlvEntry.getValue());
			}
			if("9F22".equals(tlvEntry.getTag())){
				tag22 = sb.append("9F2201").append(tlvEntry.getValue()).toString();
				// Slots are filled from 0 upward. The arrays grow when there are more than three,
				// and sendPkData writes every filled slot before finishing.
				if(plainPos == pkSwitchData.length){
					pkSwitchData = Arrays.copyOf(pkSwitchData, plainPos + 1);
					pkPayloads = Arrays.copyOf(pkPayloads, plainPos + 1);
				}
				pkSwitchData[plainPos] = tag22;
				sb = new StringBuilder();
				plainPos ++;
			}
		}
	}
	
	/**
	 * Writes one PK payload to the device; its callbacks pick the next step, either another
	 * download for the next slot or the finish request.
	 */
	private void sendPkData(byte[] data){
		AppContext.tyMpos.a(data, new e.g() {
			
			@Override
			public void a() {
				// Index runs over the filled slots. After the last successful write the finish request
				// is sent instead of another download.
				index++;
				if(index < pkSwitchData.length && pkSwitchData[index] != null){
					requestPkDownload();
				}else{
					sendParamFinish();
				}
			}
			
			// A failed write ends the chain: code 111 only shows a toast, so the remaining slots
			// and the finish request are not sent.
			@Override
			public void a(int what, String desc) {
				HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, ":E19#")+what);
				return;
			}
		});
	}
	
	/**
	 * Converts the hex payload at the current index to bytes. Only for the first key (index 0)
	 * does the preliminary device call go first, with the write in its success callback; later
	 * keys are written at once.
	 */
	private void sendCurrentPk(){
		final byte[] pk = AppUtils.hexToBytes(pkPayloads[index]);
		if(0 == index){
			AppContext.tyMpos.a(new e.q() {
				
				@Override
				public void a(int what, String desc) {
					HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, ":E17"));
					return;
				}
				
				@Override
				public void a() {
					sendPkData(pk);
				}
			});
		}else{
			sendPkData(pk);
		}
		
	}
	
	/**
	 * Splits the AID query reply into entries. The two-character prefix is dropped, the text is
	 * split on 9F06, empty pieces and pieces containing 11223344 are skipped, and 9F06 is put back
	 * in front of each piece. For example 31 + 9F06AA + 9F06BB splits into "", AA and BB and
	 * yields 9F06AA and 9F06BB. The local aidData only hides the field of that name and leaves it
	 * unchanged. The TreeSet drops duplicates, also across repeated queries.
	 */
	private void parseAidList(String switchingData) {
		String aidData = switchingData.substring(2, switchingData.length());
		String[] aids = aidData.split("9F06");
		for (int i = 0; i < aids.length; i++) {
			if(!"".equals(aids[i]) && aids[i] != null)
				if(!aids[i].contains("11223344"))
					aidSet.add("9F06" + aids[i]);
		}
	}
	
	/**
	 * Writes one AID payload. On success it downloads the next entry while aidSet still holds any,
	 * or sends the finish request once it is empty; requestPkDownload has already removed the
	 * entry just written.
	 */
	private void sendAidData(byte[] data){
		AppContext.tyMpos.a(data, new e.d() {
			
			@Override
			public void a(int what, String desc) {
				HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, "#")+what);
			}
			
			@Override
			public void a() {
				if(!aidSet.isEmpty()){
					requestPkDownload();
				}else{
					sendParamFinish();
				}
			}
		});
	}
	
	/**
	 * Same pattern as sendCurrentPk, keyed on stage instead of index: the preliminary device call
	 * goes first only while stage is 0.
	 */
	private void sendCurrentAid(){
		final byte[] aid = AppUtils.hexToBytes(aidData);
		if(0 == stage){
			AppContext.tyMpos.a(new e.p() {
				
				@Override
				public void a(int what, String desc) {
					HandlerUtil.sendMessage(handler, 111, getString(R.string.error_call_dev, ":E18#")+what);
					return;
				}
				
				@Override
				public void a() {
					// stage is set right after this call returns, so later AIDs in the run skip
					// the preliminary call.
					sendAidData(aid);
					stage = 1;
				}
			});
		}else{
			sendAidData(aid);
		}
	}
	
	
	/**
	 * param finish
	 */
	private void sendParamFinish(){
		// Builds and sends the ISO 8583 finish request on a new worker thread and reports only
		// through the handler. Network management code 371 closes a PK run and 381 an AID run. The
		// results 120 and 121 both make the handler reset the run.
		Thread t = new Thread(){
			@Override
			public void run() {
				// 8583 pack
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransType(TransactionType.IC_PK_PARAM_FINISH);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if(0 == keyType){
					bean.setNetMngInfoCode("371");
				}else{
					bean.setNetMngInfoCode("381");
				}
				msg.setBean(bean);
				try {
					byte[] data8583 = MessagePacker.pack(msg, null);
					// post
					TransRequest request = new TransRequest();
					request.url = AppContext.getServerUrl();
					request.token = AppContext.getToken();
					request.deviceId = AppContext.getPhoneId();
					request.account = AppContext.getAccount();
					request.key = AppContext.getLoginKey();
					request.setData(data8583);
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					// Tag 00 means a reply arrived and is parsed; its field 39 (responseCode) must
					// then also be 00. Tags 01 and 02 show the phone MAC error text, and any other
					// tag shows the generic error.
					if ("00".equals(result.tag)) {
						UnionPayBean responseDataBean = ResponseParser.parse(result.isoMessage, null);
						if ("00".equals(responseDataBean.responseCode)) {
							HandlerUtil.sendEmptyMessage(handler, 120);
						} else {
							HandlerUtil.sendMessage(handler, 121, "dld,f39:"+responseDataBean.responseCode);
						}
					}else if("01".equals(result.tag) || "02".equals(result.tag)){
						HandlerUtil.sendMessage(handler, 121, getString(R.string.error_phone_mac));
					}else{
						HandlerUtil.sendMessage(handler, 121, getString(R.string.error_other_code));
					}
				} catch (CommException ce) {
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException me) {
					if(1 == me.errorType){
						HandlerUtil.sendEmptyMessage(handler, -2);
					}else{
						HandlerUtil.sendEmptyMessage(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 121, getString(R.string.error_other_code));
				}
				return;
			}
		};
		t.start();
	}
	
	
	
	
	// IC_PK_DNLOD / IC_PARAMS_DNLOD
	private void requestPkDownload() {
		// Downloads one entry on a worker thread. In PK mode (code 370) it sends the switching
		// data in slot index. In AID mode (code 380) it takes the lowest entry of aidSet and
		// removes it before the request, so each call shrinks the set by one even if the request
		// then fails. first() throws on an empty set, and both callers reach here only after
		// checking that the set is non-empty.
		Thread t = new Thread(){
			@Override
			public void run() {
				// 8583 pack
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransType(TransactionType.IC_PK_PARAM_DOWNLOAD);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if(0 == keyType){
					bean.setNetMngInfoCode("370");
					bean.setSwitchingData(pkSwitchData[index]);
				}else{
					bean.setNetMngInfoCode("380");
					String _aid = aidSet.first();
					bean.setSwitchingData(_aid);
					aidSet.remove(_aid);
				}
				msg.setBean(bean);
				try {
					byte[] data8583 = MessagePacker.pack(msg, null);
					// post
					TransRequest request = new TransRequest();
					request.url = AppContext.getServerUrl();
					request.token = AppContext.getToken();
					request.deviceId = AppContext.getPhoneId();
					request.account = AppContext.getAccount();
					request.key = AppContext.getLoginKey();
					request.setData(data8583);
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					if ("00".equals(result.tag)) {
						UnionPayBean responseDataBean = ResponseParser.parse(result.isoMessage, null);
						if ("00".equals(responseDataBean.responseCode)) {
							String switchingData = responseDataBean.getSwitchingData();
							if (null != switchingData) {
								if (0 == keyType) {
									// A usable reply starts with 31. Those two characters are
									// stripped and the rest is stored as the current payload, then
									// code 110 makes the handler write it to the device.
									if (switchingData.startsWith("31")) {
										String payload = switchingData.substring(2, switchingData.length());
										pkPayloads[index] = payload;
										HandlerUtil.sendEmptyMessage(handler, 110);
									} else {
										HandlerUtil.sendMessage(handler, 111, "no pk. curr index:"+index);
									}
								}else{
									if (switchingData.startsWith("31")) {
										aidData = switchingData.substring(2, switchingData.length());
										HandlerUtil.sendEmptyMessage(handler, 110);
									} else {
										// The failure texts show index in AID mode too, where
										// index is never advanced and stays 0.
										HandlerUtil.sendMessage(handler, 111, "no pk. curr index:"+index);
									}
								}
							} else {
								HandlerUtil.sendMessage(handler, 111, "no pk.. curr index:"+index);
							}
						} else {
							HandlerUtil.sendMessage(handler, 111, "dld,f39:"+responseDataBean.responseCode);
						}
					}else if("01".equals(result.tag) || "02".equals(result.tag)){
						HandlerUtil.sendMessage(handler, 111, getString(R.string.error_phone_mac));
					}else{
						HandlerUtil.sendMessage(handler, 111, getString(R.string.error_other_code));
					}
				} catch (CommException ce) {
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException me) {
					if(1 == me.errorType){
						HandlerUtil.sendEmptyMessage(handler, -2);
					}else{
						HandlerUtil.sendEmptyMessage(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 111, getString(R.string.error_other_code));
				}
				return;
			}
		};
		t.start();
	}
	
	/**
	 * 读取设备的批次号
	 * queryParams
	 */
	private void fetchTerminalInfo(){
		AppContext.tyMpos.a( 0, new e.bh() {
			@Override
			public void a(int what, String desc) {
				HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":E20#")+what);
				return;
			}
			
			@Override
			public void a(String data) {
				// Every later request in the run carries this batch number in its message.
				AppContext.batchNo = data.substring(0,6);
				// queryParams starts its own worker thread as well, so the query never runs on the
				// device callback's thread.
				new Thread(){
					public void run() {
						queryParams();
					};
				}.start();
			}
			
		}, 6000);
	}

	/**
	 * 公钥查询
	 */
	private void queryParams(){
		// Queries the server on a worker thread for the list to load: code 372 for PKs and 382 for
		// AIDs, with the fixed switching data below. The reply's two-character prefix picks the
		// next step.
		Thread t = new Thread(){
			@Override
			public void run() {
				// 8583 pack
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransType(TransactionType.IC_PK_PARAM_QUERY);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if(0 == keyType){
					bean.setNetMngInfoCode("372");
				}else{
					bean.setNetMngInfoCode("382");
				}
				bean.setSwitchingData("313030");
				msg.setBean(bean);
				try {
					byte[] data8583 = MessagePacker.pack(msg, null);
					// post
					TransRequest request = new TransRequest();
					request.url = AppContext.getServerUrl();
					request.token = AppContext.getToken();
					request.deviceId = AppContext.getPhoneId();
					request.account = AppContext.getAccount();
					request.key = AppContext.getLoginKey();
					request.setData(data8583);
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					if ("00".equals(result.tag)) {
						UnionPayBean responseDataBean = ResponseParser.parse(result.isoMessage, null);
						if ("00".equals(responseDataBean.responseCode)) {
							String switchingData = responseDataBean.getSwitchingData();
							if (null != switchingData) {
								if(0 == keyType){
									if (switchingData.startsWith("31")) {
										parsePkQueryResult(switchingData);
										HandlerUtil.sendEmptyMessage(handler, 100);
									} else {
										HandlerUtil.sendMessage(handler, 101, "no pk.");
									}
								}else{
									// For AIDs, prefixes 31 and 33 end the listing. If no entries
									// survived parseAidList the run fails with 101; otherwise 100
									// starts downloading. Prefix 32 adds the entries and posts
									// 199, which makes the handler run this query again, so aidSet
									// grows until a 31 or 33 reply arrives. Any other prefix
									// fails.
									if (switchingData.startsWith("31") || switchingData.startsWith("33")) {
										parseAidList(switchingData);
										if (aidSet.isEmpty()) {
											HandlerUtil.sendMessage(handler, 101, "no pk.");
										} else {
											HandlerUtil.sendEmptyMessage(handler, 100);
										}
									}else if(switchingData.startsWith("32")){
										parseAidList(switchingData);
										HandlerUtil.sendEmptyMessage(handler, 199);
									}else{
										HandlerUtil.sendMessage(handler, 101, "no pk.");
									}
								}
							} else {
								HandlerUtil.sendMessage(handler, 101, "no pk..");
							}
						} else {
							HandlerUtil.sendMessage(handler, 101, "f39:"+responseDataBean.responseCode);
						}
					}else if("01".equals(result.tag) || "02".equals(result.tag)){
						HandlerUtil.sendMessage(handler, 101, getString(R.string.error_phone_mac));
					}else{
						HandlerUtil.sendMessage(handler, 101, getString(R.string.error_other_code));
					}
				} catch (CommException ce) {
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException me) {
					if(1 == me.errorType){
						HandlerUtil.sendEmptyMessage(handler, -2);
					}else{
						HandlerUtil.sendEmptyMessage(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 101, getString(R.string.error_other_code));
				}
				return;
			}
		};
		t.start();
	}
		
	/**
	 * Success and failure both land in resultText through handler code 300.
	 */
	private void readVersion(){
		AppContext.tyMpos.a(new e.at() {
			
			@Override
			public void a(int what, String desc) {
				HandlerUtil.sendMessage(handler, 300, getString(R.string.error_call_dev, ":E21#")+what);
				return;
			}

			@Override
			public void a(m data) {
				HandlerUtil.sendMessage(handler, 300, formatVersionInfo(data));
			}
		});
	}

	/**
	 * Copies the firmware resource to a file first. An empty path throws IllegalStateException,
	 * which the dialog's catch in onClick turns into code 202 while clearing busy. Otherwise a
	 * first device call must succeed before the file download starts, and the download's progress,
	 * error and completion arrive as codes 200, 202 and 201.
	 */
	private void startRemoteUpdate(){

		final String filename = copyRawKeyFiles(getApplicationContext());
		if ("".equals(filename)) {
			throw new IllegalStateException();
		}
		AppContext.tyMpos.a(new e.an() {
			
			@Override
			public void a(int what, String desc) {
				HandlerUtil.sendMessage(handler, 202, getString(R.string.error_call_dev, ":E22#")+what);
			}
			
			@Override
			public void a() {
				AppContext.tyMpos.a(filename, new DownloadCallback() {
					
					@Override
					public void onDownloadProgress(int position, int total) {
						HandlerUtil.sendArgsMessage(handler, 200, position , total);
					}
					
					@Override
					public void onDownloadError(int error_code) {
						HandlerUtil.sendMessage(handler, 202, getString(R.string.error_call_dev, ":E23#")+error_code);
					}
					
					@Override
					public void onDownloadComplete() {
						HandlerUtil.sendEmptyMessage(handler, 201);
					}
				});
			}
		});
	}

	/**
	 * Returns the device's b() result unchanged; onClick shows it directly because it runs on the
	 * UI thread.
	 */
	private boolean isBtLinked(){
		return AppContext.tyMpos.b();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back sets the entry mode to MERCHANT before closing the screen.
		case R.id.main_head_back:
			AppContext.entryMode = EntryMode.MERCHANT;
			finish();
			break;
		// Both load buttons set keyType before reset, which leaves keyType unchanged, and start
		// only when the network is available; otherwise the network settings screen opens. An
		// exception thrown at once by the device call is reported as code 101.
		case R.id.add_pk_btn:
			keyType = 0;
			reset();
			if (AppUtils.isNetworkAvailable(this)) {
				try {
					fetchTerminalInfo();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":E24"));
				}
				return;
			}
			AppUtils.showNetworkSetting(this);
			break;
		case R.id.add_aid_btn:
			keyType = 1;
			reset();
			if (AppUtils.isNetworkAvailable(this)) {
				try {
					fetchTerminalInfo();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 101, getString(R.string.error_call_dev, ":E24"));
				}
				return;
			}
			AppUtils.showNetworkSetting(this);
			break;
		case R.id.remote_update_btn:
			// The update starts only after confirmation. busy is set before startRemoteUpdate so
			// the back key is held off while the device works, and it is cleared again if that
			// call throws.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						busy = true;
						startRemoteUpdate();
					} catch (Exception e) {
						busy = false;
						HandlerUtil.sendMessage(handler, 202, getString(R.string.error_call_dev, ":E25"));
					}
				}
			});
			builder.create();
			builder.show();

			break;
		case R.id.read_version_btn:
			try {
				readVersion();
			} catch (Exception e) {
				HandlerUtil.sendMessage(handler, 300, getString(R.string.error_call_dev, ":E26"));
			}
			break;
		
		// Runs on the UI thread, so the result goes to resultText directly rather than through the
		// handler.
		case R.id.check_bt_link_status_btn:
			try {
				boolean b= isBtLinked();
				resultText.setText("BT is linked:"+b);
			} catch (Exception e) {
				HandlerUtil.sendMessage(handler, 300, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		default:
			break;
		}
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Binds the result text, progress text and progress bar that the handler updates, and
		// starts the progress text at 0%.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		((TextView)findViewById(R.id.main_head_title)).setText("KEY TEST");
		resultText = ((TextView)findViewById(R.id.result_show_01));
		resultText.setMovementMethod(ScrollingMovementMethod.getInstance());
		progressText = (TextView)findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar)findViewById(R.id.dnld_prgsbar);
		progressText.setText("0%");
		
		// On any device other than M35 this also opens BtSearchTy on top of this screen.
		if(!AppUtils.isCurrentDevice(DeviceType.M35)){
			Intent i = new Intent(this, BtSearchTy.class);
			startActivity(i);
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
		// Drops the handler before destruction. Worker threads still running read this field when
		// they post, so they pass null to HandlerUtil after this.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed and do nothing. Back is always consumed too: while busy it only
		// shows a waiting toast, otherwise it closes the screen.
		if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode){
			return true;
		}
		if(KeyEvent.KEYCODE_BACK == keyCode){
			if(busy){
				AppUtils.showToast(this, getString(R.string.waiting));
			}
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread; this
	 * is where worker-thread results change views and start the next step. Codes group by stage:
	 * 100/101 query, 110/111 download, 120/121 finish, 199 repeat AID query, 200–202 firmware
	 * update, 300 text, and negative values for transport or MAC errors.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Clearing busy on every message means any result, an error included, re-enables the
			// back key; code 200 sets it again.
			busy = false;
			switch (msg.what) {
			case -1: // network error
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case -2: // phone mac error
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
				break;
			case -3: // 8583 mac error
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
				break;
			case 100: // query succeeded, download the next entry
				// requestPkDownload starts its own worker thread, so the UI thread does not wait
				// on the server.
				requestPkDownload();
				break;
			case 101: // query failed
				AppUtils.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:"+(String)msg.obj);
				break;
			case 110: // payload received, write it to the device
				if(0 == keyType){
					sendCurrentPk();
				}else{
					sendCurrentAid();
				}
				break;
			case 111: // download failed
				AppUtils.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:"+(String)msg.obj);
				break;
			case 199: // more aid entries to query
				queryParams();
				break;
			case 120: // finish succeeded
				// reset runs before the toast, but keyType survives it, so the PK or AID wording
				// is still right.
				reset();
				if(0 == keyType){
					AppUtils.showToast(KeyTestLandi.this,"IC_PK_FINISH_SUCCESS");
				}else{
					AppUtils.showToast(KeyTestLandi.this,"IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case 121: // finish failed
				reset();
				if(0 == keyType){
					AppUtils.showToast(KeyTestLandi.this,"IC_PK_FINISH_FAILED:"+(String)msg.obj);
				}else{
					AppUtils.showToast(KeyTestLandi.this,"IC_PARAMS_FINISH_FAILED:"+(String)msg.obj);
				}
				break;	

			case 300: // show text result
				resultText.setText((String) msg.obj);
				break;
			case 200: // update progress
				busy = true;
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
				// Integer percentage of arg1 over arg2; for example, position 512 of total 2048
				// gives 51200 / 2048 = 25.
				int p = msg.arg1*100/msg.arg2;
				progressText.setText(new StringBuilder().append(p).append(" %").toString());
				break;
			case 201: // update finished
				progressText.setText("100%");
				resultText.setText("kernal update success");
				resultText.invalidate();
				break;
			case 202: // update failed
				resultText.setText("kernal update failed, code:" + (String) msg.obj);
				break;
			default:
				break;
			};
		};
	};
}
