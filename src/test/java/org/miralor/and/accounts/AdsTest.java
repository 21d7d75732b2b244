package org.miralor.and.accounts;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.menu.LockedTaskActivity;
import org.miralor.and.menu.MainMenuActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the interstitial held back by the config's delay, and a rewarded video unlocking a scanword. */
public class AdsTest extends AccountsTestBase {

	private static int shown(String kind) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn"))
			if (item.msg.startsWith("show " + kind))
				count++;
		return count;
	}

	@Test
	public void rewardedVideoUnlocksLockedScanword() {
		final MainMenuActivity menu = startMenu();
		final SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		waitFor("issues", () -> !data.getSetsInfos().isEmpty());
		SkanwordsSetInfo info = data.getSetsInfos().get(0);
		final int[] progress = { 0 };
		MainDataManager.getInstance().downloadSetWithId(menu, info, p -> progress[0] = p);
		waitFor("download", () -> progress[0] == 100);
		Miralor locked = null;
		for (Miralor m : data.getMiralorsForSet(info.getId()))
			if (locked == null && !data.isMiralorFree(m.getId()) && data.isMiralorOffered(m.getId()))
				locked = m;

		MainMenuActivity.openLockedTaskactivity(menu, locked);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		LockedTaskActivity screen = Robolectric.buildActivity(LockedTaskActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.openOfferButton).getVisibility());
		screen.findViewById(R.id.openOfferButton).performClick();
		assertEquals(1, shown("rewarded"));
		assertTrue(screen.isFinishing());
		assertTrue(data.isMiralorFree(locked.getId()));
	}

	@Test
	public void interstitialWaitsForTheConfigDelay() {
		MainMenuActivity menu = startMenu();
		waitFor("ads config", () -> MainDataManager.getInstance().getAppAds().getShowDelay() > 0);
		long delay = MainDataManager.getInstance().getAppAds().getShowDelay() * 1000L;

		AdsManager.getInstance().showInterstitial(menu);
		assertEquals(1, shown("interstitial"));
		AdsManager.getInstance().showInterstitial(menu);
		assertEquals(1, shown("interstitial"));

		long last = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME").getLong("ads_show_time", 0);
		SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putLong("ads_show_time", last - delay).commit();
		AdsManager.getInstance().showInterstitial(menu);
		assertEquals(2, shown("interstitial"));
	}
}
