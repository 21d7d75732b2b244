/*
 * Signs the player in through SocialSignIn for a network chosen from the SocialNetwork enum and
 * keeps the resulting account in one shared instance. login turns the network into its protocol
 * code, signs out first when an account from another network is held, and hands the new account,
 * or null, to the callback before returning. SOCIAL_NETWORK_NO has the empty code and doubles as
 * the "no network" answer of fromCode.
 */
package org.miralor.and.network.socialnetworks;

import android.app.Activity;
import android.util.Log;

import java.io.Serializable;

import stubs.social.SocialSignIn;

/**
 * Signs the player in to FB, OK or VK (through the sign-in stand-in, see stubs/java/stubs/social)
 * and keeps the signed-in account.
 */
public class SocialNetworkManager {

	public enum SocialNetwork {
		SOCIAL_NETWORK_FB("fb"), SOCIAL_NETWORK_OK("ok"), SOCIAL_NETWORK_VK("vk"), SOCIAL_NETWORK_NO("");

		private final String mCode;

		SocialNetwork(String code) {
			mCode = code;
		}

		/**
		 * The network's name in the game server's protocol; "" for none.
		 */
		public String getCode() {
			return mCode;
		}

		/**
		 * SOCIAL_NETWORK_NO is skipped inside the loop, so it is only reached as the fallback:
		 * null, "" or an unmatched code such as "xx" all give SOCIAL_NETWORK_NO.
		 */
		public static SocialNetwork fromCode(String code) {
			for (SocialNetwork network : values()) {
				if (network != SOCIAL_NETWORK_NO && network.mCode.equals(code)) {
					return network;
				}
			}
			return SOCIAL_NETWORK_NO;
		}
	}

	public static class SocialUser implements Serializable {
		private static final long serialVersionUID = 1L;

		private final SocialNetwork mSocialNetwork;
		private final String mId;
		private final String mFirstName;
		private final String mSecondName;
		private final String mAvatarUrl;

		public SocialUser(SocialNetwork socialNetwork, String id, String firstName, String secondName, String avatarUrl) {
			mSocialNetwork = socialNetwork;
			mId = id;
			mFirstName = firstName;
			mSecondName = secondName;
			mAvatarUrl = avatarUrl;
		}

		public SocialNetwork getSocialNetwork() {
			return mSocialNetwork;
		}

		public String getId() {
			return mId;
		}

		public String getFirstName() {
			return mFirstName;
		}

		public String getSecondName() {
			return mSecondName;
		}

		/**
		 * trim removes the joining space when one part is empty, so "Ann" and "" give "Ann" rather
		 * than "Ann ".
		 */
		public String getFullName() {
			return (mFirstName + " " + mSecondName).trim();
		}

		public String getAvatarUrl() {
			return mAvatarUrl;
		}
	}

	public interface LoginCallback {
		/**
		 * @param user the signed-in account, null when signing in failed
		 */
		void complete(SocialUser user);
	}

	private static SocialNetworkManager instance;

	private SocialUser mCurrentUser;

	/**
	 * Synchronized lazy creation gives every caller the same object, so mCurrentUser is shared
	 * across the whole app.
	 */
	public static synchronized SocialNetworkManager getInstance() {
		if (instance == null) {
			instance = new SocialNetworkManager();
		}
		return instance;
	}

	/**
	 * The callback runs on the calling thread before this returns. SOCIAL_NETWORK_NO signs out.
	 */
	public void login(SocialNetwork network, Activity activity, LoginCallback callback) {
		if (network == SocialNetwork.SOCIAL_NETWORK_NO) {
			logout();
			callback.complete(null);
			return;
		}
		// Only an account from a different network is signed out here; when signing in again on
		// the same network fails, the earlier account stays held in mCurrentUser.
		if (mCurrentUser != null && mCurrentUser.getSocialNetwork() != network) {
			logout();
		}
		SocialSignIn.Account account = SocialSignIn.signIn(network.getCode());
		if (account == null) {
			Log.v("SkanwordsSocial", "login failed " + network);
			callback.complete(null);
			return;
		}
		mCurrentUser = new SocialUser(network, account.id, account.firstName, account.lastName, account.avatarUrl);
		callback.complete(mCurrentUser);
	}

	public void logout() {
		SocialSignIn.signOut();
		mCurrentUser = null;
	}

	public SocialUser getCurrentUser() {
		return mCurrentUser;
	}
}
