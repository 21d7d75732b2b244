/*
 * STAND-IN for the game's server (not the real server): a small HTTP server on 127.0.0.1:18080
 * (JDK com.sun.net.httpserver, JSON by Gson) speaking the protocol of the README, with
 * its data in stubs/server-data. It keeps the users it has seen in memory (guests by device id,
 * signed-in accounts by network and social id): hints, premium, scanword progress and score.
 * Start: `GameServer.ensureStarted()` (tests, once per JVM) or its main (README).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import stubs.server.Scanwords.Issue;
import stubs.server.Scanwords.Scanword;

public class GameServer {
	public static final int PORT = 18080;
	private static final DateTimeFormatter NAME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private static final Set<String> ACTIONS = new HashSet<String>(Arrays.asList("config", "issues_list", "set_get",
			"info", "sync", "purchase", "daily_bonus_take"));

	private static GameServer sServer;

	private final Scanwords mScanwords;
	private final JsonObject mConfig;
	private final JsonObject mShop;
	private final JsonArray mNews;
	private final long mSaleEnd;
	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final Map<String, User> mAccounts = new HashMap<String, User>();
	private final Map<String, User> mGuests = new HashMap<String, User>();
	private final Map<String, User> mDeviceUsers = new HashMap<String, User>();
	private final Map<Integer, byte[]> mZips = new HashMap<Integer, byte[]>();
	private final Set<Integer> mBrokenMedia = new HashSet<Integer>();
	private int mNextGuest = 1001;
	private int mNextAccount = 9001;

	private static class User {
		String id;
		String network = "";
		String socialId;
		String fullName;
		String avatarUrl;
		int hints;
		long vipUntil;
		int score;
		boolean friend;
		int appStarts;
		long bonusAt;
		final Map<Integer, JsonObject> masks = new LinkedHashMap<Integer, JsonObject>();
		final Set<Integer> unlocked = new HashSet<Integer>();
	}

	public static synchronized void ensureStarted() {
		if (sServer != null)
			return;
		try {
			final GameServer server = new GameServer(new File("stubs/server-data"));
			final HttpServer http = HttpServer.create();
			// Another JVM's stand-in (a parallel test run) holds the port: wait for it, up to 2 minutes.
			for (int attempt = 0;; attempt++) {
				try {
					http.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
					break;
				} catch (BindException e) {
					if (attempt == 240)
						throw e;
					Thread.sleep(500);
				}
			}
			http.createContext("/", server::handle);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			sServer = server;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
	}

	public static void main(final String[] args) {
		ensureStarted();
		System.out.println("Game server stand-in on http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
	}

	/** Test hook: the config's lock and inform builds. */
	public static void setVersions(final int lockBuild, final int informBuild) {
		ensureStarted();
		synchronized (sServer) {
			final JsonObject versions = sServer.mConfig.getAsJsonObject("config").getAsJsonObject("versions");
			versions.getAsJsonObject("lock").addProperty("build", lockBuild);
			versions.getAsJsonObject("inform").addProperty("build", informBuild);
		}
	}

	/** Test hook: while set, the set's media answers half of its zip. */
	public static void setBrokenMedia(final int setId, final boolean broken) {
		ensureStarted();
		synchronized (sServer) {
			if (broken)
				sServer.mBrokenMedia.add(setId);
			else
				sServer.mBrokenMedia.remove(setId);
		}
	}

	GameServer(final File dataDir) throws IOException {
		mScanwords = new Scanwords(dataDir);
		mConfig = read(new File(dataDir, "config.json")).getAsJsonObject();
		mShop = read(new File(dataDir, "shop.json")).getAsJsonObject();
		mNews = read(new File(dataDir, "news.json")).getAsJsonArray();
		mSaleEnd = now() + mShop.get("saleHours").getAsLong() * 3600;
		for (JsonElement element : read(new File(dataDir, "users.json")).getAsJsonObject().getAsJsonArray("accounts"))
			seedAccount(element.getAsJsonObject());
		for (Issue issue : mScanwords.issues)
			mZips.put(issue.id, mScanwords.zip(issue));
	}

	private static JsonElement read(final File file) throws IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private void seedAccount(final JsonObject data) {
		final User user = newUser(String.valueOf(mNextAccount++));
		user.network = data.get("network").getAsString();
		user.socialId = data.get("socialId").getAsString();
		user.fullName = data.get("name").getAsString();
		user.hints = data.has("hints") ? data.get("hints").getAsInt() : user.hints;
		user.score = data.has("score") ? data.get("score").getAsInt() : 0;
		user.friend = data.has("friend") && data.get("friend").getAsBoolean();
		if (data.has("vipDays"))
			user.vipUntil = now() + data.get("vipDays").getAsLong() * 86400;
		for (String kind : new String[] { "solved", "started" }) {
			if (!data.has(kind))
				continue;
			for (JsonElement id : data.getAsJsonArray(kind)) {
				final Issue issue = mScanwords.issueOf(id.getAsInt());
				for (Scanword s : issue.scanwords) {
					if (s.id != id.getAsInt())
						continue;
					final JsonObject mask = new JsonObject();
					mask.addProperty("scanword_id", s.id);
					mask.addProperty("set_id", issue.id);
					mask.addProperty("answers", kind.equals("solved") ? Scanwords.solvedAnswers(s) : Scanwords.startedAnswers(s));
					mask.addProperty("hints", " ".repeat(s.width * s.height));
					mask.addProperty("finished", kind.equals("solved"));
					user.masks.put(s.id, mask);
				}
			}
		}
		mAccounts.put(user.network + ":" + user.socialId, user);
	}

	private User newUser(final String id) {
		final User user = new User();
		user.id = id;
		user.hints = mConfig.get("startHints").getAsInt();
		user.bonusAt = now();
		mUsers.put(id, user);
		return user;
	}

	private User guest(final String deviceId) {
		User guest = mGuests.get(deviceId);
		if (guest == null) {
			guest = newUser(String.valueOf(mNextGuest++));
			mGuests.put(deviceId, guest);
		}
		return guest;
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try {
			final String path = exchange.getRequestURI().getPath();
			if (path.matches("/media/\\d+\\.zip")) {
				byte[] zip;
				synchronized (this) {
					final int setId = Integer.parseInt(path.substring(7, path.length() - 4));
					zip = mZips.get(setId);
					if (zip != null && mBrokenMedia.contains(setId))
						zip = Arrays.copyOf(zip, zip.length / 2);
				}
				send(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip, "application/zip");
				return;
			}
			JsonObject answer;
			try {
				final JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
				final String host = exchange.getRequestHeaders().getFirst("Host");
				synchronized (this) {
					answer = answer(path.substring(1), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(),
							host != null ? host : "127.0.0.1:" + PORT);
				}
			} catch (RuntimeException e) {
				answer = error(String.valueOf(e));
			}
			send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		} finally {
			exchange.close();
		}
	}

	private static void send(final HttpExchange exchange, final int code, final byte[] bytes, final String type)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject ok() {
		final JsonObject answer = new JsonObject();
		answer.addProperty("status", "ok");
		return answer;
	}

	private static JsonObject error(final String message) {
		final JsonObject answer = new JsonObject();
		answer.addProperty("status", "error");
		answer.addProperty("message", message);
		return answer;
	}

	private static String string(final JsonObject body, final String key) {
		final JsonElement value = body.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static boolean flag(final JsonObject body, final String key) {
		final JsonElement value = body.get(key);
		return value != null && !value.isJsonNull() && value.getAsBoolean();
	}

	private JsonObject answer(final String action, final JsonObject body, final String host) {
		final String deviceId = string(body, "device_id");
		if (action.equals("login"))
			return login(body, deviceId);
		if (action.equals("error_log")) {
			System.err.println("[server stand-in] app error " + string(body, "action") + ": " + string(body, "message"));
			return ok();
		}
		if (!ACTIONS.contains(action))
			return error("unknown action " + action);
		final String userId = string(body, "user_id");
		User user = userId != null ? mUsers.get(userId) : mDeviceUsers.get(deviceId);
		if (user == null && userId == null)
			user = guest(deviceId);
		if (user == null)
			return error("unknown user");
		switch (action) {
		case "config":
			final JsonObject config = mConfig.getAsJsonObject("config").deepCopy();
			config.addProperty("shopHash", Scanwords.md5(mShop.get("shop").toString()));
			config.addProperty("newsHash", Scanwords.md5(mNews.toString()));
			final JsonObject answer = ok();
			answer.add("config", config);
			answer.add("daily_bonus", dailyBonus(user));
			return answer;
		case "issues_list":
			return issuesList(body, user);
		case "set_get":
			return setGet(body, user, host);
		case "info":
			return info(body.get("mask").getAsInt(), user);
		case "purchase":
			final JsonObject grant = mShop.getAsJsonObject("grants").getAsJsonObject(string(body, "product_id"));
			if (grant == null)
				return error("unknown product");
			if (grant.has("hints"))
				user.hints += grant.get("hints").getAsInt();
			if (grant.has("vipDays"))
				user.vipUntil = Math.max(now(), user.vipUntil) + grant.get("vipDays").getAsLong() * 86400;
			return withUser(ok(), user);
		case "daily_bonus_take":
			if (user.bonusAt > now())
				return error("not ready");
			final JsonObject bonus = mConfig.getAsJsonObject("dailyBonus");
			user.hints += bonus.get("win").getAsInt() * (flag(body, "double") ? 2 : 1);
			user.bonusAt = now() + bonus.get("periodHours").getAsLong() * 3600;
			final JsonObject taken = withUser(ok(), user);
			taken.add("daily_bonus", dailyBonus(user));
			return taken;
		case "sync":
			return sync(body, user);
		default:
			return error("unknown action " + action);
		}
	}

	private JsonObject withUser(final JsonObject answer, final User user) {
		final long vipLeft = Math.max(0, user.vipUntil - now());
		final JsonObject json = new JsonObject();
		json.addProperty("hints", user.hints);
		json.addProperty("vip", vipLeft > 0);
		json.addProperty("vipSecondsLeft", vipLeft);
		json.addProperty("adsOff", vipLeft > 0);
		json.addProperty("showHintsVideoOffer", mConfig.get("showHintsVideoOffer").getAsBoolean());
		answer.add("user", json);
		return answer;
	}

	private JsonObject dailyBonus(final User user) {
		final JsonObject data = mConfig.getAsJsonObject("dailyBonus");
		final JsonObject bonus = new JsonObject();
		bonus.addProperty("time", user.bonusAt);
		bonus.addProperty("timeLeft", Math.max(0, user.bonusAt - now()));
		bonus.add("variants", data.get("variants"));
		bonus.add("win", data.get("win"));
		bonus.add("notification", data.get("notification"));
		return bonus;
	}

	private JsonObject login(final JsonObject body, final String deviceId) {
		final String userId = string(body, "user_id");
		final String network = string(body, "social_network");
		User current = userId != null ? mUsers.get(userId) : null;
		if (current == null)
			current = mDeviceUsers.containsKey(deviceId) ? mDeviceUsers.get(deviceId) : guest(deviceId);
		User user;
		User existing = null;
		if (network == null || network.isEmpty()) {
			user = guest(deviceId);
		} else {
			final String key = network + ":" + string(body, "social_id");
			user = mAccounts.get(key);
			if (user == null) {
				if (current.network.isEmpty()) {
					user = current;
					mGuests.values().remove(current);
				} else {
					user = newUser(String.valueOf(mNextAccount++));
				}
				user.network = network;
				user.socialId = string(body, "social_id");
				mAccounts.put(key, user);
			} else if (user != current && !flag(body, "accept") && hasProgress(user)) {
				existing = user;
				user = current;
			}
			if (existing == null) {
				user.fullName = string(body, "name");
				user.avatarUrl = string(body, "avatar_url");
			}
		}
		mDeviceUsers.put(deviceId, user);
		final JsonObject answer = withUser(ok(), user);
		final JsonObject auth = new JsonObject();
		auth.addProperty("user_id", user.id);
		auth.addProperty("user_name", user.id);
		auth.addProperty("social_network", user.network);
		auth.addProperty("social_id", user.socialId);
		auth.addProperty("full_name", user.fullName);
		auth.addProperty("avatar_url", user.avatarUrl);
		answer.add("user_auth", auth);
		if (existing != null) {
			final JsonObject info = new JsonObject();
			info.addProperty("cross_amount_solved", count(existing, true));
			info.addProperty("cross_amount_started", count(existing, false));
			info.addProperty("cross_user_score", existing.score);
			info.addProperty("hints", existing.hints);
			info.addProperty("vip", existing.vipUntil > now() ? 1 : 0);
			answer.addProperty("progress_exists", true);
			answer.add("user_info", info);
		}
		if (user.network.isEmpty() && "app_start".equals(string(body, "login_type")) && ++user.appStarts == 3)
			answer.addProperty("offer_auth", true);
		return answer;
	}

	private static boolean hasProgress(final User user) {
		return !user.masks.isEmpty() || user.score > 0 || user.vipUntil > now();
	}

	/** Solved scanwords, or started ones not solved. */
	private static int count(final User user, final boolean solved) {
		int count = 0;
		for (JsonObject mask : user.masks.values())
			if (solved ? mask.get("finished").getAsBoolean() : isStarted(mask))
				count++;
		return count;
	}

	private static boolean isStarted(final JsonObject mask) {
		return !mask.get("finished").getAsBoolean() && !string(mask, "answers").trim().isEmpty();
	}

	private JsonObject issuesList(final JsonObject body, final User user) {
		final String listType = string(body, "list_type");
		final List<Issue> listed = new ArrayList<Issue>();
		JsonObject tomorrow = null;
		for (Issue issue : mScanwords.issues) {
			if (issue.day == 1) {
				tomorrow = new JsonObject();
				tomorrow.addProperty("id", issue.id);
				tomorrow.addProperty("name", LocalDate.now().plusDays(1).format(NAME_FORMAT));
				tomorrow.addProperty("seconds_left", LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - now());
			}
			if (issue.day > 0)
				continue;
			final int[] progress = progress(issue, user);
			if (listType.equals("new") || (listType.equals("started") && progress[1] > 0)
					|| (listType.equals("solved") && progress[0] > 0))
				listed.add(issue);
		}
		Collections.sort(listed, Comparator.comparingInt((Issue issue) -> -issue.day));
		final int pageSize = mConfig.get("pageSize").getAsInt();
		final int last = Math.max(0, (listed.size() - 1) / pageSize);
		final int page = body.has("page") ? body.get("page").getAsInt() : 0;
		final String direction = string(body, "direction");
		int shown = direction.equals("top") ? 0 : direction.equals("next") ? page + 1 : direction.equals("previous") ? page - 1 : page;
		shown = Math.max(0, Math.min(last, shown));
		final JsonArray sets = new JsonArray();
		for (Issue issue : listed.subList(Math.min(listed.size(), shown * pageSize), Math.min(listed.size(), (shown + 1) * pageSize)))
			sets.add(setInfo(issue, user));
		final JsonObject answer = ok();
		answer.add("sets", sets);
		answer.addProperty("page", shown);
		answer.addProperty("has_next", shown < last);
		answer.addProperty("has_previous", shown > 0);
		answer.add("tomorrow", tomorrow);
		return answer;
	}

	/** {solved, started} scanwords of the issue for the user. */
	private static int[] progress(final Issue issue, final User user) {
		final int[] progress = new int[2];
		for (Scanword s : issue.scanwords) {
			final JsonObject mask = user.masks.get(s.id);
			if (mask != null && mask.get("finished").getAsBoolean())
				progress[0]++;
			else if (mask != null && isStarted(mask))
				progress[1]++;
		}
		return progress;
	}

	private JsonObject setInfo(final Issue issue, final User user) {
		final int[] progress = progress(issue, user);
		boolean free = true;
		for (Scanword s : issue.scanwords)
			free &= s.free;
		final JsonObject info = new JsonObject();
		info.addProperty("id", issue.id);
		info.addProperty("name", LocalDate.now().plusDays(issue.day).format(NAME_FORMAT));
		info.addProperty("date", LocalDate.now().plusDays(issue.day).toString());
		info.addProperty("count", issue.scanwords.size());
		info.addProperty("solved", progress[0]);
		info.addProperty("started", progress[1]);
		info.addProperty("free", free);
		return info;
	}

	private JsonObject setGet(final JsonObject body, final User user, final String host) {
		final JsonArray sets = new JsonArray();
		for (JsonElement request : body.getAsJsonArray("sets")) {
			final int setId = request.getAsJsonObject().get("set_id").getAsInt();
			final Issue issue = mScanwords.issue(setId);
			if (issue == null || issue.day > 0)
				return error("unknown set " + setId);
			final JsonArray scanwords = new JsonArray();
			for (Scanword s : issue.scanwords) {
				final JsonObject miralor = Scanwords.miralor(s, issue.id,
						s.free || user.vipUntil > now() || user.unlocked.contains(s.id));
				final JsonObject mask = user.masks.get(s.id);
				if (mask != null) {
					miralor.add("answers", mask.get("answers"));
					miralor.add("hints", mask.get("hints"));
					miralor.add("finished", mask.get("finished"));
				}
				scanwords.add(miralor);
			}
			final JsonObject set = new JsonObject();
			set.addProperty("id", issue.id);
			set.addProperty("name", LocalDate.now().plusDays(issue.day).format(NAME_FORMAT));
			set.addProperty("media_url", "http://" + host + "/media/" + issue.id + ".zip");
			set.add("scanwords", scanwords);
			sets.add(set);
		}
		final JsonObject answer = ok();
		answer.add("sets", sets);
		return answer;
	}

	private JsonObject info(final int mask, final User user) {
		final JsonObject answer = ok();
		if ((mask & 1) != 0) {
			final JsonArray news = new JsonArray();
			for (JsonElement element : mNews) {
				final JsonObject item = element.getAsJsonObject().deepCopy();
				item.addProperty("date", LocalDate.now().plusDays(item.remove("day").getAsInt()).format(NAME_FORMAT));
				news.add(item);
			}
			answer.add("news", news);
			answer.addProperty("news_hash", Scanwords.md5(mNews.toString()));
		}
		if ((mask & 2) != 0) {
			final JsonObject shop = mShop.getAsJsonObject("shop").deepCopy();
			shop.addProperty("saleTimeLeft", Math.max(0, mSaleEnd - now()));
			answer.add("shop", shop);
			answer.addProperty("shop_hash", Scanwords.md5(mShop.get("shop").toString()));
		}
		if ((mask & 4) != 0) {
			final List<User> common = new ArrayList<User>();
			final List<User> friends = new ArrayList<User>();
			for (User other : mUsers.values()) {
				if (other.score > 0 || other == user)
					common.add(other);
				if (other == user || (other.friend && !user.network.isEmpty()))
					friends.add(other);
			}
			final JsonObject total = new JsonObject();
			total.add("common", rating(common));
			total.add("friends", rating(friends));
			final JsonObject rating = new JsonObject();
			rating.add("totalRatings", total);
			answer.add("rating", rating);
			answer.addProperty("rating_hash", Scanwords.md5(rating.toString()));
		}
		return answer;
	}

	private static JsonArray rating(final List<User> users) {
		Collections.sort(users, Comparator.comparingInt((User user) -> -user.score));
		final JsonArray rating = new JsonArray();
		for (int i = 0; i < users.size(); i++) {
			final User user = users.get(i);
			final JsonObject socialUser = new JsonObject();
			socialUser.addProperty("userId", user.network.isEmpty() ? "guest-" + user.id : user.socialId);
			socialUser.addProperty("userName", user.fullName != null ? user.fullName : "Гость " + user.id);
			socialUser.addProperty("userPhoto", user.avatarUrl != null ? user.avatarUrl : "");
			final JsonObject item = new JsonObject();
			item.addProperty("userPlace", i + 1);
			item.addProperty("userScore", String.valueOf(user.score));
			item.add("socialUser", socialUser);
			rating.add(item);
		}
		return rating;
	}

	private JsonObject sync(final JsonObject body, final User user) {
		if (body.has("hints_used"))
			user.hints -= body.get("hints_used").getAsInt();
		for (JsonElement element : array(body, "offers_used")) {
			final String target = string(element.getAsJsonObject(), "target");
			if (target != null && target.startsWith("ck"))
				user.unlocked.add(Integer.parseInt(target.substring(2)));
			else if (target != null && target.startsWith("hc"))
				user.hints++;
		}
		for (JsonElement element : array(body, "bonuses")) {
			final JsonObject bonus = element.getAsJsonObject();
			if (!flag(bonus, "daily"))
				user.hints += flag(bonus, "double") && flag(bonus, "has_offer") ? 2 : 1;
		}
		user.hints = Math.max(0, user.hints);
		for (JsonElement element : array(body, "masks")) {
			final JsonObject mask = element.getAsJsonObject();
			final int id = mask.get("scanword_id").getAsInt();
			final JsonObject before = user.masks.get(id);
			if (flag(mask, "finished") && (before == null || !flag(before, "finished")))
				for (Scanwords.Scanword scanword : mScanwords.issueOf(id).scanwords)
					if (scanword.id == id)
						user.score += scanword.questions.size();
			if (!mask.has("answers") || mask.get("answers").isJsonNull())
				mask.addProperty("answers", "");
			mask.addProperty("finished", flag(mask, "finished"));
			user.masks.put(id, mask);
		}
		return withUser(ok(), user);
	}

	private static JsonArray array(final JsonObject body, final String key) {
		final JsonElement value = body.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
	}
}
