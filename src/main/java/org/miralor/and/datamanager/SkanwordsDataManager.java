package org.miralor.and.datamanager;

import android.content.Context;

import com.telrolor.dispatcher.events.SimpleEvent;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.network.SkanwordsSetDataObject;

/**
 * The issues (sets) shown on the three tabs, their paging, tomorrow's issue, the downloaded sets
 * and the state of their scanwords.
 */
public class SkanwordsDataManager {
	public static final Locale RU = new Locale("ru");
	private static final int SLOT_LISTS = 5;
	private static final int SLOT_LAST_PLAYED = 16;

	/** The first three are the tabs, in tab order. */
	public enum TaskListType {
		ISSUE_TASKS("new"), STARTED_TASKS("started"), FINISHED_TASKS("solved"), ALL_TASKS("all");

		private final String mServerName;

		TaskListType(String serverName) {
			mServerName = serverName;
		}

		public String getServerName() {
			return mServerName;
		}
	}

	public enum TaskListDirrectionType {
		TOP_DIRRECTION("top"), CURRECT_DIRRECTION("current"), NEXT_DIRRECTION("next"), PREVIOUS_DIRRECTION("previous");

		private final String mServerName;

		TaskListDirrectionType(String serverName) {
			mServerName = serverName;
		}

		public String getServerName() {
			return mServerName;
		}
	}

	public enum VisibilityListType {
		ALL_ISSUES, DOWNLOADED_ISSUES, NOT_DOWNLOADED_ISSUES
	}

	/**
	 * EVENT_SCANWORDS_SETS_INFOS_UPDATE: the list of the given tab (ALL_TASKS = the visible one)
	 * changed.
	 */
	public static class SkanwordsSetsUpdateEvent extends SimpleEvent {
		private final TaskListType mTaskListType;
		private final boolean mScrollToTop;

		public SkanwordsSetsUpdateEvent(TaskListType taskListType, boolean scrollToTop) {
			super(MainDataManager.EVENT_SKANWORDS_SETS_INFOS_UPDATE);
			mTaskListType = taskListType;
			mScrollToTop = scrollToTop;
		}

		public TaskListType getTaskListType() {
			return mTaskListType;
		}

		public boolean scrollToTop() {
			return mScrollToTop;
		}
	}

	/** What survives a restart: each tab's last list and page, and tomorrow's issue. */
	private static class ListsState implements Serializable {
		private static final long serialVersionUID = 1L;
		EnumMap<TaskListType, ArrayList<SkanwordsSetInfo>> lists = new EnumMap<TaskListType, ArrayList<SkanwordsSetInfo>>(TaskListType.class);
		EnumMap<TaskListType, int[]> paging = new EnumMap<TaskListType, int[]>(TaskListType.class);
		TaskListType currentType = TaskListType.ISSUE_TASKS;
		SkanwordsSetInfo tomorrow;
		long tomorrowReadyTime;
	}

	private ListsState mState = new ListsState();
	/** The downloaded sets (their data stored), by id. */
	private final Map<Integer, SkanwordsSetInfo> mStoredSets = Collections.synchronizedMap(new LinkedHashMap<Integer, SkanwordsSetInfo>());
	private Miralor mLastPlayed;

	private static DataBaseManager db() {
		return SmappsScanwords.getDatabaseHelper();
	}

	public void retrieveData(Context context) {
		Object state = db().retrieveGeneralData(SLOT_LISTS);
		if (state instanceof ListsState)
			mState = (ListsState) state;
		for (SkanwordsSetInfo info : db().getStoredSetInfos())
			mStoredSets.put(info.getId(), info);
		Object lastPlayed = db().retrieveGeneralData(SLOT_LAST_PLAYED);
		if (lastPlayed instanceof Integer)
			mLastPlayed = db().getFullskanwordData((Integer) lastPlayed);
	}

	/**
	 * Lower-case hex MD5 of the word in lower case followed by the scanword id, so a letter or a
	 * word gives the same hash in any case.
	 */
	public static String md5Answer(String word, int miralorId) {
		try {
			String text = (word == null ? "" : word.toLowerCase(RU)) + miralorId;
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static File getSetsDir() {
		return SmappsScanwords.CROSSWORDS_DIR != null ? SmappsScanwords.CROSSWORDS_DIR
				: new File(SmappsScanwords.getContext().getFilesDir(), "crosswords");
	}

	/** The folder the set's archive is unpacked into (each of its scanwords' imageDir). */
	public static File getSetMediaDir(int setId) {
		return new File(getSetsDir(), String.valueOf(setId));
	}

	public static File getSetArchiveFile(int setId) {
		return new File(getSetsDir(), setId + ".zip");
	}

	private void dispatchUpdate(TaskListType type, boolean scrollToTop) {
		if (SmappsScanwords.getEventsDispatcher() != null)
			SmappsScanwords.getEventsDispatcher().dispatchEvent(new SkanwordsSetsUpdateEvent(type, scrollToTop));
	}

	private synchronized void storeState() {
		db().storeGeneralData(mState, SLOT_LISTS);
	}

	/**
	 * An issues_list answer from the server for one tab; tomorrow's issue is taken from the
	 * issues tab's answers.
	 */
	public void issuesListReceived(TaskListType type, TaskListDirrectionType dir, List<SkanwordsSetInfo> sets, int page,
			boolean hasNext, boolean hasPrevious, SkanwordsSetInfo tomorrow, long tomorrowSecondsLeft) {
		synchronized (this) {
			mState.lists.put(type, new ArrayList<SkanwordsSetInfo>(sets == null ? new ArrayList<SkanwordsSetInfo>() : sets));
			mState.paging.put(type, new int[] { page, hasNext ? 1 : 0, hasPrevious ? 1 : 0 });
			mState.currentType = type;
			if (type == TaskListType.ISSUE_TASKS) {
				mState.tomorrow = tomorrow;
				mState.tomorrowReadyTime = System.currentTimeMillis() + tomorrowSecondsLeft * 1000;
			}
			storeState();
		}
		dispatchUpdate(type, dir != TaskListDirrectionType.CURRECT_DIRRECTION);
	}

	/**
	 * Builds the tab from local data (offline or not logged in): every known issue, with the
	 * progress of the downloaded ones counted from their stored scanwords; no paging.
	 */
	public void notifyLocalDataUsegae(TaskListType type, TaskListDirrectionType dir) {
		synchronized (this) {
			ArrayList<SkanwordsSetInfo> list = new ArrayList<SkanwordsSetInfo>();
			for (SkanwordsSetInfo info : getSetsInfos()) {
				if (isSetStored(info.getId())) {
					int[] progress = db().getSetProgress(info.getId());
					info.setProgress(progress[0], progress[1], progress[2]);
				}
				if (type == TaskListType.ISSUE_TASKS || type == TaskListType.ALL_TASKS
						|| (type == TaskListType.STARTED_TASKS && info.getStarted() > 0)
						|| (type == TaskListType.FINISHED_TASKS && info.getSolved() > 0))
					list.add(info);
			}
			mState.lists.put(type, list);
			mState.paging.put(type, new int[] { 0, 0, 0 });
			mState.currentType = type;
			storeState();
		}
		dispatchUpdate(type, dir != TaskListDirrectionType.CURRECT_DIRRECTION);
	}

	public synchronized int getCurrentPage(TaskListType type) {
		int[] paging = mState.paging.get(type);
		return paging == null ? 0 : paging[0];
	}

	public synchronized boolean isPageAvailable(boolean next) {
		int[] paging = mState.paging.get(mState.currentType);
		return paging != null && paging[next ? 1 : 2] != 0;
	}

	/**
	 * Every known issue: those of the tabs' lists and the downloaded ones.
	 */
	public synchronized List<SkanwordsSetInfo> getSetsInfos() {
		Map<Integer, SkanwordsSetInfo> all = new LinkedHashMap<Integer, SkanwordsSetInfo>();
		synchronized (mStoredSets) {
			all.putAll(mStoredSets);
		}
		for (List<SkanwordsSetInfo> list : mState.lists.values())
			for (SkanwordsSetInfo info : list)
				all.put(info.getId(), info);
		List<SkanwordsSetInfo> result = new ArrayList<SkanwordsSetInfo>(all.values());
		sort(result);
		return result;
	}

	public SkanwordsSetInfo getSetInfo(int setId) {
		for (SkanwordsSetInfo info : getSetsInfos())
			if (info.getId() == setId)
				return info;
		return null;
	}

	private static void sort(List<SkanwordsSetInfo> list) {
		Collections.sort(list, new Comparator<SkanwordsSetInfo>() {
			@Override
			public int compare(SkanwordsSetInfo a, SkanwordsSetInfo b) {
				String dateA = a.getDate() == null ? "" : a.getDate();
				String dateB = b.getDate() == null ? "" : b.getDate();
				int result = dateB.compareTo(dateA);
				return result != 0 ? result : b.getId() - a.getId();
			}
		});
	}

	public List<SkanwordsSetInfo> getSortedSetsInfosList(TaskListType type) {
		return getSortedSetsInfosList(type, VisibilityListType.ALL_ISSUES);
	}

	/**
	 * The tab's issues, newest first; the issues tab starts with tomorrow's issue when there is
	 * one (the adapter shows it as the timer row).
	 */
	public synchronized List<SkanwordsSetInfo> getSortedSetsInfosList(TaskListType type, VisibilityListType visibility) {
		List<SkanwordsSetInfo> source = type == TaskListType.ALL_TASKS ? getSetsInfos() : mState.lists.get(type);
		List<SkanwordsSetInfo> list = new ArrayList<SkanwordsSetInfo>();
		if (source != null) {
			for (SkanwordsSetInfo info : source) {
				boolean downloaded = isSetDownloaded(info.getId());
				if (visibility == VisibilityListType.ALL_ISSUES
						|| (visibility == VisibilityListType.DOWNLOADED_ISSUES) == downloaded)
					list.add(info);
			}
		}
		sort(list);
		// the announced issue is no downloaded one: it heads only a list that has others
		if (type == TaskListType.ISSUE_TASKS && mState.tomorrow != null
				&& (visibility != VisibilityListType.DOWNLOADED_ISSUES || !list.isEmpty())) {
			list.add(0, mState.tomorrow);
		}
		return list;
	}

	public synchronized Object getTomorrowSet() {
		return mState.tomorrow;
	}

	/** Seconds until tomorrow's issue, 0 once it is out. */
	public synchronized long timeTillTomorrowIssue() {
		if (mState.tomorrow == null)
			return 0;
		return Math.max(0, (mState.tomorrowReadyTime - System.currentTimeMillis()) / 1000);
	}

	private boolean isSetStored(int setId) {
		return mStoredSets.containsKey(setId);
	}

	/** The set's data is stored and its archive unpacked into its media folder. */
	public boolean isSetDownloaded(int setId) {
		return isSetStored(setId) && getSetMediaDir(setId).isDirectory();
	}

	/**
	 * Shown under a downloaded issue: how many of its scanwords are solved (and started on the
	 * started tab).
	 */
	public CharSequence getProgressOfSetInfo(SkanwordsSetInfo info, TaskListType type) {
		int count = info.getCount(), started = info.getStarted(), solved = info.getSolved();
		if (isSetStored(info.getId())) {
			int[] progress = db().getSetProgress(info.getId());
			count = progress[0];
			started = progress[1];
			solved = progress[2];
		}
		if (type == TaskListType.STARTED_TASKS)
			return "начато " + started + ", решено " + solved + " из " + count;
		return "решено " + solved + " из " + count;
	}

	/**
	 * The scanword played last while it is not finished, else null.
	 */
	public synchronized Miralor getLastPlayedMiralor() {
		return mLastPlayed;
	}

	public boolean isMiralorFree(int id) {
		boolean[] access = db().getScanwordAccess(id);
		return access != null && access[0];
	}

	/** The scanword may be unlocked by watching a video. */
	public boolean isMiralorOffered(int id) {
		boolean[] access = db().getScanwordAccess(id);
		return access != null && access[1];
	}

	/** A video was watched for this locked scanword: it is unlocked for good. */
	public void openScanwordForOffer(Integer taskId) {
		if (taskId == null)
			return;
		db().setScanwordFree(taskId, true);
		synchronized (this) {
			if (mLastPlayed != null && mLastPlayed.getId() == taskId)
				mLastPlayed.setFree(true);
		}
		dispatchUpdate(TaskListType.ALL_TASKS, false);
	}

	/**
	 * Saves the letters, hints and flags of the scanword; with setSolveTimestamp (progress
	 * changed) the mask goes to the sync queue.
	 */
	public void saveMiralorState(Miralor miralor, boolean setSolveTimestamp) {
		if (miralor == null)
			return;
		db().saveScanwordState(miralor);
		synchronized (this) {
			mLastPlayed = miralor.isFinished() ? null : miralor;
			db().storeGeneralData(mLastPlayed == null ? null : Integer.valueOf(miralor.getId()), SLOT_LAST_PLAYED);
		}
		if (setSolveTimestamp) {
			UserUpdatesManager.getInstance().updateScanwordMasks(miralor);
			dispatchUpdate(TaskListType.ALL_TASKS, false);
		}
	}

	/**
	 * Stores a downloaded set's scanwords (pictures in the set's media folder).
	 */
	public void storeSkanwordsSet(SkanwordsSetDataObject dataObject, SkanwordsSetInfo setInfo) {
		List<Miralor> scanwords = dataObject.getFristScanwordSet().getScanwords();
		if (scanwords == null)
			scanwords = new ArrayList<Miralor>();
		for (Miralor miralor : scanwords) {
			miralor.setSetId(setInfo.getId());
			miralor.setImageDir(getSetMediaDir(setInfo.getId()).getAbsolutePath());
		}
		db().storeSet(setInfo, scanwords);
		mStoredSets.put(setInfo.getId(), setInfo);
	}

	/**
	 * The local path the set's archive is downloaded to; it is unpacked into getSetMediaDir.
	 */
	public String setMediaFileUrlForSetInfo(String mediaUrl, int setId) {
		File archive = getSetArchiveFile(setId);
		archive.getParentFile().mkdirs();
		return archive.getAbsolutePath();
	}

	public List<Miralor> getMiralorsForSet(int setId) {
		return db().getScanwordsOfSet(setId);
	}

	/**
	 * Started (not finished) or finished scanwords of all downloaded sets.
	 */
	public List<Miralor> getMiralorsForList(TaskListType type) {
		if (type == TaskListType.STARTED_TASKS || type == TaskListType.FINISHED_TASKS)
			return db().getScanwordsByState(type == TaskListType.FINISHED_TASKS);
		return new ArrayList<Miralor>();
	}
}
