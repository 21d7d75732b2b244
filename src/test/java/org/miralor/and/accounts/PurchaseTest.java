/*
 * Buys hints and premium through the shop, the in-game mini shop and the locked screen, with the
 * test billing store installed for a chosen response code. buyButton opens the hints page and
 * polls the list until a buy button shows the given text, which matches the store's price only
 * once prices have loaded. The tests check the hints balance and analytics events; one cuts the
 * network right after a click so the receipt is kept, then checks it is granted after the next
 * return to the app and only once.
 */
package org.miralor.and.accounts;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.menu.LockedTaskActivity;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.scanwordgame.MiralorGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.billing.TestStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prices and purchases through InAppManager, GooglePlayManager and the billing stand-in. */
public class PurchaseTest extends AccountsTestBase {

	private static int hints() {
		return MainDataManager.getInstance().getUserData().getHints();
	}

	/** Opens the hints page of the shop and waits for the first buy button showing the text. */
	private static Button buyButton(MainMenuActivity menu, final String text) {
		menu.navigateToAppPage(MainMenuActivity.AppPage.PAGE_HINTS);
		final Button[] found = new Button[1];
		waitFor("buy button " + text, () -> {
			ListView list = (ListView) menu.findViewById(R.id.shop_list);
			// The list may not exist until the page is laid out; the null check keeps polling
			// instead of failing.
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				View button = list.getChildAt(i).findViewById(R.id.buyButton);
				// The last matching button wins; any match ends the wait.
				if (button != null && text.equals(((Button) button).getText().toString()))
					found[0] = (Button) button;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void unpaidStoreShowsNoPriceAndGrantsNothing() {
		MainMenuActivity menu = startMenu();
		// With no store installed no price loads, so the button keeps its own label and the click
		// grants nothing.
		Button buy = buyButton(menu, "купить");
		int before = hints();
		buy.performClick();
		// settle lets any request finish before the balance is compared, so a late grant would
		// still show.
		settle();
		assertEquals(before, hints());
	}

	@Test
	public void cancelledPurchaseGrantsNothing() {
		// The store answers every purchase with a user cancel.
		TestStore.install(BillingClient.BillingResponseCode.USER_CANCELED);
		MainMenuActivity menu = startMenu();
		Button buy = buyButton(menu, TestStore.PRICE);
		int before = hints();
		buy.performClick();
		waitFor("cancel reported", () -> logged("FirebaseAnalytics", "purchase_shop_canceled_"));
		settle();
		assertEquals(before, hints());
	}

	/** A pack bought while the server can't be reached is granted after the next login, once. */
	@Test
	public void receiptThatMissedTheServerGoesAgainAfterTheNextLogin() {
		TestStore.install(BillingClient.BillingResponseCode.OK);
		ActivityController<MainMenuActivity> menu = startLauncher();
		Button buy = buyButton(menu.get(), TestStore.PRICE);
		final int before = hints();
		ConnectivityManager manager = menu.get().getSystemService(ConnectivityManager.class);
		NetworkInfo network = manager.getActiveNetworkInfo();
		ShadowConnectivityManager connectivity = shadowOf(manager);
		buy.performClick();
		// The network is cut right after the click, so the receipt cannot reach the server and is
		// logged as not sent.
		connectivity.setActiveNetworkInfo(null);
		waitFor("receipt not sent", () -> logged("FirebaseAnalytics", "purchase_shop_not_sent_"));
		assertEquals(before, hints());

		connectivity.setActiveNetworkInfo(network);
		// Back online, returning from the background logs in again and sends the kept receipt.
		backgroundAndReturn(menu, null);
		waitFor("hints granted", () -> hints() > before);
		final int granted = hints();
		// A second return must not grant again: the balance stays and no receipt is left.
		backgroundAndReturn(menu, null);
		settle();
		assertEquals(granted, hints());
		assertTrue(MainDataManager.getInstance().getPurchasesData().getReceipts().isEmpty());
	}

	@Test
	public void miniShopPurchaseInTheGame() {
		TestStore.install(BillingClient.BillingResponseCode.OK);
		MainMenuActivity menu = startMenu();
		MiralorGameActivity game = openGame(menu, downloadIssue(menu, true).getId()).get();
		final int before = hints();
		game.getActionBar().getCustomView().findViewById(R.id.open_shop_button).performClick();
		// The lambda both finds and clicks the priced button; performClick's result ends the wait.
		waitFor("mini shop price", () -> {
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.miniShopList);
			for (int i = 0; i < list.getChildCount(); i++) {
				Button buy = (Button) list.getChildAt(i).findViewById(R.id.buyButton);
				if (buy != null && TestStore.PRICE.equals(buy.getText().toString()))
					return buy.performClick();
			}
			return false;
		});
		waitFor("hints granted", () -> hints() > before);
		assertTrue(logged("FirebaseAnalytics", "purchase_minishop_complete_"));
	}

	@Test
	public void hintsFromTheShopThenPremiumFromTheLockedScreen() {
		TestStore.install(BillingClient.BillingResponseCode.OK);
		MainMenuActivity menu = startMenu();
		final int before = hints();
		buyButton(menu, TestStore.PRICE).performClick();
		waitFor("hints granted", () -> hints() > before);
		assertTrue(logged("FirebaseAnalytics", "purchase_shop_complete_"));
		assertFalse(MainDataManager.getInstance().getUserData().isVip());

		// The screen reads its id and offer target from these extras; its price label must then
		// show the store price.
		Intent intent = new Intent(menu, LockedTaskActivity.class).putExtra(LockedTaskActivity.EXTRA_TASK_ID, 1)
				.putExtra(LockedTaskActivity.EXTRA_TASK_OFFER_TARGET, "ck1");
		LockedTaskActivity locked = Robolectric.buildActivity(LockedTaskActivity.class, intent).setup().get();
		assertEquals(TestStore.PRICE, ((TextView) locked.findViewById(R.id.priceCountLabel)).getText().toString());
		locked.findViewById(R.id.activatePremiumButton).performClick();
		// Premium arrives later than the click, and the hints bought before are kept.
		waitFor("premium granted", () -> MainDataManager.getInstance().getUserData().isVip());
		assertTrue(hints() > before);
	}
}
