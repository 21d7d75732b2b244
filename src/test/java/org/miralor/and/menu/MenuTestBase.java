package org.miralor.and.menu;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in once; the app's singletons outlive a Robolectric test, so they are
 * dropped before the first test and after each one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class MenuTestBase {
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

	/** The launcher's first start, once the guest login has come back. */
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
		fail("waited for " + what);
	}

	/** The texts of the visible TextViews under a view. */
	protected static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
