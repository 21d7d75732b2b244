package org.miralor.and.accounts;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.Miralor;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.scanwordgame.MiralorGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.billing.BillingStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in and the app from its launcher; the app's singletons outlive a
 * Robolectric test, so they are dropped before the first and around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountsTestBase {
	private static final String[] SINGLETONS = { "org.miralor.and.datamanager.MainDataManager",
			"org.miralor.and.network.MainNetworkManager", "org.miralor.and.datamanager.UserUpdatesManager",
			"org.miralor.and.inappbilling.InAppManager", "org.miralor.and.etc.AdsManager",
			"org.miralor.and.network.socialnetworks.SocialNetworkManager", "org.miralor.and.etc.TopActivityManager",
			"org.miralor.and.etc.Foreground", "org.miralor.and.etc.TutorialManager", "org.miralor.and.menu.MainMenuActivity" };

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.GameServer.ensureStarted();
		dropSingletons();
	}

	/** The last test's Application.onTerminate made these again: they are made anew by the activities. */
	@Before
	public void dropTerminatedSingletons() throws Exception {
		dropSingletons(SINGLETONS[0], SINGLETONS[3]);
	}

	@After
	public void dropSingletonsAfter() throws Exception {
		BillingStandIn.setAnswerForTests(BillingStandIn.Answer.UNPAID);
		stubs.social.SocialSignIn.signOut();
		dropSingletons();
	}

	private static void dropSingletons(String... names) throws Exception {
		for (String name : names.length > 0 ? names : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	protected MainMenuActivity startMenu() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		waitFor("guest login", () -> MainNetworkManager.getInstance().userLoggedIn());
		return menu;
	}

	/** The very first start asks no config (SmappsScanwords): the next foreground would. */
	protected MainMenuActivity startMenuWithConfig() {
		MainMenuActivity menu = startMenu();
		final boolean[] done = { false };
		MainNetworkManager.getInstance().requestConfigExecWithCompleteBlock(success -> done[0] = success);
		waitFor("config", () -> done[0]);
		return menu;
	}

	/** Downloads the newest issue; its first scanword that is free (or locked and offered). */
	protected static Miralor downloadIssue(MainMenuActivity menu, boolean free) {
		SkanwordsDataManager data = MainDataManager.getInstance().getSkanwordsDataManager();
		waitFor("issues", () -> !data.getSetsInfos().isEmpty());
		SkanwordsSetInfo info = data.getSetsInfos().get(0);
		final int[] progress = { 0 };
		MainDataManager.getInstance().downloadSetWithId(menu, info, p -> progress[0] = p);
		waitFor("download", () -> progress[0] == 100);
		for (Miralor m : data.getMiralorsForSet(info.getId()))
			if (data.isMiralorFree(m.getId()) == free && (free || data.isMiralorOffered(m.getId())))
				return m;
		return null;
	}

	protected static ActivityController<MiralorGameActivity> openGame(MainMenuActivity menu, int id) {
		Intent game = new Intent(Intent.ACTION_EDIT, null, menu, MiralorGameActivity.class).putExtra("cross_id", id);
		return Robolectric.buildActivity(MiralorGameActivity.class, game).setup();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		assertTrue("waited for " + what, false);
	}

	/** Lets pending requests finish (for checks that nothing happened). */
	protected static void settle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}
}
