/*
 * Stand-in for the app's backend server, which can't be had. A small working replacement on the
 * JDK's HTTP server: accounts and sessions, online config, the IP lookup, the update check and the
 * cloud-view requests by reqType, with state in memory seeded from data.json (catalogue only).
 * Wire format: GET/POST /cv?cvId=&itemId=&reqType=…&sid=, form fields for a submit; reply
 * {"code":0,"msg":"","data":{…}}; code 2 means "log in first". Every scalar goes out as a string.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {
	public static final int OK = 0, FAIL = 1, NEED_LOGIN = 2, TOO_OLD = 3;
	static final String CLIENT_PWD = "LOGIN_BY_CLIENT";
	static final int PAGE_SIZE = 10;

	/** A refusal that goes back as {"code":code,"msg":msg}. */
	public static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static class User {
		public int id;
		/** Login password as the app encodes it (LOGIN_BY_CLIENT for a device's account not set up). */
		public String username = "", loginpwd = CLIENT_PWD, refcode, refby = "", deviceId = "";
		public String phoneno = "", email = "", qq = "", alipay = "";
		public int roletype = 2, score, scoresum, exscoresum, rescoresum, userexp;
		public int signingdays, signalldays;
		public String lastSignDay = "", lastmsgtime = "", created = now();
		/** Free plays used, by game ID. */
		public final Map<String, Integer> ticketsUsed = new HashMap<String, Integer>();
	}

	public static class UserTask {
		public int id, step;
		public User user;
		public Map<String, String> task;
		public boolean done;
	}

	static class Session {
		User user;
		final Map<String, Integer> cursors = new HashMap<String, Integer>();
	}

	final Gson gson = new Gson();
	public final JsonObject catalogue;
	final File dir;
	HttpServer server;
	public final List<User> users = new ArrayList<User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	/** Exchanges of every user, newest last: 用户, 兑换项目, 兑换日期, userId, 积分. */
	public final List<Map<String, String>> exchanges = new ArrayList<Map<String, String>>();
	public final List<String> feedback = new ArrayList<String>();
	public final List<UserTask> userTasks = new ArrayList<UserTask>();
	/** Points credited: userId, 标题, 积分, 日期. */
	public final List<Map<String, String>> scores = new ArrayList<Map<String, String>>();
	/** Messages: ID, userId, 标题, 内容, 创建日期. */
	public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	/** Winner notices: ID, gameId, 游戏名称, 用户, 获奖项目. */
	public final List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
	/** Jackpot of each game, by game ID, from the catalogue's 奖池积分 on. */
	public final Map<String, Integer> jackpots = new HashMap<String, Integer>();
	public java.util.Random random = new java.util.Random();
	/** Points paid to each merchant, by 商家编码. */
	public final Map<String, Integer> merchantScores = new HashMap<String, Integer>();
	/** Flow-less tasks done (taskId:userId, with the day for repeatable ones). */
	final Map<String, String> tasksDone = new HashMap<String, String>();

	public Backend(File dataJson) throws IOException {
		dir = dataJson.getParentFile();
		try (Reader r = new InputStreamReader(Files.newInputStream(dataJson.toPath()), StandardCharsets.UTF_8)) {
			catalogue = gson.fromJson(r, JsonObject.class);
		}
	}

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws IOException {
		Backend b = new Backend(new File(args.length > 1 ? args[1] : "stubs/server/data.json"));
		b.start(Integer.parseInt(args.length > 0 ? args[0] : "18090"));
		System.out.println("backend stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : "18090") + "/");
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/files/")) {
				File f = new File(new File(dir, "files"), path.substring("/files/".length()));
				if (!f.isFile() || !f.getCanonicalPath().startsWith(new File(dir, "files").getCanonicalPath()))
					send(ex, 404, "text/plain", new byte[0]);
				else
					send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				return;
			}
			if (path.equals("/iplookup/iplookup.php")) {
				sendJson(ex, ipLookup(ex.getRemoteAddress().getAddress().getHostAddress()));
				return;
			}
			Map<String, Object> reply = new LinkedHashMap<String, Object>();
			try {
				Object data;
				synchronized (this) {
					data = dispatch(path, p);
				}
				reply.put("code", OK);
				reply.put("msg", "");
				reply.put("data", data);
			} catch (Refusal r) {
				reply.put("code", r.code);
				reply.put("msg", r.getMessage());
			}
			sendJson(ex, reply);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseQuery(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(buf);
			}
			parseQuery(buf.toString(StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parseQuery(String q, Map<String, String> p) {
		if (q == null)
			return;
		for (String pair : q.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	void sendJson(HttpExchange ex, Object body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------- dispatch

	Object dispatch(String path, Map<String, String> p) {
		Session s = sessions.get(p.getOrDefault("sid", ""));
		switch (path) {
		case "/signon":
			return signOn(p);
		case "/signoff":
			sessions.remove(p.getOrDefault("sid", ""));
			return new HashMap<String, Object>();
		case "/config":
			return gson.fromJson(catalogue.get("config"), Map.class);
		case "/update":
			Map<String, Object> version = gson.fromJson(catalogue.get("version"), Map.class);
			version.put("url", fileUrl((String) version.get("url")));
			return version;
		case "/feedback":
			if (p.getOrDefault("content", "").trim().isEmpty())
				throw new Refusal(FAIL, "请输入反馈内容");
			feedback.add(p.get("content"));
			return new HashMap<String, Object>();
		case "/cv":
			if (s == null) {
				s = new Session();
				sessions.put(p.getOrDefault("sid", ""), s);
			}
			if ("1".equals(p.get("checklogin")) && s.user == null)
				throw new Refusal(NEED_LOGIN, "请先登录");
			return cloudView(s, p);
		}
		throw new Refusal(FAIL, "未知请求：" + path);
	}

	Object cloudView(Session s, Map<String, String> p) {
		String reqType = p.getOrDefault("reqType", "");
		switch (reqType) {
		case "":
			return viewOnly(s, p);
		case "1":
			return banners(p);
		case "15":
			return topMissions(s, p);
		case "10":
			return page(s, p, tasks(p.get("tasktype"), p.get("orderby")));
		case "11":
			return taskDetail(task(p.get("itemId")));
		case "16":
			return page(s, p, tasks("001", "id"));
		case "18":
			return page(s, p, tasks("002", "id"));
		case "20":
			return page(s, p, myTasks(needUser(s), p));
		case "21":
			return myTaskDetail(myTask(needUser(s), p.get("itemId")));
		case "22":
			return startTask(needUser(s), task(p.get("taskId")));
		case "23":
			return finishStep(needUser(s), p);
		case "25":
			return signIn(needUser(s), task(p.get("taskId")));
		case "26":
			return finishTask(needUser(s), task(p.get("taskId")));
		case "30":
			return page(s, p, list("adswalls"));
		case "31":
			return adsWall(p.get("itemId"));
		case "40":
			return page(s, p, list("games"));
		case "41":
			return gameDetail(needUser(s), p.get("itemId"));
		case "42":
			return play(needUser(s), p);
		case "45":
			return page(s, p, gameNotices(p.get("gameid")));
		case "51":
			return merchant(p.get("itemId"));
		case "52":
			return payMerchant(needUser(s), p);
		case "70":
			return page(s, p, exchangeOptions(p.get("exchangetype")));
		case "71":
			return exchangeOption(p.get("itemId"));
		case "72":
			return exchange(needUser(s), p);
		case "80":
			return page(s, p, records(scores, needUser(s)));
		case "82":
			return page(s, p, records(exchanges, needUser(s)));
		case "83":
			return page(s, p, referrals(needUser(s)));
		case "85":
			return page(s, p, records(messages, needUser(s)));
		case "86":
			return message(needUser(s), p.get("itemId"));
		case "87":
			return ranking(s, p);
		case "84":
			return newestExchanges();
		case "91":
			return userInfo(needUser(s));
		case "92":
			return register(p);
		case "96":
			return changePassword(needUser(s), p);
		case "97":
			return updateAccount(needUser(s), p);
		case "98":
			return initAccount(needUser(s), p);
		case "99":
			return wallScore(needUser(s), p);
		}
		throw new Refusal(FAIL, "不支持的请求类型：" + reqType);
	}

	// ---------------------------------------------------------------- accounts

	Map<String, Object> signOn(Map<String, String> p) {
		String ver = p.getOrDefault("ver", "0");
		if (Double.parseDouble(ver.isEmpty() ? "0" : ver) < Double.parseDouble(str(catalogue.getAsJsonObject("version").get("min"))))
			throw new Refusal(TOO_OLD, "您的版本过低，请升级到最新版本后登录");
		String name = p.getOrDefault("username", "").trim();
		String pwd = p.getOrDefault("password", "");
		User u;
		if (name.isEmpty() && CLIENT_PWD.equals(pwd)) {
			String device = p.getOrDefault("deviceid", "");
			// the device's own account, also after it was set up with a name
			u = users.stream().filter(x -> !device.isEmpty() && x.deviceId.equals(device)).findFirst().orElse(null);
			if (u == null) {
				u = newUser("", CLIENT_PWD, p.getOrDefault("refcode", ""));
				u.deviceId = device;
			}
		} else {
			u = findUser(name);
			if (u == null || CLIENT_PWD.equals(u.loginpwd) || !u.loginpwd.equals(pwd))
				throw new Refusal(FAIL, "用户名或密码错误");
		}
		Session s = new Session();
		s.user = u;
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, s);
		Map<String, Object> data = userInfo(u);
		data.put("sid", sid);
		return data;
	}

	/** reqType 92: a new named account, counted for the owner of the ref code it names. */
	Map<String, Object> register(Map<String, String> p) {
		newUser(newName(p, "请输入密码"), p.get("loginpwd"), p.getOrDefault("refcode", ""));
		return new HashMap<String, Object>();
	}

	/** The form's new user name, checked free, with its password given. */
	String newName(Map<String, String> p, String noPassword) {
		String name = p.getOrDefault("username", "").trim();
		if (!name.matches("[0-9A-Za-z]{4,}"))
			throw new Refusal(FAIL, "用户名至少4位，只能使用英文字符或者数字");
		if (findUser(name) != null)
			throw new Refusal(FAIL, "用户名已存在，请更换");
		if (p.getOrDefault("loginpwd", "").isEmpty())
			throw new Refusal(FAIL, noPassword);
		return name;
	}

	/** reqType 98: names a client account and sets its password and details. */
	Map<String, Object> initAccount(User u, Map<String, String> p) {
		if (!CLIENT_PWD.equals(u.loginpwd))
			throw new Refusal(FAIL, "帐号已经设置过了");
		u.username = newName(p, "请输入登录密码");
		u.loginpwd = p.get("loginpwd");
		String ref = p.getOrDefault("refcode", "");
		if (!ref.isEmpty() && !ref.equals(u.refcode))
			u.refby = ref;
		return updateAccount(u, p);
	}

	/** reqType 97: phone, e-mail, QQ and Alipay. */
	Map<String, Object> updateAccount(User u, Map<String, String> p) {
		u.phoneno = p.getOrDefault("phoneno", "").trim();
		u.email = p.getOrDefault("email", "").trim();
		u.qq = p.getOrDefault("qq", "").trim();
		u.alipay = p.getOrDefault("alipay", "").trim();
		return new HashMap<String, Object>();
	}

	/** reqType 96: the old login password must match. */
	Map<String, Object> changePassword(User u, Map<String, String> p) {
		if (CLIENT_PWD.equals(u.loginpwd) || !u.loginpwd.equals(p.get("pwd0")))
			throw new Refusal(FAIL, "原密码错误");
		if (p.getOrDefault("pwd1", "").isEmpty())
			throw new Refusal(FAIL, "请输入新密码");
		u.loginpwd = p.get("pwd1");
		return new HashMap<String, Object>();
	}

	public User newUser(String name, String loginpwd, String refby) {
		User u = new User();
		u.id = users.size() + 1;
		u.username = name;
		u.loginpwd = loginpwd;
		u.refcode = String.format("%06d", 100000 + u.id);
		u.refby = refby == null || "null".equals(refby) ? "" : refby;
		users.add(u);
		return u;
	}

	public synchronized boolean hasSession(String sid) {
		return sessions.containsKey(sid);
	}

	public User findUser(String name) {
		return name.isEmpty() ? null : users.stream().filter(x -> x.username.equals(name)).findFirst().orElse(null);
	}

	static User needUser(Session s) {
		if (s.user == null)
			throw new Refusal(NEED_LOGIN, "请先登录");
		return s.user;
	}

	/** The user's props as the app keeps them (lower-case keys). */
	Map<String, Object> userInfo(User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		int level = u.userexp / 100 + 1;
		m.put("username", u.username);
		m.put("loginpwd", CLIENT_PWD.equals(u.loginpwd) ? CLIENT_PWD : "******");
		m.put("refcode", u.refcode);
		m.put("userroletype", String.valueOf(u.roletype));
		m.put("score", String.valueOf(u.score));
		m.put("scoresum", String.valueOf(u.scoresum));
		m.put("exscoresum", String.valueOf(u.exscoresum));
		m.put("rescoresum", String.valueOf(u.rescoresum));
		m.put("userexp", String.valueOf(u.userexp));
		m.put("userexplev", String.valueOf(level));
		m.put("levelexp", "100");
		m.put("updateexp", String.valueOf(level * 100 - u.userexp));
		m.put("paypwd", "");
		m.put("phoneno", u.phoneno);
		m.put("email", u.email);
		m.put("qq", u.qq);
		m.put("alipay", u.alipay);
		m.put("signingdays", String.valueOf(u.signingdays));
		m.put("signalldays", String.valueOf(u.signalldays));
		m.put("lastmsgtime", u.lastmsgtime);
		return m;
	}

	// ---------------------------------------------------------------- catalogue views

	/** Views with no reqType: the signed-in account's fields for the account screens. */
	Map<String, Object> viewOnly(Session s, Map<String, String> p) {
		return s.user == null ? new HashMap<String, Object>() : userInfo(s.user);
	}

	Map<String, Object> banners(Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> b : list("banners")) {
			Map<String, String> row = new LinkedHashMap<String, String>(b);
			row.put("图片", fileUrl(b.get("图片")));
			rows.add(row);
		}
		return one("itemlist", rows);
	}

	Map<String, Object> topMissions(Session s, Map<String, String> p) {
		Map<String, Object> m = page(s, p, tasks(null, "orderno"));
		for (Map<String, String> t : list("tasks")) {
			if ("011".equals(t.get("任务类型")))
				m.put("signinTaskId", t.get("ID"));
			if ("013".equals(t.get("任务类型")))
				m.putIfAbsent("shareTaskId", t.get("ID"));
		}
		return m;
	}

	Map<String, Object> newestExchanges() {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = exchanges.size() - 1; i >= 0 && rows.size() < PAGE_SIZE; i--)
			rows.add(exchanges.get(i));
		return one("itemlist", rows);
	}

	Map<String, String> ipLookup(String ip) {
		String best = "";
		for (String prefix : catalogue.getAsJsonObject("iplocations").keySet())
			if (ip.startsWith(prefix) && prefix.length() > best.length())
				best = prefix;
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ret", best.isEmpty() ? "-1" : "1");
		if (!best.isEmpty()) {
			m.put("province", str(catalogue.getAsJsonObject("iplocations").getAsJsonArray(best).get(0)));
			m.put("city", str(catalogue.getAsJsonObject("iplocations").getAsJsonArray(best).get(1)));
		}
		return m;
	}

	// ---------------------------------------------------------------- tasks

	/** Catalogue tasks of the given types (comma list, all when null), by orderno or ID. */
	List<Map<String, String>> tasks(String types, String orderby) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : list("tasks"))
			if (types == null || ("," + types + ",").contains("," + t.get("任务类型") + ","))
				rows.add(taskRow(t));
		String key = "orderno".equals(orderby) ? "orderno" : "ID";
		rows.sort((a, b) -> Integer.parseInt(a.getOrDefault(key, "0")) - Integer.parseInt(b.getOrDefault(key, "0")));
		return rows;
	}

	/** A task without its steps, download links made absolute. */
	Map<String, String> taskRow(Map<String, String> t) {
		Map<String, String> row = new LinkedHashMap<String, String>(t);
		row.remove("steps");
		for (String k : new String[] { "下载地址", "市场下载地址", "分享图片", "分享链接" })
			if (row.containsKey(k) && !row.get(k).contains("://"))
				row.put(k, fileUrl(row.get(k)));
		return row;
	}

	Map<String, String> task(String id) {
		for (Map<String, String> t : list("tasks"))
			if (t.get("ID").equals(id))
				return t;
		throw new Refusal(FAIL, "任务不存在");
	}

	@SuppressWarnings("unchecked")
	List<Map<String, String>> steps(Map<String, String> t) {
		for (Object o : gson.fromJson(catalogue.get("tasks"), List.class)) {
			Map<String, Object> raw = (Map<String, Object>) o;
			if (t.get("ID").equals(raw.get("ID")) && raw.get("steps") != null) {
				List<Map<String, String>> steps = new ArrayList<Map<String, String>>();
				for (Object st : (List<Object>) raw.get("steps"))
					steps.add(new LinkedHashMap<String, String>((Map<String, String>) st));
				return steps;
			}
		}
		return new ArrayList<Map<String, String>>();
	}

	Map<String, Object> taskDetail(Map<String, String> t) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(taskRow(t));
		m.put("flowlist", steps(t));
		return m;
	}

	List<Map<String, String>> myTasks(User u, Map<String, String> p) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = userTasks.size() - 1; i >= 0; i--) {
			UserTask ut = userTasks.get(i);
			if (ut.user != u || ("0".equals(p.get("isfinish")) && ut.done)
					|| (p.get("tasktype") != null && !p.get("tasktype").equals(ut.task.get("任务类型"))))
				continue;
			Map<String, String> row = taskRow(ut.task);
			row.put("TASKID", ut.task.get("ID"));
			row.put("ID", String.valueOf(ut.id));
			row.put("是否完成", ut.done ? "1" : "0");
			row.put("当前步骤", ut.done ? "已完成" : steps(ut.task).get(ut.step).get("操作名称"));
			rows.add(row);
		}
		return rows;
	}

	UserTask myTask(User u, String id) {
		for (UserTask ut : userTasks)
			if (ut.user == u && String.valueOf(ut.id).equals(id))
				return ut;
		throw new Refusal(FAIL, "任务不存在");
	}

	/** The user task with its steps' state and, while unfinished, the current step's fields. */
	Map<String, Object> myTaskDetail(UserTask ut) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(taskRow(ut.task));
		List<Map<String, String>> steps = steps(ut.task);
		for (int i = 0; i < steps.size(); i++)
			steps.get(i).put("状态", ut.done || i < ut.step ? "已完成" : "未完成");
		m.put("flowlist", steps);
		m.put("ID", String.valueOf(ut.id));
		m.put("TASKID", ut.task.get("ID"));
		m.put("是否完成", ut.done ? "1" : "0");
		if (!ut.done)
			m.putAll(steps.get(ut.step));
		return m;
	}

	/** reqType 22: the user's task for an app task, started once. */
	Map<String, Object> startTask(User u, Map<String, String> t) {
		for (UserTask ut : userTasks)
			if (ut.user == u && ut.task.get("ID").equals(t.get("ID"))) {
				if (ut.done)
					throw new Refusal(FAIL, "您已经完成过此任务");
				return one("userTaskId", String.valueOf(ut.id));
			}
		UserTask ut = new UserTask();
		ut.id = userTasks.size() + 1;
		ut.user = u;
		ut.task = t;
		userTasks.add(ut);
		return one("userTaskId", String.valueOf(ut.id));
	}

	/** reqType 23: the current step is done; its points are added and the task moves on. */
	Map<String, Object> finishStep(User u, Map<String, String> p) {
		UserTask ut = myTask(u, p.get("userTaskId"));
		if (ut.done)
			throw new Refusal(FAIL, "任务已经完成");
		List<Map<String, String>> steps = steps(ut.task);
		Map<String, String> step = steps.get(ut.step);
		if (!step.get("FLOWID").equals(p.get("flowId")))
			throw new Refusal(FAIL, "任务步骤不正确，请刷新后重试");
		int pts = Integer.parseInt(step.get("积分"));
		addScore(u, pts, ut.task.get("标题") + "-" + step.get("操作名称"));
		ut.step++;
		ut.done = ut.step >= steps.size();
		Map<String, Object> m = one("resMsg", "获得" + pts + "积分");
		if ("1".equals(p.get("needMisInfo")) && !ut.done) {
			m.putAll(steps.get(ut.step));
			m.put("任务类型", ut.task.get("任务类型"));
			m.put("ID", String.valueOf(ut.id));
			m.put("TASKID", ut.task.get("ID"));
			m.put("包名", ut.task.get("包名"));
		}
		return m;
	}

	/** reqType 25: one sign-in a day; consecutive days count on. */
	Map<String, Object> signIn(User u, Map<String, String> t) {
		String today = day(0);
		if (today.equals(u.lastSignDay))
			throw new Refusal(FAIL, "今天已经签到过了，明天再来吧");
		u.signingdays = day(-1).equals(u.lastSignDay) ? u.signingdays + 1 : 1;
		u.signalldays++;
		u.lastSignDay = today;
		int pts = Integer.parseInt(t.get("积分"));
		addScore(u, pts, t.get("标题"));
		Map<String, Object> m = one("resMsg", "签到成功，获得" + pts + "积分，已连续签到" + u.signingdays + "天");
		m.put("signingdays", String.valueOf(u.signingdays));
		m.put("signalldays", String.valueOf(u.signalldays));
		return m;
	}

	/** reqType 26: a task without steps (market install once, share once a day). */
	Map<String, Object> finishTask(User u, Map<String, String> t) {
		String key = t.get("ID") + ":" + u.id;
		String mark = "013".equals(t.get("任务类型")) ? day(0) : "done";
		if (mark.equals(tasksDone.get(key)))
			throw new Refusal(FAIL, "013".equals(t.get("任务类型")) ? "今天已经分享过了，明天再来吧" : "您已经完成过此任务");
		tasksDone.put(key, mark);
		int pts = Integer.parseInt(t.get("积分"));
		addScore(u, pts, t.get("标题"));
		return one("resMsg", "获得" + pts + "积分");
	}

	/** Credits points (and experience) to a user, a tenth of them to whoever referred the user. */
	public void addScore(User u, int pts, String title) {
		u.score += pts;
		u.scoresum += pts;
		u.userexp += pts;
		scores.add(scoreRow(u, title, pts));
		User ref = users.stream().filter(x -> !u.refby.isEmpty() && x.refcode.equals(u.refby)).findFirst().orElse(null);
		if (ref != null && pts >= 10) {
			ref.score += pts / 10;
			ref.rescoresum += pts / 10;
			scores.add(scoreRow(ref, "推广奖励-" + (u.username.isEmpty() ? u.refcode : u.username), pts / 10));
		}
	}

	static Map<String, String> scoreRow(User u, String title, int pts) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("userId", String.valueOf(u.id));
		row.put("标题", title);
		row.put("积分", String.valueOf(pts));
		row.put("日期", now());
		return row;
	}

	static String day(int offset) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	// ---------------------------------------------------------------- ad walls

	Map<String, Object> adsWall(String id) {
		for (Map<String, String> w : list("adswalls"))
			if (w.get("ID").equals(id))
				return new LinkedHashMap<String, Object>(w);
		throw new Refusal(FAIL, "积分墙不存在");
	}

	/** reqType 99: points an ad wall reported for the user. */
	Map<String, Object> wallScore(User u, Map<String, String> p) {
		int pts;
		try {
			pts = Integer.parseInt(p.getOrDefault("score", "0"));
		} catch (NumberFormatException e) {
			pts = 0;
		}
		if (pts <= 0)
			throw new Refusal(FAIL, "积分无效");
		addScore(u, pts, p.getOrDefault("title", "积分墙获得积分"));
		return one("resMsg", "积分已到账");
	}

	// ---------------------------------------------------------------- games

	Map<String, String> game(String id) {
		for (Map<String, String> g : list("games"))
			if (g.get("ID").equals(id))
				return g;
		throw new Refusal(FAIL, "游戏不存在");
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, String>> prizes(String gameId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Object o : gson.fromJson(catalogue.getAsJsonObject("prizes").get(gameId), List.class))
			rows.add(new LinkedHashMap<String, String>((Map<String, String>) o));
		return rows;
	}

	int jackpot(Map<String, String> g) {
		return jackpots.computeIfAbsent(g.get("ID"), k -> Integer.parseInt(g.get("奖池积分")));
	}

	int tickets(User u, Map<String, String> g) {
		return Integer.parseInt(g.get("新手游戏卷")) - u.ticketsUsed.getOrDefault(g.get("ID"), 0);
	}

	Map<String, Object> gameDetail(User u, String id) {
		Map<String, String> g = game(id);
		Map<String, Object> m = new LinkedHashMap<String, Object>(g);
		m.put("奖池积分", String.valueOf(jackpot(g)));
		m.put("游戏卷", String.valueOf(tickets(u, g)));
		m.put("rewardlist", prizes(id));
		return m;
	}

	/**
	 * reqType 42: a free ticket or the cost is taken, a prize drawn by its odds; its points (the
	 * jackpot for rank 1) are added and a win leaves a notice.
	 */
	Map<String, Object> play(User u, Map<String, String> p) {
		Map<String, String> g = game(p.get("gameid"));
		int cost = Integer.parseInt(g.get("消耗积分"));
		if (tickets(u, g) > 0) {
			u.ticketsUsed.merge(g.get("ID"), 1, Integer::sum);
		} else {
			if (u.score < cost)
				throw new Refusal(FAIL, "积分不足，每局需要" + cost + "积分，您当前有" + u.score + "积分");
			u.score -= cost;
			scores.add(scoreRow(u, g.get("标题") + "-消耗", -cost));
			jackpots.put(g.get("ID"), jackpot(g) + cost / 2);
		}
		List<Map<String, String>> prizes = prizes(g.get("ID"));
		int total = 0;
		for (Map<String, String> pr : prizes)
			total += Integer.parseInt(pr.get("几率"));
		int draw = random.nextInt(total);
		Map<String, String> won = prizes.get(prizes.size() - 1);
		for (Map<String, String> pr : prizes) {
			draw -= Integer.parseInt(pr.get("几率"));
			if (draw < 0) {
				won = pr;
				break;
			}
		}
		int pts = "1".equals(won.get("奖品级别")) ? jackpot(g) : Integer.parseInt(won.get("积分"));
		if ("1".equals(won.get("奖品级别")))
			jackpots.put(g.get("ID"), Integer.parseInt(g.get("奖池积分")));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (pts > 0) {
			addScore(u, pts, g.get("标题") + "-" + won.get("奖品"));
			Map<String, String> notice = new LinkedHashMap<String, String>();
			notice.put("ID", String.valueOf(notices.size() + 1));
			notice.put("gameId", g.get("ID"));
			notice.put("游戏名称", g.get("标题"));
			notice.put("用户", mask(u.username.isEmpty() ? u.refcode : u.username));
			notice.put("获奖项目", won.get("奖品") + "（" + pts + "积分）");
			notices.add(notice);
			m.put("resMsg", "恭喜您获得" + won.get("奖品") + "，" + pts + "积分已到账");
		} else {
			m.put("resMsg", "很遗憾，没有中奖，再来一次吧");
		}
		m.put("rewardId", won.get("ID"));
		return m;
	}

	List<Map<String, String>> gameNotices(String gameId) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = notices.size() - 1; i >= 0; i--)
			if (notices.get(i).get("gameId").equals(gameId))
				rows.add(notices.get(i));
		return rows;
	}

	// ---------------------------------------------------------------- exchanges

	List<Map<String, String>> exchangeOptions(String type) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : list("exchanges"))
			if (type == null || "null".equals(type) || type.equals(o.get("兑换类型")))
				rows.add(o);
		return rows;
	}

	Map<String, Object> exchangeOption(String id) {
		for (Map<String, String> o : list("exchanges"))
			if (o.get("ID").equals(id))
				return new LinkedHashMap<String, Object>(o);
		throw new Refusal(FAIL, "兑换项目不存在");
	}

	/** reqType 72: password and balance checked, points taken, the exchange recorded for review. */
	Map<String, Object> exchange(User u, Map<String, String> p) {
		Map<String, Object> o = exchangeOption(p.get("exchangetypeid"));
		if (CLIENT_PWD.equals(u.loginpwd))
			throw new Refusal(FAIL, "请先设置帐号基本信息");
		if (!u.loginpwd.equals(p.get("pwd")))
			throw new Refusal(FAIL, "登录密码错误");
		if (p.getOrDefault("exchangeto", "").trim().isEmpty())
			throw new Refusal(FAIL, "请输入兑换帐号");
		int cost = Integer.parseInt((String) o.get("积分"));
		takeScore(u, cost, (String) o.get("标题"), p.get("exchangeto"));
		leaveMessage(u, "兑换申请已受理", "您兑换的" + o.get("标题") + "（帐号" + p.get("exchangeto") + "）已扣除" + cost + "积分，客服审核后发放。");
		return new HashMap<String, Object>();
	}

	Map<String, Object> merchant(String id) {
		JsonObject m = catalogue.getAsJsonObject("merchant");
		if (!str(m.get("ID")).equals(id))
			throw new Refusal(FAIL, "商家不存在");
		return gson.fromJson(m, Map.class);
	}

	/** reqType 52: points move from the user to the merchant. */
	Map<String, Object> payMerchant(User u, Map<String, String> p) {
		JsonObject m = catalogue.getAsJsonObject("merchant");
		int pts;
		try {
			pts = Integer.parseInt(p.getOrDefault("exchangescore", "0"));
		} catch (NumberFormatException e) {
			pts = 0;
		}
		if (pts <= 0)
			throw new Refusal(FAIL, "请输入支付的积分");
		String code = str(m.get("商家编码"));
		if (!code.equals(p.get("exchangeto")))
			throw new Refusal(FAIL, "商家不存在");
		takeScore(u, pts, "支付给商家" + str(m.get("商家名称")), code);
		merchantScores.merge(code, pts, Integer::sum);
		leaveMessage(u, "商家付款成功", "您已向" + str(m.get("商家名称")) + "支付" + pts + "积分。");
		return new HashMap<String, Object>();
	}

	public void takeScore(User u, int pts, String what, String to) {
		if (u.score < pts)
			throw new Refusal(FAIL, "积分不足，需要" + pts + "积分，您当前有" + u.score + "积分");
		u.score -= pts;
		u.exscoresum += pts;
		Map<String, String> row = new LinkedHashMap<String, String>();
		row.put("userId", String.valueOf(u.id));
		row.put("用户", mask(u.username));
		row.put("标题", what);
		row.put("兑换项目", what);
		row.put("帐号", to);
		row.put("积分", "-" + pts);
		row.put("状态", "审核中");
		row.put("日期", now());
		row.put("兑换日期", now());
		exchanges.add(row);
	}

	static String mask(String name) {
		return name.length() <= 2 ? name + "**" : name.substring(0, 2) + "**" + name.substring(name.length() - 1);
	}

	// ---------------------------------------------------------------- records, messages, rankings

	/** The user's rows of a record list, newest first. */
	static List<Map<String, String>> records(List<Map<String, String>> all, User u) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).get("userId").equals(String.valueOf(u.id)))
				rows.add(all.get(i));
		return rows;
	}

	/** Accounts registered with the user's ref code, newest first. */
	List<Map<String, String>> referrals(User u) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = users.size() - 1; i >= 0; i--) {
			User r = users.get(i);
			if (!r.refby.equals(u.refcode) || r.username.isEmpty())
				continue;
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("标题", mask(r.username));
			row.put("积分", "+" + r.scoresum / 10);
			row.put("日期", r.created);
			rows.add(row);
		}
		return rows;
	}

	public void leaveMessage(User u, String title, String content) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ID", String.valueOf(messages.size() + 1));
		m.put("userId", String.valueOf(u.id));
		m.put("标题", title);
		m.put("内容", content);
		m.put("创建日期", now());
		m.put("日期", now());
		messages.add(m);
		u.lastmsgtime = now();
	}

	Map<String, Object> message(User u, String id) {
		for (Map<String, String> m : messages)
			if (m.get("ID").equals(id) && m.get("userId").equals(String.valueOf(u.id)))
				return new LinkedHashMap<String, Object>(m);
		throw new Refusal(FAIL, "消息不存在");
	}

	/**
	 * reqType 87: 001 points exchanged (all time), 002 task points of the day, 003 referral points
	 * of the week; period -1 is the day or week before.
	 */
	Map<String, Object> ranking(Session s, Map<String, String> p) {
		String type = p.getOrDefault("ranktype", "001");
		int period = Integer.parseInt(p.getOrDefault("period", "0"));
		Map<Integer, Integer> values = new HashMap<Integer, Integer>();
		for (User u : users)
			if ("001".equals(type) && u.exscoresum > 0)
				values.put(u.id, u.exscoresum);
		for (Map<String, String> r : scores) {
			String day = r.get("日期").substring(0, 10);
			boolean referral = r.get("标题").startsWith("推广奖励");
			boolean inPeriod = "002".equals(type) ? day.equals(day(period)) : week(day) == week(day(0)) + period;
			if (inPeriod && ("002".equals(type) && !referral || "003".equals(type) && referral))
				values.merge(Integer.parseInt(r.get("userId")), Integer.parseInt(r.get("积分")), Integer::sum);
		}
		List<Map.Entry<Integer, Integer>> board = new ArrayList<Map.Entry<Integer, Integer>>(values.entrySet());
		board.sort((a, b) -> b.getValue() - a.getValue());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String mine = "";
		for (int i = 0; i < board.size() && i < 50; i++) {
			User u = users.get(board.get(i).getKey() - 1);
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("排名", String.valueOf(i + 1));
			row.put("用户", mask(u.username.isEmpty() ? u.refcode : u.username));
			row.put("数值", String.valueOf(board.get(i).getValue()));
			row.put("更新时间", now());
			rows.add(row);
			if (u == s.user)
				mine = String.valueOf(i + 1);
		}
		Map<String, Object> m = page(s, p, rows);
		m.put("我的排名", mine);
		return m;
	}

	static long week(String day) {
		try {
			// days since a Monday, in whole weeks
			return (new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime() / 86400000L + 3) / 7;
		} catch (java.text.ParseException e) {
			throw new Refusal(FAIL, e.getMessage());
		}
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * One page of rows with the session's cursor for this list: refresh=1 (or no page=next)
	 * starts at page 1, page=next moves on.
	 */
	Map<String, Object> page(Session s, Map<String, String> p, List<Map<String, String>> rows) {
		StringBuilder key = new StringBuilder();
		for (String k : new java.util.TreeSet<String>(p.keySet()))
			if (!k.matches("refresh|page|sid|cvId|itemId|addparam|checklogin|pgsize"))
				key.append(k).append('=').append(p.get(k)).append('&');
		String listKey = key.toString();
		int size = Integer.parseInt(p.getOrDefault("pgsize", String.valueOf(PAGE_SIZE)));
		int pageCount = Math.max(1, (rows.size() + size - 1) / size);
		int index = "next".equals(p.get("page")) && !"1".equals(p.get("refresh")) ? s.cursors.getOrDefault(listKey, 0) + 1 : 1;
		index = Math.min(index, pageCount);
		s.cursors.put(listKey, index);
		List<Map<String, String>> part = rows.subList(Math.min(rows.size(), (index - 1) * size), Math.min(rows.size(), index * size));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("pageCount", String.valueOf(pageCount));
		m.put("pageIndex", String.valueOf(index));
		m.put("curPageSize", String.valueOf(part.size()));
		m.put("listSize", String.valueOf(rows.size()));
		m.put("itemlist", new ArrayList<Map<String, String>>(part));
		return m;
	}

	static Map<String, Object> one(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	/** A catalogue list with every value as a string. */
	@SuppressWarnings("unchecked")
	List<Map<String, String>> list(String key) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Object o : gson.fromJson(catalogue.get(key), List.class)) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
				row.put(e.getKey(), e.getValue() instanceof Double && (Double) e.getValue() % 1 == 0
						? String.valueOf(((Double) e.getValue()).longValue()) : String.valueOf(e.getValue()));
			rows.add(row);
		}
		return rows;
	}

	String fileUrl(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
	}

	static String str(com.google.gson.JsonElement e) {
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
