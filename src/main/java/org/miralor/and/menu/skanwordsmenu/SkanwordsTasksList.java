/*
 * Lists scanwords with their progress: those of one issue when ISSUE_ID is given, otherwise those
 * of a list type. The adapter is refilled from SkanwordsDataManager on every resume. A tap on an
 * open row starts MiralorGameActivity for a result and starts a sync; a tap on a locked row opens
 * the locked screen instead. A next-scanword result from the game opens the following row
 * directly, and OK or premium results from the locked screen are handed to the caller by finishing
 * with the same code. Row drawing and tap handling share isMiralorOpen, so the closed look and
 * what a tap does always agree.
 */
package org.miralor.and.menu.skanwordsmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.TopActivityManager;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.etc.TutorialManager.TutorialStep;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.scanwordgame.GameFinishActivity;
import org.miralor.and.scanwordgame.MiralorGameActivity;

/**
 * The scanwords of one issue (ISSUE_ID) or all started / solved ones (LIST_TYPE), each with its
 * progress. A free scanword (or any with premium) opens the game, a locked one the locked screen.
 * The choices of the locked screen (to the issues, premium) are passed up to the main menu.
 */
public class SkanwordsTasksList extends Activity implements TopActivityManager.TopActivity {

	/**
	 * Read only when mIssueId is null, since reload prefers the issue.
	 */
	private TaskListType mListType;
	private Integer mIssueId;
	private SkanwordsTasksAdapter mAdapter;
	/**
	 * Row of the last tapped scanword, locked or not, and -1 before any tap; a next-scanword
	 * result opens the row after it.
	 */
	private int mOpenedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skanwords_tasks_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		mListType = (TaskListType) intent.getSerializableExtra("LIST_TYPE");
		// Kept as an Integer so a missing ISSUE_ID becomes null and selects the list-type branch
		// in reload; a present id of 0 still counts as an issue.
		mIssueId = intent.hasExtra("ISSUE_ID") ? intent.getIntExtra("ISSUE_ID", 0) : null;
		if (intent.getStringExtra("LIST_TITLE") != null)
			setTitle(intent.getStringExtra("LIST_TITLE"));

		// Starts empty; onResume fills it, so the list is never read before the first reload.
		mAdapter = new SkanwordsTasksAdapter(this, new ArrayList<Miralor>());
		ListView list = (ListView) findViewById(R.id.tasks_list);
		list.setAdapter(mAdapter);
		list.setEmptyView(findViewById(R.id.emptyTasksLabel));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openScanword(position);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on each return, so the progress of a scanword just played shows.
		reload();
	}

	private void reload() {
		SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		// Either source may give null, which leaves the list empty and shows emptyTasksLabel.
		List<Miralor> miralors = mIssueId != null ? data.getMiralorsForSet(mIssueId)
				: data.getMiralorsForList(mListType);
		mAdapter.clear();
		if (miralors != null)
			mAdapter.addAll(miralors);
	}

	private void openScanword(int position) {
		Miralor miralor = mAdapter.getItem(position);
		mOpenedPosition = position;
		// Locked scanwords go to the locked screen, whose result comes back with
		// TASKS_REQUEST_CODE.
		if (!isMiralorOpen(miralor)) {
			MainMenuActivity.openLockedTaskactivity(this, miralor);
			SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_menu_scans_lockedscan");
			return;
		}
		// The tutorial moves on only from the downloaded step, so later taps leave other steps
		// untouched.
		if (TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_ISSUE_DOWNLOADED)
			TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_ISSUE_OPENED);

		Intent intent = new Intent(Intent.ACTION_EDIT, null, this, MiralorGameActivity.class);
		intent.putExtra("cross_id", miralor.getId());
		startActivityForResult(intent, MainMenuActivity.GAME_REQUEST_CODE);
		SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "playscan_scanword_enter");
		// The time is saved before the sync is queued, so that sync can carry it.
		UserUpdatesManager.getInstance().saveTime();
		MainNetworkManager.getInstance().requestSyncExec();
	}

	static boolean isMiralorOpen(Miralor miralor) {
		// With no user data loaded only free scanwords count as open.
		return MainDataManager.getInstance().getSkanwordsDataManager().isMiralorFree(miralor.getId())
				|| (MainDataManager.getInstance().getUserData() != null && MainDataManager.getInstance().getUserData().isVip());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MainMenuActivity.GAME_REQUEST_CODE) {
			if (resultCode == MainMenuActivity.RESULT_NO_FILES) {
				MainMenuActivity.showNoFilesDialog(this);
			} else if (resultCode == GameFinishActivity.RESULT_NEXT_SCANWORD && mOpenedPosition + 1 < mAdapter.getCount()) {
				reload();
				openScanword(mOpenedPosition + 1);
			}
		} else if (requestCode == MainMenuActivity.TASKS_REQUEST_CODE
				&& (resultCode == RESULT_OK || resultCode == MainMenuActivity.RESULT_PREMIUM)) {
			// Passes the locked screen's choice up unchanged, so the main menu can react to it.
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SkanwordsTasksAdapter extends ArrayAdapter<Miralor> {

		public SkanwordsTasksAdapter(Context context, List<Miralor> objects) {
			super(context, R.layout.scanword_row_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.scanword_row_item, parent, false);
			// Recycled rows are safe because buildRowViewForScanword sets the name, label, bar and
			// closed background every time.
			buildRowViewForScanword(rowView, getItem(position));
			return rowView;
		}

		/**
		 * Fills a scanword_row_item row: name (with its issue), solved questions and the closed
		 * look when the scanword is locked.
		 */
		public static void buildRowViewForScanword(View rowView, Miralor miralor) {
			if (miralor == null)
				return;
			// Counts must be recalculated before getFinishedQuestionsCount, or the row would show
			// stale progress.
			miralor.calculateFinishedQuestions();
			int total = miralor.getQuestions() != null ? miralor.getQuestions().size() : 0;
			int solved = miralor.getFinishedQuestionsCount();
			boolean open = isMiralorOpen(miralor);

			SkanwordsSetInfo setInfo = MainDataManager.getInstance().getSkanwordsDataManager().getSetInfo(miralor.getSetId());
			((TextView) rowView.findViewById(R.id.taskNameLabel)).setText("Сканворд №" + miralor.getId()
					+ (setInfo != null ? ", " + setInfo.getName() : ""));
			TextView progressLabel = (TextView) rowView.findViewById(R.id.taskProgressLabel);
			// Locked takes precedence over finished, so a solved scanword without access still
			// reads as locked.
			if (!open)
				progressLabel.setText(R.string.menu_locked);
			else if (miralor.isFinished())
				progressLabel.setText("решен");
			else
				progressLabel.setText(solved + " из " + total);
			ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.taskProgressBar);
			// Integer percent: 7 of 20 gives 700 / 20 = 35, and 1 of 3 truncates to 33. When total
			// is 0 the bar shows 0, so there is no division by zero.
			progressBar.setProgress(total > 0 ? solved * 100 / total : 0);
			rowView.findViewById(R.id.closedTaskBg).setVisibility(open ? View.GONE : View.VISIBLE);
		}
	}
}
