/*
 * Checks the main menu activity. The launch intent must resolve to it, it opens on the scanwords
 * page, and the left-panel rows, action-bar items and premium button switch the content page or
 * start other activities. The current page is read back as the fragment in R.id.menu_content.
 * Started activities are read from the shadow, and the terms activity is built so that its shown
 * text can be checked.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.menu.newsmenu.MenuNews;
import org.miralor.and.menu.optionsmenu.OptionsActivity;
import org.miralor.and.menu.ratingmenu.MenuRating;
import org.miralor.and.menu.shopmenu.MenuShop;
import org.miralor.and.menu.skanwordsmenu.MenuSkanwords;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuTest extends MenuTestBase {

	private static Fragment page(MainMenuActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
	}

	private static void clickRow(MainMenuActivity menu, int position) {
		clickRow((ListView) menu.findViewById(R.id.options_list), position);
	}

	/** The launcher opens on the scanwords page with its tabs and the six-row left panel. */
	@Test
	public void launcherShowsScanwordsPageAndLeftPanel() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		// Built from the manifest's launch intent rather than by class, then waits for the guest
		// login before the page is checked.
		MainMenuActivity menu = launch(launch).get();
		waitFor("guest login", () -> org.miralor.and.network.MainNetworkManager.getInstance().userLoggedIn());

		assertSame(menu, MainMenuActivity.instance);
		assertTrue(page(menu) instanceof MenuSkanwords);
		List<String> tabs = new ArrayList<String>();
		texts(page(menu).getView().findViewById(R.id.tabs), tabs);
		assertTrue(tabs.toString(), tabs.containsAll(List.of("НОВЫЕ", "НАЧАТЫЕ", "РЕШЕННЫЕ")));

		// The home item opens the left panel, whose six rows end with the terms of use.
		shadowOf(menu).clickMenuItem(android.R.id.home);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.left_panel).getVisibility());
		ListView rows = (ListView) menu.findViewById(R.id.options_list);
		assertEquals(6, rows.getAdapter().getCount());
		assertEquals("УСЛОВИЯ ПОЛЬЗОВАНИЯ", rows.getAdapter().getItem(5));
	}

	/** Pages from the left panel and the action bar; the premium button opens the subscription list. */
	@Test
	public void leftPanelAndActionBarOpenPages() {
		MainMenuActivity menu = startMenu();

		// The row indices follow the checks below: 0 scanwords, 1 shop, 2 rating, 3 options, 4
		// support mail, 5 terms.
		clickRow(menu, 1);
		assertTrue(page(menu) instanceof MenuShop);
		assertEquals("Магазин", menu.getTitle().toString());

		menu.findViewById(R.id.panelPremiumButton).performClick();
		final ListView shop = (ListView) page(menu).getView().findViewById(R.id.shop_list);
		// The shop list gets its adapter only once the subscription rows are ready, so the test
		// waits before reading any row types.
		waitFor("subscription rows", () -> shop.getAdapter() != null);
		// Position 0 is the header of section 0, whose first row describes the premium access.
		assertEquals(MenuShop.TYPE_ROW_DESCRIPTION_VIEW, shop.getAdapter().getItemViewType(1));

		clickRow(menu, 2);
		assertTrue(page(menu) instanceof MenuRating);
		// News is reached through an action-bar item rather than a panel row.
		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_NEWS);
		assertTrue(page(menu) instanceof MenuNews);
		clickRow(menu, 0);
		assertTrue(page(menu) instanceof MenuSkanwords);

		clickRow(menu, 3);
		assertEquals(OptionsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		clickRow(menu, 4);
		// Row 4 starts an intent that wraps the mail intent in EXTRA_INTENT, and the address is
		// read from that mail intent's data.
		Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		clickRow(menu, 5);
		Intent terms = shadowOf(menu).getNextStartedActivity();
		// Builds HtmlViewActivity from the started intent and checks that its text opens with the
		// terms heading.
		Activity html = Robolectric.buildActivity(HtmlViewActivity.class, terms).setup().get();
		List<String> shown = new ArrayList<String>();
		texts(html.findViewById(R.id.htmlTextView), shown);
		assertTrue(shown.get(0).startsWith("Условия пользования"));
	}
}
