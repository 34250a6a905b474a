/*
 * Runs a test screen that loads EMV public keys or AID parameters into a card reader reached
 * through AppContext.me30Controller, and also reads reader details, checks the Bluetooth link and
 * pushes a kernel image from assets. A key or AID chain passes control back and forth between
 * worker threads, reader callbacks and the main-thread handler. It reads the batch number from the
 * reader, queries the host for a list of indexes, then downloads each index and writes it to the
 * reader; each write callback starts the next download, and a finish notice to the host ends the
 * chain. Each network step packs an ISO 8583 message, sends it with TransTask and posts a numbered
 * outcome to the handler, which starts the next step or shows the error. The fields keyType,
 * currPked, pkIndexes, pkData, currIndexParams, currParamData and currParamStep carry the chain's
 * state between steps, and chainRunning blocks a second chain while one is running.
 */
package com.jalsafen.zyt.ui.newland;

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

import com.centerm.mpos.b.b_2;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.AddAIDListener;
import com.newland.controller.Listener.AddPubKeyListener;
import com.newland.controller.Listener.ClearAIDListener;
import com.newland.controller.Listener.ClearPubKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.Listener.UpdateKernalListener;
import com.newland.controller.common.POSDetailInfo;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Registered in onCreate as the click listener for every button; onClick dispatches on the view
 * id.
 */
public class KeyTestNewLand extends Activity implements View.OnClickListener {

	private TextView resultView;
	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * 0 selects the public key chain (network management codes 372, 370, 371) and 1 the AID chain
	 * (382, 380, 381); every step reads it, and onClick changes it only while no chain is running.
	 */
	private int keyType = 0;
	/**
	 * Public key slots, grown as needed. pkIndexes and pkData share the index currPked.
	 */
	private String[] pkIndexes = new String[3];
	private String[] pkData = new String[3];
	private int currPked = 0;
	/**
	 * Parameter body from the last AID download, with its two-character prefix removed; writeParam
	 * turns it into bytes for the reader.
	 */
	private String currParamData;
	/**
	 * AID indexes still to download; as a TreeSet it keeps them sorted and keeps a repeated index
	 * once, so downloads go in sorted order and each index is removed as it is sent.
	 */
	private TreeSet<String> currIndexParams = new TreeSet<String>();
	/**
	 * Stays 0 until the first AID write of a chain has started; writeParam clears the reader's
	 * AIDs only while it is 0.
	 */
	private int currParamStep = 0;
	/**
	 * Every handler message clears it, only message 200 and the update dialog set it, and the back
	 * key is refused while it is true.
	 */
	private boolean serviceIsBusy = false;// 阻止重复操作
	// True from the start of a key or AID chain until its final outcome message.
	private boolean chainRunning = false;

	/**
	 * Runs on the main thread and turns numbered outcomes from worker threads and reader callbacks
	 * into the next step or a message on screen: 100 downloads, 110 writes, 199 queries again, 120
	 * and 121 end the chain, 101 and 111 report query and download failures, negatives report
	 * network and MAC errors, 200 to 202 track the kernel update, and 300 shows text.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Cleared first, so any outcome, success or failure, lets the back key close the
			// screen again; case 200 sets it back.
			serviceIsBusy = false;

			switch (msg.what) {

			// The negative codes come from the CommException and MacException handlers; they end
			// the chain but leave its fields for resetState to clear on the next start.
			case -3:
				chainRunning = false;
				AppUtils.showToast(KeyTestNewLand.this, getString(R.string.error_msg_8583_mac));
				break;
			case -2:
				chainRunning = false;
				AppUtils.showToast(KeyTestNewLand.this, getString(R.string.error_phone_mac));
				break;
			case -1:
				chainRunning = false;
				AppUtils.showToast(KeyTestNewLand.this, getString(R.string.error_net));
				break;

			case 200:// 升级中
				serviceIsBusy = true;
				progressBar.setMax(msg.arg2);
				progressBar.setProgress(msg.arg1);
				// Integer percentage of arg1 done out of arg2 total, e.g. arg1 30 and arg2 120
				// give 30 * 100 / 120 = 25; an arg2 of 0 throws ArithmeticException here.
				int progress = msg.arg1 * 100 / msg.arg2;
				progressText.setText(progress + " %");
				break;
			case 201:// 升级成功
				progressBar.setMax(100);
				progressBar.setProgress(100);
				progressText.setText("100%");
				resultView.setText("kernal update success");
				resultView.invalidate();
				break;
			case 202:// 升级失败
				resultView.setText("kernal update failed, code:" + (String) msg.obj);
				break;

			case 300:
				resultView.setText((String) msg.obj);
				break;

			// A download has succeeded and its data sits in pkData[currPked] or currParamData;
			// keyType picks which write to run.
			case 110:
				if (keyType == 0) {
					writePublicKey();
				} else {
					writeParam();
				}
				break;
			
			// 101 marks a failed batch read or query and 111 a failed download or reader write;
			// neither calls resetState, the next button press does.
			case 101:
				chainRunning = false;
				AppUtils.showToast(KeyTestNewLand.this, "IC_PK_QUERY_FAILED:"+(String) msg.obj);
				break;

			case 111:
				chainRunning = false;
				AppUtils.showToast(KeyTestNewLand.this, "IC_PK_DNLOD_FAILED:"+(String) msg.obj);
				break;

			// Posted once the query has filled pkIndexes or currIndexParams; starts the first
			// download.
			case 100:
				downloadNextPk();
				break;

			case 120:
				resetState();
				chainRunning = false;
				if (keyType == 0) {
					AppUtils.showToast(KeyTestNewLand.this, "IC_PK_FINISH_SUCCESS");
				} else {
					AppUtils.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_SUCCESS");
				}
				break;

			case 121:
				resetState();
				chainRunning = false;
				if (keyType == 0) {
					AppUtils.showToast(KeyTestNewLand.this, "IC_PK_FINISH_FAILED:"+(String) msg.obj);
				} else {
					AppUtils.showToast(KeyTestNewLand.this, "IC_PARAMS_FINISH_FAILED:"+(String) msg.obj);
				}
				break;

			// Posted when a parameter query answer starts with 32, so the same query is sent again
			// and its indexes join currIndexParams.
			case 199:
				queryIcParams();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Joins the reader's details as name:value pairs, one per line with a trailing comma, for
	 * message 300 to show.
	 */
	private String buildDeviceInfo(POSDetailInfo posInfo) {
		StringBuilder sb = new StringBuilder();
		sb.append("sn:").append(posInfo.getCSN()).append(",\n");
		sb.append("AppVer:").append(posInfo.getAppVer()).append(",\n");
		sb.append("BootVersion:").append(posInfo.getBootVersion()).append(",\n");
		sb.append("CustomSN:").append(posInfo.getCustomSN()).append(",\n");
		sb.append("FirmwareVer:").append(posInfo.getFirmwareVer()).append(",\n");
		sb.append("KSN:").append(posInfo.getKSN()).append(",\n");
		sb.append("SN:").append(posInfo.getSN()).append(",\n");
		sb.append("Udid:").append(posInfo.getUdid()).append(",\n");
		sb.append("VID:").append(posInfo.getVID());
		return sb.toString();

	}

	/**
	 * 提取公钥索引
	 */
	private void parsePkIndexes(String indexes) {
		// Drops the two-character prefix that queryIcParams has checked is 31, then reads the rest
		// as TLV entries. Each 9F22 value closes a pair together with the 9F06 text before it,
		// rebuilt with fixed length bytes 05 and 01. For example, entries 9F06=X then 9F22=Y give
		// pkIndexes[0] = "9F0605X9F2201Y"; 9F06 text with no 9F22 after it is not stored.
		indexes = indexes.substring(2, indexes.length());
		List<TlvEntry> list = TlvParser.parse(indexes);
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (TlvEntry entry : list) {
			if ("9F06".equals(entry.getTag())) {
				sb.append("9F0605").append(entry.getValue());
			}
			if ("9F22".equals(entry.getTag())) {
				sb.append("9F2201").append(entry.getValue());
				// Slots start at three; a fourth pair grows both arrays by one so pkData keeps the
				// same indexes as pkIndexes.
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
	 * Stores one downloaded key on the reader; on success the callback continues the chain
	 * directly rather than through the handler, with either the next download or the finish
	 * notice.
	 */
	private void addPublicKey(final byte[] pkBytes) {
		AppContext.me30Controller.addPubKey(pkBytes, new AddPubKeyListener() {

			@Override
			public void result(int ret) {
				if (ret == 0) {
					AppLogger.info("添加公钥成功");
					// Counts keys that have been stored. After the last filled slot in pkIndexes, the
					// finish notice goes out instead of another download.
					currPked++;
					// For example, two keys in three slots: after the second store currPked is 2
					// and pkIndexes[2] is null, so the chain finishes; with four keys the array
					// length is 4 and currPked reaching 4 ends it.
					if (currPked < pkIndexes.length && pkIndexes[currPked] != null) {
						downloadNextPk();
					} else {
						sendFinishParam();
					}

				} else {
					AppLogger.error("添加公钥失败:"
							+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
					// Code 111 ends the chain; this message appends the raw result code rather
					// than its error text.
					HandlerUtil
							.sendMessage(handler, 111,
									new StringBuilder(getString(R.string.error_call_dev, ":D17")).append(ret)
											.toString());
				}
			}
		});

	}

	/**
	 * Called from the finish outcomes 120 and 121 and before each new chain. It puts the download
	 * state back as it was before the first query.
	 */
	private void resetState() {
		currPked = 0;
		// Fresh three-slot arrays, so slots grown by parsePkIndexes in the last run are dropped
		// too.
		pkIndexes = new String[3];
		pkData = new String[3];
		currIndexParams.clear();
		currParamData = "";
		currParamStep = 0;
	}

	/**
	 * 解析参数索引
	 */
	private void parseParams(String paramStr) {
		// Drops the two-character prefix, splits on the 9F06 tag and puts the tag back on each
		// piece, e.g. a body "9F06X9F06Y" splits into "", "X", "Y" and adds "9F06X" and "9F06Y".
		paramStr = paramStr.substring(2, paramStr.length());
		String[] params = paramStr.split("9F06");
		for (int i = 0; i < params.length; i++) {
			// The empty piece before the first tag and any piece containing 11223344 are skipped.
			if ("".equals(params[i]) || params[i] == null
					|| params[i].contains("11223344")) {
				continue;
			}
			currIndexParams.add("9F06" + params[i]);
		}

		AppLogger.info("indexICParams[]:" + currIndexParams.toString());
	}

	/**
	 * Stores one downloaded AID parameter set; on success the next download starts while
	 * currIndexParams still holds indexes, and the finish notice goes out once it is empty.
	 */
	private void addAid(final byte[] paramBytes) {
		AppContext.me30Controller.addAID(paramBytes, new AddAIDListener() {

			@Override
			public void result(int ret) {
				if (ret == 0) {
					AppLogger.info("添加AID成功");

					if (!currIndexParams.isEmpty()) {
						downloadNextPk();
					} else {
						sendFinishParam();
					}
				} else {
					AppLogger.error("添加AID失败:"
							+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
					// Code 111 ends the chain, with the reader's error text appended.
					HandlerUtil.sendMessage(handler, 111,
							new StringBuilder(getString(R.string.error_call_dev, ":D19"))
									.append(AppContext.errorMessages
											.getErrorMessage(ret, ErrorCategory.NL))
									.toString());
				}
			}
		});
	}

	/**
	 * Passes pkData[currPked] through b_2.b to get the bytes for the reader.
	 */
	private void writePublicKey() {
		String currPk = pkData[currPked];
		AppLogger.info("write pk:" + currPk);
		final byte[] pkBytes = b_2.b(currPk);
		// The add runs only inside the clear's success callback, so the first key is written only
		// after the clear has ended; a failed clear ends the chain with 111.
		if (currPked == 0) {// 第一包，先清除所有公钥列表
			AppContext.me30Controller.clearPubKey(-1, new ClearPubKeyListener() {

				@Override
				public void result(int ret) {
					if (ret == 0) {
						AppLogger.info("清除公钥成功");
						addPublicKey(pkBytes);
					} else {
						AppLogger.error("清除公钥失败:"
								+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
						HandlerUtil
								.sendMessage(handler,
										111,
										new StringBuilder(getString(R.string.error_call_dev, ":D16"))
												.append(AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL))
												.toString());
					}
				}
			});
		} else {// 非第一包，直接添加公钥
			addPublicKey(pkBytes);
		}
	}

	/**
	 * Follows the same two-step pattern as writePublicKey: on a chain's first AID write the
	 * reader's AIDs are cleared, with a one-byte zero array as argument, before addAid runs.
	 */
	private void writeParam() {
		String currParam = currParamData;
		AppLogger.info("write param:" + currParam);
		final byte[] paramBytes = b_2.b(currParam);
		if (currParamStep == 0) {// 第一包，先清除所有AID
			final byte[] taids = new byte[1];

			AppContext.me30Controller.clearAID(taids, new ClearAIDListener() {

				@Override
				public void result(int ret) {
					if (ret == 0) {
						AppLogger.info("清除aids成功");
						addAid(paramBytes);
						// Set once addAid has been started, so later writes skip the clear;
						// resetState puts it back to 0 for the next chain.
						currParamStep = 1;
					} else {
						AppLogger.error("清除aids失败:"
								+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));

						HandlerUtil
								.sendMessage(handler,
										111,
										new StringBuilder(getString(R.string.error_call_dev, ":D18"))
												.append(AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL))
												.toString());
					}
				}
			});
		} else {// 非第一包，直接添加AID
			addAid(paramBytes);
		}
	}

	/**
	 * 通知下载完成
	 */
	private void sendFinishParam() {
		// Sends the finish transaction, code 371 for keys or 381 for AIDs, on a worker thread,
		// because TransTask.execute returns the host response directly.
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msgBean = new Iso8583Message();
				UnionPayBean data = new UnionPayBean();
				msgBean.setTransactionType(TransactionType.IC_PK_PARAM_FINISH);
				data.setCardAcceptorTerminalId(AppContext.getTerminalId());
				data.setCardAcceptorId(AppContext.getMerchantId());

				data.setMsgTypeCode("00");
				data.setBatchNo(AppContext.batchNo);
				if (keyType == 0) {
					data.setNetMngInfoCode("371");
				} else {
					data.setNetMngInfoCode("381");
				}
				msgBean.setBean(data);
				try {
					byte[] iso8583Dat = MessagePacker.pack(msgBean, null);
					TransRequest utBean = new TransRequest();
					utBean.account = AppContext.getAccount();
					utBean.deviceId = AppContext.getPhoneId();
					utBean.appVersion = AppContext.getAppVersion();
					utBean.sessionId = AppContext.getSessionId();
					utBean.key = AppContext.getLoginKey();
					utBean.setMsg8583(iso8583Dat);
					TransTask task = new TransTask();
					ResponseTransBean respBean = task.execute(utBean);

					AppLogger.info("debug-31 keyTest,phoneMsgReturnCode:"
							+ respBean.tag);

					// Tag 00 means the phone-side exchange worked and the ISO response is parsed;
					// field 39 of 00 posts 120, any other value posts 121 with that code, and tags
					// 01 or 02 post 121 with the phone MAC error.
					if ("00".equals(respBean.tag)) {
						UnionPayBean resultData = ResponseParser
								.parse(respBean.isoMessage, null);
						if ("00".equals(resultData.field39)) {// 返回成功
							HandlerUtil
									.sendEmptyMessage(handler, 120);
						} else {// 站点业务错
							AppLogger
									.info("debug-32 keyTest,field39:"
											+ resultData.field39);
							HandlerUtil
									.sendMessage(handler,
											121,
											"dld,f39:" + resultData.field39);
						}
					} else if ("01".equals(respBean.tag)
							|| "02".equals(respBean.tag)) {
						AppLogger.error("debug-33 keyTest...");
						HandlerUtil
								.sendMessage(handler,
										121,
										getString(R.string.error_phone_mac));
					} else {
						// 其他返回码
						AppLogger.error("debug-34 keyTest");
						HandlerUtil
								.sendMessage(handler,
										121,
										getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					// Network and MAC exceptions post the shared negative codes instead of 121, so
					// they end the chain without resetState.
					AppLogger.exception("debug-35 keyTest", e);
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException e) {
					AppLogger.exception("debug-36 keyTest", e);
					if (1 == e.errorType)
						HandlerUtil.sendEmptyMessage(handler, -2);
					else
						HandlerUtil.sendEmptyMessage(handler, -3);
				} catch (Exception e) {
					AppLogger.exception("debug-37 keyTest", e);
					HandlerUtil
							.sendMessage(handler,
									121,
									getString(R.string.error_other_code));
				}
			}
		}.start();
	};

	/**
	 * Fetches one item on a worker thread: for keys it sends pkIndexes[currPked] under code 370,
	 * and for AIDs it takes the smallest entry of currIndexParams under code 380.
	 */
	private void downloadNextPk() {
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msgBean = new Iso8583Message();
				UnionPayBean data = new UnionPayBean();
				msgBean.setTransactionType(TransactionType.IC_PK_PARAM_DOWNLOAD);
				data.setCardAcceptorTerminalId(AppContext.getTerminalId());
				data.setCardAcceptorId(AppContext.getMerchantId());

				data.setMsgTypeCode("00");
				data.setBatchNo(AppContext.batchNo);
				if (keyType == 0) {
					data.setNetMngInfoCode("370");
					AppLogger.info("currPKindex:" + pkIndexes[currPked]);
					data.setSwitchingData(pkIndexes[currPked]);
				} else {
					data.setNetMngInfoCode("380");
					// An empty set ends the AID chain with 111 before any message is sent.
					if (currIndexParams.isEmpty()) {
						HandlerUtil.sendMessage(handler, 111, "no param index.");
						return;
					}
					String pkindx = currIndexParams.first();
					AppLogger.info("currParamdIndex:" + pkindx);
					data.setSwitchingData(pkindx);
					// The index is removed before the request goes out, so a failed download is
					// not requested again by this chain; addAid checks the set to choose between
					// another download and the finish.
					currIndexParams.remove(pkindx);
				}
				msgBean.setBean(data);
				try {
					byte[] iso8583Dat = MessagePacker.pack(msgBean, null);
					TransRequest utBean = new TransRequest();
					utBean.account = AppContext.getAccount();
					utBean.deviceId = AppContext.getPhoneId();
					utBean.appVersion = AppContext.getAppVersion();
					utBean.sessionId = AppContext.getSessionId();
					utBean.key = AppContext.getLoginKey();
					utBean.setMsg8583(iso8583Dat);
					TransTask task = new TransTask();
					ResponseTransBean respBean = task.execute(utBean);

					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:"
							+ respBean.tag);

					if ("00".equals(respBean.tag)) {
						UnionPayBean resultData = ResponseParser
								.parse(respBean.isoMessage, null);
						if ("00".equals(resultData.field39)) {// 返回成功
							String switchingData = resultData
									.getSwitchingData();
							if (switchingData != null) {
								if (keyType == 0) {
									// A 31 prefix marks data present; the prefix is dropped and
									// the rest stored in slot currPked, then 110 hands the write
									// to the main thread.
									if (switchingData.startsWith("31")) {
										pkData[currPked] = switchingData
												.substring(2,
														switchingData.length());
										HandlerUtil
												.sendEmptyMessage(handler,
														110);
									} else {
										HandlerUtil.sendMessage(handler,
												111,
												"no pk. curr index:" + currPked);
									}
								} else {
									// Same prefix rule for AID data, which is stored in
									// currParamData.
									if (switchingData.startsWith("31")) {
										currParamData = switchingData
												.substring(2,
														switchingData.length());
										HandlerUtil
												.sendEmptyMessage(handler,
														110);
									} else {
										HandlerUtil.sendMessage(handler,
												111,
												"no pk. curr index:" + currPked);
									}
								}
							} else {
								HandlerUtil.sendMessage(handler,
										111,
										"no pk.. curr index:" + currPked);
							}
						} else {// 站点业务错
							AppLogger
									.info("debug-12 keyTest,field39:"
											+ resultData.field39);
							// Any host or parse failure in the download stage posts 111, which
							// ends the chain.
							HandlerUtil.sendMessage(handler,
									111,
									"dld,f39:" + resultData.field39);
						}
					} else if ("01".equals(respBean.tag)
							|| "02".equals(respBean.tag)) {
						AppLogger.error("debug-13 keyTest...");
						HandlerUtil.sendMessage(handler,
								111,
								getString(R.string.error_phone_mac));
					} else {
						// 其他返回码
						AppLogger.error("debug-14 keyTest");
						HandlerUtil.sendMessage(handler,
								111,
								getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					AppLogger.exception("debug-15 keyTest", e);
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException e) {
					AppLogger.exception("debug-16 keyTest", e);
					if (1 == e.errorType)
						HandlerUtil.sendEmptyMessage(handler, -2);
					else
						HandlerUtil.sendEmptyMessage(handler, -3);
				} catch (Exception e) {
					AppLogger.exception("debug-17 keyTest", e);
					HandlerUtil
							.sendMessage(handler,
									111,
									getString(R.string.error_other_code));
				}
			}
		}.start();
	};

	/**
	 * 流水批次获取
	 */
	private void fetchBatchNo() {
		// Reads user data slot 1 from the reader and keeps its first six characters as
		// AppContext.batchNo, which every later message of the chain carries; a value shorter than
		// six characters throws StringIndexOutOfBoundsException in this callback.
		AppContext.me30Controller.fetchUserData(1, new FetchUserDataListener() {

			@Override
			public void result(String batchNo, int ret) {
				if (ret == 0) {
					AppContext.batchNo = batchNo.substring(0, 6);
					// queryIcParams already starts its own worker thread, so this thread only
					// launches it.
					new Thread(){
						public void run(){
							queryIcParams();
						};
					}.start();
					
				} else {
					AppLogger.info("流水批次获取失败:"
							+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
					HandlerUtil
							.sendMessage(handler,
									101,
									new StringBuilder(getString(R.string.error_call_dev, ":D20"))
											.append(AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL))
											.toString());
				}

			}
		});
	}

	/**
	 * 查询ic卡参数
	 */
	private void queryIcParams() {
		// Asks the host for the index list with code 372 for keys or 382 for AIDs, always sending
		// the fixed switching data 313030, also on each repeat triggered by 199.
		new Thread() {
			@Override
			public void run() {
				Iso8583Message msgBean = new Iso8583Message();
				UnionPayBean data = new UnionPayBean();
				msgBean.setTransactionType(TransactionType.IC_PK_PARAM_QUERY);
				data.setCardAcceptorTerminalId(AppContext.getTerminalId());
				data.setCardAcceptorId(AppContext.getMerchantId());
				data.setMsgTypeCode("00");
				data.setBatchNo(AppContext.batchNo);
				if (keyType == 0) {
					data.setNetMngInfoCode("372");
				} else {
					data.setNetMngInfoCode("382");
				}
				data.setSwitchingData("313030");
				msgBean.setBean(data);
				try {
					byte[] iso8583Dat = MessagePacker.pack(msgBean, null);
					TransRequest utBean = new TransRequest();
					utBean.account = AppContext.getAccount();
					utBean.deviceId = AppContext.getPhoneId();
					utBean.appVersion = AppContext.getAppVersion();
					utBean.sessionId = AppContext.getSessionId();
					utBean.key = AppContext.getLoginKey();
					utBean.setMsg8583(iso8583Dat);
					TransTask task = new TransTask();
					ResponseTransBean respBean = task.execute(utBean);

					AppLogger.info("debug-1 keyTest,phoneMsgReturnCode:"
							+ respBean.tag);

					if ("00".equals(respBean.tag)) {
						UnionPayBean resultData = ResponseParser
								.parse(respBean.isoMessage, null);
						// Every failure in this stage posts 101, except network and MAC
						// exceptions, which post the negative codes.
						if ("00".equals(resultData.field39)) {// 返回成功
							String switchingData = resultData
									.getSwitchingData();
							if (switchingData != null) {
								// Keys accept only a 31 prefix and start downloading at once.
								if (keyType == 0) {// 公钥查询
									if (switchingData.startsWith("31")) {
										parsePkIndexes(switchingData);
										HandlerUtil
												.sendEmptyMessage(handler,
														100);
									} else {
										HandlerUtil.sendMessage(handler,
												101,
												"no pk.");
									}
								} else {// 参数查询
									// A "32" prefix stores these indexes and posts 199 to query
									// again, so entries from several responses build up in
									// currIndexParams. "31" or "33" starts the downloads.
									if (switchingData.startsWith("31")
											|| switchingData.startsWith("33")) {
										parseParams(switchingData);
										HandlerUtil
												.sendEmptyMessage(handler,
														100);
									} else if (switchingData.startsWith("32")) {
										parseParams(switchingData);
										HandlerUtil
												.sendEmptyMessage(handler,
														199);
									} else {
										HandlerUtil.sendMessage(handler, 101, "no param.");
									}
								}
							} else {
								HandlerUtil.sendMessage(handler,
										101,
										"no pk..");
							}
						} else {// 站点业务错
							AppLogger
									.info("debug-2 keyTest,field39:"
											+ resultData.field39);
							HandlerUtil.sendMessage(handler,
									101,
									"f39:" + resultData.field39);
						}
					} else if ("01".equals(respBean.tag)
							|| "02".equals(respBean.tag)) {
						AppLogger.error("debug-3 keyTest...");
						HandlerUtil.sendMessage(handler,
								101,
								getString(R.string.error_phone_mac));
					} else {
						// 其他返回码
						AppLogger.error("debug-4 keyTest");
						HandlerUtil.sendMessage(handler,
								101,
								getString(R.string.error_other_code));
					}
				} catch (CommException e) {
					AppLogger.exception("debug-5 keyTest", e);
					HandlerUtil.sendEmptyMessage(handler, -1);
				} catch (MacException e) {
					AppLogger.exception("debug-6 keyTest", e);
					if (1 == e.errorType)
						HandlerUtil.sendEmptyMessage(handler, -2);
					else
						HandlerUtil.sendEmptyMessage(handler, -3);
				} catch (Exception e) {
					AppLogger.exception("debug-7 keyTest", e);
					HandlerUtil
							.sendMessage(handler,
									101,
									getString(R.string.error_other_code));
				}
			}
		}.start();
	}

	// 获取mb设备信息并展示
	private void readDeviceInfo() {

		// Either the detail text or the error text goes to message 300, which replaces what
		// resultView shows.
		AppContext.me30Controller.getPosDetailInfo(new PosDetailInfoListener() {

			@Override
			public void result(POSDetailInfo posInfo, int ret) {
				if (ret == 0) {
					HandlerUtil.sendMessage(handler, 300, buildDeviceInfo(posInfo));
				} else {
					AppLogger.error("getDeviceInfo,:"
							+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
					HandlerUtil.sendMessage(handler, 300,
							getString(R.string.error_call_dev, ":D21")
									+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
				}
			}
		});
	}

	/**
	 * Starts updateKernal on a worker thread; its listener posts 201 on success or 202 with tag
	 * D22 on failure.
	 */
	private void startKernelUpdate() {
		new Thread() {
			@Override
			public void run() {
				
				// openKernelStream returns null when the asset cannot be opened, and that null is
				// passed to updateKernal unchanged.
				AppContext.me30Controller.updateKernal(
						openKernelStream(), new UpdateKernalListener() {

							@Override
							public void result(int ret) {
								if (ret == 0)
									HandlerUtil.sendEmptyMessage(handler, 201);
								else {
									AppLogger.error("enterFirmwareUpdateMode,"
											+ AppContext.errorMessages.getErrorMessage(ret, ErrorCategory.NL));
									HandlerUtil
											.sendMessage(handler,
													202,
													getString(R.string.error_call_dev, ":D22"));
								}
							}
						});
			}
		}.start();

	}

	private boolean isBtConnected() {
		return AppContext.me30Controller.isConnected();
	}

	/**
	 * 从assets目录读取内核固件
	 */
	public InputStream openKernelStream() {
		// Opens the fixed asset file name; an IOException is printed and null returned, so callers
		// never see the exception.
		InputStream kernalStream = null;
		try {
			kernalStream = getResources().getAssets().open(
					"mapp_acmepay_ME30.NLP");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return kernalStream;
	}

	@Override
	public void onClick(View v) {
		// The key and AID buttons share one flow that differs only in keyType and the error tag.
		switch (v.getId()) {
		case R.id.add_pk_btn:
			// A running chain refuses a new one, since both kinds share the same state fields.
			if (chainRunning) {
				AppUtils.showToast(this, getString(R.string.waiting));
				break;
			}
			// Set before the network check, so it changes even when the network settings prompt is
			// shown instead.
			keyType = 0;
			if (AppUtils.isNetworkAvailable(KeyTestNewLand.this)) {
				// State is reset before chainRunning is set and the batch read starts, so indexes
				// left by a failed earlier chain are cleared.
				resetState();
				chainRunning = true;
				try {
					fetchBatchNo();
				} catch (Exception e) {
					// Only an exception thrown while starting the batch read lands here; posting
					// 101 clears chainRunning again.
					HandlerUtil.sendMessage(handler, 101,
							getString(R.string.error_call_dev, ":D23"));
				}
			} else {
				AppUtils.promptNetworkSettings(KeyTestNewLand.this);
			}
			break;
		case R.id.add_aid_btn:
			if (chainRunning) {
				AppUtils.showToast(this, getString(R.string.waiting));
				break;
			}
			keyType = 1;
			if (AppUtils.isNetworkAvailable(KeyTestNewLand.this)) {
				resetState();
				chainRunning = true;
				try {
					fetchBatchNo();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, 101,
							getString(R.string.error_call_dev, ":D24"));
				}
			} else {
				AppUtils.promptNetworkSettings(KeyTestNewLand.this);
			}
			break;

		case R.id.remote_update_btn:
			// Confirmation dialog with only a positive button; dismissing it starts nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Are you sure?");

			builder.setPositiveButton("sure",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Marked busy before the thread starts, so the back key is refused
								// until the next handler message clears it.
								serviceIsBusy = true;
								startKernelUpdate();
							} catch (Exception e) {
								serviceIsBusy = false;
								HandlerUtil.sendMessage(handler, 202,
										getString(R.string.error_call_dev, ":D25"));
							}
						}
					});
			builder.create();
			builder.show();

			break;

		case R.id.read_version_btn:
			try {
				readDeviceInfo();
			} catch (Exception e) {
				AppLogger.exception("KeyTest ,e:", e);
				HandlerUtil.sendMessage(handler, 300,
						getString(R.string.error_call_dev, ":D26"));
			}
			break;

		case R.id.check_bt_link_status_btn:
			try {
				// Queried on the main thread and written to resultView directly, not through the
				// handler.
				boolean isLinked = isBtConnected();
				resultView.setText("BT is linked:" + isLinked);
				AppLogger.info("BT is Linked:" + isLinked);
			} catch (Exception e) {
				HandlerUtil.sendMessage(handler, 300,
						getString(R.string.error_call_dev, ":D27"));
			}
			break;
		
		case R.id.main_head_back:
			// Sets the global entry mode back to merchant before closing.
			AppContext.entryMode = EntryMode.MERCHANT;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.key_test_layout);
		
		TextView titleTV = (TextView) findViewById(R.id.main_head_title);
		titleTV.setText("KEY TEST");
		
		resultView = (TextView) findViewById(R.id.result_show_01);
		resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
		progressText = (TextView) findViewById(R.id.dnld_prgs_text);
		progressBar = (ProgressBar) findViewById(R.id.dnld_prgsbar);
		progressText.setText("0%");
		
		// When no ME30 reader is bound, the Bluetooth search screen opens on top while this screen
		// still finishes its setup underneath.
		if(!AppUtils.isDeviceBound(DeviceType.ME30)){
			Intent intent = new Intent(KeyTestNewLand.this, BtSearchNewLand.class);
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

	@Override
	protected void onDestroy() {
		// Drops the handler reference; worker threads and reader callbacks still running
		// afterwards pass a null handler to HandlerUtil.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing here; key code 4 is the back key, refused
		// while serviceIsBusy and otherwise closing the screen.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (4 == keyCode) {
			if (serviceIsBusy) {
				AppUtils.showToast(this, getString(R.string.waiting));
				return true;
			} else {
				finish();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
