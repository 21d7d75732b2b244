package org.miralor.and.datamanager;

import java.lang.reflect.Field;

import org.miralor.and.AppTestBase;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.network.MainNetworkManager;
import org.robolectric.RuntimeEnvironment;

/** The data tests restart the app: what the managers hold must come back from storage. */
public abstract class DataTestBase extends AppTestBase {

	/** Drops the process state; the next getInstance reads everything back from storage. */
	static void restartApp() throws Exception {
		dropSingletons("datamanager.MainDataManager", "network.MainNetworkManager", "datamanager.UserUpdatesManager");
		Field db = SmappsScanwords.class.getDeclaredField("dbHelper");
		db.setAccessible(true);
		if (db.get(null) != null)
			((DataBaseManager) db.get(null)).close();
		db.set(null, null);
		MainNetworkManager.getInstance().onCreate(RuntimeEnvironment.getApplication());
		MainDataManager.getInstance(RuntimeEnvironment.getApplication());
	}
}
