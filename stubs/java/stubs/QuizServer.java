package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the quiz server, which can't be had here. It listens on loopback and serves what
 * the app asks of it: OAuth 1.0a sign-in (signatures are not checked), accounts, courses and
 * packets, question banks, the knowledge-catalog tree with each user's counts, questions,
 * answers, mistake and favourite folders, notes, the notice, feedback and the update files.
 * Courses, questions and ready-made accounts come from a data file; everything the app sends is
 * kept in memory while it runs, and every reply is computed from the two.
 *
 * <p>Run: {@code QuizServer [port [dataFile [newestVersionCode]]]}.
 */
public class QuizServer implements HttpHandler {
	public static final int ANSWER_RIGHT = 20;

	private final JSONObject data;
	private volatile int newestVersion = 1;

	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<String, Long> verifiers = new HashMap<String, Long>();
	private final Map<Long, Set<Integer>> opened = new HashMap<Long, Set<Integer>>();
	/** "user:question" → {answer, result} of the user's last answer. */
	private final Map<String, JSONObject> answers = new HashMap<String, JSONObject>();
	/** "user:course" → question → folder (0 none, 20 mistakes, 50 favourites). */
	private final Map<String, Map<Integer, Integer>> folders = new HashMap<String, Map<Integer, Integer>>();
	private final List<JSONObject> notes = new ArrayList<JSONObject>();
	private final List<JSONObject> suggestions = new ArrayList<JSONObject>();
	private long nextId = 1;

	public QuizServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		JSONArray accounts = data.optJSONArray("accounts");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			long id = addUser(account.getString("UserName"), account.getString("Password"), account.getString("NickName"));
			JSONArray courses = account.getJSONArray("Opened");
			for (int j = 0; j < courses.length(); j++)
				openedBy(id).add(courses.getInt(j));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		QuizServer server = new QuizServer(args.length > 1 ? args[1] : "stubs/quiz-data.json");
		if (args.length > 2)
			server.setNewestVersion(Integer.parseInt(args[2]));
		server.start(port);
		System.out.println("Quiz server stand-in on http://127.0.0.1:" + port + " (newest version " + server.newestVersion + ")");
	}

	public void start(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/** The feedback received so far, each with its content and contact. */
	public synchronized List<JSONObject> suggestions() {
		return new ArrayList<JSONObject>(suggestions);
	}

	/** The versionCode that the version list offers. */
	public void setNewestVersion(int versionCode) {
		newestVersion = versionCode;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/update/version.xml")) {
				reply(exchange, 200, "text/xml", versionList().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.equals("/update/p14.apk")) {
				reply(exchange, 200, "application/vnd.android.package-archive", apk());
				return;
			}
			Map<String, String> p = params(exchange);
			Object[] result;
			synchronized (this) {
				if (path.equals("/OAuthHandler.ashx"))
					result = oauth(p, oauthHeader(exchange));
				else if (path.equals("/Handler/PublicHandler.ashx") || path.equals("/Handler/ApiHandler.ashx"))
					result = action(p.get("action"), p);
				else
					result = new Object[] { 404, error("没有这个地址") };
			}
			reply(exchange, (Integer) result[0], "application/json; charset=utf-8",
					result[1].toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.err.println("QuizServer: " + exchange.getRequestURI() + " failed: " + e);
			reply(exchange, 500, "application/json; charset=utf-8",
					error(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object[] oauth(Map<String, String> p, Map<String, String> header) throws JSONException {
		if (p.containsKey("username")) {
			JSONObject user = users.get(p.get("username"));
			if (user == null || !user.getString("password").equals(p.get("password")))
				return new Object[] { 401, error("帐号或密码错误") };
			String verifier = token();
			verifiers.put(verifier, user.getLong("UserId"));
			JSONObject userJson = new JSONObject().put("UserId", user.getLong("UserId")).put("NickName", user.getString("NickName"));
			return ok(new JSONObject().put("Verifier", verifier).put("UserJson", userJson.toString()));
		}
		if (header.containsKey("oauth_verifier")) {
			if (verifiers.remove(header.get("oauth_verifier")) == null)
				return new Object[] { 401, error("无效的授权") };
			return ok("oauth_token=" + token() + "&oauth_token_secret=" + token());
		}
		return ok("oauth_token=" + token() + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
	}

	/** Keeps a new account and returns its user id. */
	private long addUser(String name, String password, String nickName) throws JSONException {
		long id = nextId++;
		users.put(name, new JSONObject().put("UserId", id).put("password", password).put("NickName", nickName));
		return id;
	}

	private Object[] action(String action, Map<String, String> p) throws JSONException {
		long userId = p.containsKey("userid") ? Long.parseLong(p.get("userid")) : 0;
		int courseId = p.containsKey("courseid") ? Integer.parseInt(p.get("courseid")) : 0;
		if ("register".equals(action)) {
			String name = p.get("username");
			if (users.containsKey(name))
				return ok(error("该帐号已被注册"));
			return ok(new JSONObject().put("UserId", addUser(name, p.get("password"), p.get("nickname"))));
		} else if ("getNotice".equals(action)) {
			return ok(new JSONObject().put("message", data.getString("notice")));
		} else if ("suggest".equals(action)) {
			suggestions.add(new JSONObject().put("content", p.get("content")).put("contact", p.get("contact")));
			return ok("{}");
		} else if ("logout".equals(action) || "report".equals(action)) {
			return ok("{}");
		} else if ("course-is-opened".equals(action)) {
			return ok(new JSONObject().put("isOpen", openedBy(userId).contains(courseId)));
		} else if ("course-open".equals(action)) {
			JSONObject course = course(courseId);
			int success = course == null ? 0 : course.optBoolean("WaitForAdmin") ? 1 : 2;
			if (success == 2)
				openedBy(userId).add(courseId);
			return ok(new JSONObject().put("success", success));
		} else if ("course-list-myopen".equals(action)) {
			JSONArray list = new JSONArray();
			for (int id : openedBy(userId))
				list.put(courseInfo(course(id)).put("Id", id));
			return ok(new JSONObject().put("list", list));
		} else if ("coursepacket-detail".equals(action) || "coursepacket-open".equals(action)) {
			JSONObject packet = packet(p.get("packetId"));
			if (packet == null)
				return ok(error("没有这个课程包"));
			JSONArray ids = packet.getJSONArray("Courses");
			JSONArray list = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				JSONObject course = course(ids.getInt(i));
				list.put(courseInfo(course).put("Id", String.valueOf(ids.getInt(i))));
				if (!course.optBoolean("WaitForAdmin"))
					openedBy(userId).add(ids.getInt(i));
			}
			return ok("coursepacket-open".equals(action) ? "{}" : new JSONObject().put("list", list));
		} else if ("course-question-types".equals(action)) {
			return ok(new JSONObject().put("list", course(courseId).getJSONArray("QuestionTypes")));
		} else if ("course-subjects".equals(action)) {
			JSONArray subjects = course(courseId).getJSONArray("Subjects");
			JSONArray list = new JSONArray();
			for (int i = 0; i < subjects.length(); i++)
				list.put(new JSONObject().put("Code", subjects.getJSONObject(i).getString("Code")).put("Name", subjects.getJSONObject(i).getString("Name")));
			return ok(new JSONObject().put("list", list));
		} else if ("course-knowledgecatalog".equals(action)) {
			JSONArray subjects = course(courseId).getJSONArray("Subjects");
			for (int i = 0; i < subjects.length(); i++) {
				if (subjects.getJSONObject(i).getString("Code").equals(p.get("subjectcode")))
					return ok(new JSONObject().put("list", catalog(courseId, userId, subjects.getJSONObject(i).getJSONArray("Catalog"), bank(p))));
			}
			return ok(error("没有这个考点"));
		} else if ("question-get-by-knowledgecatalog".equals(action)) {
			int mode = Integer.parseInt(p.get("exerciseMode"));
			JSONArray list = new JSONArray();
			for (JSONObject q : questionsUnder(courseId, p.get("knowledgecatalogcode"), bank(p))) {
				JSONObject last = answers.get(userId + ":" + q.getInt("Id"));
				boolean right = last != null && last.getInt("result") == ANSWER_RIGHT;
				if (mode == 0 ? last == null : mode == 1 ? last != null && !right : right)
					list.put(q.getInt("Id"));
			}
			return ok(new JSONObject().put("list", list));
		} else if ("question-get".equals(action)) {
			JSONObject q = question(courseId, Integer.parseInt(p.get("questionid")));
			if (q == null)
				return new Object[] { 404, error("没有这道题") };
			return ok(new JSONObject().put("Id", q.getInt("Id"))
					.put("AllKnowledgeCatalogCodes", catalogPath(course(courseId), q.getString("Catalog")))
					.put("QuestionTypeStructure", new JSONObject().put("TypeCode", q.getInt("Type")).toString())
					.put("Structure", q.getJSONArray("Answers").toString())
					.put("Explanation", q.optString("Explanation")).put("Content", q.getString("Content")));
		} else if ("answer-save".equals(action)) {
			answers.put(userId + ":" + p.get("questionid"),
					new JSONObject().put("answer", p.containsKey("answer") ? p.get("answer") : "").put("result", Integer.parseInt(p.get("result"))));
			return ok("{}");
		} else if ("mistake-get-with-log".equals(action)) {
			int qid = Integer.parseInt(p.get("questionid"));
			JSONObject last = answers.get(userId + ":" + qid);
			if (last == null)
				return ok("{}");
			JSONArray lastAnswer = new JSONArray();
			JSONObject q = question(courseId, qid);
			int parts = q.getInt("Type") == 40 ? q.getJSONArray("Answers").length() : 1;
			for (int i = 0; i < parts; i++)
				lastAnswer.put(parts == 1 ? last.getString("answer") : "");
			return ok(new JSONObject().put("log", new JSONObject().put("LastAnswer", lastAnswer.toString())));
		} else if ("mistake-types".equals(action)) {
			String[] names = { "未分类", "错题", "收藏" };
			int[] types = { 0, 20, 50 };
			JSONArray list = new JSONArray();
			for (int i = 0; i < types.length; i++)
				list.put(new JSONObject().put("Value", types[i]).put("Key", names[i]).put("Count", inFolder(userId, courseId, types[i]).length()));
			return ok(new JSONObject().put("list", list));
		} else if ("question-id-by-mistake-types".equals(action)) {
			return ok(new JSONObject().put("list", inFolder(userId, courseId, Integer.parseInt(p.get("errortype")))));
		} else if ("mistake-type-set".equals(action)) {
			folder(userId, courseId).put(Integer.parseInt(p.get("questionid")), Integer.parseInt(p.get("errortype")));
			return ok("{}");
		} else if ("note-save".equals(action)) {
			JSONObject mine = myNote(userId, courseId, p.get("questionid"));
			if (mine == null) {
				mine = new JSONObject().put("Id", nextId++).put("userid", userId).put("courseid", courseId).put("questionid", p.get("questionid"));
				notes.add(mine);
			}
			mine.put("Content", p.get("note")).put("NickName", p.get("nickname"))
					.put("CreateTime", "/Date(" + System.currentTimeMillis() + "+0800)/");
			return ok("{}");
		} else if ("note-get-mine".equals(action)) {
			JSONObject mine = myNote(userId, courseId, p.get("questionid"));
			return ok(mine == null ? "{}" : mine);
		} else if ("note-get".equals(action)) {
			long exclude = Long.parseLong(p.get("excludeuserid"));
			JSONArray list = new JSONArray();
			for (JSONObject note : notes) {
				if (note.getInt("courseid") == courseId && note.getString("questionid").equals(p.get("questionid")) && note.getLong("userid") != exclude)
					list.put(note);
			}
			return ok(new JSONObject().put("list", list));
		}
		return new Object[] { 404, error("未知的操作：" + action) };
	}

	/** The catalog nodes with Total, UserDone and Right counted from the bank's questions. */
	private JSONArray catalog(int courseId, long userId, JSONArray nodes, int bank) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			int total = 0, done = 0, right = 0;
			for (JSONObject q : questionsUnder(courseId, node.getString("Code"), bank)) {
				JSONObject last = answers.get(userId + ":" + q.getInt("Id"));
				total++;
				done += last != null ? 1 : 0;
				right += last != null && last.getInt("result") == ANSWER_RIGHT ? 1 : 0;
			}
			JSONObject item = new JSONObject().put("Code", node.getString("Code")).put("Name", node.getString("Name"))
					.put("Total", total).put("UserDone", done).put("Right", right);
			JSONArray children = node.optJSONArray("Children");
			item.put("Children", children == null ? new JSONArray() : catalog(courseId, userId, children, bank));
			out.put(item);
		}
		return out;
	}

	/** The questions of the bank (all banks when it is not set) in the catalog node or below it. */
	private List<JSONObject> questionsUnder(int courseId, String code, int bank) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject course = course(courseId);
		JSONArray questions = course.getJSONArray("Questions");
		for (int i = 0; i < questions.length(); i++) {
			JSONObject q = questions.getJSONObject(i);
			if ((bank < 0 || q.getInt("Bank") == bank) && ("," + catalogPath(course, q.getString("Catalog")) + ",").contains("," + code + ","))
				list.add(q);
		}
		return list;
	}

	/** The codes from the top of the catalog down to the given node, joined by commas. */
	private String catalogPath(JSONObject course, String code) throws JSONException {
		JSONArray subjects = course.getJSONArray("Subjects");
		for (int i = 0; i < subjects.length(); i++) {
			String path = catalogPath(subjects.getJSONObject(i).getJSONArray("Catalog"), code, "");
			if (path != null)
				return path;
		}
		return code;
	}

	private String catalogPath(JSONArray nodes, String code, String prefix) throws JSONException {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			String path = prefix + node.getString("Code");
			if (node.getString("Code").equals(code))
				return path;
			JSONArray children = node.optJSONArray("Children");
			String found = children == null ? null : catalogPath(children, code, path + ",");
			if (found != null)
				return found;
		}
		return null;
	}

	private JSONArray inFolder(long userId, int courseId, int type) {
		JSONArray list = new JSONArray();
		for (Map.Entry<Integer, Integer> e : folder(userId, courseId).entrySet()) {
			if (e.getValue() == type)
				list.put(e.getKey());
		}
		return list;
	}

	private Map<Integer, Integer> folder(long userId, int courseId) {
		Map<Integer, Integer> folder = folders.get(userId + ":" + courseId);
		if (folder == null)
			folders.put(userId + ":" + courseId, folder = new LinkedHashMap<Integer, Integer>());
		return folder;
	}

	private JSONObject myNote(long userId, int courseId, String questionId) throws JSONException {
		for (JSONObject note : notes) {
			if (note.getLong("userid") == userId && note.getInt("courseid") == courseId && note.getString("questionid").equals(questionId))
				return note;
		}
		return null;
	}

	private Set<Integer> openedBy(long userId) {
		Set<Integer> set = opened.get(userId);
		if (set == null)
			opened.put(userId, set = new HashSet<Integer>());
		return set;
	}

	private JSONObject course(int id) throws JSONException {
		JSONArray courses = data.getJSONArray("courses");
		for (int i = 0; i < courses.length(); i++) {
			if (courses.getJSONObject(i).getInt("Id") == id)
				return courses.getJSONObject(i);
		}
		return null;
	}

	private JSONObject packet(String id) throws JSONException {
		JSONArray packets = data.getJSONArray("packets");
		for (int i = 0; i < packets.length(); i++) {
			if (String.valueOf(packets.getJSONObject(i).getInt("Id")).equals(id))
				return packets.getJSONObject(i);
		}
		return null;
	}

	private JSONObject question(int courseId, int id) throws JSONException {
		JSONArray questions = course(courseId).getJSONArray("Questions");
		for (int i = 0; i < questions.length(); i++) {
			if (questions.getJSONObject(i).getInt("Id") == id)
				return questions.getJSONObject(i);
		}
		return null;
	}

	private static JSONObject courseInfo(JSONObject course) throws JSONException {
		return new JSONObject().put("Title", course.getString("Title")).put("Description", course.getString("Description"));
	}

	private static int bank(Map<String, String> p) {
		return p.containsKey("bank") ? Integer.parseInt(p.get("bank")) : -1;
	}

	private String versionList() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><item><versionCode>" + newestVersion + "</versionCode><versionName>1.0."
				+ newestVersion + "</versionName><versionTitle>新版本</versionTitle><versionMsg>版本" + newestVersion
				+ "</versionMsg></item></root>";
	}

	/** The update package: a placeholder file that names the newest version. */
	private byte[] apk() {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 8192)
			sb.append("p14 update package, versionCode ").append(newestVersion).append('\n');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Object[] ok(Object body) {
		return new Object[] { 200, body };
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("error", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The query and form-body parameters of a request. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), p);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void parseForm(String form, Map<String, String> p) throws IOException {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The parameters of an {@code Authorization: OAuth k="v", ...} header. */
	private static Map<String, String> oauthHeader(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",\\s*")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					p.put(URLDecoder.decode(part.substring(0, eq).trim(), "UTF-8"),
							URLDecoder.decode(part.substring(eq + 1).replace("\"", ""), "UTF-8"));
			}
		}
		return p;
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
