/*
 * Signs in through the left panel's social buttons and out through its exit icon, and walks the
 * accept screen for an account that already has progress. The first test loops over two networks
 * held in parallel arrays, waiting each time for the authorised state, the network and the shown
 * name, then for the sign-out. The second clicks the same button twice, declining then accepting,
 * and hands the screen's result back to the menu itself.
 */
package org.miralor.and.accounts;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.miralor.and.R;
import org.miralor.and.menu.AuthorisationAcceptActivity;
import org.miralor.and.menu.LeftPanel;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.MainNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager.SocialNetwork;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in and out from the left panel; an account with progress asks first. */
public class SignInTest extends AccountsTestBase {

	private static MainNetworkManager net() {
		return MainNetworkManager.getInstance();
	}

	@Test
	public void signInWithFacebookAndVkontakteThenSignOut() {
		MainMenuActivity menu = startMenu();
		final LeftPanel panel = (LeftPanel) menu.findViewById(R.id.left_panel);
		int[] buttons = { R.id.authFBButton, R.id.authVKButton };
		final SocialNetwork[] networks = { SocialNetwork.SOCIAL_NETWORK_FB, SocialNetwork.SOCIAL_NETWORK_VK };
		final String[] names = { "Иван Иванов", "Пётр Сидоров" };
		// buttons, networks and names are parallel arrays; n copies i because the lambda needs an
		// effectively final value.
		for (int i = 0; i < buttons.length; i++) {
			final int n = i;
			panel.findViewById(buttons[i]).performClick();
			waitFor("signed in", () -> net().isUserAuthorised() && net().getUserAuth().getSocialNetwork() == networks[n]
					&& names[n].equals(((TextView) panel.findViewById(R.id.userNameLabel)).getText().toString()));
			assertEquals(View.VISIBLE, panel.findViewById(R.id.userPanel).getVisibility());
			// The social manager and the network manager must agree on the network.
			assertEquals(networks[i], SocialNetworkManager.getInstance().getCurrentUser().getSocialNetwork());

			panel.findViewById(R.id.exitIcon).performClick();
			waitFor("signed out", () -> !net().isUserAuthorised()
					&& panel.findViewById(R.id.authorisePanel).getVisibility() == View.VISIBLE);
			// Signing out also clears the social manager's current user.
			assertNull(SocialNetworkManager.getInstance().getCurrentUser());
		}
	}

	@Test
	public void accountWithProgressIsDeclinedThenAccepted() {
		final MainMenuActivity menu = startMenu();
		View panel = menu.findViewById(R.id.left_panel);
		for (boolean accept : new boolean[] { false, true }) {
			panel.findViewById(R.id.authOKButton).performClick();
			// peek waits for the started intent without taking it; getNextStartedActivity then
			// takes it.
			waitFor("accept screen", () -> shadowOf(menu).peekNextStartedActivity() != null);
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(AuthorisationAcceptActivity.class.getName(), intent.getComponent().getClassName());
			AuthorisationAcceptActivity screen = Robolectric.buildActivity(AuthorisationAcceptActivity.class, intent).setup().get();
			String label = ((TextView) screen.findViewById(R.id.userNameLabel)).getText().toString();
			assertTrue(label, label.startsWith("Ольга Петрова"));
			assertEquals(6, ((ListView) screen.findViewById(R.id.statsListView)).getAdapter().getCount());

			screen.findViewById(accept ? R.id.acceptAuthButton : R.id.cancelAuthButton).performClick();
			assertTrue(screen.isFinishing());
			// -1 and 0 are the platform's RESULT_OK and RESULT_CANCELED.
			assertEquals(accept ? -1 : 0, shadowOf(screen).getResultCode());
			// The result is passed to the menu here as the system would return it.
			shadowOf(menu).receiveResult(intent, shadowOf(screen).getResultCode(), null);
			if (!accept) {
				// settle lets the decline take effect before the checks.
				settle();
				assertFalse(net().isUserAuthorised());
				assertNull("the declined network is signed out", SocialNetworkManager.getInstance().getCurrentUser());
				assertEquals(View.VISIBLE, panel.findViewById(R.id.authorisePanel).getVisibility());
			}
		}
		// After accepting, the session belongs to the new account, matched by its social id.
		waitFor("account taken", () -> net().isUserAuthorised() && "ok-2002".equals(net().getUserAuth().getUserSocialId()));
	}
}
