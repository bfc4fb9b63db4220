/*
 * Shows this box's number, resolved with the same null, "0" and "error" fallbacks as MainActivity,
 * under a dialog that cannot be cancelled. After three seconds it dismisses the dialog, returns
 * RESULT_OK, stores KEY_IS_REGISTER_BOX and finishes, so the caller goes on to log in.
 */
package com.talbeto.fish.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.talbeto.fish.R;
import com.talbeto.fish.util.DeviceUtils;
import com.talbeto.fish.util.PreferenceHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @desc 注册硬件
 */
public class RegisterBoxActivity extends Activity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box_register);
		
		TextView tv_id = findViewById(R.id.imei_id);
		String boxNumber = DeviceUtils.getBoxNumber();
		if (boxNumber == null
				|| boxNumber.equals("0")) {
			boxNumber = DeviceUtils.getDeviceBoxNumber(RegisterBoxActivity.this);
			if (boxNumber == null
					|| boxNumber.equals("error")) {
				boxNumber = DeviceUtils.getFallbackBoxNumber(RegisterBoxActivity.this);
			}
		}
		tv_id.setText(boxNumber);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.re_dialog_title));
		final AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		// Runs on the Timer thread, not the main thread.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				dialog.dismiss();
				setResult(RESULT_OK);
				PreferenceHelper.getInstance(RegisterBoxActivity.this).put("KEY_IS_REGISTER_BOX", true);
				finish();
			}
		}, 3000);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes Back key-down, so registration cannot be cancelled before the timer fires.
		boolean flag = keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		return flag || super.onKeyDown(keyCode, event);
	}
}
