/*
 * Shows a confirmation screen for a social-network user, with name, avatar and a list of game
 * stats read from the launching intent. "Yes" tells MainNetworkManager to accept the authorisation
 * and returns -1 to the caller; "No" returns 0. The stats list is filled through StatsListAdapter
 * from StatData label and value pairs.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.miralor.and.R;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;

public class AuthorisationAcceptActivity extends Activity {
	private StatsListAdapter mAdapter;
	private ListView mStatsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorisation_accept_activity_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//тащим данные из интента
		Intent anIntent = getIntent();
		// Expected to be a JSON object whose nested "user_info" object holds the stats fields read
		// below.
		String stats = anIntent.getStringExtra("user_info");
		// Both extras are required: a missing user_social makes user null and the next lines throw.
		SocialNetworkManager.SocialUser user = (SocialNetworkManager.SocialUser)anIntent.getSerializableExtra("user_social");
		
		//юзеринфо
		TextView userNameLabel = (TextView)findViewById(R.id.userNameLabel);
		// Joins first name, second name and a string resource into one label, separated by spaces.
		String uName = user.getFirstName() + " " + user.getSecondName() + " "+getResources().getString(R.string.progress_exist_label);
		userNameLabel.setText(uName);
		//юзеравка
		if (user.getAvatarUrl() != null) {
			ImageLoader.getInstance().displayImage(user.getAvatarUrl(), (ImageView)findViewById(R.id.profile_image));
	    }
		//параметры
		JSONObject theStats=null;
		// If the outer parse works but "user_info" is missing, theStats stays the outer object,
		// its getInt calls then fail and only the blank row is shown.
		try {
			theStats = new JSONObject(stats);
			theStats = theStats.getJSONObject("user_info");
		} catch (JSONException e) {e.printStackTrace();}
		//кнопка "Нет"
		((Button)findViewById(R.id.cancelAuthButton)).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// 0 equals RESULT_CANCELED.
				setResult(0);
				finish();
			}});
		//кнопка "Да"
		((Button)findViewById(R.id.acceptAuthButton)).setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// Passes the static MainMenuActivity.instance rather than this activity; -1 equals
				// RESULT_OK.
				MainNetworkManager.getInstance().acceptAuthorisation(MainMenuActivity.instance, true);
				setResult(-1);
				finish();
			}});
		//заголовок
		setTitle("Внимание!");
		//заполняем список игровых достижений
		List<StatData> statList = new ArrayList<StatData>();
		// The first row always has an empty label and value.
		statList.add(new StatData("",""));
		// getInt throws on a missing or non-numeric field; rows added before the failure remain:
		// if "hints" is missing, the solved, started and score rows show while hints and vip do
		// not.
		if (theStats!=null)
		try {
			statList.add(new StatData("Решено сканвордов:",""+theStats.getInt("cross_amount_solved")));
			statList.add(new StatData("Начато сканвордов:",""+theStats.getInt("cross_amount_started")));
			statList.add(new StatData("Очков сканвордов:",""+theStats.getInt("cross_user_score")));
			statList.add(new StatData("Подсказок:",""+theStats.getInt("hints")));
			// Any vip value above 0 shows as active.
			statList.add(new StatData("Премиум:",theStats.getInt("vip")>0?"Активен":"Не активен"));
    	} catch (JSONException e) {e.printStackTrace();}
    	mAdapter = new StatsListAdapter(this, R.layout.statistic_row_layout, statList);
    	mStatsList = (ListView)findViewById(R.id.statsListView);
    	mStatsList.setAdapter(mAdapter);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes without setResult, so the caller gets
		// RESULT_CANCELED.
		case android.R.id.home: this.finish(); return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	//класс для списка статистики
	public static class StatData {
		private String mName;
		private String mValue;
		public StatData(String aName, String aValue) {
			mName = aName;
			mValue = aValue;
		}
		public String getName() {return mName;}
		public void setName(String aName) {mName = aName;}
		public String getValue() {return mValue;}
		public void setValue(String aValue) {mValue = aValue;}
	}
	
	//адаптер для списка статистики
	public static class StatsListAdapter extends ArrayAdapter<StatData> {
		/**
		 * Layout inflated for each row; it must contain statNameLabel and statValueLabel, which
		 * rebuildView looks up.
		 */
		private int mResourceId;
		public StatsListAdapter(final Context aContext, final int aResourceId, List<StatData> aList) {
			super(aContext, aResourceId, aList);
			mResourceId = aResourceId;
		}
		
		@Override 
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Recycled rows are reused as is, which works because rebuildView overwrites both
			// texts every time.
			View rowView = (convertView != null) ? convertView : createRowView(parent);
			rebuildView(rowView, getItem(position), position);
			return rowView;
		}
		
		private View createRowView(final ViewGroup aParent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			return inflater.inflate(mResourceId, aParent, false); //не прицепляем, будет прицеплен ниже
		}
		
		private void rebuildView(final View aRowView, final StatData aModel, final int aPosition) {
			//получаем вьюшки
			TextView name = (TextView)aRowView.findViewById(R.id.statNameLabel);	
			TextView value = (TextView)aRowView.findViewById(R.id.statValueLabel);
			//вставляем данные
			name.setText(aModel.getName());
			value.setText(aModel.getValue());	
			aRowView.setClickable(true);
		}
	}	
}
