package org.miralor.and.accounts;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.miralor.and.menu.MainMenuActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.billing.BillingStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in and the app from its launcher; the app's singletons outlive a
 * Robolectric test, so they are dropped before the first and after each test.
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

	@After
	public void dropSingletonsAfter() throws Exception {
		BillingStandIn.setAnswerForTests(BillingStandIn.Answer.UNPAID);
		stubs.social.SocialSignIn.signOut();
		dropSingletons();
	}

	private static void dropSingletons() throws Exception {
		for (String name : SINGLETONS) {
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
		waitFor("guest login", () -> org.miralor.and.network.MainNetworkManager.getInstance().userLoggedIn());
		return menu;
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
