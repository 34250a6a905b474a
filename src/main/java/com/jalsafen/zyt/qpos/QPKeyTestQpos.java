/*
 * Fetches IC card public keys or AID parameters from a server as ISO 8583 messages and writes them
 * into a card reader through AppContext.qposService; the screen can also show reader version
 * fields, show a link flag and push a firmware image. A download run goes from onClick to
 * queryBatchNo, queryIndexList and downloadPkOrParam, then writeCurrentPk or writeParam, then
 * writePublicKey or writeAid, which loop back to downloadPkOrParam until no index is left and then
 * call sendParamFinish. Network steps run on new threads and report back through message codes
 * sent to the handler, which updates views and starts some next steps. keyMode picks keys or
 * parameters for the whole run, and currentIndex, pkIndexes, pkData, paramQueue, pendingParam and
 * writeStep carry progress between steps. resetState clears that progress when a run starts and on
 * the handler's finish and failure codes.
 */
package com.jalsafen.zyt.qpos;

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

import com.firmware.res.FirmwareRes;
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
import com.jalsafen.utils.AppLogger;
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
 * 功能说明：测试界面，从服务端下载IC卡公钥和AID参数并写入刷卡器，另可读取版本、检查蓝牙连接和升级固件
 *
 */
public class QPKeyTestQpos extends Activity implements View.OnClickListener {

	/**
	 * Set only by the two download buttons. The query, download, write and finish steps all branch
	 * on it, so one run stays in one mode.
	 */
	private int keyMode = 0;//0:pk  1:aid

	/**
	 * Assigned in onCreate. The handler updates them for firmware progress (200), the firmware
	 * result (201, 202) and result text (300).
	 */
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView resultView;
	
	/**
	 * pkIndexes[i] is the index sent to download key i, and pkData[i] is the key hex that comes
	 * back. Both are indexed by currentIndex, from 0.
	 */
	private String[] pkIndexes = new String[3];
	private String[] pkData = new String[3];
	/**
	 * Slot of the key being downloaded or written. writePublicKey advances it after each
	 * successful write, and resetState returns it to 0.
	 */
	private int currentIndex = 0;
	/**
	 * Hex of the AID parameter last downloaded, with its two-character reply prefix removed;
	 * writeParam converts it to bytes.
	 */
	private String pendingParam;
	/**
	 * Parameter indexes still to download. As a TreeSet it keeps them in string order and drops
	 * duplicates, and downloadPkOrParam always takes and removes the first one.
	 */
	private TreeSet<String> paramQueue = new TreeSet<String>();
	private int writeStep = 0;//参数和aid的，写入步骤
	/**
	 * True while a firmware update runs, and onKeyDown then refuses the back key.
	 */
	private boolean busy = false;
	
	/**
	 * Worker threads and device callbacks report here by message code, so view updates and the
	 * chained steps for codes 100, 110 and 199 run on the thread that created the activity.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Clearing it first means any message except 200 ends the busy state, including 201
			// and 202 at the end of a firmware update.
			busy = false;
			switch (msg.what) {
			case 100:// 索引查询成功，开始下载
				downloadPkOrParam();
				break;
			case 101:// 索引查询失败
				resetState();
				AppUtils.showToast(QPKeyTestQpos.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
				break;
			case 110:// 下载成功，写入设备
				// downloadPkOrParam has just filled pkData[currentIndex] or pendingParam before
				// sending 110, so the write step reads that value.
				if (keyMode == 0) {
					writeCurrentPk();
				} else {
					writeParam();
				}
				break;
			case 111:// 下载或写入失败
				resetState();
				AppUtils.showToast(QPKeyTestQpos.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
				break;
			case 120:// 结束通知成功
				resetState();
				if (keyMode == 0) {
					AppUtils.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_SUCCESS");
				} else {
					AppUtils.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_SUCCESS");	
				}
				break;
			case 121:// 结束通知失败
				resetState();
				if (keyMode == 0) {
					AppUtils.showToast(QPKeyTestQpos.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
				} else {
					AppUtils.showToast(QPKeyTestQpos.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);	
				}
				break;
				
				
			case 201:// 固件升级完成
				progressText.setText("100%");
				resultView.setText("kernal update success");
				resultView.invalidate(); 
				break;
				
			case 202:// 固件升级失败
				resultView.setText("kernal update failed, code:" + (String) msg.obj);
				break;
				
				
			case 200:// 固件升级进度
				busy = true;
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
				// Example: arg1 512 of arg2 2048 gives 512 * 100 / 2048 = 25, so the text reads
				// "25 %". Integer division drops any fraction.
				int i = msg.arg1 * 100 / msg.arg2;
				progressText.setText(i + " %");
				break;
				
			case 199:// 继续查询索引列表
				// Code 199 comes from queryIndexList when an AID reply starts with "32". Querying
				// again adds more indexes to paramQueue, which is not cleared between these
				// repeats.
				queryIndexList();
				break;
				
			// Codes -1, -2 and -3 only show a toast. The counters and queue stay as they are until
			// the next run calls resetState.
			case -2:
				AppUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_phone_mac));
				break;
			case -3:
				AppUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_msg_8583_mac));
				break;
			case -1:
				AppUtils.showToast(QPKeyTestQpos.this, getString(R.string.error_net));
				break;
			
			case 300:// 显示结果文本
				resultView.setText((String)msg.obj);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 将raw中的固件文件复制到本地目录
	 * @param context
	 * @return 文件路径
	 */
	public static String extractRawResources(Context context){
		// Stays "" when no field of FirmwareRes.Raw has the expected name or when the copy throws.
		// Exceptions are caught and printed per field, so the loop goes on to the next field.
		String fileName = "";
		// Reflection lists the generated raw resource names, and each name is resolved to a
		// resource ID with getIdentifier, though only one name is copied.
		Field[] fields = FirmwareRes.Raw.class.getFields();
		for (Field field : fields) {
			try {
				int resID = context.getResources().getIdentifier(field.getName(), "raw", context.getPackageName());

				if(field.getName().equals("d010lefum35x01_071_20140725")){
					// The path is returned only after the copy completes, so a failed copy does not
					// return a partial file.
					String path = AppPaths.baseDir + "/" + field.getName() + ".bin";

					BufferedOutputStream outputStream = null;
					BufferedInputStream inputStream = null;
					try {
						outputStream = new BufferedOutputStream(new FileOutputStream(new File(path)));
						inputStream = new BufferedInputStream(context.getResources().openRawResource(resID));
						// Copies in 20 KB chunks. read returns -1 at end of stream, which ends the
						// loop.
						byte[] data = new byte[1024 * 20];
						int n = 0;
						while ((n = inputStream.read(data)) > 0) {
							outputStream.write(data , 0, n);
						}
						outputStream.flush();
						outputStream.close();
						fileName = path;
					} finally {
						if (outputStream != null) {
							try { outputStream.close(); } catch (Exception ignored) { }
						}
						if (inputStream != null) {
							try { inputStream.close(); } catch (Exception ignored) { }
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}
	
	/**
	 * Writes one "label:value" line per field of the device info, each ending with a comma and
	 * newline except the last. readVersion sends the text to the handler under code 300.
	 */
	private String formatVersionInfo(m info) {
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:").append(info.g).append(",\n");
		sb.append("bootSoftVer:").append(info.e).append(",\n");
		sb.append("clientSN:").append(info.m).append(",\n");
		sb.append("ctrlSoftVer:").append(info.f).append(",\n");
		sb.append("deviceSN:").append(info.a).append(",\n");
		sb.append("filesysSoftVer:").append(info.h).append(",\n");
		sb.append("hardwareSN:").append(info.j).append(",\n");
		sb.append("hardwareVer:").append(info.i).append(",\n");
		sb.append("pinpadSN:").append(info.b).append(",\n");
		sb.append("productModel:").append(info.d).append(",\n");
		sb.append("productType:").append(info.c);
		return sb.toString();
	}

	/**
	 * The finish outcomes (120 and 121) and the failures (101 and 111) call this, so the next run
	 * starts with cleared counters and queue.
	 */
	private void resetState() {
		currentIndex = 0;
		// The arrays go back to three slots, and parsePkIndexes grows them again if more indexes
		// arrive.
		pkIndexes = new String[3];
		pkData = new String[3];
		paramQueue.clear();
		pendingParam = "";
		// writeStep 0 sends the next writeParam down its first-parameter path again.
		writeStep = 0;
	}

	private void parsePkIndexes(String tlv) {
		// Drops the two-character prefix that queryIndexList already checked for "31", then parses
		// the rest as TLV.
		tlv = tlv.substring(2, tlv.length());
		List<TlvEntry> 	entries = TlvParser.parse(tlv);
		int index = 0;
		StringBuilder sb = new StringBuilder();
		// Each 9F06 value is held in sb until the next 9F22 entry closes the pair. Example:
		// entries 9F06 = A and 9F22 = 01 store "9F0605" + A + "9F2201" + "01" in pkIndexes[0]. A
		// 9F06 entry with no 9F22 after it is never stored.
		for (TlvEntry entry : entries) {
			if ("9F06".equals(entry.getTag())) {
				sb.append("9F0605").append(entry.getValue());
			}
			if ("9F22".equals(entry.getTag())) {
				sb.append("9F2201").append(entry.getValue());
				// The slots grow when the host sends more indexes than there are slots.
				if (index == pkIndexes.length) {
					// Example: a fourth index arrives while index is 3 and the length is 3, so
					// both arrays become length 4 and keep their entries. pkData grows too, so
					// pkData[currentIndex] stays in range.
					pkIndexes = Arrays.copyOf(pkIndexes, index + 1);
					pkData = Arrays.copyOf(pkData, index + 1);
				}
				pkIndexes[index] = sb.toString();
				sb = new StringBuilder();
				index++;
			}
		}
		AppLogger.info("indexICPK[]:" + Arrays.toString(pkIndexes));
	}

	/**
	 * Passes the key bytes and a callback to the device service. Only the callback's no-argument
	 * a() continues the run; a(int, String) ends it with code 111.
	 */
	private void writePublicKey(final byte[] pk) {
		AppContext.qposService.a(pk, new e.g() {
			
			@Override
			public void a() {
				AppLogger.info("添加公钥成功");
				// Each successful write moves to the next slot. After the last filled slot the server
				// is told the keys are written (371).
				currentIndex++;
				// Example: two indexes fill three slots. After the second write currentIndex is 2
				// and pkIndexes[2] is null, so the finish is sent. With four indexes the arrays
				// have length 4, and currentIndex 4 ends the loop.
				if (currentIndex < pkIndexes.length && pkIndexes[currentIndex] != null) {
					downloadPkOrParam();
				} else {
					sendParamFinish();
				}
			}
			
			@Override
			public void a(int errorCode, String msg) {
				HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":E19#") + errorCode);
			}
		});
	}

	/**
	 * Called by the handler on code 110 in key mode, after pkData[currentIndex] has been filled.
	 */
	private void writeCurrentPk() {
		AppLogger.info("write pk:" + pkData[currentIndex]);
		final byte[] pk = AppUtils.hexToBytes(pkData[currentIndex]);
		// Only the first key of a run goes through the extra device call with an e.q callback,
		// whose success path then writes the key. Later keys are written directly. pk is final so
		// the callback can use it.
		if (currentIndex == 0) {
			AppContext.qposService.a(new e.q() {
				
				@Override
				public void a() {
					AppLogger.info("清除公钥成功");
					writePublicKey(pk);
				}
				
				@Override
				public void a(int errorCode, String msg) {
					HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":E17"));	
				}
			});
		} else {
			writePublicKey(pk);
		}
		
	}

	private void parseParamIndexes(String tlv) {
		// As with keys, the two-character prefix is dropped. Splitting on "9F06" removes that tag,
		// so it is added back to each piece. Example: "9F06A9F06B" splits into "", "A" and "B";
		// the empty piece is skipped and the queue gets "9F06A" and "9F06B".
		tlv = tlv.substring(2, tlv.length());
		String[] temp = tlv.split("9F06");
		for (int i = 0; i < temp.length; i++) {
			// Pieces that contain the text 11223344 are not queued. Pieces from earlier "32"
			// replies stay in the set, so the queue grows across replies.
			if (!"".equals(temp[i]) && temp[i] != null && !temp[i].contains("11223344"))
				paramQueue.add("9F06"+temp[i]);
		}
		AppLogger.info("indexICParams[]:" + paramQueue.toString());
	}
	
	/**
	 * On success it downloads the next queued parameter, or sends the finish when the queue is
	 * empty. Because downloadPkOrParam removes each index before its request, an empty queue here
	 * means the last parameter was written.
	 */
	private void writeAid(final byte[] aid) {
		AppContext.qposService.a(aid, new e.d() {
			
			@Override
			public void a() {
				AppLogger.info("添加AID成功");
				if (!paramQueue.isEmpty()) {
					downloadPkOrParam();
				} else {
					sendParamFinish();
				}
			}
			
			@Override
			public void a(int errorCode, String msg) {
				HandlerUtil.send(handler, 111, "aid write failed#" + errorCode);
			}
		});
	}
	
	private void writeParam() {
		AppLogger.info("write param:" + pendingParam);
		final byte[] param = AppUtils.hexToBytes(pendingParam);
		// writeStep 0 marks the first parameter of a run. That parameter goes through the extra
		// device call with an e.p callback, whose success path writes it and sets writeStep to 1,
		// so later parameters call writeAid directly.
		if (writeStep == 0) {
			AppContext.qposService.a(new e.p() {
				
				@Override
				public void a() {
					AppLogger.info("清除aids成功");
					writeAid(param);// 接着写入AID
					writeStep = 1;
				}
				
				@Override
				public void a(int errorCode, String msg) {
					HandlerUtil.send(handler, 111, getString(R.string.error_call_dev, ":E18#") + errorCode);	
				}
			});
		} else {
			writeAid(param);
		}
		
	}

	/**
	 * 下载参数结束：将POS写入公钥/AID的结果通知服务端
	 */
	private void sendParamFinish() {
		// Sends the network request on a new thread and reports only through the handler: 120 on
		// success, 121 on a refused or failed reply, -1 for CommException, and -2 or -3 for
		// MacException.
		new Thread(){
			public void run() {
				Iso8583Message imsg = new Iso8583Message();
				UnionPayBean unionPayBean = new UnionPayBean();
				imsg.setTransType(TransactionType.IC_PK_PARAM_FINISH);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
				unionPayBean.setMsgTypeCode("00");// 固定
				// batchNo was set by queryBatchNo at the start of this run.
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (keyMode == 0) {
					unionPayBean.setNetMngInfoCode("371");// 公钥写完
				} else {
					unionPayBean.setNetMngInfoCode("381");// aid 写完
				}
				imsg.setBean(unionPayBean);
				try {
					byte[] sendData = MessagePacker.pack(imsg, null);
					TransRequest request = new TransRequest();
					request.userId = AppContext.getCustomerNo();
					request.sessionId = AppContext.getSessionId();
					request.deviceId = AppContext.getPhoneId();
					request.appVersion = AppContext.getAppVersion();
					request.key = AppContext.getLoginKey();
					request.setData(sendData);
					
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:" + result.tag);
					// Only tag "00" leads to parsing the reply. The response code inside it is
					// then checked on its own, and any value other than "00" is shown after
					// "dld,f39:".
					if ("00".equals(result.tag)) {
						UnionPayBean resUnionPayBean = ResponseParser.parse(result.isoMessage,null);
						
						if ("00".equals(resUnionPayBean.responseCode)) {
							HandlerUtil.send(handler, 120);
						} else {
							AppLogger.info("debug-32 keyTest,field39:" + resUnionPayBean.responseCode);
							HandlerUtil.send(handler, 121, "dld,f39:" + resUnionPayBean.responseCode);
						}
						
					} else if("01".equals(result.tag) || "02".equals(result.tag)) {
						HandlerUtil.send(handler, 121, getString(R.string.error_phone_mac));
					} else {
						HandlerUtil.send(handler, 121, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					HandlerUtil.send(handler, -1);
				} catch (MacException e) {
					// errorType 1 maps to code -2 and any other value to -3, the same mapping used
					// by the download and query steps.
					if (1 == e.errorType) {
						HandlerUtil.send(handler, -2);
					} else {
						HandlerUtil.send(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.send(handler, 121, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * 下载公钥或者AID参数
	 */
	private void downloadPkOrParam() {
		// Builds one download request for the current key slot or the head of the queue. Once the
		// reply's data is stored without its two-character prefix, it posts 110 so the handler
		// writes it.
		new Thread(){
			public void run() {
				Iso8583Message imsg = new Iso8583Message();
				UnionPayBean unionPayBean = new UnionPayBean();
				imsg.setTransType(TransactionType.IC_PK_PARAM_DOWNLOAD);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
				unionPayBean.setMsgTypeCode("00");// 固定
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (keyMode == 0) {	
					unionPayBean.setNetMngInfoCode("370");// 公钥下载
					AppLogger.info("currPKindex:" + pkIndexes[currentIndex]);
					// currentIndex points at a filled slot. writePublicKey checks for a non-null
					// slot before calling this again.
					unionPayBean.setSwitchingData(pkIndexes[currentIndex]);
				} else {
					unionPayBean.setNetMngInfoCode("380");// aid 下载
					// Reached with an empty queue when the index reply gave no usable pieces,
					// which ends the run with 111.
					if (paramQueue.isEmpty()) {
						HandlerUtil.send(handler, 111, "no aid.");
						return;
					}
					String currParamdIndex = paramQueue.first();
					AppLogger.info("currParamdIndex:" + currParamdIndex);
					unionPayBean.setSwitchingData(currParamdIndex);
					// The index is removed before the request is sent, so a failed download does
					// not leave it queued, and writeAid's empty check sees only what remains.
					paramQueue.remove(currParamdIndex);
				}
				imsg.setBean(unionPayBean);
				try {
					byte[] sendData = MessagePacker.pack(imsg, null);
					TransRequest request = new TransRequest();
					request.userId = AppContext.getCustomerNo();
					request.sessionId = AppContext.getSessionId();
					request.deviceId = AppContext.getPhoneId();
					request.appVersion = AppContext.getAppVersion();
					request.key = AppContext.getLoginKey();
					request.setData(sendData);
					
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + result.tag);
					if ("00".equals(result.tag)) {
						UnionPayBean resUnionPayBean = ResponseParser.parse(result.isoMessage,null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String currentKey = resUnionPayBean.getSwitchingData();
							if (currentKey != null) {
								if (keyMode == 0) {
									// Only a reply starting with "31" is accepted. The prefix is
									// stripped and the rest is kept as hex for the write step.
									if (currentKey.startsWith("31")) {
										pkData[currentIndex] = currentKey.substring(2, currentKey.length());
										HandlerUtil.send(handler, 110);
									} else {
										HandlerUtil.send(handler, 111, "no pk. curr index:" + currentIndex);
									}
								} else {
									
									if (currentKey.startsWith("31")) {
										pendingParam = currentKey.substring(2, currentKey.length());
										HandlerUtil.send(handler, 110);
									} else {
										HandlerUtil.send(handler, 111, "no pk. curr index:" + currentIndex);
									}
									
								}
							} else {
								HandlerUtil.send(handler, 111, "no pk.." + " curr index:" + currentIndex);
							}
						} else {
							AppLogger.info("debug-12 keyTest,field39:" + resUnionPayBean.responseCode);
							HandlerUtil.send(handler, 111, "dld,f39:" + resUnionPayBean.responseCode);
						}
						
					} else if("01".equals(result.tag) || "02".equals(result.tag)) {
						HandlerUtil.send(handler, 111, getString(R.string.error_phone_mac));
					} else {
						HandlerUtil.send(handler, 111, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					HandlerUtil.send(handler, -1);
				} catch (MacException e) {
					if (1 == e.errorType) {
						HandlerUtil.send(handler, -2);
					} else {
						HandlerUtil.send(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.send(handler, 111, getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	
	/**
	 * First step of a download run. The callback's a(String) keeps the first six characters as the
	 * batch number used by every request in the run, then starts the index query. a(int, String)
	 * ends the run with 101.
	 */
	private void queryBatchNo() {
		
		AppContext.qposService.a(0, new e.bh() {
			
			@Override
			public void a(int errorCode, String msg) {
				AppLogger.info("流水批次获取失败：code:" + errorCode + "msg" + msg);
				HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":E20#")+errorCode);
			}
			
			@Override
			public void a(String batchInfo) {
				// substring(0, 6) needs at least six characters in batchInfo.
				AppContext.batchNo = batchInfo.substring(0, 6);
				
				// queryIndexList starts its own worker thread as well, so this thread only
				// launches it.
				new Thread(){
					public void run() {
						queryIndexList();
					}
				}.start();
			}
		}, 6000);
	}
	
	/**
	 * 查询公钥和AID参数索引列表
	 */
	private void queryIndexList() {
		// Reports 100 to start downloads, 199 to query again, or 101 on any failure. The handler's
		// 199 case calls this method again.
		new Thread(){
			public void run() {
				Iso8583Message imsg = new Iso8583Message();
				UnionPayBean unionPayBean = new UnionPayBean();
				imsg.setTransType(TransactionType.IC_PK_PARAM_QUERY);
				unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
				unionPayBean.setMsgTypeCode("00");// 固定
				unionPayBean.setBatchNo(AppContext.batchNo);
				if (keyMode == 0) {	
					unionPayBean.setNetMngInfoCode("372");// 公钥查询
				} else {
					unionPayBean.setNetMngInfoCode("382");// aid 查询
				}
				unionPayBean.setSwitchingData("313030");// 固定
				imsg.setBean(unionPayBean);
				try {
					byte[] sendData = MessagePacker.pack(imsg, null);
					TransRequest request = new TransRequest();
					request.userId = AppContext.getCustomerNo();
					request.sessionId = AppContext.getSessionId();
					request.deviceId = AppContext.getPhoneId();
					request.appVersion = AppContext.getAppVersion();
					request.key = AppContext.getLoginKey();
					request.setData(sendData);
					
					TransTask task = new TransTask();
					ResponseTransBean result = task.execute(request);
					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:" + result.tag);
					if ("00".equals(result.tag)) {
						UnionPayBean resUnionPayBean = ResponseParser.parse(result.isoMessage,null);
						if ("00".equals(resUnionPayBean.responseCode)) {
							String domainData = resUnionPayBean.getSwitchingData();
							if (domainData != null) {
								if (keyMode == 0) {
									//公钥
									if (domainData.startsWith("31")) {
										parsePkIndexes(domainData);
										HandlerUtil.send(handler, 100);
									} else {
										HandlerUtil.send(handler, 101, "no pk.");
									}
								} else {
									//aid
									if (domainData.startsWith("31") || domainData.startsWith("33")) {
										parseParamIndexes(domainData);
										HandlerUtil.send(handler, 100);
									} else if (domainData.startsWith("32")) {
										parseParamIndexes(domainData);
										HandlerUtil.send(handler, 199);
									} else {
										HandlerUtil.send(handler, 101, "no param.");
									}
								}
							} else {
								HandlerUtil.send(handler, 101, "no pk..");
							}
							
						} else {
							AppLogger.info("debug-2 keyTest,field39:" + resUnionPayBean.responseCode);
							HandlerUtil.send(handler, 101, "f39:" + resUnionPayBean.responseCode);
						}
						
					} else if("01".equals(result.tag) || "02".equals(result.tag)) {
						HandlerUtil.send(handler, 101, getString(R.string.error_phone_mac));
					} else {
						HandlerUtil.send(handler, 101, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					HandlerUtil.send(handler, -1);
				} catch (MacException e) {
					if (1 == e.errorType) {
						HandlerUtil.send(handler, -2);
					} else {
						HandlerUtil.send(handler, -3);
					}
				} catch (Exception e) {
					HandlerUtil.send(handler, 101, getString(R.string.error_other_code));
				}
			}
		}.start();
	}
	/**
	 * Both callback paths report through code 300, so the result view shows either the formatted
	 * info or the error code.
	 */
	private void readVersion() {
		AppContext.qposService.a(new e.at() {
			
			@Override
			public void a(int errorCode, String msg) {
				HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":E21#") + errorCode);
			}
			
			@Override
			public void a(m info) {
				HandlerUtil.send(handler, 300, formatVersionInfo(info));
			}
		});
	}
	
	/**
	 * Copies the firmware image first, then calls the device service. On the callback's a(), the
	 * image path is passed on with a DownloadCallback whose progress, error and completion map to
	 * codes 200, 202 and 201.
	 */
	private void startRemoteUpdate() {
		// fileImage is "" when extractRawResources copies nothing. It is final so the nested
		// callbacks can read it.
		final String fileImage = extractRawResources(getApplicationContext());
		AppContext.qposService.a(new e.an() {
			
			@Override
			public void a(int errorCode, String msg) {
				HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":E22#") + errorCode);
			}
			
			
			@Override
			public void a() {
				AppContext.qposService.a(fileImage, new DownloadCallback() {
					
					
					@Override
					public void onDownloadProgress(int current, int total) {
						HandlerUtil.send(handler, 200, current, total);
					}
					
					@Override
					public void onDownloadError(int errorCode) {
						HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":E23#") + errorCode);
					}
					
					@Override
					public void onDownloadComplete() {
						AppLogger.info("onDownloadComplete...");
						HandlerUtil.send(handler, 201);
					}
				});
				
			}
		});
	}
	
	private boolean isBtLinked() {
		// Returns the service's b() result unchanged.
		return AppContext.qposService.b();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both download buttons set keyMode before resetState and queryBatchNo, since every later
		// step reads it. Without a connection only the dialog opens.
		case R.id.add_pk_btn:
			keyMode = 0;
			if (AppUtils.checkConnection(this)) {
				try {
					resetState();
					queryBatchNo();
				} catch (Exception e) {
					// A throw while starting the run is shown the same way as a failed index
					// query.
					HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				AppUtils.showConnectionDialog(this);
			}
			break;
		case R.id.add_aid_btn:
			keyMode = 1;
			if (AppUtils.checkConnection(this)) {
				try {
					resetState();
					queryBatchNo();
				} catch (Exception e) {
					HandlerUtil.send(handler, 101, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				AppUtils.showConnectionDialog(this);
			}
			break;
		// The update starts only from the dialog's positive button. busy is set before starting so
		// the back key is refused during the update, and it is cleared if starting throws.
		case R.id.remote_update_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(QPKeyTestQpos.this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						busy = true;
						startRemoteUpdate();
					} catch (Exception e) {
						busy = false;
						HandlerUtil.send(handler, 202, getString(R.string.error_call_dev, ":E25"));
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
				HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.check_bt_link_status_btn:
			try {
				boolean linked = isBtLinked();
				// onClick runs on the UI thread, so the view is set directly without the handler.
				resultView.setText("BT is linked:" + linked);
				AppLogger.info("BT is Linked:" + linked);
			} catch (Exception e) {
				HandlerUtil.send(handler, 300, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		case R.id.main_head_back:
			AppContext.entryMode = EntryMode.MERCHANT;
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		((TextView)findViewById(R.id.main_head_title)).setText("KEY TEST");
		resultView = (TextView) findViewById(R.id.result_show_01);
		resultView.setMovementMethod(ScrollingMovementMethod.getInstance()); 
		progressText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		
		progressText.setText("0%");
		// Any device type other than Qpos opens the Bluetooth search screen on top of this one.
		if (!AppUtils.isDeviceType(DeviceType.Qpos)) {
			Intent it = new Intent(this, QPBtSearchQpos.class);
			startActivity(it);
		}
		
		// The activity handles every button through onClick.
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
		// Volume keys are consumed and do nothing here. Back closes the screen only when busy is
		// false, and the key is consumed in both cases.
		if (KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
			return true;
		} else if(KeyEvent.KEYCODE_BACK == keyCode) {
			if (busy) {
				AppUtils.showToast(this, getString(R.string.waiting));
			} else {
				finish();
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
