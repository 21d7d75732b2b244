package org.miralor.and.menu;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.menu.optionsmenu.OptionsActivity;
import org.miralor.and.menu.shopmenu.MenuShop;
import org.miralor.and.menu.skanwordsmenu.MenuSkanwords;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuPagesTest extends MenuTestBase {

	/** Job 10 and job 8's hint packs: a news action button leads to the shop's packs. */
	@Test
	public void newsShopActionOpensHintPacks() {
		MainMenuActivity menu = startMenu();
		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_NEWS);
		final ListView news = (ListView) menu.findViewById(R.id.news_list);
		waitFor("news", () -> news.getAdapter() != null && rowWithText(news, "Распродажа подсказок") >= 0);
		View row = news.getAdapter().getView(rowWithText(news, "Распродажа подсказок"), null, news);
		Button action = (Button) row.findViewById(R.id.actionButton);
		assertEquals("Перейти в магазин", action.getText().toString());

		action.performClick();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.menu_content) instanceof MenuShop);
		final ListView shop = (ListView) menu.findViewById(R.id.shop_list);
		waitFor("hint packs", () -> shop.getAdapter() != null && rowWithText(shop, "500 подсказок") >= 0);
		assertTrue(rowWithText(shop, "варианты пакетов:") < rowWithText(shop, "5 подсказок"));
		assertTrue(shop.getAdapter().getView(rowWithText(shop, "5 подсказок"), null, shop).findViewById(R.id.buyButton).getVisibility() == View.VISIBLE);
	}

	private static ListView issues(MenuSkanwords page) {
		return page.getVisibleFragment().getView() == null ? null : (ListView) page.getVisibleFragment().getView().findViewById(R.id.issues_list);
	}

	/** Job 2: the issues' next page comes from the server. */
	@Test
	public void issuesNextPage() {
		MainMenuActivity menu = startMenu();
		final MenuSkanwords page = (MenuSkanwords) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
		final String next = "Показать следующие выпуски";
		waitFor("issues", () -> issues(page) != null && issues(page).getAdapter() != null && rowWithText(issues(page), next) >= 0);
		clickRow(issues(page), rowWithText(issues(page), next));
		final String older = "Выпуск от " + LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		waitFor("older issues", () -> rowWithText(issues(page), older) >= 0);
	}

	/** Job 9: the common rating lists the server's players; a guest is asked to sign in. */
	@Test
	public void ratingListsPlayersAndAsksGuestToSignIn() {
		MainMenuActivity menu = startMenu();
		clickRow((ListView) menu.findViewById(R.id.options_list), 2);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ratingAuthButtons).getVisibility());
		waitFor("players", () -> {
			ListView rating = (ListView) menu.findViewById(R.id.rating_list);
			return rating != null && rating.getAdapter() != null && rowWithText(rating, "Иван Соколов") >= 0;
		});

		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_FIND_ME);
		assertEquals("Авторизуйтесь, чтобы учавствовать в рейтинге.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Job 11: a settings row stores its option; "about" shows the version. */
	@Test
	public void settingsStoreOptionAndShowAbout() {
		MainMenuActivity menu = startMenu();
		clickRow((ListView) menu.findViewById(R.id.options_list), 3);
		Activity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) options.findViewById(R.id.options_list);

		((Switch) rows.getAdapter().getView(rowWithText(rows, "Звуки"), null, rows).findViewById(R.id.switchButton1)).setChecked(false);
		assertFalse(MainDataManager.getInstance().getOptions().isSounds());

		clickRow(rows, rowWithText(rows, "О программе"));
		TextView version = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.versionLabel);
		assertTrue(version.getText().toString().startsWith("Версия: 1.0.4 (104)"));
	}
}
