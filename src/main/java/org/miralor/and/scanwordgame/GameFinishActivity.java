/*
 * Shows the result of a solved scanword and closes with one of two result codes the caller can
 * tell apart. The word count comes from the scanword passed in the intent, and the hint count
 * comes from the user data in MainDataManager. Both buttons send an analytics event before setting
 * their result, and the Up button behaves like "To the list".
 */
package org.miralor.and.scanwordgame;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.etc.Utils;

/**
 * Result of a solved scanword. "Next scanword" returns 555 (the game passes it to its list, which
 * opens the next one); "To the list" returns RESULT_OK (the game closes).
 */
public class GameFinishActivity extends Activity {

	public static final int RESULT_NEXT_SCANWORD = 555;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_finish_activity_layout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.game_finish_title);

		Miralor miralor = (Miralor) getIntent().getSerializableExtra(MiralorGameActivity.EXTRA_MIRALOR_OBJECT);
		// When the extra is missing, zero words are shown; otherwise every question is counted,
		// whether or not it was solved.
		int words = miralor != null ? miralor.getQuestions().size() : 0;
		int hints = MainDataManager.getInstance().getUserData().getHints();

		// every solved word earned one point
		TextView resultLabel = (TextView) findViewById(R.id.finishResultLabel);
		// Each count is passed twice: once as a number, and once joined with the word form that
		// Utils.spellVariantForNumber picks from three forms.
		resultLabel.setText(getString(R.string.game_finish_result, words,
				words + " " + Utils.spellVariantForNumber(words, "очко", "очка", "очков"),
				hints + " " + Utils.spellVariantForNumber(hints, "подсказка", "подсказки", "подсказок")));

		findViewById(R.id.nextScanwordButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_victory_next");
				// 555 keeps this choice distinct from RESULT_OK, so the caller can decide whether
				// to move on or to close.
				setResult(RESULT_NEXT_SCANWORD);
				finish();
			}
		});

		findViewById(R.id.toListButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_victory_list");
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up sets RESULT_OK like "To the list"; the back key sets no result, so the caller gets
		// RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
