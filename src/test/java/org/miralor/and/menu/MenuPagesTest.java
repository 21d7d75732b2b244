/*
 * Drives the main menu activity through its pages under Robolectric and checks what each page's
 * list rows show and where their taps lead: news and shop, paging and sorting of issues, the
 * rating page with sign-in, and settings. Each test starts the menu with startMenu, then finds
 * rows through the MenuTestBase helpers, which build each row's view with the adapter and collect
 * the texts of its visible TextViews. Lists filled from server answers are polled with waitFor,
 * because their adapters can be null or partly filled until the answers arrive. The sort choice is
 * kept in shared app state, so the sort test puts the first choice back in a finally block.
 */
package org.miralor.and.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.RatingDataManager;
import org.miralor.and.menu.optionsmenu.OptionsActivity;
import org.miralor.and.menu.ratingmenu.MenuRating;
import org.miralor.and.menu.shopmenu.MenuShop;
import org.miralor.and.menu.skanwordsmenu.MenuSkanwords;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuPagesTest extends MenuTestBase {

	/**
	 * Builds a new view for the row that shows the title and returns that view's action button,
	 * not the button of the row on screen. A title that no row shows gives position -1, and that
	 * position goes to getView unchanged.
	 */
	private static Button newsAction(ListView news, String title) {
		return (Button) news.getAdapter().getView(rowWithText(news, title), null, news).findViewById(R.id.actionButton);
	}

	/** News and shop pages: news shown count as read; their buttons lead to premium and to the hint packs. */
	@Test
	public void newsShopActionOpensHintPacks() {
		MainMenuActivity menu = startMenu();
		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_NEWS);
		final ListView news = (ListView) menu.findViewById(R.id.news_list);
		// The news arrives asynchronously, so the test waits until the adapter exists and some row
		// shows the hint-sale title before it reads anything.
		waitFor("news", () -> news.getAdapter() != null && rowWithText(news, "Распродажа подсказок") >= 0);
		// Opening the news page counts every shown item as read, so the unread count must already
		// be zero once the list has appeared.
		assertEquals(0, MainDataManager.getInstance().getNewsDataManager().getNotReadNewsCount());
		Button action = newsAction(news, "Распродажа подсказок");
		assertEquals("Перейти в магазин", action.getText().toString());

		// The premium row's button goes first: it must replace the menu content with the shop
		// fragment and set the activity title to the premium page's title.
		newsAction(news, "Премиум").performClick();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.menu_content) instanceof MenuShop);
		assertEquals("Премиум-доступ", menu.getTitle().toString());

		// The hint-sale button taken before the premium click is pressed while the shop already
		// shows premium, and the content frame must still hold a shop page, now listing the hint
		// packs.
		action.performClick();
		assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.menu_content) instanceof MenuShop);
		final ListView shop = (ListView) menu.findViewById(R.id.shop_list);
		waitFor("hint packs", () -> shop.getAdapter() != null && rowWithText(shop, "500 подсказок") >= 0);
		// Row positions are compared, so the packs' header row must come before the smallest
		// pack's row.
		assertTrue(rowWithText(shop, "варианты пакетов:") < rowWithText(shop, "5 подсказок"));
		assertTrue(shop.getAdapter().getView(rowWithText(shop, "5 подсказок"), null, shop).findViewById(R.id.buyButton).getVisibility() == View.VISIBLE);
	}

	/**
	 * Returns the issues list of the fragment the page shows now, or null while that fragment has
	 * no view; waitFor conditions call this again and again, and the null case stops them from
	 * throwing before the view exists.
	 */
	private static ListView issues(MenuSkanwords page) {
		return page.getVisibleFragment().getView() == null ? null : (ListView) page.getVisibleFragment().getView().findViewById(R.id.issues_list);
	}

	/** The issues' next page comes from the server. */
	@Test
	public void issuesNextPage() {
		MainMenuActivity menu = startMenu();
		// The menu opens on the issues page, so the content fragment is cast straight to
		// MenuSkanwords.
		final MenuSkanwords page = (MenuSkanwords) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
		final String next = "Показать следующие выпуски";
		waitFor("issues", () -> issues(page) != null && issues(page).getAdapter() != null && rowWithText(issues(page), next) >= 0);
		// Tapping the last row asks the server for the next page, and the answer adds rows to the
		// same list.
		clickRow(issues(page), rowWithText(issues(page), next));
		// The expected older row is the issue dated two days before today, formatted dd.MM.yyyy as
		// the rows show it.
		final String older = "Выпуск от " + LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		waitFor("older issues", () -> rowWithText(issues(page), older) >= 0);
	}

	/**
	 * Opens the sort dialog from its menu item, picks the item at the given index and confirms
	 * with the positive button, then idles the looper so the list is refiltered before the caller
	 * reads it.
	 */
	private static void sortIssues(MainMenuActivity menu, int choice) {
		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_SORT);
		AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(sort).clickOnItem(choice);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The issues' sort: "downloaded only" with nothing downloaded shows the empty caption, not tomorrow's row alone. */
	@Test
	public void downloadedOnlyWithNothingDownloadedShowsEmptyCaption() {
		MainMenuActivity menu = startMenu();
		final MenuSkanwords page = (MenuSkanwords) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
		waitFor("issues", () -> issues(page) != null && issues(page).getAdapter() != null);
		// Choice 1 is the downloaded-only filter. With nothing downloaded, the empty caption must
		// show instead of a list that holds only tomorrow's row.
		sortIssues(menu, 1);
		try {
			TextView caption = (TextView) page.getVisibleFragment().getView().findViewById(R.id.emptyIssuesListLabel);
			waitFor("empty caption", () -> caption.getVisibility() == View.VISIBLE);
			assertTrue(caption.getText().toString().startsWith("Список пуст."));
		} finally {
			// Choice 0 is put back even when an assertion fails, so the sort does not stay
			// filtered for the tests that follow.
			sortIssues(menu, 0);
		}
	}

	/**
	 * A null-safe rowWithText for polling: it returns false while the tab's list or its adapter
	 * does not exist yet.
	 */
	private static boolean showsRow(ListView list, String text) {
		return list != null && list.getAdapter() != null && rowWithText(list, text) >= 0;
	}

	/** The list of the rating page's tab. */
	private static ListView ratingList(MenuRating page, RatingDataManager.RatingType type) {
		// Scans the page's child fragments for a tab whose LIST_TYPE argument is this enum
		// constant and that has a view, and returns null when no such tab exists yet.
		for (Fragment tab : page.getChildFragmentManager().getFragments())
			if (tab.getArguments().getSerializable("LIST_TYPE") == type && tab.getView() != null)
				return (ListView) tab.getView().findViewById(R.id.rating_list);
		return null;
	}

	/**
	 * Rating: the common rating lists the server's players; a guest is asked to sign in, and signing
	 * in on the page brings the friends.
	 */
	@Test
	public void ratingListsPlayersAndAsksGuestToSignIn() {
		MainMenuActivity menu = startMenu();
		// Row 2 of the menu's options list opens the rating page.
		clickRow((ListView) menu.findViewById(R.id.options_list), 2);
		MenuRating page = (MenuRating) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
		// A guest sees the sign-in buttons on the rating page.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ratingAuthButtons).getVisibility());
		waitFor("players", () -> showsRow(ratingList(page, RatingDataManager.RatingType.SCANWORD_COMMON), "Иван Соколов"));

		// For a guest, the find-me item only shows a dialog asking to sign in, and its message is
		// compared exactly as written.
		shadowOf(menu).clickMenuItem(MainMenuActivity.ITEM_FIND_ME);
		assertEquals("Авторизуйтесь, чтобы учавствовать в рейтинге.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Signing in from the page must fill the friends tab and hide the sign-in buttons.
		menu.findViewById(R.id.fbAuthButton).performClick();
		waitFor("friends", () -> showsRow(ratingList(page, RatingDataManager.RatingType.SCANWORD_FRIENDS), "Мария Ким"));
		assertEquals(View.GONE, menu.findViewById(R.id.ratingAuthButtons).getVisibility());
	}

	/** Taps a row of the settings as the player does: scrolled to, then the row on screen. */
	private static void tapOnScreen(ListView rows, int position) {
		// setSelection scrolls the row into view, and 100 ms of looper time lets the list lay out
		// its children. ListView children cover only the rows on screen, so the child index is the
		// position minus the first visible position: position 12 with row 9 first on screen is
		// child 3.
		rows.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
		rows.performItemClick(row, position, position);
	}

	/** Settings: a settings row stores its option; "about" shows the version. */
	@Test
	public void settingsStoreOptionAndShowAbout() {
		MainMenuActivity menu = startMenu();
		// Row 3 of the menu starts OptionsActivity. The test takes that started intent from the
		// shadow and builds a real activity from it so it can drive the settings list.
		clickRow((ListView) menu.findViewById(R.id.options_list), 3);
		Activity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) options.findViewById(R.id.options_list);

		((Switch) rows.getAdapter().getView(rowWithText(rows, "Звуки"), null, rows).findViewById(R.id.switchButton1)).setChecked(false);
		assertFalse(MainDataManager.getInstance().getOptions().isSounds());
		// the sounds row's view, recycled for the new-issues row, leaves the sounds as they are
		View sounds = rows.getAdapter().getView(rowWithText(rows, "Звуки"), null, rows);
		rows.getAdapter().getView(rowWithText(rows, "Уведомлять о новых выпусках"), sounds, rows);
		assertFalse(MainDataManager.getInstance().getOptions().isSounds());

		// The about row is tapped through the view laid out on screen, not through clickRow, which
		// passes a view built apart from the list.
		tapOnScreen(rows, rowWithText(rows, "О программе"));
		TextView version = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.versionLabel);
		// The about dialog's version label must start with the version text.
		assertTrue(version.getText().toString().startsWith("Версия: 1.0.4 (104)"));
	}
}
