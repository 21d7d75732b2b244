/*
 * Shows one tab's list of scanword issue sets, for the task list type read from the fragment
 * arguments, and keeps each row's download state current. The constructor subscribes to dispatcher
 * events for download progress, set-list updates and today's issue. An ISSUES_TASKS tab also
 * subscribes to the application timer when its view is created. List updates go through update,
 * which posts setAdapter to the UI thread; setAdapter fetches the sets for the shared sort type
 * and builds a new SetsAdapter. Download progress travels as SetDownloadEvent and is applied by
 * setDownloadEvent to MainDataManager's progress bookkeeping, the tutorial step and the row views
 * the adapter has cached. onDestroy removes every listener this class registers.
 */
package org.miralor.and.menu.skanwordsmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrolor.dispatcher.events.Event;
import com.telrolor.dispatcher.events.EventListener;
import com.telrolor.dispatcher.events.SimpleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.SmappsScanwords.ActionType;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.MainDataManager.IDowloadSetProgress;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager.SkanwordsSetsUpdateEvent;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsDataManager.VisibilityListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.TutorialManager;
import org.miralor.and.etc.TutorialManager.TutorialStep;
import org.miralor.and.etc.Utils;
import org.miralor.and.menu.ArraySectionedListAdapter;
import org.miralor.and.menu.IssuesList;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.menu.skanwordsmenu.SkanwordsTasksList.SkanwordsTasksAdapter;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.MainNetworkManager.RequestCompletionBlock;
import org.miralor.and.scanwordgame.MiralorGameActivity;

public class SkanwordsIssuesList extends IssuesList {

	/**
	 * Row view type ids returned by SetsAdapter.getViewTypeForRowInSection; together with the
	 * private TYPE_ROW_VIEW they use the values 1 to 5.
	 */
	public static final int
		TYPE_ROW_OTHER_PAGE_VIEW = 2,
		TYPE_ROW_ONE_LIST_VIEW   = 3,
		TYPE_ROW_TIMER_VIEW = 4,
		TYPE_ROW_LAST_SOLVED_VIEW = 5;
	private static final int TYPE_ROW_VIEW = 1;
	/**
	 * Set in onCreateView from the "list_type" argument, so it is null for any event that arrives
	 * between construction and view creation.
	 */
	private TaskListType listType;
	/**
	 * Mirrors the last setMenuVisibility call; it decides whether ALL_TASKS updates reach this tab
	 * and whether clearTab keeps the spinner.
	 */
	private boolean mVisible;
	private ListView mIssuesList = null;
	/**
	 * The list fetched by the latest setAdapter call; the same reference is handed to the adapter
	 * as its objects list.
	 */
	List<SkanwordsSetInfo> mSetsInfos;
	 
	/**
	 * Created once in the constructor and passed to every SetsAdapter this fragment builds, so row
	 * clicks always come back to this fragment.
	 */
	private SetsAdapter.ItemAction mActions = null;	
	private SetsAdapter mAdapter = null;

    private EventListener mSetsInfoUpdateEventListener;
    private EventListener mTimerEventListener;
    private EventListener mDownloadTodayIssueEventListener;
	private int		mFragmentPosition;

    /**
     * Static, so the sort choice made in one tab applies to every instance: 0 shows all sets, 1
     * only downloaded, 2 only not downloaded.
     */
    private static int mCurrentSortType = 0;
	/**
	 * Raised by any choice click in the sort dialog and cleared by its OK button, so the list is
	 * reloaded only when the user actually picked an option.
	 */
	private boolean mCurrentSortTypeChanged = false;
	
    private EventListener mSetDownloadEventListener;
	
    public TaskListType getListType()             { return listType;        }
	public void         setListType(TaskListType listType) { this.listType = listType; }
	
	public static int   currentSortType()         { return mCurrentSortType; }
	
	/**
	 * Applies one progress code from a SetDownloadEvent: 0 starts a download, -1 is a failure, 100
	 * is completion, and any other value is a percentage. Every live instance receives each event,
	 * so a download started in one tab also updates the rows of the same set in the other tabs. UI
	 * changes are posted with runOnUiThread rather than made in place.
	 */
	private void setDownloadEvent(final SkanwordsSetInfo scanwordsSetInfo, final int progress) {
		// Without an adapter no list was built (for example, the list was empty), so the
		// MainDataManager progress bookkeeping below is skipped as well.
		if(mAdapter == null) {
			return;
		}
		// Comes from the adapter's per-set cache and is null if no row was ever bound for this
		// set.
		final View rowView = mAdapter.getSetRowView(scanwordsSetInfo);
		
		final TextView nameView = (rowView != null) ? (TextView) rowView
				.findViewById(R.id.setLabel) : null;
		// Registering the set as downloading makes setIsDownloading true, so
		// buildRowScanwordSetInfo draws the row in its DOWNLOADING state. The early return means a
		// 0 event never reaches the UI-thread update at the end.
		if(progress == 0) {
			MainDataManager.getInstance().addDownloadingProgress(scanwordsSetInfo);
			if(nameView != null)
			{
				// ListView recycles row views, so the cached view may now show another set; the
				// row is rebuilt only while its label still shows this set's name.
				if(nameView.getText().equals(scanwordsSetInfo.getDisplayName()))
				{
					mAdapter.buildRowScanwordSetInfo(rowView, scanwordsSetInfo);
				}
			}
			Log.v("", "StarDownloading set " + scanwordsSetInfo.getDisplayName());
			return;
		} else {
			// Every non-zero code is recorded first, including -1 and 100, before the terminal
			// cases clear the entry.
			MainDataManager.getInstance().updateProgress(scanwordsSetInfo, progress);
			// A failure drops the set from the downloading state and returns the tutorial from its
			// downloading step to its start, so the tutorial can prompt for a download again.
			if(progress == -1) {
				MainDataManager.getInstance().removeDownloadingProgress(scanwordsSetInfo);
				if(TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_ISSUE_DOWNLOADING) {
					TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_START);
				}
			} else if(progress == 100) {
				if(TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_ISSUE_DOWNLOADING) {
					TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_ISSUE_DOWNLOADED);					
				}
				MainDataManager.getInstance().removeDownloadingProgress(scanwordsSetInfo);
				MainMenuActivity.instance.runOnUiThread(new Runnable(){
	                @Override
	                public void run() {
	                Log.v("", " set downloaded 2");
	                // hasOneList was fixed when the adapter was built, and oneList() counts the
	                // downloaded sets again. For example, a started list that goes from one
	                // downloaded set to two gains the one-list row, so the whole adapter is
	                // rebuilt instead of being patched.
	                if(mAdapter.hasOneList != mAdapter.oneList())
					{
	                	update(false);
	                	
					} else {
						
						
	
						// With sort 2 only not-downloaded sets are listed, so the finished set
						// leaves the list. With sort 1 only downloaded sets are listed, so it
						// joins. Sort 0 keeps the list as it is.
						if (mCurrentSortType == 2 && mSetsInfos != null) {
							mSetsInfos.remove(scanwordsSetInfo);
							mAdapter.remove(scanwordsSetInfo);
							Log.v("", " set downloaded 3");
						} else if (mCurrentSortType == 1 && mSetsInfos != null) {
							mSetsInfos.add(scanwordsSetInfo);
							mAdapter.notifyDataSetChanged();
						}
						
						// When the list becomes empty, it is rebuilt so that setAdapter shows the
						// empty label instead of the list.
						if(mSetsInfos.size()==0)
						{
							update(false);
						}
						else
						{
							Log.v("", " set downloaded  notifyDataSetChanged");
		                    mAdapter.notifyDataSetChanged();
						}
					}
	            }});
			}
		}
		
		// Reached for every code except 0. The row update runs on the UI thread, and only while
		// the fragment is attached.
		final Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A finished or failed download changes the button, arrow and progress label,
					// so the whole row is rebuilt. Otherwise only the progress bar moves.
					if(nameView != null && nameView.getText().equals(scanwordsSetInfo.getDisplayName()))
					{
						if(progress == 100 || progress == -1) {
							mAdapter.buildRowScanwordSetInfo(rowView, scanwordsSetInfo);
							return;
						}
					}
					mAdapter.updateProgressView(scanwordsSetInfo);
				}
			});
		}
	}
	
	public int getFragmentPosition() {
		return mFragmentPosition;
	}

	public void setFragmentPosition(int fragmentPosition) {
		mFragmentPosition = fragmentPosition;
	}
 	
	
	public static final String
		EVENT_SET_DOWNLOAD_PROGRESS = "EVENT_SET_DOWNLOAD_PROGRESS";
	
	/**
	 * Hides the empty label and the list. The spinner is hidden too unless dontHide is true, which
	 * lets a visible tab keep its spinner while it loads.
	 */
	public void clearTab(boolean dontHide) {
		if (getView() != null) {
			if(!dontHide) {
				getView().findViewById(R.id.loadingSpinner).setVisibility(View.GONE);
			}
			getView().findViewById(R.id.emptyIssuesListLabel).setVisibility(View.GONE); 
			getView().findViewById(R.id.issues_list).setVisibility(View.GONE);
		}
	}
	public void clearTab() {
		clearTab(false);
	}
	/**
	 * The view is checked inside the runnable because it may be gone by the time the UI thread
	 * runs it.
	 */
	public void showDownloadingState(final boolean visible)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getView() != null) {
					getView().findViewById(R.id.loadingSpinner).setVisibility(visible ? View.VISIBLE
							: View.GONE);
				}
			}
		});
	}
	/**
	 * The error text stays on the empty label after this call, because setAdapter never resets the
	 * caption. Only onCreateView and the sort dialog's OK button call setEmptyListCaption. If the
	 * refetched list is still empty, the error is what the user sees.
	 */
	public void showLoadingError() {
		Log.v("Skanwordsfunc", "show loading error");
		showDownloadingState(false);
		TextView view = (TextView) getView().findViewById(R.id.emptyIssuesListLabel);
		if(view != null)
		{
			view.setText("Произошла ошибка\nпри получении списка выпусков.\nПожалуйста, повторите попытку.");
		}
		setAdapter(false);
	} 
	
	/**
	 * Passing false unregisters and clears the listener. Passing true registers one only for
	 * ISSUE_TASKS, first removing any existing listener, so at most one timer listener exists per
	 * instance.
	 */
	private void setTimerEventListener(boolean state)
	{
		if(state == false)
		{
			if(mTimerEventListener != null)
			{
				SmappsScanwords.getEventsDispatcher().removeListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
			}
			mTimerEventListener = null;
		}
		else if(listType == TaskListType.ISSUE_TASKS)
		{
			setTimerEventListener(false);
			if(mTimerEventListener == null)
			{
				this.mTimerEventListener = new EventListener() {
					@Override
					public void onEvent(Event event) {
						if(getActivity() != null)
						{
							// The remaining time is read on the event's thread, and the same value
							// is then shown on the UI thread.
							final long timeTillTomorrowIssue = MainDataManager.getInstance().
									     getSkanwordsDataManager().timeTillTomorrowIssue();
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(mAdapter == null) {
										return;
									}
									// Two sections in an ISSUE_TASKS list mean a tomorrow set
									// exists, and its timer row sits at flat position 1, after the
									// empty section view at 0. Subtracting the first visible
									// position turns that into a child index, and the index is off
									// screen once the list scrolls past it.
									if(mAdapter.getNumberOfSections() > 1)
									{
										View rowView = mIssuesList.getChildAt(1 - mIssuesList.getFirstVisiblePosition());
										if(rowView == null) {
											return;
										}
										if(MainDataManager.getInstance().getSkanwordsDataManager().
											getTomorrowSet() == null)
										{
											return;
										}
										TextView timerLabel = (TextView) rowView.findViewById(R.id.timer);
										if(timerLabel != null) {
											// Once the remaining time reaches zero, the timer is
											// blanked and the caption tells the user to refresh
											// the list.
											timerLabel.setText((timeTillTomorrowIssue > 0) ? Utils.secondsToTimerType(timeTillTomorrowIssue) : "");
										}
										TextView captionLabel = (TextView) rowView.findViewById(R.id.setLabel);
										if(captionLabel != null) {
											captionLabel.setText((timeTillTomorrowIssue > 0) ? "Новый выпуск через:" : "Выпуск готов! Обновите список.");
										}
									}
			                		// If the user's VIP status differs from the one the adapter
			                		// was built for, the data set is invalidated, and the
			                		// adapter's override then records the new status.
			                		if(mAdapter.isBuildForVip() != MainDataManager.getInstance().getUserData().isVip()) {
			                			mAdapter.notifyDataSetInvalidated();
			                		}
								}
							});
						}
					}
				};
				SmappsScanwords.getEventsDispatcher().addListener("APPLICATION_TIMER_EVENT", mTimerEventListener);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Must come before setTimerEventListener and setEmptyListCaption, which both branch on the
		// list type.
		setListType((TaskListType)getArguments().getSerializable("list_type"));
		setTimerEventListener(true);
		
		View view = inflater.inflate(R.layout.scanword_sets_list, container, false);
		mIssuesList = (ListView) view.findViewById(R.id.issues_list);
		mIssuesList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		//do not forget to set empty list label
		setEmptyListCaption((TextView) view.findViewById(R.id.emptyIssuesListLabel));
		Log.v("", "onCreateView  skanwordissueslist"+listType);
		return view;
	}
	
	@Override
	public void setMenuVisibility(boolean visible)
	{
		// Stored before calling super so that onActivityCreated and the ALL_TASKS update filter
		// see the current value.
		mVisible = visible;
		super.setMenuVisibility(visible);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A visible tab keeps its loading spinner, while a hidden tab clears everything.
		clearTab(mVisible);
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Listeners are registered at construction, before any view exists, and stay registered until
	 * onDestroy. Handlers that touch views therefore check for the adapter, the activity or the
	 * view first.
	 */
	public SkanwordsIssuesList() {
		super();
		SmappsScanwords.getEventsDispatcher().addListener(EVENT_SET_DOWNLOAD_PROGRESS, (mSetDownloadEventListener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The cast expects that only SetDownloadEvent instances are dispatched under
				// EVENT_SET_DOWNLOAD_PROGRESS.
				SetDownloadEvent downloadEvent = (SetDownloadEvent) event;
				setDownloadEvent(downloadEvent.getSetInfo(), downloadEvent.getProgress());
			}
		}));	
		
		mActions = new SetsAdapter.ItemAction(){

			// Shows the spinner and asks the network manager for the next or previous page. The
			// completion block does nothing, so the spinner is hidden again only by a later
			// setAdapter or showLoadingError.
			@Override
			public void requestPage(boolean next) {
				showDownloadingState(true);
				TaskListDirrectionType type = (next)?TaskListDirrectionType.NEXT_DIRRECTION:TaskListDirrectionType.PREVIOUS_DIRRECTION;
				MainNetworkManager.getInstance().requestIssuesListExecWithCompleteBlock(
						listType, type, new RequestCompletionBlock(){
							@Override
							public void complete(boolean success) {
							}} , getActivity());
			}

			// Handles the one-list row by opening a single task list over all sets of the
			// adapter's list type. The title is "started" for STARTED_TASKS and "solved" for any
			// other type.
			@Override
			public void clickItem() {
				Intent intent = new Intent(getActivity(), SkanwordsTasksList.class);
				intent.putExtra("LIST_TYPE", mAdapter.getListType());
				intent.putExtra("SKANWORDS_COUNT_OVER_LIMIT", true);
				String listString = (mAdapter.getListType() == TaskListType.STARTED_TASKS)? "Начатые":"Решенные";
				intent.putExtra("LIST_TITLE", listString);
				getActivity().startActivityForResult(intent, MainMenuActivity.TASKS_REQUEST_CODE); 	
				if(getListType() == TaskListType.STARTED_TASKS)
				{
					SmappsScanwords.sendGAEvent(ActionType.USER_ACTION, "menu_scans_begun_onelist_enter");	
				} 
				else if(getListType() == TaskListType.FINISHED_TASKS)
				{
					SmappsScanwords.sendGAEvent(ActionType.USER_ACTION, "menu_scans_solved_onelist_enter");	
				} 
			}
			
			// A null info, which comes from a position beyond every section, is ignored. Sets
			// without downloaded files open nothing here, because they are started through their
			// download button instead.
			@Override
			public void clickItem(SkanwordsSetInfo info) { 
				if(info == null)
				{
					return;
				}
				if (info.hasDownloadedFiles()) {
					Log.v("", " scanword Issue ScanwordsIssuesList 105");
					Intent intent = new Intent(getActivity(), SkanwordsTasksList.class);
					intent.putExtra("LIST_TYPE", TaskListType.ISSUE_TASKS);
					intent.putExtra("ISSUE_ID", info.getId());
					intent.putExtra("LIST_TITLE", "Выпуск от "+info.getName());
					getActivity().startActivityForResult(intent, MainMenuActivity.TASKS_REQUEST_CODE);
					if(getListType() == TaskListType.ISSUE_TASKS)
					{
						SmappsScanwords.sendGAEvent(ActionType.USER_ACTION, "menu_scans_new_issue_enter");	
					} 
					else if(getListType() == TaskListType.STARTED_TASKS)
					{
						SmappsScanwords.sendGAEvent(ActionType.USER_ACTION, "menu_scans_begun_issue_enter");	
					}
					else if(getListType() == TaskListType.FINISHED_TASKS)
					{
					
						SmappsScanwords.sendGAEvent(
								ActionType.USER_ACTION, 
								"menu_scans_solved_issue_enter");
					}
				} 
			}

			// Dispatches progress 0 before the download starts, so the row switches to its
			// downloading state at once. Each progress callback is then broadcast as a new
			// SetDownloadEvent. convertView is not used here.
			@Override
			public void clickDownload(final SkanwordsSetInfo scanwordsSetInfo, final View convertView) {
				if(TutorialManager.getInstance().currentTutorialStep() == TutorialStep.TUTORIAL_START) {
					TutorialManager.getInstance().setTutorialStep(TutorialStep.TUTORIAL_ISSUE_DOWNLOADING);
				} 

				SmappsScanwords.getEventsDispatcher().dispatchEvent(
						new SetDownloadEvent(EVENT_SET_DOWNLOAD_PROGRESS).setSetInfo(scanwordsSetInfo).setProgress(0));
				MainDataManager.getInstance().downloadSetWithId(getActivity(), scanwordsSetInfo, new IDowloadSetProgress() {
					@Override
					public void onProgress(int progress) {
						SmappsScanwords.getEventsDispatcher().dispatchEvent(new SetDownloadEvent(EVENT_SET_DOWNLOAD_PROGRESS).setSetInfo(scanwordsSetInfo).setProgress(progress));
					}
				});
			}
			
		};


        this.mSetsInfoUpdateEventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                SkanwordsSetsUpdateEvent evt = (SkanwordsSetsUpdateEvent) event;
                // Applies updates for this tab's own list type. ALL_TASKS updates apply only while
                // this tab is visible.
                if(evt.getTaskListType() == listType || 
                		((evt.getTaskListType() == TaskListType.ALL_TASKS) && mVisible == true)) {
                    SkanwordsIssuesList.this.update(evt.scrollToTop());
                }
            }

        };
        
        this.mDownloadTodayIssueEventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
               downloadTodayIssue();
            }

        };
        
		SmappsScanwords.getEventsDispatcher().addListener(
				"EVENT_SCANWORDS_SETS_INFOS_UPDATE",
				this.mSetsInfoUpdateEventListener);		
		SmappsScanwords.getEventsDispatcher().addListener(
				"EVENT_DOWNLOAD_TODAY_ISSUE",
				this.mDownloadTodayIssueEventListener);		
		
    }
	/**
	 * Runs only when auto-download is enabled and an adapter exists; setAdapter also calls it
	 * after each rebuild of a non-empty list.
	 */
	public void downloadTodayIssue(){
		Log.v("", "downloadTodayIssue gor event");
		if(MainDataManager.getInstance().getOptions().isAutoDownload() && mAdapter != null)
		{
			Log.v("", "downloadTodayIssue call adapter");
			mAdapter.downloadTodayIssue();
		}
	}
	/**
	 * The dialog offers only indexes 0 and 1, which match the sort values "all" and "downloaded
	 * only". Each choice writes the static sort type at once, before OK is pressed. The dialog
	 * cannot be cancelled, so OK is its only exit, and OK reloads the lists through
	 * UPDATE_ISSUES_LIST only when some choice was clicked.
	 */
	public void openSortDialog(){
		Log.v("", "open sort dialog  ScanwordIssuesList  ");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Scanword_style_dialog);
		
		List<String> list = new ArrayList<String>();
		
		list.add("Показать все");
		list.add("Только загруженные");
		final CharSequence[] array = list.toArray(new CharSequence[list.size()]);
		
		builder.setSingleChoiceItems(array, mCurrentSortType, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("SkanwordsFunc", "onClick change sort type dialog " + which);
            	mCurrentSortType = which;
            	mCurrentSortTypeChanged = true;
			}
			
		}).setPositiveButton("Ок", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("SkanwordsFunc", "onClick accept sort type dialog " + mCurrentSortTypeChanged);
            	if(mCurrentSortTypeChanged)
            	{
                    SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent("UPDATE_ISSUES_LIST"));
            	} 
	           	mCurrentSortTypeChanged = false;
				TextView view = (TextView) getView().findViewById(R.id.emptyIssuesListLabel);
				setEmptyListCaption(view);
			}		
		});
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
		
	}
	/**
	 * Picks the empty-list text from the sort type and the list type. For sort 2 the label keeps
	 * whatever text it had before.
	 */
	protected void setEmptyListCaption(TextView view) {
		if(mCurrentSortType == 0)
		{
			if(getListType() == TaskListType.STARTED_TASKS)
			{
				view.setText("У вас нет ни одного сканворда,\n"
						+"который начат но не решен.\n"
						+"\n"
						+"Начните разгадывать сканворд,\n"
						+"и его выпуск появится тут.");
				
			} else if(getListType() == TaskListType.FINISHED_TASKS)
			{
				view.setText("Вы пока что не закончили\n"
						+"ни одного сканворда.\n"
						+"\n"
						+"Разгадайте все слова в\n"
						+"сканворде, и его выпуск\n"
						+"появится тут.");
				
			} else { 
				// Covers ISSUE_TASKS and any other type that is neither started nor finished.
				view.setText("Выпуски будут загружены,\n"
						+"когда появится соединение с Интернет.");
			}
			
		} 
		else if(mCurrentSortType == 1)
		{
			if(getListType() == TaskListType.ISSUE_TASKS)
			{
				view.setText("Список пуст.\n"
						+"У вас нет загруженных\n"
						+"новых выпусков.");
			} else if(getListType() == TaskListType.STARTED_TASKS)
			{
				view.setText("Список пуст.\n"
						+"У вас нет загруженных\n"
						+"начатых выпусков.");
			} else { 
				// Covers FINISHED_TASKS and any type other than issues and started.
				view.setText("Список пуст.\n"
						+"У вас нет загруженных\n"
						+"решенных выпусков.");
			}
		
		}
		
		
	}

	public int getSetsInfosCount(){
		// Returns 0 before the first setAdapter call, and also when the data manager returned
		// null.
		return mSetsInfos == null ? 0 : mSetsInfos.size();
	}
	/**
	 * Fetches the sets that match the shared sort type and either shows the empty label or builds
	 * a fresh adapter. A new adapter is created on every call, so any earlier adapter's row cache
	 * is dropped.
	 */
	private void setAdapter(final boolean scrollToTop)
	{
		Log.v("", "setAdapter " + listType);
		if (mIssuesList == null || getView() == null) {
			return;
		}
		showDownloadingState(false);
		
		if (mCurrentSortType == 1) {
			mSetsInfos = MainDataManager.getInstance().getSkanwordsDataManager()
					.getSortedSetsInfosList(getListType(),
							VisibilityListType.DOWNLOADED_ISSUES);
		} else if (mCurrentSortType == 2) {
			mSetsInfos = MainDataManager.getInstance().getSkanwordsDataManager()
					.getSortedSetsInfosList(getListType(),
							VisibilityListType.NOT_DOWNLOADED_ISSUES);
		} else {
			mSetsInfos = MainDataManager.getInstance().getSkanwordsDataManager()
					.getSortedSetsInfosList(getListType());
		}		

		final TextView emptyLabel = (TextView) getView().findViewById(R.id.emptyIssuesListLabel);

		if (mSetsInfos == null || mSetsInfos.size() == 0) {
			emptyLabel.setVisibility(View.VISIBLE);
			mIssuesList.setVisibility(View.INVISIBLE);
		} else {
			mIssuesList.setVisibility(View.VISIBLE);
			emptyLabel.setVisibility(View.INVISIBLE);

			mAdapter = new SetsAdapter(getActivity(), R.layout.set_row_item,
					mSetsInfos, mActions, getListType(), mCurrentSortType);

			// Setting an adapter resets the scroll position, so the list state is saved first and
			// restored afterwards unless scrollToTop is requested.
			Parcelable savedInstanceState = mIssuesList.onSaveInstanceState();
			mIssuesList.setAdapter(mAdapter);
			if (!scrollToTop) {
				mIssuesList.onRestoreInstanceState(savedInstanceState);
			}

			mIssuesList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A page row at the last flat position requests the next page; a page row
					// anywhere else is the previous-page row at the top.
					if (mAdapter.getItemViewType(position) == TYPE_ROW_OTHER_PAGE_VIEW) {

						mActions.requestPage((position == (mAdapter.getCount() - 1) ? true : false));
					} else if (mAdapter.getItemViewType(position) == TYPE_ROW_ONE_LIST_VIEW) {

						mActions.clickItem();
					} else if (mAdapter.getItemViewType(position) == TYPE_ROW_VIEW) {
						// getItemForPosition converts the flat list position into a section and
						// row before the set is looked up.
						SkanwordsSetInfo info = mAdapter.getItemForPosition(position);
						mActions.clickItem(info);
					} else if (mAdapter.getItemViewType(position) == TYPE_ROW_LAST_SOLVED_VIEW) {

						Miralor lastPlayed = MainDataManager.getInstance()
								.getSkanwordsDataManager().getLastPlayedMiralor();
						// Opens the last played scanword only if it is free or the user is VIP.
						// Otherwise the locked screen opens. lastPlayed is assumed non-null because this
						// row exists only when getLastPlayedMiralor is non-null.
						if(MainDataManager.getInstance().getSkanwordsDataManager().isMiralorFree(lastPlayed.getId())||MainDataManager.getInstance().getUserData().isVip())
						{
							Intent intent = new Intent(Intent.ACTION_EDIT,
									null, getActivity(),
									MiralorGameActivity.class);
							intent.putExtra("cross_id",
									lastPlayed.getId());
							getActivity().startActivityForResult(intent,
									MainMenuActivity.GAME_REQUEST_CODE);
									
							
				            SmappsScanwords.sendGAEvent(
									ActionType.USER_ACTION, 
									"playscan_scanword_enter");	
							if(MainDataManager.getInstance()
									.getSkanwordsDataManager().isMiralorOffered(lastPlayed.getId()))
							{
								SmappsScanwords.sendGAEvent(
										ActionType.USER_ACTION, 
										"click_menu_scans_offeredscan_opened");
								
							}
							SmappsScanwords.sendGAEvent(
									ActionType.USER_ACTION, 
									"click_menu_scans_begun_thelast");
							// The play time is saved and a sync is requested after the game
							// activity is started.
							UserUpdatesManager.getInstance().saveTime();
			            	MainNetworkManager.getInstance().requestSyncExec();

						} else {
							MainMenuActivity.openLockedTaskactivity(getActivity(), lastPlayed);
						}
					}

				}
			});
			Log.v("", "setAdapter 2");
			// Each rebuild of a non-empty list also checks whether today's issue should start
			// downloading automatically.
			downloadTodayIssue();	
		}
	}
	

	/**
	 * Does nothing while the fragment is detached. Otherwise setAdapter always runs on the UI
	 * thread.
	 */
	public void update(final boolean scrollToTop) {
		
		if(getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable(){
                @Override
                public void run() {
                	setAdapter(scrollToTop);
                }
			});
		}

	}
	
	/**
	 * Lays the sets out through ArraySectionedListAdapter. When a tomorrow set exists
	 * (ISSUE_TASKS) or a last-played scanword exists (STARTED_TASKS), section 0 holds a single
	 * timer or last-played row. The final section holds the set rows, plus an optional one-list
	 * row and optional previous and next page rows. Bound set rows are cached by set id so that
	 * progress events can update them later.
	 */
	protected static class SetsAdapter extends
			ArraySectionedListAdapter<SkanwordsSetInfo> {
		private List<SkanwordsSetInfo> objectsList;
		private final ItemAction itemAction;
		private Context mContext;
		private TaskListType listType;
		private int mCurrentSortType;
		private boolean buildForVip = false;
		/**
		 * Maps each set id to the last row view bound for that set. Recycled views can end up
		 * cached under several ids, which is why callers compare the label text before they touch
		 * a row.
		 */
		private volatile Map<Integer, View> setsRowViews = new HashMap<Integer, View>();

		/**
		 * A snapshot of oneList() taken at construction; setDownloadEvent compares it with a fresh
		 * call to detect a layout change.
		 */
		public boolean hasOneList = false;
		private final int resourceId;

		private interface ItemAction {
			void requestPage(boolean next);

			void clickItem();
			
			void clickItem(SkanwordsSetInfo scanwordsSetInfo);

			void clickDownload(SkanwordsSetInfo scanwordsSetInfo, View convertView);
		}

		/**
		 * Only DEFAULT, DOWNLOADING and DOWNLOADED are assigned in this code.
		 */
		public static enum SetStatus {
			DEFAULT, DOWNLOAD_DATA, DOWNLOAD_IMAGE, DOWNLOADING, DOWNLOADED
		}

		public SetsAdapter(Context context, int resource,
				List<SkanwordsSetInfo> objects, ItemAction itemAction,
				TaskListType listType, int sortType) {
			super(context, resource, objects);
			mContext = context;
			objectsList = objects;
			resourceId = resource;
			this.mCurrentSortType = sortType;
			this.itemAction = itemAction;
			this.listType = listType;
			hasOneList = oneList();
			// Without user data the adapter is built as non-VIP.
			buildForVip = (MainDataManager.getInstance().getUserData() != null) && MainDataManager
				.getInstance().getUserData().isVip();
		}

		public TaskListType getListType() {
			return this.listType;
		}

		@Override
		public void notifyDataSetInvalidated() {
			buildForVip = MainDataManager.getInstance().getUserData().isVip();
			super.notifyDataSetInvalidated();
		}
		public boolean isBuildForVip(){
			return buildForVip;
		}
		public List<SkanwordsSetInfo> getObjectsList() {
			return objectsList;
		}

		/**
		 * True once a non-issue list has more than one downloaded set. For example, three sets
		 * with two downloaded return true at the second set, while a single downloaded set returns
		 * false.
		 */
		public boolean oneList() {
			if(listType == TaskListType.ISSUE_TASKS)
			{
				return false;
			}
			int downloadedCount = 0;
			for (SkanwordsSetInfo item : objectsList) {
				if (item.hasDownloadedFiles()) {
					downloadedCount++;
					if (downloadedCount > 1) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Page rows exist only in the show-all sort (0), even when the data manager has further
		 * pages.
		 */
		private boolean isPageAvailable(boolean next) {
			return MainDataManager.getInstance().getSkanwordsDataManager()
					.isPageAvailable(next) && mCurrentSortType == 0;
		}

		public void setObjectsList(List<SkanwordsSetInfo> objects) {
			objectsList = objects;
		}

		/**
		 * Rebinds the visible children in place by passing each existing child view back to
		 * getView for its position.
		 */
		public void updateVisibleRows(ListView list) {
			int firstVisPos = list.getFirstVisiblePosition();
			int lastVisPos = list.getLastVisiblePosition();		
			for (int x = firstVisPos; x < lastVisPos; x++) {
				View itemView = list.getChildAt(x - firstVisPos);
				list.getAdapter().getView(x, itemView, list);
			}
			Log.v("", " updateVisibleRowupdateVisibleRows " );
		}

		/** Removes the specified object from the array adapter. */
		@Override
		public void remove(SkanwordsSetInfo scanwordsSetInfo) {
			// objectsList is the list passed in by the fragment, so this removal also changes the
			// fragment's list.
			objectsList.remove(scanwordsSetInfo);
			notifyDataSetChanged();
		}

		@Override
		public Object getItemInSectionAndRow(int section, int row) {
			// Always null; set rows are resolved through getScanwordSetInfoForRowAndSection
			// instead.
			return null;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Set rows, last-played, one-list and page rows are clickable. Every other view type,
			// including the timer row, is not.
			if (getItemViewType(position) == TYPE_ROW_VIEW) {
				return true;
			} else if(getItemViewType(position) == TYPE_ROW_LAST_SOLVED_VIEW) {
				return true;
			} else if(getItemViewType(position) == TYPE_ROW_ONE_LIST_VIEW) {
				return true;
			} else if(getItemViewType(position) == TYPE_ROW_OTHER_PAGE_VIEW) {
				return true;
			}
			return false;
		}
		
		/**
		 * Each section takes one header position followed by its rows. For example, with two
		 * sections and one row in section 0, positions 0 and 1 belong to section 0 and section 1's
		 * header is at 2. Position 5 then gives row 5-2-1=2 in section 1.
		 */
		private SkanwordsSetInfo getItemForPosition(int position) {
			int curPosition = 0;
			for(int i = 0; i < getNumberOfSections(); i++)
			{
				if(position < curPosition + 1 + getNumberOfRowsInSection(i))
				{
					return getScanwordSetInfoForRowAndSection(position - curPosition - 1, i);
				}
				curPosition += (1 + getNumberOfRowsInSection(i));
			}
			return null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Subtracts the extra rows that come before the set rows: the one-list row and the
		 * previous-page row. It adds one back when a timer row exists, because the timer row shows
		 * item 0. For example, with a timer and a previous page, row 1 maps to item 1; without a
		 * timer it maps to item 0. The section argument is not used.
		 */
		public SkanwordsSetInfo getScanwordSetInfoForRowAndSection(int row,
				int section) {
			int ditanceBetweenNodes = 0;
			SkanwordsSetInfo setInfo = null;

			ditanceBetweenNodes += (hasOneList) ? 1 : 0;
			ditanceBetweenNodes += (isPageAvailable(false)) ? 1 : 0;
			// the timer row shows the first item, so regular rows start one item later
			if (getListType() == TaskListType.ISSUE_TASKS) {
				ditanceBetweenNodes -= (getViewTypeForRowInSection(0, 0) == TYPE_ROW_TIMER_VIEW) ? 1 : 0;
				setInfo = super.getItem(row - ditanceBetweenNodes);

			} else {
				ditanceBetweenNodes -= (getViewTypeForRowInSection(0, 0) == TYPE_ROW_TIMER_VIEW) ? 1 : 0;
				setInfo = super.getItem(row - ditanceBetweenNodes);
			}

			return setInfo;
		}

		@Override
		protected int getViewTypeForRowInSection(int section, int row) {
			// In the two-section layout, section 0 always holds the special row, so the row checks
			// below apply only to the final section.
			if(getNumberOfSections() > 1 && section == 0 && listType == TaskListType.STARTED_TASKS) {
				return TYPE_ROW_LAST_SOLVED_VIEW;
			}

			if(getNumberOfSections() > 1 && section == 0 && listType == TaskListType.ISSUE_TASKS) 
			{ 
				return TYPE_ROW_TIMER_VIEW;
			}
			
			// In the final section the previous-page row comes first, then the one-list row, then
			// the sets, and the next-page row comes last. For example, with both pages available,
			// a one-list row and five sets, row 0 is previous, row 1 is one-list, rows 2 to 6 are
			// sets and row 7 is next.
			if (isPageAvailable(false) && row == 0)
			{
				return TYPE_ROW_OTHER_PAGE_VIEW;
			} 
			else if ((row == 0) && (!isPageAvailable(false)) && (hasOneList))
			{
				return TYPE_ROW_ONE_LIST_VIEW;
			}
			else if ((isPageAvailable(false)) && (row == 1) && (hasOneList))
			{
				return TYPE_ROW_ONE_LIST_VIEW;
			}			
			else if (isPageAvailable(true)
					&& (row == 0 + getNumberOfRowsInSection(section) - 1))
			{
				return TYPE_ROW_OTHER_PAGE_VIEW;
			}
			return TYPE_ROW_VIEW;
					
		}

		@Override
		protected int getNumberOfViewTypeForRows() {
			// Must cover the row type ids used here, which run from 1 to 5.
			return 6;
		}

		@Override
		protected int getNumberOfSections() {
			// Recomputed from the data manager on every call, so the section layout follows the
			// current data even without a notify.
			return (MainDataManager.getInstance().getSkanwordsDataManager().getTomorrowSet() != null && listType == TaskListType.ISSUE_TASKS)||
				   (MainDataManager.getInstance().getSkanwordsDataManager().getLastPlayedMiralor() != null && listType == TaskListType.STARTED_TASKS) ? 2 : 1 ;
		}

		@Override
		protected int getNumberOfRowsInSection(int section) {
			// The special section 0 holds exactly one row.
			if(getNumberOfSections() > 1 && section == 0)
			{
				return 1;
			}
			int itemsCount = objectsList.size();
			// With a timer section, the first set is shown in the timer row, so the final section
			// holds one set fewer. For example, 5 sets with a one-list row and both page rows give
			// 4+1+1+1=7 rows.
			itemsCount = (getNumberOfSections() > 1 && listType == TaskListType.ISSUE_TASKS) ? itemsCount - 1 : itemsCount;
			itemsCount += (hasOneList) ? 1 : 0;
			itemsCount += (isPageAvailable(true)) ? 1 : 0;
			itemsCount += (isPageAvailable(false)) ? 1 : 0;
			return itemsCount;
		}

		@Override
		protected View newSectionView(Context context, int section,
				ViewGroup parent) {
			if(getNumberOfSections() > 1 && section == 0 && getViewTypeForRowInSection(section, 0) == TYPE_ROW_TIMER_VIEW)
			{
				// The timer section gets an empty placeholder view in place of a visible header.
				return new View(getContext());
			}
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.header, parent, false);
		}

		@Override
		protected void bindSectionView(Context context, int section, View view) {
			// Marking the header clickable lets it absorb taps.
			view.setClickable(true);
			if (getNumberOfSections() > 1 && section == 0)
			{
				if(getViewTypeForRowInSection(section, 0) == TYPE_ROW_TIMER_VIEW) {
					return;
				}
				if (view.findViewById(R.id.setLabel) != null) {
					((TextView) view.findViewById(R.id.setLabel))
							.setText("последний начатый:");
				}
			}
			else
			{
				if (view.findViewById(R.id.setLabel) != null) {
					((TextView) view.findViewById(R.id.setLabel))
							.setText("выпуски сканвордов от:");
				}
			}
			
		}

		@Override
		protected View newRowViewInSection(Context context, int section,
				int row, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			int rowType = getViewTypeForRowInSection(section, row);
			if(rowType == TYPE_ROW_TIMER_VIEW)
			{
				return inflater.inflate(R.layout.set_timer_row, parent, false);
			}
			if (rowType == TYPE_ROW_LAST_SOLVED_VIEW) {
				return inflater.inflate(R.layout.scanword_row_item, parent, false);
			}
			if (rowType == TYPE_ROW_ONE_LIST_VIEW) {
				return inflater.inflate(R.layout.one_list_row_item, parent, false);
			}
			if (rowType == TYPE_ROW_OTHER_PAGE_VIEW) {
				return inflater.inflate(R.layout.other_page_row_layout, parent, false);
			}
			return inflater.inflate(resourceId, parent, false);
		}

		@Override
		protected void bindRowViewInSection(Context context, int section,
				int row, View view) {
			if (getViewTypeForRowInSection(section, row) == TYPE_ROW_VIEW) {
				buildRowScanwordSetInfo(view,
						getScanwordSetInfoForRowAndSection(row, section));
			}
			if (getViewTypeForRowInSection(section, row) == TYPE_ROW_TIMER_VIEW) {
				// The timer row is bound to item 0, the set that issue row numbering skips.
				// buildRowScanwordSetInfo detects the timer layout and fills in only the
				// countdown.
				buildRowScanwordSetInfo(view, super.getItem(0));
			}
			if (getViewTypeForRowInSection(section, row) == TYPE_ROW_OTHER_PAGE_VIEW) {
				// Row 0 can only be the previous-page row, so any other page row is the next-page
				// one.
				customizeOtherPageRow(view, (row == 0) ? false : true);
			}
			if (getViewTypeForRowInSection(section, row) == TYPE_ROW_LAST_SOLVED_VIEW) {
				
				SkanwordsTasksAdapter.buildRowViewForScanword(
						view, 
						MainDataManager.getInstance().getSkanwordsDataManager().getLastPlayedMiralor());
			}
		}

		private void customizeOtherPageRow(View view, boolean next) {
			TextView otherPageLabelText = (TextView) view
					.findViewById(R.id.otherPageLabelText);
			if (next) {
				otherPageLabelText.setText("Показать следующие выпуски");
			} else {
				otherPageLabelText.setText("Показать новые выпуски");
			}
		}

		
		/**
		 * A null rowView falls back to the cached row for the set and returns if none exists.
		 * Timer rows are filled in and return before they are cached. For set rows, the status is
		 * DOWNLOADED or DEFAULT from the files on disk, and an active download overrides both.
		 * Only DEFAULT rows show a download button, and a tap on it starts a download only when
		 * the network is available.
		 */
		public void buildRowScanwordSetInfo(View rowView, final SkanwordsSetInfo info) {
			if(rowView == null)
			{
				View cachedView = setsRowViews.get(info.getId());
				if(cachedView == null) { 
					return;
				} else {
					rowView = cachedView;
				}
			}
			if (rowView.findViewById(R.id.timer) != null) {
				TextView timerLabel = (TextView) rowView.findViewById(R.id.timer);
				final long timeTillTomorrowIssue = MainDataManager.getInstance().
					     getSkanwordsDataManager().timeTillTomorrowIssue();
				timerLabel.setText((timeTillTomorrowIssue > 0) ? Utils.secondsToTimerType(timeTillTomorrowIssue) : "");
				TextView captionLabel = (TextView) rowView.findViewById(R.id.setLabel);
				captionLabel.setText((timeTillTomorrowIssue > 0) ? "Новый выпуск через:" : "Выпуск готов! Обновите список.");
				return;
			}
			TextView setName = (TextView) rowView.findViewById(R.id.setLabel);
			
			setName.setText(info.toString());
			setName.setBackgroundColor(Color.TRANSPARENT);

			TextView progressLabel = (TextView) rowView.findViewById(R.id.setProgress);
			setsRowViews.put(info.getId(), rowView);
			SetStatus setStatus = SetStatus.DEFAULT;
			if (info.hasDownloadedFiles()) {
				setStatus = SetStatus.DOWNLOADED;
			} else {
				setStatus = SetStatus.DEFAULT;
			}
			if(MainDataManager.getInstance().setIsDownloading(info)) {
				setStatus = SetStatus.DOWNLOADING; 
			}
			Button dnldBtn = (Button) rowView.findViewById(R.id.downloadButton);
			View stateIcon = rowView.findViewById(R.id.arrowIcon);
			
			if (stateIcon != null) 
				stateIcon.setVisibility((setStatus == SetStatus.DOWNLOADED) ? View.VISIBLE : View.GONE);
			
			if (setStatus != SetStatus.DEFAULT) {
				dnldBtn.setVisibility(View.INVISIBLE);
				if (setStatus == SetStatus.DOWNLOADED) {
					progressLabel.setVisibility(View.VISIBLE);
					progressLabel.setText(MainDataManager.getInstance()
							.getSkanwordsDataManager()
							.getProgressOfSetInfo(info, this.listType));
				}
			} else {
				dnldBtn.setVisibility(View.VISIBLE);
				progressLabel.setVisibility(View.GONE);
				final View convertView = rowView;
				dnldBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mContext is cast to Activity, so the adapter must be built with an
						// Activity context, as setAdapter does.
						if (MainNetworkManager.getInstance()
								.hasNetworkConnection((Activity) mContext)) {
							itemAction.clickDownload(info,
									convertView);
						}
						
					}
				});
			}
			// Rows without downloaded files are made clickable so that they absorb taps;
			// downloaded rows leave taps to the list, whose item click opens them.
			rowView.setClickable(!info.hasDownloadedFiles());
			updateProgressView(info); 
		}
		
		
		/**
		 * Starts the first today's set that has no downloaded files and then stops. The cached row
		 * it passes may be null, because clickDownload does not use it.
		 */
		public void downloadTodayIssue(){
			for(final SkanwordsSetInfo setInfo: objectsList)
			{
				if (setInfo.isToday() && !setInfo.hasDownloadedFiles()) {
					Log.v("", setInfo.getDisplayName() + " downloadTodayIssue setinfo  " + setInfo.isToday());
					itemAction.clickDownload(setInfo, setsRowViews.get(setInfo.getId()));
					return;
				}
			}
			Log.v("", "downloadTodayIssue  not found setinfo");
		}

		public View getSetRowView(SkanwordsSetInfo scanwordsSetInfo) {
			return setsRowViews.get(scanwordsSetInfo.getId());
		}
		
		public void updateProgressView(SkanwordsSetInfo scanwordsSetInfo) {
			final View rowView = setsRowViews.get(scanwordsSetInfo.getId());
			if(rowView == null) {
				return;
			}
			TextView name = (TextView) rowView.findViewById(R.id.setLabel);
			boolean downloading = MainDataManager.getInstance().setIsDownloading(scanwordsSetInfo);
			ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.progressBar);
			// If the cached view now shows another set, it is left unchanged.
			if(!name.getText().equals(scanwordsSetInfo.getDisplayName()))
			{
				return;
			}
			Button dnldBtn = (Button) rowView.findViewById(R.id.downloadButton);
			TextView progress = (TextView) rowView.findViewById(R.id.setProgress);
			if (downloading) {
				pb.setVisibility(View.VISIBLE);
				dnldBtn.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				
				// The bar's maximum is set to 100, so the stored value is read as a percentage.
				int progr = MainDataManager.getInstance().getSetDownloadingProgress(scanwordsSetInfo.getId());
				pb.setMax(100);
				pb.setProgress(progr);
				
			} else {
				pb.setVisibility(View.GONE);
				// Once a download ends without files, for example after a failure, the download
				// button is shown again.
				if (!scanwordsSetInfo.hasDownloadedFiles())
					dnldBtn.setVisibility(View.VISIBLE);
			}

		}

	}

	/**
	 * An inner class, so it is created from an instance of the fragment, as clickDownload does.
	 * The setters return this so that calls can be chained. An event whose progress is never set
	 * reports -1, the failure code.
	 */
	public class SetDownloadEvent extends SimpleEvent {
		private SkanwordsSetInfo mSetInfo = null;

		public SkanwordsSetInfo getSetInfo() {
			return mSetInfo;
		}

		public SetDownloadEvent setSetInfo(SkanwordsSetInfo setInfo) {
			this.mSetInfo = setInfo;
			return this;
		}
		
		
		//-1 = some error
		//0 = start downloading
		//<0;100> = progress
		//100 = downloaded
		private int progress = -1;

		public int getProgress() {
			return progress;
		}

		public SetDownloadEvent setProgress(int progress) {
			this.progress = progress;
			return this;
		}

		public SetDownloadEvent(String type) {
			super(type);
		}
	}
	public void updateSetInfoRow(){
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("", "onCreate -------ScanwordsIssuesList------ "+listType);
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v("", "onSaveInstanceState -------ScanwordsIssuesList------ "+listType);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onDestroy() {
		Log.v("", "onDestroy -------ScanwordsIssuesList------ "+listType);
		// Removes the timer listener and the three listeners added in the constructor, so the
		// dispatcher no longer calls into this destroyed fragment.
		setTimerEventListener(false);
		SmappsScanwords.getEventsDispatcher().removeListener("EVENT_SCANWORDS_SETS_INFOS_UPDATE", mSetsInfoUpdateEventListener);
		SmappsScanwords.getEventsDispatcher().removeListener("EVENT_DOWNLOAD_TODAY_ISSUE", mDownloadTodayIssueEventListener);
		SmappsScanwords.getEventsDispatcher().removeListener(EVENT_SET_DOWNLOAD_PROGRESS, mSetDownloadEventListener);
		super.onDestroy();

	}
	@Override
	public void onPause() {
		Log.v("", "onPause -------ScanwordsIssuesList------ "+listType);
		
		super.onPause();

	}
	@Override
	public void onResume() {
		Log.v("", "onResume -------ScanwordsIssuesList------ "+listType);
		
		super.onResume();
	}
	@Override
	public void onStart() {
		Log.v("", "onStart -------ScanwordsIssuesList------ "+listType);
		
		super.onStart();
	}
	@Override
	public void onStop() {
		Log.v("", "onStop -------ScanwordsIssuesList------ "+listType);
		
		super.onStop();
	}

}
