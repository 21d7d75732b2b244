package org.miralor.and;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.billing.TestStore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once; the app's singletons (and the stand-ins' test switches) outlive
 * a Robolectric test, so they are dropped before the first test and after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static final String[] SINGLETONS = { "datamanager.MainDataManager", "network.MainNetworkManager",
			"datamanager.UserUpdatesManager", "inappbilling.InAppManager", "etc.AdsManager",
			"network.socialnetworks.SocialNetworkManager", "etc.TopActivityManager", "etc.Foreground",
			"etc.TutorialManager", "menu.MainMenuActivity" };
	private static final List<ActivityController<MainMenuActivity>> sMenus = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.GameServer.ensureStarted();
		dropSingletons();
	}

	/** The last test's Application.onTerminate made these again: they are made anew by the activities. */
	@Before
	public void dropTerminatedSingletons() throws Exception {
		dropSingletons("datamanager.MainDataManager", "inappbilling.InAppManager");
	}

	@After
	public void dropSingletonsAfter() throws Exception {
		// Answers still on their way would reach the next test's fresh singletons.
		settle();
		// the menus go as the system ends them, and take their dialogs with them
		for (ActivityController<MainMenuActivity> menu : sMenus)
			if (!menu.get().isDestroyed())
				menu.destroy();
		sMenus.clear();
		TestStore.uninstall();
		dropSingletons();
	}

	/** Drops the named singletons (all of them when none is named). */
	protected static void dropSingletons(String... names) throws Exception {
		for (String name : names.length > 0 ? names : SINGLETONS) {
			Class<?> c = Class.forName("org.miralor.and." + name);
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
		}
	}

	/** The launcher as the system starts it (a null intent: from the home screen). */
	protected static ActivityController<MainMenuActivity> launch(Intent intent) {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup();
		sMenus.add(menu);
		return menu;
	}

	/** The launcher's first start, once the guest login and the config that follows it have come back. */
	protected static ActivityController<MainMenuActivity> startLauncher() {
		ActivityController<MainMenuActivity> menu = launch(null);
		waitFor("guest login and config", () -> MainNetworkManager.getInstance().userLoggedIn() && MainDataManager.getInstance().getVersions() != null);
		return menu;
	}

	/** The app goes to the background and comes back through the intent (or as it was). */
	protected static void backgroundAndReturn(ActivityController<MainMenuActivity> controller, Intent intent) {
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		if (intent != null)
			controller.newIntent(intent);
		controller.restart().resume();
	}

	protected static MainMenuActivity startMenu() {
		return startLauncher().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (15 s at most). */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 300; i++) {
				idle();
				if (condition.call())
					return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("waited for " + what);
	}

	/** Lets pending requests finish (for checks that nothing happened). */
	protected static void settle() {
		for (int i = 0; i < 20; i++) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
