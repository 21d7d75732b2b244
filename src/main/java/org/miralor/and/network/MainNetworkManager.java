package org.miralor.and.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telrolor.dispatcher.events.SimpleEvent;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.miralor.and.R;
import org.miralor.and.SmappsScanwords;
import org.miralor.and.datamanager.MainDataManager;
import org.miralor.and.datamanager.NewsDataManager.News;
import org.miralor.and.datamanager.OptionsData;
import org.miralor.and.datamanager.PurchasesData;
import org.miralor.and.datamanager.RatingDataManager.RatingInfo;
import org.miralor.and.datamanager.ShopDataManager.Shop;
import org.miralor.and.datamanager.SkanwordsDataManager;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListDirrectionType;
import org.miralor.and.datamanager.SkanwordsDataManager.TaskListType;
import org.miralor.and.datamanager.SkanwordsSetInfo;
import org.miralor.and.datamanager.UserUpdatesManager;
import org.miralor.and.etc.Utils;
import org.miralor.and.menu.AuthorisationAcceptActivity;
import org.miralor.and.menu.FirstAuthActivity;
import org.miralor.and.menu.MainMenuActivity;
import org.miralor.and.network.socialnetworks.SocialNetworkManager;
import org.miralor.and.network.socialnetworks.SocialNetworkManager.SocialNetwork;
import org.miralor.and.network.socialnetworks.SocialNetworkManager.SocialUser;

/**
 * Talks to the game's server: JSON over HTTP POST (see the README, section Protocol). Requests run
 * one after another on a background thread, their answers go to MainDataManager and
 * SkanwordsDataManager there, and completion blocks are called on the main thread.
 */
public class MainNetworkManager {
	public static final int FIRST_AUTH_REQUEST_CODE = 201;
	public static final int AUTHORISATION_ACCEPT_REQUEST_CODE = 202;
	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 20000;

	private static final String TAG = "SkanwordsNetwork";
	private static final String PREFERENCES_NAME = "NETWORK_PREFERENCES";
	private static final String USER_AUTH_KEY = "user_auth";
	private static final String UPDATE_ISSUES_LIST = "UPDATE_ISSUES_LIST";
	private static final Type NEWS_LIST_TYPE = new TypeToken<List<News>>() {}.getType();
	private static final Type SETS_LIST_TYPE = new TypeToken<List<SkanwordsSetInfo>>() {}.getType();

	private static MainNetworkManager instance;

	private final Gson mGson = new Gson();
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Object mLoginLock = new Object();

	private Context mContext;
	private String mServerUrl;
	private int mAppVersion;
	private volatile UserAuth mUserAuth;
	private volatile boolean mLoggedIn;
	private volatile String mLoginType = UserUpdatesManager.LoginType.LOGGIN_APP_START.getServerName();
	private volatile SocialUser mPendingSocialUser;
	private AlertDialog mNoConnectionDialog;

	public interface RequestCompletionBlock {
		void complete(boolean success);
	}

	private interface Request {
		boolean run() throws Exception;
	}

	public static synchronized MainNetworkManager getInstance() {
		if (instance == null) {
			instance = new MainNetworkManager();
			if (SmappsScanwords.getContext() != null)
				instance.onCreate(SmappsScanwords.getContext());
		}
		return instance;
	}

	public void onCreate(final Context context) {
		mContext = context.getApplicationContext();
		mServerUrl = context.getString(R.string.server_url);
		try {
			mAppVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final String stored = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(USER_AUTH_KEY, null);
		mUserAuth = stored != null ? mGson.fromJson(stored, UserAuth.class) : null;
		mLoggedIn = false;
	}

	public void clear(final Context context) {
		mExecutor.shutdown();
		synchronized (MainNetworkManager.class) {
			instance = null;
		}
	}

	/** A release build is one that is not debuggable. */
	public static boolean isRelese() {
		final Context context = getInstance().mContext;
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
	}

	/** The guest or signed-in user the server knows; null before the first login answer. */
	public UserAuth getUserAuth() {
		return mUserAuth;
	}

	public boolean isUserAuthorised() {
		return mUserAuth != null && mUserAuth.getSocialNetwork() != SocialNetwork.SOCIAL_NETWORK_NO;
	}

	/** True once the server has answered a login in this process. */
	public boolean userLoggedIn() {
		return mLoggedIn;
	}

	/** The guest number. */
	public String getUserName() {
		return mUserAuth != null ? mUserAuth.getUserName() : "";
	}

	public boolean hasNetworkConnection() {
		final ConnectivityManager manager = mContext == null ? null
				: (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// null only while MainDataManager is still reading its data: the default, any network
		final OptionsData options = MainDataManager.getInstance().getOptions();
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || options == null || !options.isOnlyWifi());
	}

	/** Like {@link #hasNetworkConnection()}; with an activity it also tells the user when there is none. */
	public boolean hasNetworkConnection(final Activity activity) {
		final boolean connected = hasNetworkConnection();
		if (!connected && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing() || (mNoConnectionDialog != null && mNoConnectionDialog.isShowing()))
						return;
					mNoConnectionDialog = new AlertDialog.Builder(activity, R.style.Theme_Scanword_style_dialog)
							.setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_message)
							.setPositiveButton(android.R.string.ok, null).show();
				}
			});
		}
		return connected;
	}

	/** Logs in with the login type of this start or return; called through UserUpdatesManager.loggedIn. */
	public void requestLogin(final UserUpdatesManager.LoginType loginType, final String notificationId) {
		mLoginType = loginType.getServerName();
		execute(null, null, new Request() {
			@Override
			public boolean run() {
				synchronized (mLoginLock) {
					return login(loginBody(loginType.getServerName(), notificationId)) != null;
				}
			}
		});
	}

	public void requestConfigExecWithCompleteBlock(final RequestCompletionBlock block) {
		execute(block, null, new Request() {
			@Override
			public boolean run() {
				final JsonObject answer = request("config", new JsonObject());
				if (answer == null)
					return false;
				final ConfigObject config = mGson.fromJson(answer.get("config"), ConfigObject.class);
				final DailyBonusObject dailyBonus = mGson.fromJson(answer.get("daily_bonus"), DailyBonusObject.class);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						MainDataManager.getInstance().configDataReceived(config);
						if (dailyBonus != null)
							MainDataManager.getInstance().dailyBonusObjectRecieved(dailyBonus);
					}
				});
				return true;
			}
		});
	}

	public void requestSyncExec() {
		requestSync(null);
	}

	/** Sends what UserUpdatesManager keeps; the user in the answer replaces the stored one. */
	public void requestSync(final RequestCompletionBlock block) {
		execute(block, null, new Request() {
			@Override
			public boolean run() {
				final UserUpdatesManager updates = UserUpdatesManager.getInstance();
				final UserUpdatesManager.SyncData data = updates.takeSyncData();
				final JsonObject answer = request("sync", mGson.toJsonTree(data).getAsJsonObject());
				if (answer == null)
					return false;
				updates.syncCompleted(data);
				userReceived(answer);
				return true;
			}
		});
	}

	public void requestInfo(final int mask, final RequestCompletionBlock block) {
		requestInfoWithCompleteBlock(mask, null, block);
	}

	/**
	 * @param mask 1 news, 2 shop, 4 rating
	 * @param activity null = no message on failure
	 */
	public void requestInfoWithCompleteBlock(final int mask, final Activity activity, final RequestCompletionBlock block) {
		execute(block, activity, new Request() {
			@Override
			public boolean run() {
				final JsonObject body = new JsonObject();
				body.addProperty("mask", mask);
				final JsonObject answer = request("info", body);
				if (answer == null)
					return false;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						final MainDataManager dataManager = MainDataManager.getInstance();
						if ((mask & 1) != 0 && answer.has("news"))
							dataManager.updateNewsData(mGson.<List<News>>fromJson(answer.get("news"), NEWS_LIST_TYPE), getString(answer, "news_hash"));
						if ((mask & 2) != 0 && answer.has("shop"))
							dataManager.updateShopData(mGson.fromJson(answer.get("shop"), Shop.class), getString(answer, "shop_hash"));
						if ((mask & 4) != 0 && answer.has("rating"))
							dataManager.updateRatingData(mGson.fromJson(answer.get("rating"), RatingInfo.class), getString(answer, "rating_hash"));
					}
				});
				return true;
			}
		});
	}

	/**
	 * @param activity null = no message on failure
	 */
	public void requestIssuesListExecWithCompleteBlock(final TaskListType listType, final TaskListDirrectionType direction,
			final RequestCompletionBlock block, final Activity activity) {
		execute(block, activity, new Request() {
			@Override
			public boolean run() {
				final SkanwordsDataManager skanwordsDataManager = MainDataManager.getInstance().getSkanwordsDataManager();
				final JsonObject body = new JsonObject();
				body.addProperty("list_type", listType.getServerName());
				body.addProperty("direction", direction.getServerName());
				body.addProperty("page", skanwordsDataManager.getCurrentPage(listType));
				final JsonObject answer = request("issues_list", body);
				if (answer == null)
					return false;
				final List<SkanwordsSetInfo> sets = mGson.fromJson(answer.get("sets"), SETS_LIST_TYPE);
				SkanwordsSetInfo tomorrow = null;
				long tomorrowSecondsLeft = 0;
				if (answer.get("tomorrow") instanceof JsonObject) {
					final JsonObject tomorrowJson = answer.getAsJsonObject("tomorrow");
					tomorrow = new SkanwordsSetInfo(tomorrowJson.get("id").getAsInt(), getString(tomorrowJson, "name"));
					tomorrowSecondsLeft = tomorrowJson.get("seconds_left").getAsLong();
				}
				final SkanwordsSetInfo tomorrowSet = tomorrow;
				final long secondsLeft = tomorrowSecondsLeft;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						skanwordsDataManager.issuesListReceived(listType, direction, sets, answer.get("page").getAsInt(),
								getBoolean(answer, "has_next"), getBoolean(answer, "has_previous"), tomorrowSet, secondsLeft);
					}
				});
				return true;
			}
		});
	}

	/**
	 * Blocking: asks the server for the sets' data on the calling thread.
	 *
	 * @param params per set "set_id" and "return"
	 * @return null when there is no connection or the request failed
	 */
	public SkanwordsSetDataObject miralorSetGet(final Activity activity, final List<Map<String, Integer>> params) {
		if (!hasNetworkConnection(activity))
			return null;
		final JsonObject body = new JsonObject();
		body.add("sets", mGson.toJsonTree(params));
		final JsonObject answer = request("set_get", body);
		if (answer == null) {
			showServerError(activity);
			return null;
		}
		return mGson.fromJson(answer, SkanwordsSetDataObject.class);
	}

	public void serverErrorLog(final String action, final String message) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!hasNetworkConnection())
					return;
				final JsonObject body = new JsonObject();
				body.addProperty("action", action);
				body.addProperty("message", message);
				post("error_log", body);
			}
		});
	}

	/**
	 * Sends a completed purchase's receipt kept in PurchasesData; the server grants it and answers
	 * the user, and the receipt is dropped. One that an earlier send has brought is not sent again.
	 */
	public void sendPurchase(final String productId, final String receipt, final RequestCompletionBlock block) {
		execute(block, null, new Request() {
			@Override
			public boolean run() {
				final PurchasesData purchases = MainDataManager.getInstance().getPurchasesData();
				if (!purchases.getReceipts().containsKey(receipt))
					return true;
				final JsonObject body = new JsonObject();
				body.addProperty("product_id", productId);
				body.addProperty("receipt", receipt);
				final JsonObject answer = request("purchase", body);
				if (answer == null)
					return false;
				purchases.removeReceipt(receipt);
				MainDataManager.getInstance().storePurchases();
				userReceived(answer);
				return true;
			}
		});
	}

	/** Takes the ready daily bonus; the answer brings the user and the next bonus. */
	public void requestDailyBonusTake(final boolean isDouble, final RequestCompletionBlock block) {
		execute(block, null, new Request() {
			@Override
			public boolean run() {
				final JsonObject body = new JsonObject();
				body.addProperty("double", isDouble);
				final JsonObject answer = request("daily_bonus_take", body);
				if (answer == null)
					return false;
				userReceived(answer);
				final DailyBonusObject dailyBonus = mGson.fromJson(answer.get("daily_bonus"), DailyBonusObject.class);
				if (dailyBonus != null)
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							MainDataManager.getInstance().dailyBonusObjectRecieved(dailyBonus);
						}
					});
				return true;
			}
		});
	}

	/**
	 * Signs in with the network (SOCIAL_NETWORK_NO signs out and goes back to the guest). When the
	 * account already has progress on the server, the player is asked on AuthorisationAcceptActivity.
	 *
	 * @param showErrors tell the player when the sign-in fails
	 */
	public void loginInSocialNetwork(final SocialNetwork network, final Activity activity, final boolean showErrors) {
		if (network == SocialNetwork.SOCIAL_NETWORK_NO) {
			SocialNetworkManager.getInstance().logout();
			mPendingSocialUser = null;
			execute(null, showErrors ? activity : null, new Request() {
				@Override
				public boolean run() {
					final JsonObject body = new JsonObject();
					body.addProperty("login_type", "logout");
					synchronized (mLoginLock) {
						return login(body) != null;
					}
				}
			});
			return;
		}
		SocialNetworkManager.getInstance().login(network, activity, new SocialNetworkManager.LoginCallback() {
			@Override
			public void complete(final SocialUser user) {
				if (user == null) {
					if (showErrors)
						showMessage(activity, R.string.social_login_error_message);
					return;
				}
				execute(null, showErrors ? activity : null, new Request() {
					@Override
					public boolean run() {
						synchronized (mLoginLock) {
							final JsonObject answer = login(socialBody(user, "social"));
							if (answer == null)
								return false;
							if (getBoolean(answer, "progress_exists")) {
								mPendingSocialUser = user;
								startAuthorisationAccept(activity, answer, user);
							}
							return true;
						}
					}
				});
			}
		});
	}

	/**
	 * The player's answer on AuthorisationAcceptActivity: accepting switches to the signed-in
	 * account with its progress, declining signs the network out again.
	 */
	public void acceptAuthorisation(final Activity activity, final boolean accept) {
		final SocialUser user = mPendingSocialUser != null ? mPendingSocialUser
				: SocialNetworkManager.getInstance().getCurrentUser();
		mPendingSocialUser = null;
		if (!accept) {
			SocialNetworkManager.getInstance().logout();
			return;
		}
		if (user == null)
			return;
		execute(null, activity, new Request() {
			@Override
			public boolean run() {
				final JsonObject body = socialBody(user, "accept");
				body.addProperty("accept", true);
				synchronized (mLoginLock) {
					return login(body) != null;
				}
			}
		});
	}

	/** The result of FirstAuthActivity (1 fb, 2 ok, 3 vk, 4 later), passed on by MainMenuActivity. */
	public void firstAuthResult(final Activity activity, final int resultCode) {
		final SocialNetwork[] networks = { SocialNetwork.SOCIAL_NETWORK_FB, SocialNetwork.SOCIAL_NETWORK_OK,
				SocialNetwork.SOCIAL_NETWORK_VK };
		if (resultCode >= 1 && resultCode <= networks.length)
			loginInSocialNetwork(networks[resultCode - 1], activity, true);
	}

	private JsonObject loginBody(final String loginType, final String notificationId) {
		final JsonObject body = new JsonObject();
		body.addProperty("login_type", loginType);
		if (notificationId != null)
			body.addProperty("notification_id", notificationId);
		final UserAuth auth = mUserAuth;
		if (isUserAuthorised()) {
			body.addProperty("social_network", auth.socialNetwork);
			body.addProperty("social_id", auth.socialId);
			body.addProperty("name", auth.fullName);
			body.addProperty("avatar_url", auth.avatarUrl);
		}
		return body;
	}

	private JsonObject socialBody(final SocialUser user, final String loginType) {
		final JsonObject body = new JsonObject();
		body.addProperty("login_type", loginType);
		body.addProperty("social_network", user.getSocialNetwork().getCode());
		body.addProperty("social_id", user.getId());
		body.addProperty("name", user.getFullName());
		body.addProperty("avatar_url", user.getAvatarUrl());
		return body;
	}

	/**
	 * Sends a login and takes its user and user_auth. Called under mLoginLock. The issue lists are
	 * asked again after the first login of the process and whenever the user changes, the rating
	 * after each sign-in and sign-out; receipts the server has not granted yet go again.
	 */
	private JsonObject login(final JsonObject body) {
		final JsonObject answer = post("login", body);
		if (!isOk(answer))
			return null;
		final UserAuth auth = mGson.fromJson(answer.get("user_auth"), UserAuth.class);
		final boolean userChanged = !mLoggedIn || auth == null || mUserAuth == null || !auth.userId.equals(mUserAuth.userId);
		if (auth != null) {
			mUserAuth = auth;
			mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.putString(USER_AUTH_KEY, mGson.toJson(auth)).commit();
		}
		mLoggedIn = true;
		userReceived(answer);
		if (userChanged)
			SmappsScanwords.getEventsDispatcher().dispatchEvent(new SimpleEvent(UPDATE_ISSUES_LIST));
		if (getString(body, "login_type").matches("social|logout|accept"))
			requestInfo(4, null);
		final PurchasesData purchases = MainDataManager.getInstance().getPurchasesData();
		if (purchases != null)
			for (Map.Entry<String, String> receipt : purchases.getReceipts().entrySet())
				sendPurchase(receipt.getValue(), receipt.getKey(), null);
		if (getBoolean(answer, "offer_auth"))
			offerFirstAuth();
		return answer;
	}

	private boolean ensureLogin() {
		synchronized (mLoginLock) {
			return mLoggedIn || login(loginBody(mLoginType, null)) != null;
		}
	}

	/**
	 * Logs in first when needed; a server that no longer knows the user gets one more login and
	 * the request again.
	 *
	 * @return the answer, or null on any failure
	 */
	private JsonObject request(final String action, final JsonObject body) {
		if (!hasNetworkConnection() || !ensureLogin())
			return null;
		JsonObject answer = post(action, body);
		if (answer != null && "unknown user".equals(getString(answer, "message"))) {
			synchronized (mLoginLock) {
				mLoggedIn = false;
			}
			if (!ensureLogin())
				return null;
			answer = post(action, body);
		}
		return isOk(answer) ? answer : null;
	}

	/**
	 * @return the parsed answer of any HTTP 200, or null when the server can't be reached
	 */
	private JsonObject post(final String action, final JsonObject body) {
		body.addProperty("device_id", Utils.getAndroidUniqueDeviceId());
		final UserAuth auth = mUserAuth;
		if (auth != null)
			body.addProperty("user_id", auth.userId);
		body.addProperty("app_version", mAppVersion);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mServerUrl + action).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			final OutputStream out = connection.getOutputStream();
			out.write(mGson.toJson(body).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, action + " answered " + connection.getResponseCode());
				return null;
			}
			final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				final JsonObject answer = JsonParser.parseReader(reader).getAsJsonObject();
				if (!isOk(answer))
					Log.w(TAG, action + " error: " + getString(answer, "message"));
				return answer;
			} finally {
				reader.close();
			}
		} catch (final Exception e) {
			Log.w(TAG, action + " failed: " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Hints used or won since the request was made are not in the server's count yet, so they are
	 * applied again to the user it answers, on the main thread where hints are used and won.
	 */
	private void userReceived(final JsonObject answer) {
		final UserObject user = mGson.fromJson(answer.get("user"), UserObject.class);
		if (user == null)
			return;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				user.setHints(user.getHints() + UserUpdatesManager.getInstance().getPendingHintsDelta());
				MainDataManager.getInstance().userDataReceived(user);
			}
		});
	}

	/**
	 * Runs the request on the network thread; its answer reaches the data managers on the main
	 * thread, where the screens' adapters read them, and the block is posted after it. Without a
	 * connection it fails at once (with a dialog when there is an activity); other failures show a
	 * message when there is an activity.
	 */
	private void execute(final RequestCompletionBlock block, final Activity activity, final Request request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				if (hasNetworkConnection(activity)) {
					try {
						success = request.run();
					} catch (final Exception e) {
						Log.w(TAG, "request failed", e);
					}
					if (!success)
						showServerError(activity);
				}
				if (block != null) {
					final boolean result = success;
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							block.complete(result);
						}
					});
				}
			}
		});
	}

	private void showServerError(final Activity activity) {
		showMessage(activity, R.string.server_error_message);
	}

	private void showMessage(final Activity activity, final int messageId) {
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing())
					Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void startAuthorisationAccept(final Activity activity, final JsonObject answer, final SocialUser user) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final Context context = activity != null ? activity : mContext;
				final Intent intent = new Intent(context, AuthorisationAcceptActivity.class);
				intent.putExtra("user_info", answer.toString());
				intent.putExtra("user_social", user);
				if (activity != null)
					activity.startActivityForResult(intent, AUTHORISATION_ACCEPT_REQUEST_CODE);
				else
					context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
	}

	/** Offers the sign-in; MainMenuActivity passes the result to {@link #firstAuthResult}. */
	private void offerFirstAuth() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				final Activity activity = MainMenuActivity.instance;
				if (activity != null && !activity.isFinishing())
					activity.startActivityForResult(new Intent(activity, FirstAuthActivity.class), FIRST_AUTH_REQUEST_CODE);
			}
		});
	}

	private static boolean isOk(final JsonObject answer) {
		return answer != null && "ok".equals(getString(answer, "status"));
	}

	private static String getString(final JsonObject object, final String key) {
		final JsonElement element = object.get(key);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static boolean getBoolean(final JsonObject object, final String key) {
		final JsonElement element = object.get(key);
		return element != null && !element.isJsonNull() && element.getAsBoolean();
	}

	/**
	 * The user as the server names it: a guest (no social network) or a signed-in account.
	 */
	public static class UserAuth implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("user_id")
		private String userId;
		@SerializedName("user_name")
		private String userName;
		@SerializedName("social_network")
		private String socialNetwork;
		@SerializedName("social_id")
		private String socialId;
		@SerializedName("full_name")
		private String fullName;
		@SerializedName("avatar_url")
		private String avatarUrl;

		public String getUserId() {
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public SocialNetwork getSocialNetwork() {
			return SocialNetwork.fromCode(socialNetwork);
		}

		public String getUserSocialId() {
			return socialId;
		}

		public String getFullName() {
			return fullName;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}
	}
}
