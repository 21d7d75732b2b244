/*
 * Lists a scanword's questions and returns the one the player picks. The scanword comes from the
 * intent extra, or is loaded from the database by its id when the extra is absent.
 * QuestionsAdapter builds one row per question: text questions show their original text, while
 * picture questions decode their image from the scanword's image folder and cache it by question
 * id. A tap puts the chosen Question in the result and finishes; Up finishes with no result.
 */
package org.miralor.and.scanwordgame;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.Miralor;

/**
 * The scanword's questions in order: picture questions show their picture, solved ones are
 * greyed and ticked. Picking one returns it under "sel_question" for the game to select.
 */
public class QuestionsActivity extends Activity {

	private Miralor mMiralor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMiralor = (Miralor) getIntent().getSerializableExtra(MiralorGameActivity.EXTRA_MIRALOR_OBJECT);
		if (mMiralor == null) {
			// The id falls back to -1 when EXTRA_SKAN_ID is missing too; whatever the database
			// helper returns is handed straight to the adapter.
			mMiralor = SmappsScanwords.getDatabaseHelper(this).getFullskanwordData(getIntent().getIntExtra(MiralorGameActivity.EXTRA_SKAN_ID, -1));
		}

		setContentView(R.layout.questions_activity_layout);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.game_questions_title);

		ListView listView = (ListView) findViewById(R.id.questionsList);
		// The adapter is built on the scanword's own question list, so rows appear in question
		// order and position maps directly to a question.
		final QuestionsAdapter adapter = new QuestionsAdapter(this, mMiralor);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The Question object itself is returned under EXTRA_SELETED_QUESTION. The
				// analytics event after finish still runs, because finish only schedules the
				// close.
				data.putExtra(MiralorGameActivity.EXTRA_SELETED_QUESTION, adapter.getItem(position));
				setResult(RESULT_OK, data);
				finish();

				SmappsScanwords.sendGAEvent(SmappsScanwords.ActionType.USER_ACTION, "click_questions_question");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishing without setResult leaves the caller with RESULT_CANCELED and no selected
		// question.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static class QuestionsAdapter extends ArrayAdapter<Miralor.Question> {
		private final Miralor mMiralor;
		/**
		 * Keyed by question id. A failed decode is stored as null, and getPicture checks
		 * containsKey rather than the value, so a missing file is tried only once and then shows
		 * the gallery icon.
		 */
		private final Map<Integer, Bitmap> mPictures = new HashMap<Integer, Bitmap>();

		QuestionsAdapter(Context context, Miralor miralor) {
			super(context, R.layout.question_row_item, miralor.getQuestions());
			mMiralor = miralor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets the picture's and the state label's
			// visibility again; otherwise a reused row would keep the previous question's state.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.question_row_item, parent, false);
			}
			Miralor.Question question = getItem(position);

			TextView label = (TextView) row.findViewById(R.id.questionLabel);
			ImageView picture = (ImageView) row.findViewById(R.id.questionPicture);
			TextView state = (TextView) row.findViewById(R.id.questionStateLabel);

			if (question.getQuestionData().getQuestionValue().isTextQuestion()) {
				label.setText(question.getQuestionData().getQuestionValue().getOriginal());
				picture.setVisibility(View.GONE);
			} else {
				label.setText(R.string.game_picture_question);
				picture.setVisibility(View.VISIBLE);
				Bitmap bitmap = getPicture(question);
				if (bitmap != null) {
					picture.setImageBitmap(bitmap);
				} else {
					picture.setImageResource(android.R.drawable.ic_menu_gallery);
				}
			}

			// INVISIBLE rather than GONE keeps the tick's space, so solved and unsolved rows line
			// up the same way.
			boolean done = question.isComplete();
			label.setTextColor(done ? Color.GRAY : Color.BLACK);
			state.setVisibility(done ? View.VISIBLE : View.INVISIBLE);
			return row;
		}

		private Bitmap getPicture(Miralor.Question question) {
			if (!mPictures.containsKey(question.getId())) {
				String url = question.getQuestionData().getQuestionValue().getUrl();
				// The path is the image folder, a slash and the question's url; for example,
				// folder "/data/s1" and url "p7.png" give "/data/s1/p7.png". Decoding happens on
				// the thread that calls getView.
				mPictures.put(question.getId(), BitmapFactory.decodeFile(mMiralor.getImageDir() + "/" + url));
			}
			return mPictures.get(question.getId());
		}
	}
}
