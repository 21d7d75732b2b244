/*
 * Shows the app's settings as a sectioned list of four groups: scanword, connection, new-issue
 * notifications and information. The nested adapter picks a layout for each row, fills it from the
 * options object held by MainDataManager, and writes user changes back through optionClicked or
 * onRadioButtonClicked. Options are stored after each change, and notification-related changes
 * also ask the main menu instance, when one exists, to refresh notifications. The activity's item
 * click listener acts only on the information section, opening an about dialog or the rating flow;
 * toggles, checkboxes and radio buttons handle their own input.
 */
package org.miralor.and.menu.optionsmenu;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.telrolor.dispatcher.events.SimpleEvent;
import com.qustom.dialog.QustomDialogBuilder;
import com.sbstrm.appirater.Appirater;

import java.util.HashMap;
import java.util.Map;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.menu.ArraySectionedListAdapter;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;

public class OptionsActivity extends FragmentActivity {

	/**
	 * Lets the listener and the adapter refer to this activity as a FragmentActivity.
	 */
	private final FragmentActivity mActivity = this;
	private ListView mList;
	private OptionsItemsAdapter mAdapter;

	/**
	 * Row view type ids returned by getViewTypeForRowInSection; the plain text row uses the
	 * literal 1, which gives four types to match getNumberOfViewTypeForRows.
	 */
	public static final int TYPE_ROW_CHECKBOX_VIEW = 2;
	public static final int TYPE_ROW_RADIO_VIEW = 3;
	public static final int TYPE_ROW_TUGGLE_VIEW = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_options);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		mList = (ListView) findViewById(R.id.options_list);

		mAdapter = new OptionsItemsAdapter(OptionsActivity.this, R.layout.shop_item_row, mActivity);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new OptionsItemClickListener());

		mList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	// Нажатие кнопки назад в тулбаре
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The action bar's up arrow, enabled in onCreate, closes this screen.
		case android.R.id.home:
			OptionsActivity.this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private class OptionsItemClickListener implements AdapterView.OnItemClickListener {

		public OptionsItemClickListener() {
			super();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions are counted across headers and rows, so the adapter converts a list
			// position into a section and a row within it.
			int row = mAdapter.getRowForPosition(position);

			// Only section 3 reacts to a row tap: row 0 opens the about dialog, and any other row
			// (only row 1 exists) starts the rating flow.
			if (mAdapter.getSectionForPosition(position) == 3) {
				if (row == 0) {
					LayoutInflater inflater = LayoutInflater.from(mActivity);
					final View customContent = inflater.inflate(R.layout.info_dialog_layout, null);

					QustomDialogBuilder builder = new QustomDialogBuilder(mActivity, R.style.Theme_Scanword_style_dialog);
					// The OK button has no action of its own.
					builder.setPositiveButton("O\u043a", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).setNegativeButton("Условия", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/privacy"));
							startActivity(browserIntent);
						}
					});

					TextView versionLabel = (TextView) customContent.findViewById(R.id.versionLabel);
					// The label is looked up defensively; if the package lookup fails, the label
					// keeps its layout text and the stack trace is printed.
					if (versionLabel != null) {
						try {
							PackageInfo pInfo = SmappsScanwords.getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
							String version = pInfo.versionName;
							int versionCode = pInfo.versionCode;

							// Shows versionName, versionCode in parentheses, and a trailing "p"
							// when MainNetworkManager.isRelese() is true or "t" otherwise.
							versionLabel.setText("Версия: " + version + " (" + versionCode + ")" + (MainNetworkManager.isRelese() ? "p" : "t"));
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}

					TextView userIDLabel = (TextView) customContent.findViewById(R.id.userIDLabel);
					// Falls back to "Неизвестно" when there is no user auth object yet.
					userIDLabel.setText("Пользователь: " + (MainNetworkManager.getInstance().getUserAuth() != null ? MainNetworkManager.getInstance().getUserAuth().getUserId() : "Неизвестно"));

					builder.setCustomView(customContent);
					builder.show();
				} else {
					Appirater.rateApp(mActivity);
				}
			}
		}
	}

	/**
	 * Gives each row no backing data, only a position, and builds its text and state from the
	 * stored options at bind time. Rows per section are 3, 2, 4 and 2, giving eleven rows under
	 * four headers.
	 */
	public static class OptionsItemsAdapter extends ArraySectionedListAdapter<String> {

		private Activity mActivity;

		/**
		 * Collects every radio button view bound so far, so a click can uncheck the others; the
		 * Integer value is always 1 and is never read.
		 */
		private Map<View, Integer> radioButtonsGroup = new HashMap<View, Integer>();

		public OptionsItemsAdapter(Context context, int rowViewResourceId, Activity activity) {
			super(context, rowViewResourceId);

			mActivity = activity;
		}

		@Override
		protected View newSectionView(Context context, int section, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.options_list_header, parent, false);
		}

		@Override
		protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			View returnView = null;

			// These branch conditions match those of getViewTypeForRowInSection, so the layout a
			// row gets and the view type it reports agree. For example, section 0 row 0 and
			// section 2 row 0 get the toggle layout, section 2 row 3 the checkbox layout, section
			// 2 rows 1 and 2 the radio layout, and section 3 the plain layout.
			if (row == 0 && (section == 0 || section == 2)) {
				returnView = inflater.inflate(R.layout.options_tuggle_item_row, parent, false);
			} else if (((section == 0 && row != 0) || section == 1) || (section == 2 && row == 3)) {
				returnView = inflater.inflate(R.layout.options_checkbox_item_row, parent, false);
			} else if (section == 2 && (row == 1 || row == 2)) {
				returnView = inflater.inflate(R.layout.options_radiobtn_item_row, parent, false);
			} else {
				returnView = inflater.inflate(R.layout.options_simple_item_row, parent, false);
			}

			return returnView;
		}

		@Override
		protected void bindSectionView(Context context, int section, View view) {
			if (view == null)
				return;
			TextView sectionLabel = (TextView) view.findViewById(R.id.setLabel);
			// Registering an empty listener makes the label clickable, so a tap on a header is
			// consumed here and does nothing.
			sectionLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// определяем заголовок секции
			String sectionTitle = "";
			switch (section) {
				case 0 :
					sectionTitle = "СКАНВОРД";
					break;
				case 1 :
					sectionTitle = "ПОДКЛЮЧЕНИЕ";
					break;
				case 2 :
					sectionTitle = "УВЕДОМЛЕНИЕ О НОВЫХ ВЫПУСКАХ";
					break;
				case 3 :
					sectionTitle = "ИНФОРМАЦИЯ";
					break;
			}

			sectionLabel.setText(sectionTitle);
		}

		@Override
		protected void bindRowViewInSection(Context context, int section, int row, View view) {
			final Switch switchbutton;
			final CheckBox checkBox;
			final TextView nameLabel = (TextView) view.findViewById(R.id.optionName);

			// определяем текст
			switch (section) {
				case 0 : {
					bindScanwordSection(view, row);
				}
					break;
				case 1 : {
					bindConnectionSection(view, row);
				}
					break;
				case 2 : {
					bindInformSection(view, row);
				}
					break;
				case 3 : {
					bindInfoSection(view, row);
				}
					break;
				// Only reached for a section outside 0 to 3, which getNumberOfSections never
				// produces.
				default :
					nameLabel.setText("unknown");
					break;
			}

			// Listeners are set after the bind helpers drop a recycled switch's old listener and
			// call setChecked, so filling in stored values does not trigger optionClicked. A
			// recycled view gets a new listener that captures this section and row.
			switchbutton = (Switch) view.findViewById(R.id.switchButton1);
			if (switchbutton != null) {
				switchbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Switch changes are routed through optionClicked with the section and row
						// of the latest bind.
						optionClicked(section, row, switchbutton.isChecked());
					}
				});
			}

			checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			if (checkBox != null) {
				// A click listener is used rather than a change listener, so the setChecked calls
				// in the bind helpers do not write options back.
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						optionClicked(section, row, checkBox.isChecked());
					}
				});
			}
		}

		private void bindInformSection(View view, int row) {
			final TextView nameLabel = (TextView) view.findViewById(R.id.optionName);
			final RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton1);
			// Only rows 1 and 2 use the radio layout, so only they register here. Row 1 is checked
			// when default notification time is on, and row 2 when it is off; for example, with
			// the default off, row 2 shows checked and row 1 unchecked.
			if (radioButton != null) {
				radioButtonsGroup.put(radioButton, 1);
				radioButton.setChecked((MainDataManager.getInstance().getOptions().isDefaultNotificationsTime() && row == 1) || (!MainDataManager.getInstance().getOptions().isDefaultNotificationsTime() && row == 2));
				radioButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRadioButtonClicked(radioButton, row);
					}
				});
			}

			// Rows 1 and 2 share one layout and may receive each other's recycled view, so each
			// branch sets both time labels' visibility and the name gravity explicitly.
			if (row == 0) {
				nameLabel.setText("Уведомлять о новых выпусках");
				Switch switchButton = (Switch) view.findViewById(R.id.switchButton1);
				switchButton.setOnCheckedChangeListener(null);
				switchButton.setChecked(MainDataManager.getInstance().getOptions().isInformNewIssues());
			} else if (row == 1) {
				nameLabel.setText("Сразу");
				TextView timeLbl = (TextView) view.findViewById(R.id.timeLabel);
				timeLbl.setVisibility(View.GONE);
				view.findViewById(R.id.defaultTimeLabel).setVisibility(View.VISIBLE);
				nameLabel.setGravity(Gravity.BOTTOM);
			} else if (row == 2) {
				nameLabel.setText("Задать вручную");

				final TextView timeLabel = (TextView) view.findViewById(R.id.timeLabel);
				timeLabel.setVisibility(View.VISIBLE);
				nameLabel.setGravity(Gravity.CENTER_VERTICAL);

				view.findViewById(R.id.defaultTimeLabel).setVisibility(View.GONE);
				timeLabel.setPaintFlags(timeLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				// Pads hour and minute to two digits, so hour 7 and minute 5 appear as "07:05".
				String time = String.format("%02d", MainDataManager.getInstance().getOptions().getCustomNotificationTimeHour()) + ":" + String.format("%02d", MainDataManager.getInstance().getOptions().getCustomNotificationTimeMinute());
				timeLabel.setText(time);
				timeLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the current time back from the label text, so "07:05" opens the
						// picker at 7 and 5 in 24-hour mode.
						String[] time = timeLabel.getText().toString().split(":");
						int hour = Integer.parseInt(time[0]);
						int min = Integer.parseInt(time[1]);

						TimePickerDialog timePickerDialog;
						timePickerDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
								timeLabel.setText(String.format("%02d", selectedHour) + ":" + String.format("%02d", selectedMinute));
								MainDataManager.getInstance().getOptions().setCustomNotificationTimeHour(selectedHour);
								MainDataManager.getInstance().getOptions().setCustomNotificationTimeMinute(selectedMinute);
								// The new time is stored right away, and the main menu refreshes
								// notifications if its instance exists.
								MainDataManager.getInstance().storeOptions();
								if (MainMenuActivity.instance != null) MainMenuActivity.instance.updateNotifications(true);
							}
						}, hour, min, true);
						timePickerDialog.setTitle("Select Time");
						timePickerDialog.show();

					}
				});
			} else {
				// Row 3 is the only remaining row in this section, bound with the checkbox layout.
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkBox1);
				checkbox.setChecked(MainDataManager.getInstance().getOptions().isDisabledNotificationsSounds());
				nameLabel.setText("Без звука");
			}
		}

		private void bindConnectionSection(View view, int row) {
			final TextView nameLable = (TextView) view.findViewById(R.id.optionName);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

			if (row == 0) {
				nameLable.setText("Загружать свежие выпуски автоматически");
				checkBox.setChecked(MainDataManager.getInstance().getOptions().isAutoDownload());
			} else {
				nameLable.setText("Использовать только WiFi");
				// Row 1 is the only other row in this section.
				checkBox.setChecked(MainDataManager.getInstance().getOptions().isOnlyWifi());
			}
		}

		private void bindScanwordSection(View view, int row) {
			final TextView nameLable = (TextView) view.findViewById(R.id.optionName);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

			if (row == 0) {
				nameLable.setText("Звуки");
				Switch switchButton = (Switch) view.findViewById(R.id.switchButton1);
				switchButton.setOnCheckedChangeListener(null);
				switchButton.setChecked(MainDataManager.getInstance().getOptions().isSounds());
			} else if (row == 1) {
				nameLable.setText("Пропускать разгаданные буквы при вводе слова");
				checkBox.setChecked(MainDataManager.getInstance().getOptions().isSkipGuessedLetters());
			} else if (row == 2) {
				nameLable.setText("Увеличить макс. масштаб");
				checkBox.setChecked(MainDataManager.getInstance().getOptions().isIncreasedRatio());
			}
		}

		private void bindInfoSection(View view, int row) {
			final TextView nameLabel = (TextView) view.findViewById(R.id.optionName);
			if (row == 0) {
				nameLabel.setText("О программе");
			} else {
				nameLabel.setText("Оставить отзыв на Google Play");
			}
		}

		/**
		 * Acts as a manual radio group across list rows: only the clicked view stays checked. Row
		 * 1 selects the default notification time and row 2 the custom time, which is then stored
		 * before notifications are refreshed.
		 */
		public void onRadioButtonClicked(RadioButton radioButton, int row) {
			for (Map.Entry<View, Integer> entry : radioButtonsGroup.entrySet()) {
				((RadioButton) entry.getKey()).setChecked(entry.getKey() == radioButton);
			}

			MainDataManager.getInstance().getOptions().setDefaultNotificationsTime(row == 1);
			MainDataManager.getInstance().storeOptions();

			if (MainMenuActivity.instance != null) MainMenuActivity.instance.updateNotifications(true);
		}

		/**
		 * Maps a toggle or checkbox back to its option, using the same section and row numbering
		 * as the bind helpers. In section 0 every row other than 0 and 1 sets increased ratio, and
		 * in section 2 every row other than 0 sets the silent notification flag.
		 */
		private void optionClicked(int section, int row, boolean value) {

			switch (section) {
				case 0 : {
					if (row == 0) {
						MainDataManager.getInstance().getOptions().setSounds(value);
					} else if (row == 1) {
						MainDataManager.getInstance().getOptions().setSkipGuessedLetters(value);
					} else {
						MainDataManager.getInstance().getOptions().setIncreasedRatio(value);
					}
				}
				break;
				case 1 : {
					if (row == 0) {
						MainDataManager.getInstance().getOptions().setAutoDownload(value);
						// Turning auto download on or off also dispatches the event to download
						// today's issue.
						SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent("EVENT_DOWNLOAD_TODAY_ISSUE"));
					} else {
						MainDataManager.getInstance().getOptions().setOnlyWifi(value);
					}
				}
				break;
				case 2 : {
					if (row == 0) {
						MainDataManager.getInstance().getOptions().setInformNewIssues(value);
					} else {
						MainDataManager.getInstance().getOptions().setDisabledNotificationsSounds(value);
					}
					// Control then continues into case 3, which leaves the switch.
					if (MainMenuActivity.instance != null) MainMenuActivity.instance.updateNotifications(true);
				}
				case 3 : {
					break;
				}
			}
			// Runs for every section, so each change is stored.
			MainDataManager.getInstance().storeOptions();
		}

		@Override
		public Object getItemInSectionAndRow(int section, int row) {
			// Rows carry no item objects; all row content comes from the bind methods.
			return null;
		}

		@Override
		protected int getNumberOfSections() {
			return 4;
		}

		@Override
		protected int getNumberOfRowsInSection(int section) {

			switch (section) {
				case 0 :
					return 3;
				case 1 :
					return 2;
				case 2 :
					return 4;
				case 3 :
					return 2;
			}
			// Any section outside 0 to 3 has no rows.
			return 0;
		}

		@Override
		protected int getNumberOfViewTypeForRows() {
			return 4;
		}

		@Override
		protected int getViewTypeForRowInSection(int section, int row) {

			if ((row == 0) && (section == 0 || section == 2)) {
				return TYPE_ROW_TUGGLE_VIEW;
			} else if (((section == 0 && row != 0) || section == 1) || (section == 2 && row == 3)) {
				return TYPE_ROW_CHECKBOX_VIEW;
			} else if (section == 2 && (row == 1 || row == 2)) {
				return TYPE_ROW_RADIO_VIEW;
			}
			return 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Paired with isEnabled returning true, so every position, including headers, is
			// reported as enabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
	}

}
