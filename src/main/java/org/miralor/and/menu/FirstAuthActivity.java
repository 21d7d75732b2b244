/*
 * Sign-in prompt whose four buttons share one listener: each click sends an analytics event, then
 * returns a code to the caller and closes. The codes are 1 for fbAuthButton, 2 for okAuthButton, 3
 * for vkAuthButton and 4 for cancelAuthButton.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;

public class FirstAuthActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_auth_activity_layout);
		
		final Activity activity = this;
		final View.OnClickListener onClick = new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Stays 0 only for a view other than the four wired below; a back press also gives
				// the caller 0, as RESULT_CANCELED is 0.
				int result = 0;
				if (v.getId()==R.id.fbAuthButton) {
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_popup_login_fb");
					result = 1;
				} else if (v.getId()==R.id.okAuthButton) {
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_popup_login_ok");
					result = 2;
				} else if (v.getId()==R.id.vkAuthButton) {
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_popup_login_vk");
					result = 3;
				} else if (v.getId()==R.id.cancelAuthButton) {
					SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_popup_login_later");
					result = 4;
				}
				// These codes are the caller's only way to tell which choice was made.
				activity.setResult(result);
				activity.finish();
			}
		};
		((Button)findViewById(R.id.okAuthButton)).setOnClickListener(onClick);
		((Button)findViewById(R.id.fbAuthButton)).setOnClickListener(onClick);
		((Button)findViewById(R.id.vkAuthButton)).setOnClickListener(onClick);
		((Button)findViewById(R.id.cancelAuthButton)).setOnClickListener(onClick);
	}
}
