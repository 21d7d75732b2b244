package org.miralor.and.menu;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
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
			"etc.TutorialManager", "menu.MainMenuActivity", "menu.HintsBonusDialog" };

	@BeforeClass
	public static void startServer() throws Exception {
		stubs.server.GameServer.ensureStarted();
		dropSingletons();
	}

	@After
	public void dropSingletonsAfter() throws Exception {
		// Answers still on their way would reach the next test's fresh singletons.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		dropSingletons();
	}

	private static void dropSingletons() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("org.miralor.and." + name);
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (f.getType() == c || f.getType() == AlertDialog.class)) {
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

	/** Taps a row of a list, as the row view the adapter makes for it. */
	protected static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The position of the first row of a list showing the text. */
	protected static int rowWithText(ListView list, String text) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			List<String> shown = new ArrayList<String>();
			texts(list.getAdapter().getView(p, null, list), shown);
			if (shown.contains(text))
				return p;
		}
		return -1;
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
