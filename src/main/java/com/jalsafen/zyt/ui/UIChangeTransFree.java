/*
 * Lets the user tick fee-adjustment options passed in by the launching intent and submit them to
 * the server. onClick checks that at least one box is ticked before calling submitFee. On a worker
 * thread, submitFee joins the ticked rows' content and title fields with "|" and posts them along
 * with operator, login key and pay-method values from AppContext. It then sends the parsed reply
 * string to the handler. The handler hides the progress dialog, clears the submitting flag, shows
 * a message for the reply or the failure, and closes the screen in each handled case.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.ChangeFeeResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.CheckBoxListAdapter;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

public class UIChangeTransFree extends Activity implements View.OnClickListener {
	private ListView listView;
	private ChangeFeeResult feeResult;
	private CheckBoxListAdapter adapter;
	/**
	 * Guards against duplicate submissions. It is read and set under the activity's lock on worker
	 * threads and cleared by the handler on the main thread, hence volatile.
	 */
	private volatile boolean submitting = false;
	/**
	 * Set by the scan in onClick; it ends true only when some box is ticked.
	 */
	private boolean checked = false;

	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			submitting = false;
			switch (msg.what) {
			case 8193: // server answered
				// obj is the string from parseHandlerMessage. "00" and "E0" get fixed texts; any
				// other value is shown as it is.
				String obj2 = (String) msg.obj;
				if ("00".equals(obj2)) {
					AppUtils.showMessage(UIChangeTransFree.this,"申请成功，收到审核通过短信10分钟之后再交易!");
				} else if ("E0".equals(obj2)) {
					AppUtils.showMessage(UIChangeTransFree.this,"登录过期，请重新登录");
				} else {
					AppUtils.showMessage(UIChangeTransFree.this,obj2);
				}
				finish();
				break;
				
			// An ApiException (32) and any other exception (8194) show the same generic text and
			// close the screen.
			case 32:
			case 8194: // request failed
				AppUtils.showMessage(UIChangeTransFree.this, "获取数据失败");
				finish();
				break;
		   }
		};
	};

	private void initViews() {
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.change_transfree_btn).setOnClickListener(this);
		TextView head_title = (TextView) findViewById(R.id.main_head_title);
		head_title.setText(R.string.chg_tre_titile);

		TextView aler = (TextView) findViewById(R.id.change_transfree_aler);
		aler.setText(R.string.chg_tre_textview1);

		Intent intent = getIntent();
		// feeResult supplies both the rows and the feeModel flag, which the adapter and submitFee
		// read.
		feeResult = (ChangeFeeResult) intent.getSerializableExtra("feeRsult");

		listView = (ListView) findViewById(R.id.change_transfree_listview);
		adapter = new CheckBoxListAdapter(this, feeResult.resultList,
				R.layout.change_transfree_list_item, feeResult.feeModel);
		listView.setAdapter(adapter);

	}

	/**
	 * Builds and sends the adjustment request on a new thread. The two joined strings are
	 * positional: the i-th content value matches the i-th title of the ticked rows.
	 */
	public void submitFee() {
		new Thread() {
			public void run() {

				if(!AppUtils.isNetworkAvailable(UIChangeTransFree.this)){
					AppUtils.showMessage(UIChangeTransFree.this, getString(R.string.network_not_connected));
				}else{
					
					AppUtils.showProgress(UIChangeTransFree.this);
				
					// The check and the set of submitting happen together under the lock, so two
					// threads started by quick taps cannot both pass.
					synchronized (UIChangeTransFree.this) {
						if (submitting) {
							return;
						}
						submitting = true;
					}

					String mfee = "";
					String contentName = "";
					StringBuffer sb = new StringBuffer();
					StringBuffer sb2 = new StringBuffer();
					try {

						HashMap<Integer, Boolean> checkedMap = adapter.getCheckedMap();
						if (checkedMap == null||checkedMap.size() <= 0) {
							return;
						}

						// checkedMap keys are taken as row indices 0 to size-1 into
						// feeResult.resultList.
						for (int i = 0; i < checkedMap.size(); i++) {
							boolean bl = checkedMap.get(i);
							if (bl) {
								if (i < checkedMap.size()) {
									sb.append(feeResult.resultList.get(i).content);
									if (i < checkedMap.size() - 1) {
										sb.append("|");
									}
									sb2.append(feeResult.resultList.get(i).title);
									if (i < checkedMap.size() - 1) {
										sb2.append("|");
									}
								}
							}
						}

						mfee = "";
						contentName = "";
						try {
							// A separator is appended after each ticked row except the last index,
							// so a trailing "|" remains when the last row is unticked and is cut
							// here. For example, ticking rows 0 and 1 of three gives "A|B|", which
							// is trimmed to "A|B".
							if (sb.toString().endsWith("|")) {
								mfee = sb.toString().substring(0,sb.length() - 1);
							} else {
								mfee = sb.toString();
							}

							if (sb2.toString().endsWith("|")) {
								contentName = sb2.toString().substring(0,sb2.length() - 1);
							} else {
								contentName = sb2.toString();
							}

						} catch (Exception e) {}
						String frKind = "";
						// feeModel true sends fr=SINGLE; false sends MANY.
						if (feeResult.feeModel) {
							frKind = "SINGLE";
						} else {
							frKind = "MANY";
						}

						Map<String, String> params = new HashMap<String, String>();
						params.put("oc",AppContext.getOperatorCode());
						params.put("lk",AppContext.getLoginKey());
						params.put("fr", frKind);
						params.put("pm",AppContext.getPayMethod());
						params.put("mc", mfee);
						params.put("fn", contentName);
						params.put("rc", "ANDROID");
						
						String set = "https://app.payservice.example/mes/cflv/crc";
						// Posted with an empty token; the reply is reduced to a single message
						// string.
						String jsonData = HttpClient.post(params, "", set);
						String handlerMessage = ResponseParser.parseHandlerMessage(jsonData);
						
						HandlerUtil.sendMessage(handler, 8193, handlerMessage);
						
					} catch (ApiException e) {
						HandlerUtil.sendMessage(handler, 32, e);
					}catch (Exception e) {
						HandlerUtil.sendMessage(handler, 8194);
					}
				}
			}
		}.start();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.change_transfree_btn:
			// Stops at the first ticked box, leaving checked true; if every box is unticked, the
			// loop ends with it false.
			HashMap<Integer, Boolean> checkedMap = adapter.getCheckedMap();
			for (int i = 0; i < checkedMap.size(); i++) {
				boolean bl = checkedMap.get(i);
				checked = bl;
				if (bl) {
					break;
				}
			}

			if (checked) {
				submitFee();
			} else {
				AppUtils.showMessage(this, "请先选择调整内容");
			}

			break;

		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_change_transfree);

		initViews();
	}

}
