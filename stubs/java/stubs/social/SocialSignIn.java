// STAND-IN for the FB / OK / VK sign-in SDKs, not the real library: written for this project from its callers.
package stubs.social;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * STAND-IN for the FB, OK and VK sign-in SDKs (not served here). Signing in to a network returns
 * the account set for it in stubs/social-account.properties (read from the working directory, the
 * repository root). It keeps no session: SocialNetworkManager keeps who is signed in.
 */
public final class SocialSignIn {

	public static final String ACCOUNTS_FILE = "stubs/social-account.properties";

	public static final class Account {
		public final String id;
		public final String firstName;
		public final String lastName;
		public final String avatarUrl;

		Account(String id, String firstName, String lastName, String avatarUrl) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.avatarUrl = avatarUrl;
		}
	}

	private SocialSignIn() {
	}

	/**
	 * @param network "fb", "ok" or "vk"
	 * @return the account, or null when the file has none for the network (sign-in failed)
	 */
	public static synchronized Account signIn(String network) {
		Properties accounts = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(ACCOUNTS_FILE), StandardCharsets.UTF_8)) {
			accounts.load(reader);
		} catch (IOException e) {
			return null;
		}
		String id = accounts.getProperty(network + ".id", "").trim();
		if (id.isEmpty()) {
			return null;
		}
		String avatarUrl = accounts.getProperty(network + ".avatar_url", "").trim();
		return new Account(id, accounts.getProperty(network + ".first_name", "").trim(),
				accounts.getProperty(network + ".last_name", "").trim(), avatarUrl.isEmpty() ? null : avatarUrl);
	}

	/** The SDKs' sign-out: the stand-in has no session to end. */
	public static void signOut() {
	}
}
