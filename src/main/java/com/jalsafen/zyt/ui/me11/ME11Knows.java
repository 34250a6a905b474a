/*
 * Shows a notice about the current phone's model and lets the user dismiss it or opt out of seeing
 * it again. onCreate checks Build.MODEL against two model lists in AppContext to pick one of three
 * tip states. Back is swallowed, so only the confirm button closes the screen.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UIWebShow;

public class ME11Knows extends Activity implements View.OnClickListener{

	private String deviceModel=android.os.Build.MODEL;
	private TextView tipView;
	
	/**
	 * Built once at construction from deviceModel. buildTipSpan depends on its last three
	 * characters, so rewording the text moves the link.
	 */
	private String tipMessage="经过大数据筛选，您的机型"+deviceModel+"刷卡成功率较低，会给您的使用带来不便，建议更换手机使用。推荐手机列表，请点击这里。";
	
	
	private SpannableString buildTipSpan() {
		View.OnClickListener listener=new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ME11Knows.this, UIWebShow.class);
				intent.putExtra("type", "Me11Knows");
				startActivity(intent);
			}
		};
		CharSequence text=tipMessage;
		SpannableString span = new SpannableString(text);
		// the link covers the last two characters before the final punctuation
		span.setSpan(new ClickSpan(listener), span.length()-3,span.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}
	
	
	
	
	
	/**
	 * Returns the model itself on an exact, case-sensitive match, or null when the model is empty
	 * or not found; onCreate treats null as an unknown model via TextUtils.isEmpty.
	 */
	private String findKnownModel(String model){
		String m=null;
		if(!TextUtils.isEmpty(model)){
			for (String s : AppContext.knownModels) {
				if(model.equals(s)){
					m=model;
					break;
				}
			}
		}
		return m;
	}
	
	private boolean isModelListed(String model){
		if(!TextUtils.isEmpty(model)){
			for (String s : AppContext.listedModels) {
				// List entries are compared with every tab removed, so an entry "X1\t" matches the
				// model "X1".
				if(model.equals(s.replaceAll("\t", ""))){
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.me11_know_sure){
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me11_knows);
		/** 标题 **/
		findViewById(R.id.main_head_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.me11_know_title);
		findViewById(R.id.me11_know_sure).setOnClickListener(this);
		tipView=(TextView) findViewById(R.id.me11_tip_0);
		CheckBox cb = (CheckBox)findViewById(R.id.me11_cbox);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking the box stores false, so the stored show flag is always the inverse of
				// the checkbox.
				AppContext.setShowME11Knows(ME11Knows.this, !isChecked);
			}
		});
		// Unknown models get the formatted model text, known models that are also listed get the
		// clickable link, and known but unlisted models have the tip hidden.
		if(TextUtils.isEmpty(findKnownModel(deviceModel))){//不属于已知手机型号
				((TextView)findViewById(R.id.me11_tip_0)).setText(getString(R.string.me11_know_t00, deviceModel));
		}else{//属于已知手机型号
			if(isModelListed(deviceModel)){
				tipView.setText(buildTipSpan());
				tipView.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				(findViewById(R.id.me11_tip_0)).setVisibility(View.GONE);
			}
		}
	
	}
	
	
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen can only be left through the confirm button.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	


}
