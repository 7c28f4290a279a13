/*
 * Stand-in for the Friend Finder server (everything under /ffapp/ on port 18080): a small working
 * replacement built on the JDK's HTTPS server and the shared API models. State lives in memory;
 * prices, telco prefixes, features and time slots come from stubs/server/server.properties.
 * Two extra paths play the phone network for the harness: /ffapp/test/sms/{msisdn} (the SMS sent
 * to a number) and /ffapp/test/push/{msisdn} (the push messages waiting for it, drained).
 * Its XMPP part (XmppBackend) makes each user's XMPP account and sends to available users by chat.
 */
package com.pelbeza.ff.server;

import com.pelbeza.app.android.ff.util.ValidationUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.pelbeza.ff.api.common.ActionType;
import com.pelbeza.ff.api.common.ArCalendar;
import com.pelbeza.ff.api.common.ArType;
import com.pelbeza.ff.api.common.Constants;
import com.pelbeza.ff.api.common.ErrorCode;
import com.pelbeza.ff.api.common.PermissionType;
import com.pelbeza.ff.api.common.SubActionType;
import com.pelbeza.ff.api.common.TimeSlot;
import com.pelbeza.ff.api.model.ArInfo;
import com.pelbeza.ff.api.model.ArTimeSlot;
import com.pelbeza.ff.api.model.BlockInfo;
import com.pelbeza.ff.api.model.BlockResult;
import com.pelbeza.ff.api.model.BlockedFriend;
import com.pelbeza.ff.api.model.ChargingRequest;
import com.pelbeza.ff.api.model.ChargingResponse;
import com.pelbeza.ff.api.model.ContactMapping;
import com.pelbeza.ff.api.model.ErrorReport;
import com.pelbeza.ff.api.model.FBHistory;
import com.pelbeza.ff.api.model.HideInfo;
import com.pelbeza.ff.api.model.Loc;
import com.pelbeza.ff.api.model.LocReqStatus;
import com.pelbeza.ff.api.model.LocRequest;
import com.pelbeza.ff.api.model.LocResult;
import com.pelbeza.ff.api.model.Friend;
import com.pelbeza.ff.api.model.MsisdnAuthCounter;
import com.pelbeza.ff.api.model.Notification;
import com.pelbeza.ff.api.model.OkFriend;
import com.pelbeza.ff.api.model.Permission;
import com.pelbeza.ff.api.model.Result;
import com.pelbeza.ff.api.model.SmsMT;
import com.pelbeza.ff.api.model.TelcoFeature;
import com.pelbeza.ff.api.model.User;
import com.pelbeza.ff.api.util.BlockedFriendsPoolUtil;
import com.pelbeza.ff.api.util.CryptoUtil;
import com.pelbeza.ff.api.util.LocationUtil;
import com.pelbeza.ff.api.util.PassPhraseUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FriendFinderServer {

	public static final int PORT = 18080;
	private static final String API = "/ffapp/api/";
	private static final String TEST = "/ffapp/test/";

	private static FriendFinderServer running;

	public final Properties settings = new Properties();
	/** Users by msisdn; each is stored as the app sent it, password encrypted. */
	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	/** Auth token issued to each msisdn. */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Set<String> verified = ConcurrentHashMap.newKeySet();
	private final Map<String, MsisdnAuthCounter> counters = new ConcurrentHashMap<String, MsisdnAuthCounter>();
	private final Map<String, List<SmsMT>> sms = new ConcurrentHashMap<String, List<SmsMT>>();
	private final Map<String, LinkedList<String>> pushes = new ConcurrentHashMap<String, LinkedList<String>>();
	/** Every notification, newest last. */
	final List<Notification> notifications = new ArrayList<Notification>();
	/** grants.get(b) holds every a that may see b's location. */
	final Map<String, Set<String>> grants = new ConcurrentHashMap<String, Set<String>>();
	/** Asks pending, as "a>b": a asked to see b. */
	final Set<String> pending = ConcurrentHashMap.newKeySet();
	/** Lookups waiting for a fix, as "a>b": a asked for b's location. */
	final Set<String> lookups = ConcurrentHashMap.newKeySet();
	/** Each user's best fix. */
	public final Map<String, Loc> bestFixes = new HashMap<String, Loc>();
	/** The last location result each requester got of each friend, as "a>b". */
	final Map<String, LocResult> lastResults = new ConcurrentHashMap<String, LocResult>();
	/** Users who hide their location. */
	public final Set<String> hidden = ConcurrentHashMap.newKeySet();
	public final List<LocResult> findMeHistory = new java.util.concurrent.CopyOnWriteArrayList<LocResult>();
	public final List<ErrorReport> errorReports = new java.util.concurrent.CopyOnWriteArrayList<ErrorReport>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	public final List<FBHistory> shares = new java.util.concurrent.CopyOnWriteArrayList<FBHistory>();
	public final Map<String, ArInfo> autoReports = new ConcurrentHashMap<String, ArInfo>();
	/** blocks.get(b) holds every a that b blocked. */
	final Map<String, Set<String>> blocks = new ConcurrentHashMap<String, Set<String>>();
	private final AtomicInteger ids = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
			.create();

	private HttpServer http;
	public XmppBackend xmpp;

	/** Starts the server on 127.0.0.1:18080 once per JVM and answers the running one after. */
	public static synchronized FriendFinderServer start() throws IOException {
		if (running == null) {
			FriendFinderServer server = new FriendFinderServer();
			InputStream in = new FileInputStream("stubs/server/server.properties");
			server.settings.load(in);
			in.close();
			server.xmpp = new XmppBackend(server.settings);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(server.tls()));
			server.http = https;
			server.http.createContext("/ffapp/", server::handle);
			server.http.setExecutor(Executors.newCachedThreadPool());
			server.http.start();
			running = server;
		}
		return running;
	}

	/** The TLS context of the key and certificate the build makes (tls.keystore). */
	private SSLContext tls() throws IOException {
		try (InputStream in = new FileInputStream(settings.getProperty("tls.keystore"))) {
			char[] password = settings.getProperty("tls.password").toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Friend Finder server stand-in on 127.0.0.1:" + PORT);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/ffapp/image/")) {
				image(ex, path.substring("/ffapp/image/".length()));
			} else if (path.startsWith(TEST)) {
				handleTest(ex, path.substring(TEST.length()).split("/"));
			} else if (path.startsWith(API)) {
				handleApi(ex, path.substring(API.length()).split("/"));
			} else {
				send(ex, 404, "");
			}
		} catch (Unauthorized e) {
			send(ex, 401, "");
		} catch (ArrayIndexOutOfBoundsException e) {
			send(ex, 400, "");
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void handleTest(HttpExchange ex, String[] s) throws IOException {
		if (s[0].equals("sms")) {
			json(ex, sms.getOrDefault(s[1], new ArrayList<SmsMT>()));
		} else if (s[0].equals("push")) {
			List<String> waiting = new ArrayList<String>();
			LinkedList<String> queue = pushes.get(s[1]);
			if (queue != null) {
				synchronized (queue) {
					waiting.addAll(queue);
					queue.clear();
				}
			}
			json(ex, waiting);
		} else {
			send(ex, 404, "");
		}
	}

	private void handleApi(HttpExchange ex, String[] s) throws IOException {
		String route = s[0] + "/" + (s.length > 1 ? s[1] : "");
		switch (route) {
		case "telco/getfeature":
			json(ex, telcoFeature(s[4]));
			break;
		case "user/find":
			userFind(ex, s[4], s[5]);
			break;
		case "user/imsi":
			imsiCheck(ex, s[5], s[6]);
			break;
		case "user/sou":
			saveUser(ex, gson.fromJson(body(ex), User.class));
			break;
		case "user/me":
			userMe(ex, s[4], s[5]);
			break;
		case "msisdnauth/req":
			msisdnAuthRequest(ex, form(ex));
			break;
		case "msisdnauth/verify":
			msisdnAuthVerify(ex, form(ex));
			break;
		case "notification/getcount":
			auth(ex, s[4]);
			send(ex, 200, String.valueOf(unread(s[4])));
			break;
		case "notification/getinfo":
			notificationInfo(ex, s);
			break;
		case "notification/remove":
			notificationRemove(ex, form(ex));
			break;
		case "contact/mapping":
			contactMapping(ex, gson.fromJson(body(ex), ContactMapping.class));
			break;
		case "permit/":
			permit(ex, gson.fromJson(body(ex), Permission.class));
			break;
		case "friend/find":
			auth(ex, s[4]);
			json(ex, friends(s[4]));
			break;
		case "loc/sou":
			saveLocation(ex, gson.fromJson(body(ex), Loc.class));
			break;
		case "loc/findfren":
			findFriend(ex, gson.fromJson(body(ex), LocRequest.class));
			break;
		case "loc/req":
			locationRequestStatus(ex, s[5], s[6]);
			break;
		case "loc/findme":
			LocResult findMe = gson.fromJson(body(ex), LocResult.class);
			auth(ex, findMe.getSourceMsisdn());
			findMeHistory.add(findMe);
			json(ex, result(ErrorCode.SUCCESS));
			break;
		case "loc/hof":
			HideInfo hide = gson.fromJson(body(ex), HideInfo.class);
			auth(ex, hide.getMsisdn());
			if (hide.getIsHidden() == Constants.INT_TRUE) {
				hidden.add(hide.getMsisdn());
			} else {
				hidden.remove(hide.getMsisdn());
			}
			json(ex, result(ErrorCode.SUCCESS));
			break;
		case "friend/ok":
			auth(ex, s[4]);
			json(ex, okFriends(s[4]));
			break;
		case "friend/block":
			auth(ex, s[4]);
			List<BlockedFriend> blocked = new ArrayList<BlockedFriend>();
			for (String msisdn : blocks.getOrDefault(s[4], Set.of())) {
				BlockedFriend friend = new BlockedFriend();
				friend.setUser(publicUser(msisdn));
				blocked.add(friend);
			}
			json(ex, blocked);
			break;
		case "permit/boub":
			block(ex, gson.fromJson(body(ex), BlockInfo.class));
			break;
		case "image/upload":
			uploadImage(ex, s[4]);
			break;
		case "fb/shareloc":
			FBHistory share = gson.fromJson(body(ex), FBHistory.class);
			auth(ex, share.getSourceMsisdn());
			shares.add(share);
			json(ex, result(ErrorCode.SUCCESS));
			break;
		case "ar/timeslot":
			auth(ex, s[5]);
			json(ex, new ArTimeSlot[] { timeSlot("ar.auto"), timeSlot("ar.manual") });
			break;
		case "ar/get":
			auth(ex, s[4]);
			json(ex, autoReport(s[4], s[5]));
			break;
		case "ar/set":
			ArInfo info = gson.fromJson(body(ex), ArInfo.class);
			auth(ex, info.getSourceMsisdn());
			if (grantsOf(info.getTargetMsisdn()).contains(info.getSourceMsisdn())) {
				autoReports.put(info.getSourceMsisdn() + ">" + info.getTargetMsisdn(), info);
				json(ex, result(ErrorCode.SUCCESS));
			} else {
				json(ex, result(ErrorCode.NO_PERMISSION));
			}
			break;
		case "report/error":
			ErrorReport report = gson.fromJson(body(ex), ErrorReport.class);
			auth(ex, report.getSourceMsisdn());
			errorReports.add(report);
			json(ex, result(ErrorCode.SUCCESS));
			break;
		default:
			send(ex, 404, "");
		}
	}

	/* ---------------- telco ---------------- */

	/** The telco of a number by the longest matching prefix of the settings, or null. */
	String telcoOf(String msisdn) {
		String best = null;
		int bestLength = 0;
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith("telco.")) {
				for (String prefix : settings.getProperty(key).split(",")) {
					if (msisdn.startsWith(prefix) && prefix.length() > bestLength) {
						best = key.substring("telco.".length());
						bestLength = prefix.length();
					}
				}
			}
		}
		return best;
	}

	private TelcoFeature telcoFeature(String msisdn) {
		TelcoFeature feature = new TelcoFeature();
		String telco = telcoOf(msisdn);
		if (telco == null) {
			feature.setErrorMsg(ErrorCode.GET_TELCO_FAILED.getCode());
			return feature;
		}
		feature.setTelco(telco);
		for (String pair : settings.getProperty("feature." + telco, "").split(",")) {
			if (pair.contains(":")) {
				String[] kv = pair.split(":");
				feature.getFeatureMap().put(kv[0], Integer.valueOf(kv[1]));
			}
		}
		return feature;
	}

	/* ---------------- verification and users ---------------- */

	private void msisdnAuthRequest(HttpExchange ex, Map<String, String> form) throws IOException {
		String msisdn = form.get("msisdn");
		MsisdnAuthCounter counter = counters.computeIfAbsent(msisdn, m -> {
			MsisdnAuthCounter c = new MsisdnAuthCounter();
			c.setMsisdn(m);
			return c;
		});
		synchronized (counter) {
			if (counter.getTotalRequest() >= Integer.parseInt(settings.getProperty("msisdnauth.max"))) {
				send(ex, 200, "ERROR=" + ErrorCode.EXCEED_MAX_MSISDN_AUTH_CODE_REQ_ERROR.getCode());
				return;
			}
			counter.setTotalRequest(counter.getTotalRequest() + 1);
			counter.setUpdateTime(new Date());
		}
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(msisdn, code);
		String shortCode = settings.getProperty("shortcode");
		SmsMT mt = new SmsMT();
		mt.setId(ids.incrementAndGet());
		mt.setServiceId(1);
		mt.setShortCode(shortCode);
		mt.setTargetMsisdn(msisdn);
		mt.setTargetTelco(form.get("telco"));
		mt.setMessage("Friend Finder VERIFICATION-CODE [" + code + "]");
		mt.setCreateTime(new Date());
		sms.computeIfAbsent(msisdn, m -> new ArrayList<SmsMT>()).add(mt);
		send(ex, 200, "shortcode=" + shortCode);
	}

	private void msisdnAuthVerify(HttpExchange ex, Map<String, String> form) throws IOException {
		String msisdn = form.get("msisdn");
		String code = codes.get(msisdn);
		if (code != null && code.equals(form.get("verificationCode"))) {
			codes.remove(msisdn);
			verified.add(msisdn);
			json(ex, result(ErrorCode.SUCCESS));
		} else {
			json(ex, result(ErrorCode.MSISDN_AUTH_FAILED));
		}
	}

	private void userFind(HttpExchange ex, String msisdn, String simSerial) throws IOException {
		User user = users.get(msisdn);
		if (user != null && simSerial.equals(user.getSsno())) {
			json(ex, user);
		} else {
			send(ex, 400, "");
		}
	}

	private void imsiCheck(HttpExchange ex, String msisdn, String subscriberId) throws IOException {
		User user = users.get(msisdn);
		boolean same = user != null && user.getImsi() != null && user.getImsi().equals(subscriberId);
		json(ex, result(same ? ErrorCode.SUCCESS : ErrorCode.USER_NOT_FOUND));
	}

	/**
	 * Saves the user: a first save needs a verified code; a save without a token needs a verified
	 * code or the stored SIM. The answer carries the token, a new one when none came.
	 */
	private void saveUser(HttpExchange ex, User incoming) throws IOException {
		String msisdn = incoming.getMsisdn();
		boolean hasToken = auth(ex, msisdn);
		User stored = users.get(msisdn);
		if (!hasToken && !verified.contains(msisdn)
				&& (stored == null || !(eq(stored.getSsno(), incoming.getSsno()) || eq(stored.getImsi(), incoming.getImsi())))) {
			json(ex, result(ErrorCode.MSISDN_AUTH_FAILED));
			return;
		}
		verified.remove(msisdn);
		User user = incoming;
		if (stored != null) {
			// the fields the app sent replace the stored ones; -1 marks a field it left unset
			JsonObject merged = gson.toJsonTree(stored).getAsJsonObject();
			for (Map.Entry<String, JsonElement> field : gson.toJsonTree(incoming).getAsJsonObject().entrySet()) {
				if (!(field.getValue().isJsonPrimitive() && field.getValue().getAsJsonPrimitive().isNumber()
						&& field.getValue().getAsInt() == -1)) {
					merged.add(field.getKey(), field.getValue());
				}
			}
			user = gson.fromJson(merged, User.class);
		} else {
			user.setCreateTime(new Date());
			user.setStatus(Constants.STATUS_ACTIVE);
		}
		user.setUpdateTime(new Date());
		users.put(msisdn, user);
		xmpp.saved(msisdn, CryptoUtil.decrypt(user.getPwd()));
		if (!hasToken) {
			tokens.put(msisdn, PassPhraseUtil.getNext(32));
		}
		Result result = result(ErrorCode.SUCCESS);
		result.setAuthToken(tokens.get(msisdn));
		json(ex, result);
	}

	private void userMe(HttpExchange ex, String msisdn, String simSerial) throws IOException {
		auth(ex, msisdn);
		User user = users.get(msisdn);
		if (user == null || !simSerial.equals(user.getSsno())) {
			send(ex, 400, "");
			return;
		}
		User me = gson.fromJson(gson.toJson(user), User.class);
		me.setOkListCount(grants.getOrDefault(msisdn, Set.of()).size());
		me.setBlockListCount(blocks.getOrDefault(msisdn, Set.of()).size());
		me.setIsShowLocation(hidden.contains(msisdn) ? Constants.INT_FALSE : Constants.INT_TRUE);
		json(ex, me);
	}

	/* ---------------- friends and permissions ---------------- */

	Set<String> grantsOf(String msisdn) {
		return grants.computeIfAbsent(msisdn, m -> ConcurrentHashMap.newKeySet());
	}

	/** A user as others see it: no password, SIM or push ids. */
	User publicUser(String msisdn) {
		User stored = users.get(msisdn);
		User user = new User();
		user.setMsisdn(msisdn);
		if (stored != null) {
			user.setNick(stored.getNick());
			user.setFirstName(stored.getFirstName());
			user.setLastName(stored.getLastName());
			user.setPersonalizedMsg(stored.getPersonalizedMsg());
			user.setImageUrl(stored.getImageUrl());
			user.setTelco(stored.getTelco());
		}
		return user;
	}

	/** Every user whose location the msisdn may see. */
	List<Friend> friends(String msisdn) {
		List<Friend> friends = new ArrayList<Friend>();
		for (Map.Entry<String, Set<String>> grant : grants.entrySet()) {
			if (grant.getValue().contains(msisdn)) {
				Friend friend = new Friend();
				friend.setUser(publicUser(grant.getKey()));
				if (!refused(grant.getKey(), msisdn)) {
					friend.setLocResult(lastResults.get(msisdn + ">" + grant.getKey()));
				}
				friends.add(friend);
			}
		}
		return friends;
	}

	/** The users related to the source: status 1 friends, 2 pending asks. */
	private void contactMapping(HttpExchange ex, ContactMapping mapping) throws IOException {
		String source = mapping.getSourceMsisdn();
		auth(ex, source);
		List<User> related = new ArrayList<User>();
		for (Friend friend : friends(source)) {
			friend.getUser().setStatus(Constants.STATUS_ACTIVE);
			related.add(friend.getUser());
		}
		for (String ask : pending) {
			if (ask.startsWith(source + ">")) {
				User user = publicUser(ask.substring(source.length() + 1));
				user.setStatus(Constants.STATUS_PENDING);
				related.add(user);
			}
		}
		json(ex, related);
	}

	private void permit(HttpExchange ex, Permission permission) throws IOException {
		String a = permission.getSourceMsisdn();
		String b = permission.getTargetMsisdn();
		auth(ex, a);
		ErrorCode code = ErrorCode.SUCCESS;
		switch (PermissionType.getCode(permission.getPermissionType())) {
		case ADD: // a asks to see b
			if (telcoOf(b) == null) {
				code = ErrorCode.INVALID_TARGET_TELCO;
			} else if (grantsOf(b).contains(a) || !pending.add(a + ">" + b)) {
				code = ErrorCode.MULTIPLE_PERMISSION_REQ_ERROR;
			} else {
				notify(a, b, ActionType.PERMISSION, SubActionType.REQUEST.getCode(), "Permission Request",
						ValidationUtil.NICK_MARK + " asks for permission to see your location.");
			}
			break;
		case OK: // a grants b's ask
			if (!pending.remove(b + ">" + a)) {
				code = ErrorCode.GRANT_PERMISSION_FAILED;
			} else {
				grantsOf(a).add(b);
				removeNotification(a, permission.getNotificationId());
				notify(a, b, ActionType.PERMISSION, SubActionType.ACCEPTED.getCode(), "Permission Accepted",
						ValidationUtil.NICK_MARK + " granted you permission to see the location.");
			}
			break;
		case DEL_REQ: // a no longer follows b
			code = removed(grantsOf(b).remove(a), a, b, " removed you from the friends list.");
			break;
		case DEL_OK: // a takes back b's permission
			code = removed(grantsOf(a).remove(b), a, b, " removed your permission to see the location.");
			break;
		case DEL_PENDING: // a cancels the ask to see b
			code = removed(pending.remove(a + ">" + b), a, b, " cancelled the permission request.");
			break;
		default:
			code = ErrorCode.ADD_OR_REMOVE_PERMISSION_REQ_FAILED;
		}
		json(ex, result(code));
	}

	private ErrorCode removed(boolean done, String a, String b, String text) {
		if (!done) {
			return ErrorCode.REMOVE_PERMISSION_FAILED;
		}
		notify(a, b, ActionType.PERMISSION, SubActionType.REMOVED.getCode(), "Permission Removed", ValidationUtil.NICK_MARK + text);
		return ErrorCode.SUCCESS;
	}

	/** The users the msisdn granted, the blocked ones marked as OkFriend marks them. */
	private List<OkFriend> okFriends(String msisdn) {
		String thread = Thread.currentThread().getName();
		BlockedFriendsPoolUtil.getPool().put(thread, new ArrayList<String>(blocks.getOrDefault(msisdn, Set.of())));
		try {
			List<OkFriend> ok = new ArrayList<OkFriend>();
			for (String viewer : grantsOf(msisdn)) {
				OkFriend friend = new OkFriend();
				friend.setUser(publicUser(viewer));
				ok.add(friend);
			}
			return ok;
		} finally {
			BlockedFriendsPoolUtil.getPool().remove(thread);
		}
	}

	private void block(HttpExchange ex, BlockInfo info) throws IOException {
		auth(ex, info.getSourceMsisdn());
		Set<String> blocked = blocks.computeIfAbsent(info.getSourceMsisdn(), m -> ConcurrentHashMap.newKeySet());
		if (info.getIsBlocked() == Constants.INT_TRUE) {
			blocked.addAll(info.getTargetMsisdnList());
		} else {
			blocked.removeAll(info.getTargetMsisdnList());
		}
		BlockResult result = new BlockResult();
		result.setResultCode(ErrorCode.SUCCESS.getCode());
		json(ex, result);
	}

	/* ---------------- images ---------------- */

	private void uploadImage(HttpExchange ex, String msisdn) throws IOException {
		auth(ex, msisdn);
		User user = users.get(msisdn);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(bytes);
		if (user == null || bytes.size() == 0) {
			send(ex, 400, "");
			return;
		}
		String name = msisdn + "-" + ids.incrementAndGet() + ".jpg";
		images.put(name, bytes.toByteArray());
		user.setImageUrl("https://ff.example:" + PORT + "/ffapp/image/" + name);
		json(ex, user);
	}

	private void image(HttpExchange ex, String name) throws IOException {
		byte[] image = images.get(name);
		if (image == null && name.equals(Constants.DISPLAY_PIC_DEFAULT)) {
			// the default picture: a plain grey square
			java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = picture.createGraphics();
			g.setColor(java.awt.Color.GRAY);
			g.fillRect(0, 0, 48, 48);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(picture, "jpg", out);
			image = out.toByteArray();
			images.put(name, image);
		}
		if (image == null) {
			send(ex, 404, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(200, image.length);
		ex.getResponseBody().write(image);
		ex.getResponseBody().close();
	}

	/* ---------------- auto report ---------------- */

	private ArTimeSlot timeSlot(String prefix) {
		ArTimeSlot slot = new ArTimeSlot();
		slot.setList(List.of(settings.getProperty(prefix + ".slots").split(",")));
		slot.setDay(List.of(settings.getProperty(prefix + ".days").split(",")));
		return slot;
	}

	/** The saved setting, or the auto schedule, off, when none is saved. */
	private ArInfo autoReport(String source, String target) {
		ArInfo info = autoReports.get(source + ">" + target);
		if (info == null) {
			info = new ArInfo();
			info.setServiceId(1);
			info.setChannelId(7);
			info.setSourceMsisdn(source);
			info.setTargetMsisdn(target);
			info.setType(ArType.AUTO_SCHEDULE.getCode());
			info.setIsOn(Constants.INT_FALSE);
			ArTimeSlot auto = timeSlot("ar.auto");
			TreeSet<TimeSlot> times = new TreeSet<TimeSlot>();
			for (String slot : auto.getList()) {
				times.add(TimeSlot.getEnum(slot));
			}
			info.setTimes(times);
			TreeSet<ArCalendar> days = new TreeSet<ArCalendar>();
			for (String day : auto.getDay()) {
				days.add(ArCalendar.getEnum(Integer.parseInt(day)));
			}
			info.setDeliveryDays(days);
		}
		Map<String, String> promo = new HashMap<String, String>();
		promo.put(String.valueOf(ArType.AUTO_SCHEDULE.getCode()), "The auto schedule sends you the location at set times.");
		promo.put(String.valueOf(ArType.MANUAL_SCHEDULE.getCode()), "Choose your own days and times.");
		info.setPromoInfo(promo);
		return info;
	}

	/* ---------------- locations ---------------- */

	/** Whether b keeps its location from a: b hides, or b blocked a. */
	boolean refused(String b, String a) {
		return hidden.contains(b) || blocks.getOrDefault(b, Set.of()).contains(a);
	}

	/** Keeps the user's best fix and answers every pending lookup of the user with it. */
	private void saveLocation(HttpExchange ex, Loc loc) throws IOException {
		String msisdn = loc.getMsisdn();
		auth(ex, msisdn);
		if (loc.getTracedTime() == -1L) {
			loc.setTracedTime(System.currentTimeMillis());
		}
		ErrorCode code = ErrorCode.SUCCESS;
		synchronized (bestFixes) {
			if (LocationUtil.isBetterLocation(loc, bestFixes.get(msisdn))) {
				bestFixes.put(msisdn, loc);
			} else {
				code = ErrorCode.NEW_LOC_WORSE_THAN_CURRENT_BEST_LOC;
			}
		}
		for (String lookup : new ArrayList<String>(lookups)) {
			if (lookup.endsWith(">" + msisdn) && lookups.remove(lookup)) {
				deliver(lookup.substring(0, lookup.indexOf('>')), msisdn);
			}
		}
		json(ex, result(code));
	}

	/** Sends requester the location result of target: refused, unpaid, or the best fix once charged. */
	private void deliver(String requester, String target) {
		LocResult result = new LocResult();
		result.setRefId(String.valueOf(ids.incrementAndGet()));
		result.setServiceId(1);
		result.setChannelId(7);
		result.setSourceMsisdn(requester);
		result.setSourceTelco(telcoOf(requester));
		result.setTargetMsisdn(target);
		result.setTargetTelco(telcoOf(target));
		result.setPriceTag(priceTag());
		Loc fix = bestFixes.get(target);
		if (refused(target, requester)) {
			result.setResultCode(ErrorCode.BLOCKED_BY_A_PARTY.getCode());
			result.setErrorMsg(ValidationUtil.NICK_MARK + " does not share the location with you.");
		} else if (fix == null) {
			result.setResultCode(ErrorCode.GET_LOC_FAILED.getCode());
			result.setErrorMsg("The location of " + ValidationUtil.NICK_MARK + " is not known.");
		} else {
			ChargingResponse charge = Billing.charge(new ChargingRequest(result.getRefId(), 1, 7, requester,
					telcoOf(requester), Short.parseShort(settings.getProperty("price.location"))));
			result.setExtResultCode(charge.getResultCode());
			result.setResultCode(charge.getResultCode());
			if (charge.getIsInsfcBal() == 1) {
				result.setErrorMsg("Insufficient balance to find " + ValidationUtil.NICK_MARK + ".");
			} else {
				result.setProvider(fix.getProvider());
				result.setLatitude(fix.getLatitude());
				result.setLongitude(fix.getLongitude());
				result.setAccuracy(fix.getAccuracy());
				result.setAddress(LocationUtil.getAddress(fix));
				result.setTracedTime(fix.getTracedTime());
				lastResults.put(requester + ">" + target, result);
			}
		}
		notify(target, requester, ActionType.LOCATION, SubActionType.RESULT.getCode(), "Location Result", gson.toJson(result));
	}

	private String priceTag() {
		return String.format("RM%.2f", Integer.parseInt(settings.getProperty("price.location")) / 100.0);
	}

	/** The source asks for the target's location: needs the target's grant. */
	private void findFriend(HttpExchange ex, LocRequest request) throws IOException {
		String source = request.getSourceMsisdn();
		String target = request.getTargetMsisdn();
		auth(ex, source);
		if (!grantsOf(target).contains(source)) {
			json(ex, result(ErrorCode.NO_PERMISSION));
			return;
		}
		if (refused(target, source)) {
			deliver(source, target);
		} else {
			lookups.add(source + ">" + target);
			notify(source, target, ActionType.LOCATION, SubActionType.LOC_REQ.getCode(), "Location Request",
					ValidationUtil.NICK_MARK + " is looking for you.");
		}
		json(ex, result(ErrorCode.SUCCESS));
	}

	private void locationRequestStatus(HttpExchange ex, String source, String target) throws IOException {
		auth(ex, source);
		if (!grantsOf(target).contains(source)) {
			send(ex, 400, "");
			return;
		}
		boolean pending = lookups.contains(source + ">" + target);
		short price = Short.parseShort(settings.getProperty("price.location"));
		json(ex, new LocReqStatus(1, 7, source, target, pending ? 1 : 0, pending ? 1 : 0, price,
				"Finding " + target + " costs " + priceTag() + " a lookup."));
	}

	/* ---------------- notifications ---------------- */

	/**
	 * All notifications of the msisdn newest first, marked read once answered; or, with source,
	 * target, action and sub action, the newest such notification (empty when none).
	 */
	private void notificationInfo(HttpExchange ex, String[] s) throws IOException {
		List<Notification> found = new ArrayList<Notification>();
		if (s.length == 5) {
			auth(ex, s[4]);
			synchronized (notifications) {
				for (Notification n : notifications) {
					if (n.getTargetMsisdn().equals(s[4])) {
						found.add(0, gson.fromJson(gson.toJson(n), Notification.class));
						n.setStatus(Constants.NOTICE_READ);
					}
				}
			}
			json(ex, found);
			return;
		}
		auth(ex, s[5]);
		Notification newest = null;
		synchronized (notifications) {
			for (Notification n : notifications) {
				if (n.getSourceMsisdn().equals(s[4]) && n.getTargetMsisdn().equals(s[5])
						&& n.getAction() == Integer.parseInt(s[6]) && n.getSubAction() == Integer.parseInt(s[7])) {
					newest = n;
				}
			}
		}
		if (newest == null) {
			send(ex, 200, "");
		} else {
			json(ex, newest);
		}
	}

	private void removeNotification(String target, int id) {
		synchronized (notifications) {
			notifications.removeIf(n -> n.getTargetMsisdn().equals(target) && (id == -1 || n.getNotificationId() == id));
		}
	}

	private void notificationRemove(HttpExchange ex, Map<String, String> form) throws IOException {
		String target = form.get("targetMsisdn");
		auth(ex, target);
		removeNotification(target, Integer.parseInt(form.get("notificationId")));
		json(ex, result(ErrorCode.SUCCESS));
	}

	/**
	 * Stores a notification for its target and sends it by XMPP when the target is available,
	 * else queues it as a push.
	 */
	Notification notify(String source, String target, ActionType action, int subAction, String title, String message) {
		Notification n = new Notification();
		n.setNotificationId(ids.incrementAndGet());
		n.setServiceId(1);
		n.setChannelId(7);
		n.setSourceMsisdn(source);
		n.setTargetMsisdn(target);
		n.setAction(action.getCode());
		n.setSubAction(subAction);
		n.setTitle(title);
		n.setMessage(message);
		n.setStatus(Constants.NOTICE_UNREAD);
		n.setCreateTime(new Date());
		synchronized (notifications) {
			notifications.add(n);
		}
		// the app reads pushes with a plain Gson, which takes no epoch dates: the push leaves the time out
		Notification push = gson.fromJson(gson.toJson(n), Notification.class);
		push.setCreateTime(null);
		String body = gson.toJson(push);
		if (!xmpp.send(target, body)) {
			LinkedList<String> queue = pushes.computeIfAbsent(target, t -> new LinkedList<String>());
			synchronized (queue) {
				queue.add(body);
			}
		}
		return n;
	}

	private int unread(String msisdn) {
		int count = 0;
		synchronized (notifications) {
			for (Notification n : notifications) {
				if (n.getTargetMsisdn().equals(msisdn) && n.getStatus() == Constants.NOTICE_UNREAD) {
					count++;
				}
			}
		}
		return count;
	}

	/* ---------------- plumbing ---------------- */

	private static class Unauthorized extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * A request that carries an authToken must carry the one issued to the msisdn.
	 * @return whether the request carried a token
	 */
	boolean auth(HttpExchange ex, String msisdn) {
		String token = ex.getRequestHeaders().getFirst("authToken");
		if (token == null || token.isEmpty() || token.equals("null")) {
			return false;
		}
		if (!token.equals(tokens.get(msisdn))) {
			throw new Unauthorized();
		}
		return true;
	}

	private static boolean eq(String a, String b) {
		return a != null && a.equals(b);
	}

	static Result result(ErrorCode code) {
		Result result = new Result();
		result.setResultCode(code.getCode());
		return result;
	}

	String body(HttpExchange ex) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body(ex).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	void json(HttpExchange ex, Object value) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		send(ex, 200, gson.toJson(value));
	}

	void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type")) {
			ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
