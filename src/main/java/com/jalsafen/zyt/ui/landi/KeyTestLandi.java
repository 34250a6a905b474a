/*
 * Runs a test screen that loads public keys or parameters from a server into the card device,
 * reads device information, checks the Bluetooth link and sends a bundled firmware file. Key and
 * parameter loading is one chain: a device callback supplies the batch number, a background query
 * returns a list of indexes, each index is downloaded in its own request and written to the
 * device, and a finish request closes the run. Background threads and device callbacks post
 * numbered messages to uiHandler instead of touching views, and its cases start the next step or
 * report the result. The operationMode chosen by the button decides the branch of every step.
 * currentIndex, pkIndexes, pkData, paramIndexes, pendingParamData and aidStep carry progress
 * between steps until resetState clears them.
 */
package com.jalsafen.zyt.ui.landi;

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
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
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

public class KeyTestLandi extends Activity implements View.OnClickListener {
	/**
	 * Every step reads this, including the request threads and uiHandler, so it must not change
	 * while a run is in progress; the two load buttons set it before anything else.
	 */
	private int operationMode = 0; // 0: 添加公钥； 1：添加参数
	/**
	 * loadPkIndexes fills this with one request string per key. Unused trailing slots stay null,
	 * and addPublicKey treats the first null as the end of the list. pkData always has the same
	 * length, so pkData[i] holds the downloaded data for pkIndexes[i].
	 */
	private String[] pkIndexes = new String[3]; // 公钥索引
	private String[] pkData = new String[3]; // 公钥
	private int currentIndex = 0; // 当前操作的公钥索引index
	/**
	 * A TreeSet, so an index repeated across several query pages is kept once, and first() hands
	 * out indexes in ascending string order rather than in server order.
	 */
	private TreeSet<String> paramIndexes = new TreeSet<String>(); // 参数的索引
	private String pendingParamData;
	/**
	 * Only the first parameter write of a run goes through the extra device call in
	 * writeParameter; after that call succeeds this becomes 1 and later writes skip it.
	 */
	private int aidStep = 0; // 0:删除参数;1:添加参数
	
	/**
	 * Every message handled by uiHandler clears this first, and the progress case sets it again,
	 * so after the dialog starts an update it stays true only while progress messages keep coming.
	 */
	private boolean busy = false; // 为true时拦截返回键
	
	private TextView resultView, progressText;
	private ProgressBar progressBar;

	/**
	 * Each background step reports here by code. 100 and 110 advance the load chain and 199
	 * repeats the parameter query. 120, 121, 101 and 111 end a run. 200 to 202 track the firmware
	 * transfer, 300 shows text, and -1 to -3 show communication or MAC errors.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			busy = false;
			switch (msg.what) {
			case 100: // 请求公钥/参数
				requestDownload();
				break;
			case 110: // 写公钥/参数到设备
				if (operationMode == 0) {
					writePublicKey();
				} else {
					writeParameter();
				}
				break;
			case 120: // 更新完成
				resetState();
				if (operationMode == 0) {
					AppUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_SUCCESS");
				} else {
					AppUtils.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;
			case 121: // 参数更新失败
				resetState();
				if (operationMode == 0) {
					AppUtils.showToast(KeyTestLandi.this, "IC_PK_FINISH_FAILED:" + (String) msg.obj);
				} else {
					AppUtils.showToast(KeyTestLandi.this, "IC_PARAMS_FINISH_FAILED:" + (String) msg.obj);
				}
				break;
			case 101: // 公钥查询失败
				resetState();
				AppUtils.showToast(KeyTestLandi.this, "IC_PK_QUERY_FAILED:" + (String) msg.obj);
				break;
			case 111: // 公钥下载失败
				resetState();
				AppUtils.showToast(KeyTestLandi.this, "IC_PK_DNLOD_FAILED:" + (String) msg.obj);
				break;
			case 200: // 固件下载进度
				busy = true;
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
				// Integer math with the multiply done first: 512 of 2048 gives 512*100/2048 = 25,
				// shown as "25 %".
				int progress = msg.arg1 * 100 / msg.arg2;
				progressText.setText(progress + " %");
				break;
			case 201: // 固件下载完成
				progressText.setText("100%");
				resultView.setText("kernal update success");
				resultView.invalidate();
				break;
			case 202: // 固件下载出错
				resultView.setText("kernal update failed, code:" + (String) msg.obj);
				break;
			case 300:
				resultView.setText((String) msg.obj);
				break;
			case 199: // 参数查询成功
				// This case comes from a parameter query whose data began with "32". The indexes
				// already read stay in paramIndexes, and the next query adds to them.
				queryParams();
				break;
			// These three cases only show a toast and leave the run's fields as they are. The
			// fields are cleared when a load button is pressed again.
			case -1:
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_net));
				break;
			case -2:
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_phone_mac));
				break;
			case -3:
				AppUtils.showToast(KeyTestLandi.this, getString(R.string.error_msg_8583_mac));
				break;
			}
		};

	};

	/**
	 * Walks every public field of FirmwareRes.Raw by reflection and copies only the raw resource
	 * with the exact name below to AppPaths.rootDir as <name>.bin. An exception for one field is
	 * printed and the loop goes on. If nothing was copied, the empty string is returned, and
	 * startFirmwareUpdate passes it on unchanged.
	 */
	public static String extractRawKeyFile(Context mContext) {
		String keyFilePath = "";
		Field[] fields = FirmwareRes.Raw.class.getFields();
		// 遍历所有的raw资源
		for (Field field : fields) {
			try {
				int resourceId = mContext.getResources().getIdentifier(
						field.getName(), "raw",
						mContext.getPackageName());
				if (field.getName().equals("d010lefum35x01_071_20140725")) {
					String path = AppPaths.rootDir + "/" + field.getName()
							+ ".bin";
					BufferedOutputStream bosNewFile = new BufferedOutputStream(
							new FileOutputStream(new File(path)));
					try {
						BufferedInputStream bisRawFile = new BufferedInputStream(
								mContext.getResources().openRawResource(resourceId));
						try {
							// Copies in 20 KB chunks. read returns -1 at the end of the stream,
							// which the > 0 test stops on.
							byte[] by = new byte[20 * 1024];

							int temp;
							while ((temp = bisRawFile.read(by)) > 0) {
								bosNewFile.write(by, 0, temp);
							}
							bosNewFile.flush();
						} finally {
							bisRawFile.close();
						}
					} finally {
						bosNewFile.close();
					}
					// Reached only after the copy and both closes finished without an exception,
					// so a failed copy leaves the returned path empty.
					keyFilePath = path;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return keyFilePath;

	}

	/**
	 * Joins the device info fields into one labelled string with one field per line, which case
	 * 300 of uiHandler shows.
	 */
	private String formatDeviceInfo(m info) {
		StringBuilder sb = new StringBuilder();
		sb.append("userSoftVer:").append(info.g);
		sb.append(",\nbootSoftVer:").append(info.e);
		sb.append(",\nclientSN:").append(info.m);
		sb.append(",\nctrlSoftVer:").append(info.f);
		sb.append(",\ndeviceSN:").append(info.a);
		sb.append(",\nfilesysSoftVer:").append(info.h);
		sb.append(",\nhardwareSN:").append(info.j);
		sb.append(",\nhardwareVer:").append(info.i);
		sb.append(",\npinpadSN:").append(info.b);
		sb.append(",\nproductModel:").append(info.d);
		sb.append(",\nproductType:").append(info.c);
		return sb.toString();
	}

	/**
	 * Called at the start of each load run and by handler cases 120, 121, 101 and 111. It also
	 * gives pkIndexes and pkData back their length of three after loadPkIndexes may have grown
	 * them.
	 */
	private void resetState() {
		currentIndex = 0;
		pkIndexes = new String[3];
		pkData = new String[3];
		paramIndexes.clear();
		pendingParamData = "";
		aidStep = 0;
	}

	/**
	 * Drops the two-character status prefix that queryParams already checked, then builds one key
	 * index per 9F22 tag. Each 9F06 value gets "9F0605" in front and the 9F22 value that follows
	 * gets "9F2201". For values "0102030405" and "08" the entry is "9F060501020304059F220108". A
	 * 9F06 must come before its 9F22, and pkIndexes grows when there are more than three.
	 */
	private void loadPkIndexes(String data) {
		List<TlvEntry> tlvList = TlvParser.parse(data.substring(2,
				data.length()));
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (TlvEntry item : tlvList) {
			if ("9F06".equals(item.getTag())) {
				sb.append("9F0605");
				sb.append(item.getValue());
			}
			if ("9F22".equals(item.getTag())) {
				sb.append("9F2201");
				sb.append(item.getValue());
				if (i == pkIndexes.length) {
					pkIndexes = Arrays.copyOf(pkIndexes, i + 1);
					pkData = Arrays.copyOf(pkData, i + 1);
				}
				pkIndexes[i] = sb.toString();
				sb = new StringBuilder();
				i++;
			}
		}
		AppLogger.info("indexICPK[]:" + Arrays.toString(pkIndexes));
	}

	/**
	 * Each successful add moves currentIndex on. After the last filled key the finish message (371)
	 * is sent instead of another download.
	 */
	private void addPublicKey(final byte[] data) {
		AppContext.deviceController.a(data, new e.g() {

			@Override
			public void a(int errCode, String msg) {
				AppLogger.error("添加公钥失败:errCode" + errCode + ",msg:"
						+ msg);
				HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_call_dev, ":E19#") + errCode);
			}

			@Override
			public void a() {
				AppLogger.info("添加公钥成功");
				currentIndex++;
				if (currentIndex < pkIndexes.length && pkIndexes[currentIndex] != null) {
					requestDownload();
				} else {
					// 发送结束命令
					sendParamFinish();
				}
			}

		});
	}

	/**
	 * Only the first key of a run (currentIndex 0) goes through the extra device call before
	 * addPublicKey. Its no-argument callback continues with the add, and its error callback ends
	 * the run through message 111. Later keys go straight to addPublicKey.
	 */
	private void writePublicKey() {
		AppLogger.info("write pk:" + pkData[currentIndex]);
		final byte[] data = AppUtils.hexToBytes(pkData[currentIndex]);
		if (currentIndex == 0) {
			AppContext.deviceController.a(new e.q() {
				@Override
				public void a() {
					AppLogger.info("清除公钥成功");
					addPublicKey(data);
				}

				@Override
				public void a(int errCode, String msg) {
					AppLogger.error("清除公钥失败:errCode" + errCode + ",msg:"
							+ msg);
					HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_call_dev, ":E17"));
				}
			});
		} else {
			addPublicKey(data);
		}
	}

	/**
	 * Drops the two-character prefix, splits the rest on "9F06" and puts "9F06" back on each
	 * piece. For "31" followed by "9F06AA9F06BB", the split gives "", "AA" and "BB"; the empty
	 * first piece is dropped and the set gains "9F06AA" and "9F06BB". Pieces containing "11223344"
	 * are left out. The set is not cleared here, so repeated queries add up.
	 */
	private void loadParamIndexes(String data) {
		String[] array = data.substring(2, data.length()).split("9F06");
		for (int i = 0; i < array.length; i++) {
			if (!"".equals(array[i]) && array[i] != null && !array[i].contains("11223344")) { 
				paramIndexes.add("9F06" + array[i]);
			}
		}
		AppLogger.info("indexICParams[]:" + paramIndexes.toString());
	}

	/**
	 * On success the next parameter is downloaded while paramIndexes still holds any, because each
	 * index leaves the set when its download starts. Once the set is empty, the finish request is
	 * sent. The error callback ends the run through message 111.
	 */
	private void addAid(final byte[] data) {
		AppContext.deviceController.a(data, new e.d() {

			@Override
			public void a(int errCode, String msg) {
				AppLogger.error("添加AID失败:errCode" + errCode + ",msg:"
						+ msg);
				HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_call_dev, "#") + errCode);
			}

			@Override
			public void a() {
				AppLogger.info("添加AID成功");
				if (!paramIndexes.isEmpty()) { 
					requestDownload();
				} else {
					sendParamFinish();
				}
			}
		});
	}

	/**
	 * aidStep becomes 1 only in the success callback of the first device call. If that call fails,
	 * the run ends while aidStep is still 0, and resetState also puts it back to 0 for the next
	 * run.
	 */
	private void writeParameter() {
		AppLogger.info("write param:" + pendingParamData);
		final byte[] data = AppUtils.hexToBytes(pendingParamData);
		if (aidStep == 0) {
			AppContext.deviceController.a(new e.p() {
				@Override
				public void a() {
					AppLogger.info("清除aids成功");
					addAid(data);
					aidStep = 1;
				}

				@Override
				public void a(int errCode, String msg) {
					AppLogger.error("清除aids失败:errCode" + errCode + ",msg:"
							+ msg);
					HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_call_dev, ":E18#") + errCode);
				}
			});
		} else {
			addAid(data);
		}
	}

	/**
	 * Sends the closing request of a run on its own thread: 371 after keys, 381 after parameters.
	 * Only a transport tag of "00" together with a response code of "00" leads to message 120.
	 * Other tags and codes give 121, and communication and MAC exceptions give -1 to -3, as in the
	 * other requests.
	 */
	private void sendParamFinish() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransactionType(TransactionType.IC_PK_PARAM_FINISH);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if (operationMode == 0) {
					bean.setNetMngInfoCode("371");
				} else {
					bean.setNetMngInfoCode("381");
				}

				msg.setBean(bean);

				try {
					// 验证8583Mac值
					byte[] bits = MessagePacker.pack(msg, null);

					TransRequest tr = new TransRequest();
					tr.clientType = AppContext.getClientType();
					tr.mobile = AppContext.getMobile();
					tr.sessionId = AppContext.getSessionId();
					tr.userId = AppContext.getCustomerNo();
					tr.key = AppContext.getLoginKey();
					tr.setMsg8583(bits);

					ResponseTransBean resultBean = new TransTask()
							.execute(tr);
					AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:"
							+ resultBean.tag);
					// The transport tag is checked first. The ISO 8583 reply is parsed only when
					// the tag is "00", and field 39 (responseCode) must then also be "00".
					if ("00".equals(resultBean.tag)) {
						UnionPayBean unBean = ResponseParser.parse(
								resultBean.isoMessage, null);
						if ("00".equals(unBean.responseCode)) {
							HandlerUtil.sendMessage(uiHandler, 120);
						} else {
							AppLogger.info("debug-32 keyTest,field39:"
									+ unBean.responseCode);
							HandlerUtil.sendMessage(uiHandler, 121, "dld,f39:"
									+ unBean.responseCode);
						}
					} else if ("01".equals(resultBean.tag)
							|| "02".equals(resultBean.tag)) {
						AppLogger.error("debug-33 keyTest...");
						HandlerUtil.sendMessage(uiHandler, 121,
								getString(R.string.error_phone_mac));
					} else {
						AppLogger.error("debug-34 keyTest");
						HandlerUtil.sendMessage(uiHandler, 121, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					AppLogger.error("debug-35 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, -1);
				} catch (MacException e) {
					AppLogger.error("debug-36 keyTest", e);
					// A MacException with code 1 maps to message -2, and any other code maps to
					// -3.
					if (1 == e.code) {
						HandlerUtil.sendMessage(uiHandler, -2);
					} else {
						HandlerUtil.sendMessage(uiHandler, -3);
					}
				} catch (Exception e) {
					AppLogger.error("debug-37 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, 121, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Precondition: in key mode currentIndex is in range and pkIndexes[currentIndex] is filled; in
	 * parameter mode paramIndexes is not empty. The parameter index is removed before the request
	 * is sent, so a failed request is not retried with the same index.
	 */
	private void requestDownload() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransactionType(TransactionType.IC_PK_PARAM_DOWNLOAD);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				// In key mode the 370 request carries the index string that loadPkIndexes built
				// for the current key.
				if (operationMode == 0) {
					bean.setNetMngInfoCode("370");
					AppLogger.info("currPKindex:" + pkIndexes[currentIndex]);
					bean.setSwitchingData(pkIndexes[currentIndex]);
				} else {
					bean.setNetMngInfoCode("380");
					if (paramIndexes.isEmpty()) {
						HandlerUtil.sendMessage(uiHandler, 111, "no param index.");
						return;
					}
					// first() gives the smallest string in the set; from "9F06AA" and "9F06BB" it
					// takes "9F06AA".
					String item = paramIndexes.first();
					AppLogger.info("currParamdIndex:" + item);
					bean.setSwitchingData(item);
					paramIndexes.remove(item);
				}
				msg.setBean(bean);

				try {
					// 验证8583Mac值
					byte[] bits = MessagePacker.pack(msg, null);

					TransRequest tr = new TransRequest();
					tr.clientType = AppContext.getClientType();
					tr.mobile = AppContext.getMobile();
					tr.sessionId = AppContext.getSessionId();
					tr.userId = AppContext.getCustomerNo();
					tr.key = AppContext.getLoginKey();
					tr.setMsg8583(bits);

					ResponseTransBean resultBean = new TransTask()
							.execute(tr);
					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:"
							+ resultBean.tag);
					if ("00".equals(resultBean.tag)) {
						UnionPayBean unBean = ResponseParser.parse(
								resultBean.isoMessage, null);
						if ("00".equals(unBean.responseCode)) {
							String data = unBean.getSwitchingData();
							if (data != null) {
								if (operationMode == 0) {
									// Only data starting with "31" is accepted. The two-character
									// prefix is cut off and the rest is stored for writePublicKey,
									// which reads it through the same currentIndex.
									if (data.startsWith("31")) {
										pkData[currentIndex] = data.substring(2,
												data.length());
										HandlerUtil.sendMessage(uiHandler, 110);
									} else {
										HandlerUtil.sendMessage(uiHandler, 111, "no pk. curr index:" + currentIndex);
									}
								} else {
									
									// Parameter data is held in one field, so each write must
									// finish before the next download replaces it. The chain keeps
									// this order because the next download starts only from
									// addAid's success callback.
									if (data.startsWith("31")) {
										pendingParamData = data.substring(2,
												data.length());
										HandlerUtil.sendMessage(uiHandler, 110);
									} else {
										HandlerUtil.sendMessage(uiHandler, 111, "no pk. curr index:" + currentIndex);
									}
								}
							} else {
								HandlerUtil.sendMessage(uiHandler, 111, "no pk.. curr index:" + currentIndex);
							}
						} else {
							AppLogger.info("debug-12 keyTest,field39:"
									+ unBean.responseCode);
							HandlerUtil.sendMessage(uiHandler, 111, "dld,f39:"
									+ unBean.responseCode);
						}
					} else if ("01".equals(resultBean.tag)
							|| "02".equals(resultBean.tag)) {
						AppLogger.error("debug-13 keyTest...");
						HandlerUtil.sendMessage(uiHandler, 111,
								getString(R.string.error_phone_mac));
					} else {
						AppLogger.error("debug-14 keyTest");
						HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					AppLogger.error("debug-15 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, -1);
				} catch (MacException e) {
					AppLogger.error("debug-16 keyTest", e);
					if (1 == e.code) {
						HandlerUtil.sendMessage(uiHandler, -2);
					} else {
						HandlerUtil.sendMessage(uiHandler, -3);
					}
				} catch (Exception e) {
					AppLogger.error("debug-17 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, 111, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * Starts every load run. The batch number from the device callback is cut to its first six
	 * characters and stored in AppContext.batchNo, which all three request builders put into their
	 * message. A batch string shorter than six characters throws StringIndexOutOfBoundsException
	 * at the substring call.
	 */
	private void queryBatchNo() {
		AppContext.deviceController.a(0, new e.bh() {
			@Override
			public void a(int errCode, String msg) {
				AppLogger
						.info("流水批次获取失败：code:" + errCode + "msg" + msg);
				HandlerUtil.sendMessage(uiHandler, 101, getString(R.string.error_call_dev, ":E20#") + errCode);
			}

			@Override
			public void a(String batchNo) {
				AppContext.batchNo = batchNo.substring(0, 6);
				new Thread() {
					@Override
					public void run() {
						queryParams();
					}
				}.start();
			}
		}, 6000);
	}
	
	/**
	 * Sends the index query with the fixed switching data "313030": 372 in key mode, 382 in
	 * parameter mode. Key mode accepts only a "31" prefix. In parameter mode, "31" and "33" load
	 * the indexes and start downloading, while "32" loads them and asks again through message 199.
	 * Any other prefix, missing data, a field 39 other than "00", a transport tag other than "00",
	 * or an exception other than communication and MAC errors ends the run through message 101.
	 */
	private void queryParams() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msg = new Iso8583Message();
				UnionPayBean bean = new UnionPayBean();
				msg.setTransactionType(TransactionType.IC_PK_PARAM_QUERY);
				bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
				bean.setCardAcceptorId(AppContext.getMerchantId());
				bean.setMsgTypeCode("00");
				bean.setBatchNo(AppContext.batchNo);
				if (operationMode == 0) {
					bean.setNetMngInfoCode("372");
				} else {
					bean.setNetMngInfoCode("382");
				}
				bean.setSwitchingData("313030");
				msg.setBean(bean);
				
				try {
					// 验证8583Mac值
					byte[] bits = MessagePacker.pack(msg, null);

					TransRequest tr = new TransRequest();
					tr.clientType = AppContext.getClientType();
					tr.mobile = AppContext.getMobile();
					tr.sessionId = AppContext.getSessionId();
					tr.userId = AppContext.getCustomerNo();
					tr.key = AppContext.getLoginKey();
					tr.setMsg8583(bits);

					ResponseTransBean resultBean = new TransTask().execute(tr);
					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:"
							+ resultBean.tag);
					if ("00".equals(resultBean.tag)) {
						UnionPayBean unBean = ResponseParser.parse(
								resultBean.isoMessage, null);
						if ("00".equals(unBean.responseCode)) {
							String data = unBean.getSwitchingData();
							if (data != null) {
								if (operationMode == 0) {
									if (data.startsWith("31")) {
										// loadPkIndexes runs on this background thread and fills
										// pkIndexes before message 100 starts the first download
										// of pkIndexes[0].
										loadPkIndexes(data);
										HandlerUtil.sendMessage(uiHandler, 100);
									} else {
										HandlerUtil.sendMessage(uiHandler, 101, "no pk.");
									}
								} else {
									if (data.startsWith("31") || data.startsWith("33")) {
										loadParamIndexes(data);
										HandlerUtil.sendMessage(uiHandler, 100);
									} else if(data.startsWith("32")) {
										loadParamIndexes(data);
										HandlerUtil.sendMessage(uiHandler, 199);
									} else {
										HandlerUtil.sendMessage(uiHandler, 101, "no param.");
									}
								}
							} else {
								HandlerUtil.sendMessage(uiHandler, 101, "no pk..");
							}
						} else {
							AppLogger.info("debug-2 keyTest,field39:"
									+ unBean.responseCode);
							HandlerUtil.sendMessage(uiHandler, 101, "f39:"
									+ unBean.responseCode);
						}
					} else if ("01".equals(resultBean.tag)
							|| "02".equals(resultBean.tag)) {
						AppLogger.error("debug-3 keyTest...");
						HandlerUtil.sendMessage(uiHandler, 101,
								getString(R.string.error_phone_mac));
					} else {
						AppLogger.error("debug-4 keyTest");
						HandlerUtil.sendMessage(uiHandler, 101, getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					AppLogger.error("debug-5 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, -1);
				} catch (MacException e) {
					AppLogger.error("debug-6 keyTest", e);
					if (1 == e.code) {
						HandlerUtil.sendMessage(uiHandler, -2);
					} else {
						HandlerUtil.sendMessage(uiHandler, -3);
					}
				} catch (Exception e) {
					AppLogger.error("debug-7 keyTest", e);
					HandlerUtil.sendMessage(uiHandler, 101, getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	/**
	 * The device info text and the error code both arrive as message 300 and replace the text in
	 * resultView.
	 */
	private void readDeviceInfo() {
		AppContext.deviceController.a(new e.at() {
			@Override
			public void a(int errCode, String msg) {
				AppLogger.error("getDeviceInfo,errorcode:" + errCode
						+ ",msg:" + msg);
				HandlerUtil.sendMessage(uiHandler, 300, getString(R.string.error_call_dev, ":E21#") + errCode);
			}

			@Override
			public void a(m deviceInfo) {
				HandlerUtil.sendMessage(uiHandler, 300, formatDeviceInfo(deviceInfo));
			}
		});
	}

	/**
	 * The firmware file is copied out of the resources on the calling thread before anything is
	 * sent to the device. The outer device call's no-argument callback starts the transfer of that
	 * path. The transfer's progress, completion and error callbacks post 200, 201 and 202.
	 */
	private void startFirmwareUpdate() {
		final String path = extractRawKeyFile(getApplicationContext());
		AppContext.deviceController.a(new e.an() {

			@Override
			public void a(int errCode, String msg) {
				AppLogger.error("enterFirmwareUpdateMode,errorcode:"
						+ errCode + ",msg:" + msg);
				HandlerUtil.sendMessage(uiHandler, 202, getString(R.string.error_call_dev, ":E22#") + errCode);
			}

			@Override
			public void a() {
				AppContext.deviceController.a(path,
						new DownloadCallback() {

							@Override
							public void onDownloadComplete() {
								AppLogger.info("onDownloadComplete...");
								HandlerUtil.sendMessage(uiHandler, 201);
							}

							@Override
							public void onDownloadError(int errorCode) {
								AppLogger.error("onDownloadError,errorcode:"
												+ errorCode);
								HandlerUtil
										.sendMessage(uiHandler, 202, getString(R.string.error_call_dev, ":E23#") + errorCode);
							}

							@Override
							public void onDownloadProgress(int progress,
									int stepSize) {
								// Case 200 reads progress as arg1 and stepSize as arg2, using arg2
								// as the progress bar's maximum.
								HandlerUtil.sendMessage(uiHandler, 200, progress,
										stepSize);
							}
						});
			}
		});

	}

	private boolean isBtLinked() {
		return AppContext.deviceController.b();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two load buttons differ only in operationMode. State is reset before queryBatchNo
		// starts a new chain, and an exception thrown while starting it is reported as message
		// 101.
		case R.id.add_pk_btn:
			operationMode = 0;
			if (AppUtils.checkReady(this)) {
				try {
					resetState();
					queryBatchNo();
				} catch (Exception e) {
					HandlerUtil.sendMessage(uiHandler, 101, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				AppUtils.showNotReady(this);
			}
			break;
		case R.id.add_aid_btn:
			operationMode = 1;
			if (AppUtils.checkReady(this)) {
				try {
					resetState();
					queryBatchNo();
				} catch (Exception e) {
					HandlerUtil.sendMessage(uiHandler, 101, getString(R.string.error_call_dev, ":E24"));
				}
			} else {
				AppUtils.showNotReady(this);
			}
			break;
		case R.id.read_version_btn:
			try {
				readDeviceInfo();
			} catch (Exception e) {
				HandlerUtil.sendMessage(uiHandler, 300, getString(R.string.error_call_dev, ":E26"));
			}
			break;
		case R.id.remote_update_btn:
			// The update starts only from the dialog's positive button. busy is set before the
			// call, so the back key is blocked from the start, and it is cleared again if starting
			// throws.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");
			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								busy = true;
								startFirmwareUpdate();
							} catch (Exception e) {
								busy = false;
								HandlerUtil.sendMessage(uiHandler, 202, getString(R.string.error_call_dev, ":E25"));
							}
						}
					});
			builder.create();
			builder.show();	
			break;
		case R.id.check_bt_link_status_btn:
			try {
				// Runs on the UI thread and writes the result straight into resultView instead of
				// posting a message.
				boolean status = isBtLinked();
				resultView.setText("BT is linked:" + status);
				AppLogger.info("BT is Linked:" + status);
			} catch (Exception e) {
				HandlerUtil.sendMessage(uiHandler, 300, getString(R.string.error_call_dev, ":E261"));
			}
			break;
		// Unlike the hardware back key, this button closes the screen even while busy is true.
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
		// 用于显示信息
		resultView = (TextView) findViewById(R.id.result_show_01);
		resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
		// 用于显示下载进度
		progressText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		progressText.setText("0%");
		
		// On any device type other than M35, the Bluetooth search screen is opened on top of this
		// one as soon as this screen is created.
		if (!AppUtils.isDeviceType(DeviceType.M35)) {
			startActivity(new Intent(this, BtSearchLandi.class));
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
		uiHandler = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys fall into the empty branch and are consumed because ret stays true. Back is
		// consumed too and closes the screen only when busy is false. All other keys get the
		// default handling.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (busy) {
				AppUtils.showToast(this, getString(R.string.waiting));
			} else {
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
