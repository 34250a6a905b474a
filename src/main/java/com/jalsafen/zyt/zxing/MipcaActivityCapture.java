// Stand-in for the camera barcode scanner screen (no camera library here): the user types the code instead.
package com.jalsafen.zyt.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;

/**
 * Returns the entered code in the result extras under "result", as a scan would.
 */
public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(R.string.scan_title);
		final EditText codeEdit = new EditText(this);
		codeEdit.setHint(R.string.scan_hint);
		codeEdit.setSingleLine(true);
		Button okButton = new Button(this);
		okButton.setText(R.string.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					return;
				}
				Bundle bundle = new Bundle();
				bundle.putString("result", code);
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
		layout.addView(title);
		layout.addView(codeEdit);
		layout.addView(okButton);
		setContentView(layout);
	}
}
