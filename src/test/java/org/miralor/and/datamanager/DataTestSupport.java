package org.miralor.and.datamanager;

import android.graphics.Point;
import android.os.Looper;

import com.telrolor.dispatcher.events.Event;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.miralor.and.SmappsScanwords;
import org.miralor.and.scanwordgame.MiralorBoard;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the data tests: app restart, event capture, waiting on the main looper. */
final class DataTestSupport {
	private static final String[] SINGLETONS = { "org.miralor.and.datamanager.MainDataManager",
			"org.miralor.and.network.MainNetworkManager", "org.miralor.and.datamanager.UserUpdatesManager" };

	private DataTestSupport() {
	}

	/** Drops the process state; the next getInstance reads everything back from storage. */
	static void restartApp() throws Exception {
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field db = SmappsScanwords.class.getDeclaredField("dbHelper");
		db.setAccessible(true);
		if (db.get(null) != null)
			((DataBaseManager) db.get(null)).close();
		db.set(null, null);
		org.miralor.and.network.MainNetworkManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
		MainDataManager.getInstance(RuntimeEnvironment.getApplication());
	}

	static List<Event> capture(String type) {
		final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
		SmappsScanwords.getEventsDispatcher().addListener(type, events::add);
		return events;
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		assertTrue("waited for " + what, false);
	}

	/** Types the right letter of each letter cell, found from the mask like the game's openAll. */
	static void solveAll(Miralor m) {
		String alphabet = "йцукенгшщзхъфывапролджэёячсмитьбю";
		Point grid = new Point(m.getSettings().getWidth(), m.getSettings().getHeight());
		for (int x = 0; x < grid.x; x++)
			for (int y = 0; y < grid.y; y++)
				for (int k = 0; k < alphabet.length(); k++)
					if (SkanwordsDataManager.md5Answer(alphabet.substring(k, k + 1), m.getId()).equals(m.getMask()[x][y]))
						m.setLetter(new MiralorBoard.Position(x, y), grid, alphabet.substring(k, k + 1), false);
		m.calculateFinishedQuestions();
	}
}
