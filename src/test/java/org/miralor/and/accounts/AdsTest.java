/*
 * Checks the ads from the menu and game screens, counting shown ads by the log lines under the ads
 * tag that start with "show " and a kind. Each test starts the menu, downloads an issue where
 * needed, then triggers an interstitial, a hint video or an unlock video and checks the counts,
 * the hints balance or the unlock state. The interstitial test moves the stored last-show time
 * back by the config delay instead of waiting it out.
 */
package org.miralor.and.accounts;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.AdsManager;
import org.miralor.and.menu.LockedTaskActivity;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.scanwordgame.MiralorGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads: the interstitial when a scanword is opened again, held back by the config's delay; the
 * rewarded videos of a hint (6) and unlocking a scanword (7) (doubling the daily bonus, 15: menus' tests).
 */
public class AdsTest extends AccountsTestBase {

	/**
	 * Counts every log line of the kind seen so far, so the checks compare running totals.
	 */
	private static int shown(String kind) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn"))
			if (item.msg.startsWith("show " + kind))
				count++;
		return count;
	}

	private static int hints() {
		return MainDataManager.getInstance().getUserData().getHints();
	}

	@Test
	public void interstitialWhenScanwordOpenedAgainAfterTheConfigDelay() {
		MainMenuActivity menu = startMenu();
		int id = downloadIssue(menu, true).getId();
		// The first opening shows one interstitial.
		openGame(menu, id).pause().stop().destroy();
		assertEquals(1, shown("interstitial"));

		// Opening again within the delay shows none, so the total stays at 1.
		openGame(menu, id).pause().stop().destroy();
		assertEquals(1, shown("interstitial"));

		// The config delay is multiplied by 1000 in long arithmetic to match the stored time in
		// milliseconds.
		long delay = MainDataManager.getInstance().getAppAds().getShowDelay() * 1000L;
		long last = SmappsScanwords.getAppSharedPreferences("GENERAL_PREFERENCES_NAME").getLong("ads_show_time", 0);
		// Moving the last-show time back by the whole delay makes it look elapsed, so the third
		// opening shows the second interstitial.
		SmappsScanwords.getAppSharedPreferencesEditor("GENERAL_PREFERENCES_NAME").putLong("ads_show_time", last - delay).commit();
		openGame(menu, id);
		assertEquals(2, shown("interstitial"));
	}

	@Test
	public void hintForVideoInTheGame() {
		MainMenuActivity menu = startMenu();
		MiralorGameActivity game = openGame(menu, downloadIssue(menu, true).getId()).get();
		int before = hints();
		// The video button opens a dialog whose watch button plays the video; the reward adds
		// exactly one hint.
		game.getActionBar().getCustomView().findViewById(R.id.watchVideoButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.watchButton).performClick();
		assertEquals(1, shown("rewarded"));
		assertEquals(before + 1, hints());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.headLabel));
	}

	@Test
	public void rewardedVideoUnlocksLockedScanword() {
		MainMenuActivity menu = startMenu();
		Miralor locked = downloadIssue(menu, false);
		// This only starts an intent; the test reads it back and builds the locked screen itself.
		MainMenuActivity.openLockedTaskactivity(menu, locked);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		LockedTaskActivity screen = Robolectric.buildActivity(LockedTaskActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.openOfferButton).getVisibility());
		screen.findViewById(R.id.openOfferButton).performClick();
		assertEquals(1, shown("rewarded"));
		// The video finishes the screen and the scanword is free at once.
		assertTrue(screen.isFinishing());
		assertTrue(MainDataManager.getInstance().getSkanwordsDataManager().isMiralorFree(locked.getId()));

		// a video is recorded before its listener hears of it, so the sync that the screen asks for carries the unlock
		String target = "oc" + locked.getId();
		String[] sent = { null };
		AdsManager.getInstance().showVideoOffer(menu, new AdsManager.AdsEventsListener() {
			@Override
			public void onComplete() {
				sent[0] = new Gson().toJson(UserUpdatesManager.getInstance().takeSyncData());
			}
		}, target, true);
		// The message argument puts the sent JSON into the failure report.
		assertTrue(sent[0], sent[0].contains(target));
	}

	/** A video shown with no listener (the game's ads) still ends, so later ads show; an offer with no video loaded yet hears there is none. */
	@Test
	public void videoWithoutListenerEndsAndOfferWithoutVideoHearsNoAds() throws Exception {
		MainMenuActivity menu = startMenu();
		// A bare listener is a caller that wants no callbacks.
		AdsManager.AdsEventsListener none = new AdsManager.AdsEventsListener();
		int interstitials = shown("interstitial");
		AdsManager.getInstance().showAds(none, AdsManager.ADS_REWARDED_VIDEO, menu);
		assertEquals(1, shown("rewarded"));
		AdsManager.getInstance().showAds(none, AdsManager.ADS_INTERSTITIAL, menu);
		// Compared with the total taken before, not with zero, since starting the menu may already
		// have logged interstitials.
		assertEquals(interstitials + 1, shown("interstitial"));

		// The next getInstance makes a fresh manager with no video loaded yet, so the offer is
		// answered through onNoAds, which may come later and is awaited.
		dropSingletons("etc.AdsManager");
		boolean[] noAds = { false };
		AdsManager.getInstance().showVideoOffer(menu, new AdsManager.AdsEventsListener() {
			@Override
			public void onNoAds() {
				noAds[0] = true;
			}
		}, "hc1", true);
		waitFor("no ads", () -> noAds[0]);
	}
}
