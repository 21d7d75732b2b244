/*
 * Checks that app events are logged under the analytics tags and that the debug mail intent
 * carries a readable zip. The first test awaits the entry event, cancels the login prompt, then
 * looks for its event and the menu's screen view. The second builds the intent, starts it, and
 * reads the first zip entry through the content resolver.
 */
package org.miralor.and.accounts;

import android.content.Intent;
import android.net.Uri;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.menu.FirstAuthActivity;
import org.miralor.and.R;
import org.miralor.and.menu.MainMenuActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Analytics reach the stand-ins; the debug package. */
public class AnalyticsDebugTest extends AccountsTestBase {

	@Test
	public void eventsReachTheAnalyticsStandIns() {
		startMenu();
		// The entry event is logged some time after start-up, so it is awaited rather than checked
		// at once.
		waitFor("app_enter", () -> logged("FirebaseAnalytics", "logEvent app_enter app_category"));
		FirstAuthActivity prompt = Robolectric.buildActivity(FirstAuthActivity.class).setup().get();
		prompt.findViewById(R.id.cancelAuthButton).performClick();
		assertTrue(logged("FirebaseAnalytics", "logEvent click_popup_login_later user_category"));

		// Screen views are keyed by the activity's full class name.
		assertTrue(logged("GoogleAnalytics", "send " + MainMenuActivity.class.getName() + " {&t=screenview}"));
	}

	@Test
	public void sendDebugReturnsMailIntentWithDebugZip() throws Exception {
		Intent intent = SmappsScanwords.sendDebug(RuntimeEnvironment.getApplication());
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertArrayEquals(new String[] { SmappsScanwords.DEVELOPER_EMAIL }, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// a mail app gets it: the intent starts, and the stream opens through the content resolver
		RuntimeEnvironment.getApplication().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertTrue(stream.getPath().endsWith("debug.zip"));
		try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream))) {
			ZipEntry entry = in.getNextEntry();
			// Only the first entry is checked; it must be the device report.
			assertTrue(entry.getName().endsWith("device.txt"));
		}
	}
}
