/*
 * Screen offering two ways on, where each button logs an analytics event, sets a result code and
 * finishes, leaving the next step to the activity that started it. The premium button returns
 * MainMenuActivity.RESULT_PREMIUM, the issues button RESULT_OK, and the action bar's up arrow
 * RESULT_CANCELED.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.etc.TopActivityManager;

public class FreePlayActivity extends Activity implements TopActivityManager.TopActivity {

	public static final int CLOSE_ACTIVITY_RESULT = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_play_activity_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.play_free_activity_title);

		// Keeps the soft keyboard hidden when this screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Button premiumButton = (Button) findViewById(R.id.premiumButton);
		premiumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SmappsScanwords.sendGAEvent(
						SmappsScanwords.ActionType.USER_ACTION,
						"click_menu_scans_iwantfree_gopremium");

				// RESULT_PREMIUM differs from RESULT_OK and RESULT_CANCELED, so the caller can tell the
				// premium choice from going to issues or backing out.
				setResult(MainMenuActivity.RESULT_PREMIUM);
				closeToMainPage();
			}
		});

		LinearLayout toScanwordsButton = (LinearLayout) findViewById(R.id.toScanwordsButton);
		toScanwordsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SmappsScanwords.sendGAEvent(
						SmappsScanwords.ActionType.USER_ACTION,
						"click_menu_scans_iwantfree_goissues");
				setResult(RESULT_OK);
				closeToMainPage();
			}
		});

	}

	/**
	 * Only finishes; each caller sets its result first, because the result is sent to the caller
	 * when the activity finishes.
	 */
	private void closeToMainPage() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow counts as backing out: canceled result with no data intent, while any other
		// item gets the default handling.
		case android.R.id.home:
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
