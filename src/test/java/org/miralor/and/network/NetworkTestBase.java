package org.miralor.and.network;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once; the app's singletons outlive a Robolectric test, so they are
 * dropped before the first test and after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkTestBase {
	private static final String[] SINGLETONS = { "datamanager.MainDataManager", "network.MainNetworkManager",
			"datamanager.UserUpdatesManager", "inappbilling.InAppManager", "etc.AdsManager",
			"network.socialnetworks.SocialNetworkManager", "etc.TopActivityManager", "etc.Foreground",
			"etc.TutorialManager", "menu.MainMenuActivity" };

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.GameServer.ensureStarted();
		dropSingletons();
	}

	@After
	public void dropSingletonsAfter() throws Exception {
		dropSingletons();
	}

	private static void dropSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("org.miralor.and." + name);
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		}
	}

	/** Runs the main looper until the condition holds (15 s at most). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("waited for " + what);
	}

	/** A completion block that remembers its answer. */
	static class Result implements MainNetworkManager.RequestCompletionBlock {
		volatile Boolean success;

		@Override
		public void complete(boolean success) {
			this.success = success;
		}

		boolean await() throws Exception {
			waitFor("completion", () -> success != null);
			return success;
		}
	}
}
