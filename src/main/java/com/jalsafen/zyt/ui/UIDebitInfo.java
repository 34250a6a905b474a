/*
 * Shows up to two debit products held by the current customer. onCreate binds the views and starts
 * requestDebitInfo, which posts the customer number on a worker thread and hands the parsed
 * ProductsResult to the handler. A reply with code "00" goes to showDebitInfo, any other code
 * sends its message text, and exceptions send an ApiException. showDebitInfo chooses which of the
 * two product panels and the no-product notice are visible from the item count. bindProduct then
 * fills a panel's text views.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.ProductsResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 借记查询功能
 * 
 */

public class UIDebitInfo extends Activity implements View.OnClickListener {
	/**
	 * Views of the first product panel; the fields ending in 2 mirror them for the second panel.
	 */
	private TextView productName1;
	private TextView maxLimit1;
	private TextView minLimit1;
	private TextView debitTime1;
	private TextView outTime1;

	private TextView productName2;
	private TextView maxLimit2;
	private TextView minLimit2;
	private TextView debitTime2;
	private TextView outTime2;
	private LinearLayout productLayout1,productLayout2;
	private TextView noProductNotice;

	/**
	 * Set when a request starts and not reset anywhere in this class, so requestDebitInfo fetches
	 * at most once per instance.
	 */
	private boolean loading = false;

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Each handled case hides the progress dialog that requestDebitInfo showed.
			switch (msg.what) {
			case 1377: // products loaded
				AppUtils.dismissProgress();
				ProductsResult productsResult = (ProductsResult) msg.obj;
				if(productsResult != null){
					showDebitInfo(productsResult);
				}
				break;
			case 1378: // server returned an error message
				AppUtils.dismissProgress();
				String errMsg = (String) msg.obj;
				// An empty message from the server shows nothing.
				if(!TextUtils.isEmpty(errMsg)){
					AppUtils.showMessage(UIDebitInfo.this,	errMsg);
				}
				break;
			case 32://错误处理的信息
				AppUtils.dismissProgress();
				ApiException e = (ApiException) msg.obj;
				// Code 809 goes to the shared exception handler. Other errors are offered to
				// handleRequestError and shown only if it returns false.
				if (e.getCode() == 809) {
					HandlerUtil.handleApiException(UIDebitInfo.this, e);
				} else {
					boolean handled = AppUtils.handleRequestError(UIDebitInfo.this, e);
					if (!handled) {
						AppUtils.showMessage(UIDebitInfo.this, e.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(getResources().getString(R.string.tab_wo_account_js));
		
		productName1 = (TextView) findViewById(R.id.tv_current_debit_product);
		productName2 = (TextView) findViewById(R.id.tv_current_debit_product2);
		maxLimit1 = (TextView) findViewById(R.id.tv_max_debit_limit);
		maxLimit2 = (TextView) findViewById(R.id.tv_max_debit_limit2);
		minLimit1 = (TextView) findViewById(R.id.debit_min_limit);
		minLimit2 = (TextView) findViewById(R.id.debit_min_limit2);
		debitTime1 = (TextView) findViewById(R.id.tv_debit_time);
		debitTime2 = (TextView) findViewById(R.id.tv_debit_time2);
		outTime1 = (TextView) findViewById(R.id.tv_out_time);
		outTime2 = (TextView) findViewById(R.id.tv_out_time2);
		
		productLayout1 = (LinearLayout) findViewById(R.id.ll_product1);
		productLayout2 = (LinearLayout) findViewById(R.id.ll_product2);
		
		noProductNotice = (TextView) findViewById(R.id.tv_debit_info_no_product_notice);

	}

	/**
	 * Fills panel 0 or panel 1; any other index does nothing. Each field is set only when its view
	 * is non-null and its value non-empty, so an empty value leaves the layout's text in place.
	 * The minimum limit gets a 元 suffix and the debit time a 点 suffix, so "100" shows as "100元".
	 */
	private void bindProduct(ProductsResult.ProductItem product, int index) {
		if (index == 0) {
			if (productName1 != null && !TextUtils.isEmpty(product.productName)) {
				productName1.setText(product.productName);
			}

			if (maxLimit1 != null && !TextUtils.isEmpty(product.maxLimit)) {
				maxLimit1.setText(product.maxLimit);
			}

			if (minLimit1 != null && !TextUtils.isEmpty(product.minLimit)) {
				minLimit1.setText(product.minLimit + "元");
			}

			if (debitTime1 != null && !TextUtils.isEmpty(product.debitTime)) {
				debitTime1.setText(product.debitTime + "点");
			}

			if (outTime1 != null && !TextUtils.isEmpty(product.outTime)) {
				outTime1.setText(product.outTime);
			}

		} else if (1 == index) {
			if (productName2 != null && !TextUtils.isEmpty(product.productName)) {
				productName2.setText(product.productName);
			}

			if (maxLimit2 != null && !TextUtils.isEmpty(product.maxLimit)) {
				maxLimit2.setText(product.maxLimit);
			}
			if (minLimit2 != null && !TextUtils.isEmpty(product.minLimit)) {
				minLimit2.setText(product.minLimit + "元");
			}

			if (debitTime2 != null && !TextUtils.isEmpty(product.debitTime)) {
				debitTime2.setText(product.debitTime + "点");
			}

			if (outTime2 != null && !TextUtils.isEmpty(product.outTime)) {
				outTime2.setText(product.outTime);
			}
		}
	}

	private void loadData() {
		requestDebitInfo();
	}

	/**
	 * When offline, shows a message and sends no request; otherwise the loading flag turns repeat
	 * calls into no-ops.
	 */
	private void requestDebitInfo() {
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showMessage(UIDebitInfo.this,getString(R.string.network_not_connected));
		} else {
			if (!loading) {
				loading = true;
				AppUtils.showProgress(this);
				new Thread(new Runnable() {
					public void run() {
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("customerNo",AppContext.getCustomerNo());
							String url = "https://app.payservice.example/mes/user/mineProduct";
							
							// Posted with a null token; the raw reply and the parsed result are
							// both logged.
							String jsonData = HttpClient.post(params, null, url);
							AppLogger.info("DebitData-----"+jsonData);
							ProductsResult productsResult = ResponseParser.parseProductsResult(jsonData);
							
							AppLogger.info("debitInfo-----"+productsResult.toString());
							// Only code "00" counts as success; TextUtils.equals also gives false
							// when code is null.
							if(TextUtils.equals(productsResult.code, "00")){

								HandlerUtil.sendMessage(handler,1377,productsResult);
							}else{
								HandlerUtil.sendMessage(handler,1378,productsResult.message);
							}

						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler,32,e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							// Any other failure is logged and reported as an ApiException with
							// code 35.
							HandlerUtil.sendMessage(handler,32,new ApiException(35));
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * Null data or items, or an empty list, hide both panels and show the notice. One item shows
	 * only the first panel and two items show both. Three or more items match no branch and leave
	 * visibility unchanged.
	 */
	protected void showDebitInfo(ProductsResult productsResult){
		if(productsResult.data != null && productsResult.data.items != null) {
			if(productsResult.data.items.size() == 0) {
				if (productLayout1 != null){
					productLayout1.setVisibility(View.GONE);
				}
				if (productLayout2 != null){
					productLayout2.setVisibility(View.GONE);
				}
				if (noProductNotice != null) {
					noProductNotice.setVisibility(View.VISIBLE);
				}
			} else if(productsResult.data.items.size() == 1) {
				ProductsResult.ProductItem product = productsResult.data.items.get(0);
				if (productLayout1 != null){
					productLayout1.setVisibility(View.VISIBLE);
				}
				if (productLayout2 != null){
					productLayout2.setVisibility(View.GONE);
				}
				if (noProductNotice != null) {
					noProductNotice.setVisibility(View.GONE);
				}
				bindProduct(product,0);
			} else if(productsResult.data.items.size() == 2) {
				if (productLayout1 != null){
					productLayout1.setVisibility(View.VISIBLE);
				}
				if (productLayout2 != null){
					productLayout2.setVisibility(View.VISIBLE);
				}
				if (noProductNotice != null) {
					noProductNotice.setVisibility(View.GONE);
				}
				bindProduct(productsResult.data.items.get(0),0);
				bindProduct(productsResult.data.items.get(1),1);
				
			}
		} else {
			if (productLayout1 != null){
				productLayout1.setVisibility(View.GONE);
			}
			if (productLayout2 != null){
				productLayout2.setVisibility(View.GONE);
			}
			if (noProductNotice != null) {
				noProductNotice.setVisibility(View.VISIBLE);
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debit_info);
		initViews();
		// Runs after initViews, so the handler finds bound views when the reply arrives.
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}

	}
}
