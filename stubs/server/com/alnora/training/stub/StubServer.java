/*
 * Stand-in server written for this project's tests and runs (not part of the app). It answers on
 * 127.0.0.1 what the app asks of its API host (/ssl-api/api/v1/{path}), its SSO host
 * (/sso/{ver}/sso/{op}) and its web host (view-web, /ssl-api/static/...), with the envelope
 * {code, msg, reason, rs} the app's beans parse (code 0 = success, 10001 = no live session).
 * Point the app at it with ServerConfig.useServer(server.origin()).
 *
 * Standalone: java -cp <classes>:<fastjson.jar> com.alnora.training.stub.StubServer [port] [seed.json]
 * Tests: StubServer s = StubServer.start(0); ... s.origin(); s.requests(); s.store(); s.stop();
 * The seed is <stubs.dir>/server/seed.json (system property "stubs.dir"), else stubs/server/seed.json.
 * Paper, answer and result formats are described in the header comment of src/main/assets/index.html.
 */
package com.alnora.training.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {

    public static final String API = "/ssl-api/api/v1/";
    public static final int CODE_OK = 0;
    public static final int CODE_FAIL = 1;
    public static final int CODE_INVALID_SESSION = 10001;
    /** The cookie that a successful SSO login sets. */
    public static final String SESSION_COOKIE = "SSO_SESSION";
    /** REST paths answered without a live service ticket in the uni-ticket header. */
    private static final List<String> OPEN_PATHS = List.of("login", "schools", "check-update", "uploadLog", "view-web");
    private static final Pattern SSO_PATH = Pattern.compile("/sso/(\\d+\\.\\d+)/sso/(\\w+)");
    /** 2020-01-01 00:00 UTC, the time of the entries of the download's APK. */
    private static final long APK_TIME = 1577836800000L;

    private final HttpServer http;
    private final ExecutorService executor;
    private final StubStore store;
    private final List<StubRequest> received = Collections.synchronizedList(new ArrayList<StubRequest>());
    private final Map<String, Reply> nextAnswers = new ConcurrentHashMap<String, Reply>();
    /** Prints each request when true (standalone runs). */
    public volatile boolean verbose;

    /** A reply before it is written. */
    private static class Reply {
        int status = 200;
        String type = "application/json;charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json;charset=UTF-8", JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private StubServer(int port, File seedFile, File dataDir) throws IOException {
        store = new StubStore(seedFile, dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) with the default seed and a fresh temp data folder. */
    public static StubServer start(int port) throws IOException {
        return start(port, defaultSeed());
    }

    public static StubServer start(int port, File seedFile) throws IOException {
        return start(port, seedFile, Files.createTempDirectory("stub-server-data").toFile());
    }

    /** Uploads (avatars, feedback, logs) go below dataDir. */
    public static StubServer start(int port, File seedFile, File dataDir) throws IOException {
        StubServer server = new StubServer(port, seedFile, dataDir);
        server.http.start();
        return server;
    }

    public static File defaultSeed() {
        String dir = System.getProperty("stubs.dir");
        return dir != null ? new File(dir, "server/seed.json") : new File("stubs/server/seed.json");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        server.verbose = true;
        System.out.println("Stand-in server at " + server.origin() + " (data in " + server.store.dataDir + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /** e.g. "http://127.0.0.1:8123" */
    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The live data; read it inside synchronized (server.store()) { ... } while the app may be calling. */
    public StubStore store() {
        return store;
    }

    /** Copy of every request received so far, oldest first. */
    public List<StubRequest> requests() {
        synchronized (received) {
            return new ArrayList<StubRequest>(received);
        }
    }

    /** The newest request whose path ends with the given text (e.g. "submit-answer", "sso/login"), or null. */
    public StubRequest lastRequest(String pathEnd) {
        List<StubRequest> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.endsWith(pathEnd)) {
                return all.get(i);
            }
        }
        return null;
    }

    public void clearRequests() {
        received.clear();
    }

    /** The next request whose path ends with pathEnd gets this status and body in place of its answer, once. */
    public void answerNext(String pathEnd, int status, String json) {
        nextAnswers.put(pathEnd, new Reply(status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Offers a newer app: check-update answers a download URL when versionCode is above the app's. */
    public void setLatestVersion(String version, int versionCode, String releaseNote, boolean force) {
        synchronized (store) {
            store.version.put("version", version);
            store.version.put("versionCode", versionCode);
            store.version.put("releaseNote", releaseNote);
            store.version.put("force", force ? 1 : 0);
        }
    }

    /** The last phone code sent to the phone (also printed to System.out), or null. */
    public String lastPhoneCode(String phone) {
        synchronized (store) {
            JSONObject c = store.phoneCodes.get(phone);
            return c == null ? null : c.getString("code");
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        StubRequest req = null;
        try {
            req = new StubRequest(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders(), ex.getRequestBody());
            received.add(req);
            synchronized (store) {
                reply = route(req);
            }
            for (String pathEnd : nextAnswers.keySet()) {
                if (req.path.endsWith(pathEnd)) {
                    reply = nextAnswers.remove(pathEnd);
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(fail(500, "服务器内部错误: " + e));
            reply.status = 500;
        }
        if (req != null) {
            req.status = reply.status;
            req.response = reply.type.startsWith("application/json") || reply.type.startsWith("text/html")
                    ? new String(reply.body, StandardCharsets.UTF_8) : "(" + reply.body.length + " bytes)";
            if (verbose) {
                System.out.println(req + " -> " + reply.status);
            }
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean noBody = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(StubRequest req) throws RuntimeException {
        String path = req.path;
        Matcher sso = SSO_PATH.matcher(path);
        if (sso.matches()) {
            if (!post(req)) {
                return notAllowed();
            }
            JSONObject answer = sso(sso.group(1) + "/" + sso.group(2), req);
            Reply reply = Reply.json(answer);
            if ("login".equals(sso.group(2)) && answer.getIntValue("code") == CODE_OK) {
                // a sign-in service also keeps its session in a cookie: the granting ticket
                reply.headers.put("Set-Cookie", SESSION_COOKIE + "=" + answer.getJSONObject("rs").getString("grantingTicket") + "; Path=/");
            }
            return reply;
        }
        if (path.startsWith(API)) {
            return rest(path.substring(API.length()), req);
        }
        if (path.startsWith("/ssl-api/static/")) {
            return staticPage(path.substring("/ssl-api/static/".length()));
        }
        if (path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        if (path.startsWith("/download/") && path.endsWith(".apk")) {
            return apk(req);
        }
        return Reply.html(404, "<h1>404</h1><p>" + esc(path) + "</p>");
    }

    private static boolean post(StubRequest req) {
        return "POST".equals(req.method);
    }

    private static Reply notAllowed() {
        Reply r = Reply.json(fail(405, "请求方法不被允许"));
        r.status = 405;
        return r;
    }

    static JSONObject ok(Object rs, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", CODE_OK);
        o.put("msg", msg);
        o.put("reason", "");
        o.put("rs", rs == null ? new JSONObject() : rs);
        return o;
    }

    static JSONObject fail(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("msg", msg);
        o.put("reason", msg);
        o.put("rs", new JSONObject());
        return o;
    }

    static JSONObject rs(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    // ---- SSO ----

    private JSONObject sso(String op, StubRequest req) {
        switch (op) {
            case "1.0/login": {
                String username = req.param("username");
                String password = req.param("password");
                if (username.isEmpty() || password.isEmpty()) {
                    return fail(CODE_FAIL, "用户名和密码不能为空");
                }
                JSONObject user = store.userByLogin(username);
                if (user == null || !password.equals(user.getString("password"))) {
                    return fail(CODE_FAIL, "用户名或密码错误");
                }
                String tgt = store.issueGrantingTicket(user);
                return ok(rs("grantingTicket", tgt, "serviceTicket", store.issueServiceTicket(tgt),
                        "username", user.getString("username")), "登录成功");
            }
            case "1.0/grantServiceTicket": {
                String tgt = req.param("grantingTicket");
                JSONObject user = store.grantingUser(tgt);
                if (user == null) {
                    return fail(CODE_INVALID_SESSION, "登录已失效，请重新登录");
                }
                if (!user.equals(store.userByLogin(req.param("username"))) || !req.param("password").equals(user.getString("password"))) {
                    return fail(CODE_FAIL, "用户名或密码错误");
                }
                return ok(rs("grantingTicket", tgt, "serviceTicket", store.issueServiceTicket(tgt)), "");
            }
            case "1.0/put_phone_code": {
                String phone = req.param("phone");
                String linkType = req.param("linkType");
                if (!phone.matches("1\\d{10}")) {
                    return fail(CODE_FAIL, "手机号格式不正确");
                }
                boolean known = store.userByMobile(phone) != null;
                if ("0".equals(linkType) && known) {
                    return fail(CODE_FAIL, "该手机号已注册");
                }
                if (!"0".equals(linkType) && !known) {
                    return fail(CODE_FAIL, "该手机号未注册");
                }
                String code = store.newPhoneCode(phone, linkType);
                // No SMS can be sent here: the code goes to the server's log.
                System.out.println("[stub-server] SMS code for " + phone + " (linkType " + linkType + "): " + code);
                return ok(null, "验证码已发送");
            }
            case "1.0/update_password_phone_code": {
                String phone = req.param("phone");
                String newPassword = req.param("newPassword");
                JSONObject user = store.userByMobile(phone);
                if (user == null) {
                    return fail(CODE_FAIL, "该手机号未注册");
                }
                if (newPassword.length() < 6) {
                    return fail(CODE_FAIL, "新密码至少6位");
                }
                if (!store.usePhoneCode(phone, req.param("code"))) {
                    return fail(CODE_FAIL, "验证码错误或已过期");
                }
                user.put("password", newPassword);
                return ok(null, "密码已重置");
            }
            case "1.0/update_password": {
                JSONObject user = store.grantingUser(req.param("ticketGrantingTicketId"));
                if (user == null) {
                    return fail(CODE_INVALID_SESSION, "登录已失效，请重新登录");
                }
                String newPassword = req.param("newpassword");
                String repeat = req.param("newtwopassword");
                if (!req.param("password").equals(user.getString("password"))) {
                    return fail(CODE_FAIL, "原密码错误");
                }
                if (newPassword.length() < 6) {
                    return fail(CODE_FAIL, "新密码至少6位");
                }
                if (!repeat.isEmpty() && !repeat.equals(newPassword)) {
                    return fail(CODE_FAIL, "两次输入的新密码不一致");
                }
                user.put("password", newPassword);
                return ok(null, "密码修改成功");
            }
            case "2.0/register": {
                String phone = req.param("phone");
                String username = req.param("username").isEmpty() ? phone : req.param("username");
                String password = req.param("password");
                String nickname = req.param("nickname");
                if (!phone.matches("1\\d{10}")) {
                    return fail(CODE_FAIL, "手机号格式不正确");
                }
                if (nickname.isEmpty()) {
                    return fail(CODE_FAIL, "请输入姓名");
                }
                if (password.length() < 6) {
                    return fail(CODE_FAIL, "密码至少6位");
                }
                if (store.userByLogin(username) != null || store.userByMobile(phone) != null) {
                    return fail(CODE_FAIL, "该手机号已注册");
                }
                if (!store.usePhoneCode(phone, req.param("code"))) {
                    return fail(CODE_FAIL, "验证码错误或已过期");
                }
                int uid = 0;
                for (int i = 0; i < store.users.size(); i++) {
                    uid = Math.max(uid, store.users.getJSONObject(i).getIntValue("uid"));
                }
                JSONObject user = rs("uid", uid + 1, "username", username, "password", password, "role", StubStore.ROLE_STUDENT,
                        "realName", "", "nickname", nickname, "userCode", "", "grade", "", "clsId", 0, "gender", 0,
                        "mobile", phone, "email", "", "avatar", "", "openId", "oid-" + username + "-" + (uid + 1),
                        "schoolId", null, "activeTutorials", new JSONArray());
                store.users.add(user);
                return ok(rs("user", store.userView(user, origin())), "注册成功");
            }
            default:
                return fail(404, "未知接口: " + op);
        }
    }

    // ---- REST ----

    private Reply rest(String op, StubRequest req) {
        boolean get = op.equals("unit-detail") || op.equals("schools") || op.equals("view-web") || op.startsWith("statistics/");
        if (get != "GET".equals(req.method)) {
            return notAllowed();
        }
        JSONObject user = null;
        if (!OPEN_PATHS.contains(op)) {
            user = store.sessionUser(req.header("uni-ticket"));
            if (user == null) {
                return Reply.json(fail(CODE_INVALID_SESSION, "登录已失效，请重新登录"));
            }
        }
        switch (op) {
            case "login": {
                JSONObject u = store.sessionUser(req.param("serviceTicket"));
                return Reply.json(u == null ? fail(CODE_FAIL, "服务票据无效，请重新登录")
                        : ok(rs("user", store.userView(u, origin())), "登录成功"));
            }
            case "logout":
                return Reply.json(logout(user, req));
            case "tutorials":
                return Reply.json(tutorials(user, null));
            case "tutorials-class": {
                JSONObject cls = store.cls(req.longParam("classId"));
                if (cls == null || !store.classesOf(user).contains(cls)) {
                    return Reply.json(fail(CODE_FAIL, "班级不存在"));
                }
                return Reply.json(tutorials(user, cls));
            }
            case "active-tutorial":
                return Reply.json(activate(user, req));
            case "units":
                return Reply.json(units(user, req.longParam("tutorialId")));
            case "unit-detail": {
                JSONObject paper = store.paper(req.longParam("paperId"));
                if (paper == null) {
                    return Reply.json(fail(CODE_FAIL, "试卷不存在"));
                }
                JSONObject unit = store.unitOfPaper(paper.getLongValue("id"));
                if (unit != null && !StubStore.isTeacher(user) && !store.isActive(user, unit.getLongValue("tutorialId"))) {
                    return Reply.json(fail(CODE_FAIL, "请先激活教材"));
                }
                return Reply.json(store.paperView(paper, user));
            }
            case "submit-answer":
                return Reply.json(submitAnswer(user, req));
            case "classes":
                return Reply.json(classes(user));
            case "schools": {
                JSONObject map = new JSONObject(true);
                for (int i = 0; i < store.schools.size(); i++) {
                    map.put(store.schools.getJSONObject(i).getString("name"), store.schools.getJSONObject(i).getIntValue("id"));
                }
                return Reply.json(ok(rs("schoolsMap", map), ""));
            }
            case "bind-sso":
                return Reply.json(bindSchool(user, req));
            case "user-info":
                return Reply.json(ok(rs("user", store.userView(user, origin())), ""));
            case "edit-user-info":
                return Reply.json(editUser(user, req));
            case "edit-avatar":
                return Reply.json(editAvatar(user, req));
            case "notifications":
                return Reply.json(notifications(user, req));
            case "notification-detail":
                return Reply.json(notificationDetail(user, req));
            case "new-notification":
                return Reply.json(newNotification(user, req));
            case "feedback":
                return Reply.json(feedback(user, req));
            case "check-update":
                return Reply.json(checkUpdate(req));
            case "uploadLog":
                return Reply.json(uploadLog(req));
            case "statistics/personal":
            case "statistics/personal-detail":
                return Reply.json(personalStatistics(user, req, op.endsWith("detail")));
            case "statistics/cls":
            case "statistics/cls-detail":
                return Reply.json(classStatistics(user, req, op.endsWith("detail")));
            case "view-web":
                return viewWeb(req);
            default:
                Reply r = Reply.json(fail(404, "未知接口: " + op));
                r.status = 404;
                return r;
        }
    }

    private JSONObject logout(JSONObject user, StubRequest req) {
        String tgt = req.param("ticketGrantingTicketId");
        JSONObject owner = store.grantingUser(tgt);
        if (owner != null && owner != user) {
            return fail(CODE_FAIL, "票据不属于当前用户");
        }
        store.endGrantingTicket(owner != null ? tgt : store.grantingTicketOf(req.header("uni-ticket")));
        return ok(null, "已退出登录");
    }

    private JSONObject tutorialView(JSONObject user, JSONObject t, JSONObject cls) {
        long id = t.getLongValue("id");
        int completed;
        if (cls == null) {
            completed = store.tally(user.getIntValue("uid"), store.papersOf(id)).getIntValue("progress");
        } else {
            completed = classTally(List.of(cls), store.papersOf(id)).getIntValue("progress");
        }
        return rs("id", id, "name", t.getString("name"), "picture", StubStore.absolute(origin(), StubStore.str(t, "picture")),
                "isActive", cls != null || store.isActive(user, id) ? 1 : 0, "completed", completed,
                "isPublished", t.getIntValue("isPublished"), "catalog", t.getString("catalog"));
    }

    /** rs.tabs, rs.trainings, rs.readings: every tutorial, or those of one class. */
    private JSONObject tutorials(JSONObject user, JSONObject cls) {
        JSONArray trainings = new JSONArray();
        JSONArray readings = new JSONArray();
        for (int i = 0; i < store.tutorials.size(); i++) {
            JSONObject t = store.tutorials.getJSONObject(i);
            if (cls != null && !cls.getJSONArray("tutorialIds").contains(t.getIntValue("id"))) {
                continue;
            }
            ("trainings".equals(t.getString("catalog")) ? trainings : readings).add(tutorialView(user, t, cls));
        }
        return ok(rs("tabs", store.tabs, "trainings", trainings, "readings", readings), "");
    }

    private JSONObject activate(JSONObject user, StubRequest req) {
        JSONObject t = store.tutorial(req.longParam("tutorialId"));
        if (t == null) {
            return fail(CODE_FAIL, "教材不存在");
        }
        // Grouping spaces or dashes, where a client sends them, are not part of the code.
        String code = req.param("code").replaceAll("[\\s-]", "").toUpperCase();
        if (code.length() != 25) {
            return fail(CODE_FAIL, "激活码应为25位");
        }
        int uid = user.getIntValue("uid");
        for (int i = 0; i < store.activationCodes.size(); i++) {
            JSONObject c = store.activationCodes.getJSONObject(i);
            if (c.getString("code").equals(code) && c.getLongValue("tutorialId") == t.getLongValue("id")) {
                if (c.getIntValue("usedBy") != 0 && c.getIntValue("usedBy") != uid) {
                    return fail(CODE_FAIL, "该激活码已被使用");
                }
                c.put("usedBy", uid);
                if (!user.getJSONArray("activeTutorials").contains(t.getIntValue("id"))) {
                    user.getJSONArray("activeTutorials").add(t.getIntValue("id"));
                }
                return ok(null, "激活成功");
            }
        }
        return fail(CODE_FAIL, "激活码无效");
    }

    private JSONObject units(JSONObject user, long tutorialId) {
        if (store.tutorial(tutorialId) == null) {
            return fail(CODE_FAIL, "教材不存在");
        }
        if (!StubStore.isTeacher(user) && !store.isActive(user, tutorialId)) {
            return fail(CODE_FAIL, "请先激活教材");
        }
        JSONArray list = new JSONArray();
        for (JSONObject u : store.unitsOf(tutorialId)) {
            JSONObject paper = store.paper(u.getLongValue("paperId"));
            int completed = paper == null ? 0 : store.tally(user.getIntValue("uid"), List.of(paper)).getIntValue("progress");
            list.add(rs("id", u.getLongValue("id"), "paperId", u.getLongValue("paperId"), "name", u.getString("name"),
                    "picture", StubStore.absolute(origin(), StubStore.str(u, "picture")), "completed", completed,
                    "version", u.getIntValue("version")));
        }
        return ok(rs("units", list), "");
    }

    /** Grades answerJson {"sectionId":..., "answers":{questionId: answer}} against the section's keys. */
    private JSONObject submitAnswer(JSONObject user, StubRequest req) {
        JSONObject paper = store.paper(req.longParam("paperId"));
        if (paper == null) {
            return fail(CODE_FAIL, "试卷不存在");
        }
        JSONObject answerJson;
        try {
            answerJson = JSON.parseObject(req.param("answerJson"));
        } catch (RuntimeException e) {
            answerJson = null;
        }
        if (answerJson == null || !(answerJson.get("answers") instanceof JSONObject)) {
            return fail(CODE_FAIL, "答案格式错误");
        }
        JSONObject answers = answerJson.getJSONObject("answers");
        // sectionId is the section's id or its flat index; the answers carry the id too
        List<JSONObject> sections = StubStore.sections(paper);
        JSONObject section = null;
        int sectionNo = -1;
        String wanted = req.param("sectionId");
        for (String key : new String[]{wanted, answerJson.getString("sectionId")}) {
            for (int i = 0; section == null && key != null && i < sections.size(); i++) {
                if (sections.get(i).getString("id").equals(key) || String.valueOf(i).equals(key)) {
                    section = sections.get(i);
                    sectionNo = i;
                }
            }
        }
        if (section == null) {
            return fail(CODE_FAIL, "小节不存在");
        }
        JSONObject unit = store.unitOfPaper(paper.getLongValue("id"));
        long tutorialId = unit == null ? req.longParam("tutorialId") : unit.getLongValue("tutorialId");
        if (!StubStore.isTeacher(user) && !store.isActive(user, tutorialId)) {
            return fail(CODE_FAIL, "请先激活教材");
        }
        int uid = user.getIntValue("uid");
        boolean first = store.firstSubmission(uid, section.getString("id")) == null;
        int correct = 0;
        JSONArray items = new JSONArray();
        JSONArray questions = section.getJSONArray("questions");
        for (int i = 0; i < questions.size(); i++) {
            JSONObject q = questions.getJSONObject(i);
            String given = answers.getString(q.getString("id"));
            boolean right = StubStore.isRight(q, given);
            if (right) {
                correct++;
            }
            items.add(rs("id", q.getString("id"), "no", i + 1, "stem", q.getString("stem"), "yours", given == null ? "" : given,
                    "answer", q.getString("answer"), "right", right, "analysis", StubStore.str(q, "analysis")));
        }
        long now = System.currentTimeMillis();
        store.submissions.add(rs("uid", uid, "clsId", user.getIntValue("clsId"), "tutorialId", tutorialId,
                "paperId", paper.getLongValue("id"), "partId", section.getString("partId"), "sectionId", section.getString("id"),
                "answers", answers, "correct", correct, "total", questions.size(), "first", first, "time", now));
        JSONObject result = rs("tutorialId", tutorialId, "paperId", paper.getLongValue("id"), "paperName", paper.getString("name"),
                "partId", section.getString("partId"), "sectionId", section.getString("id"), "sectionName", section.getString("name"),
                "sectionNo", sectionNo, "total", questions.size(), "correct", correct,
                "score", StubStore.percent(correct, questions.size()), "first", first, "submitTime", now, "questions", items);
        return ok(result, first ? "提交成功" : "本节已提交过，本次结果不计入成绩");
    }

    /** Average progress and accuracy of the students of some classes over some papers, with one row per student. */
    private JSONObject classTally(List<JSONObject> classList, List<JSONObject> paperList) {
        JSONArray students = new JSONArray();
        int progressSum = 0, answered = 0, correct = 0, active = 0;
        for (JSONObject cls : classList) {
            for (JSONObject s : store.studentsOf(cls.getLongValue("id"))) {
                JSONObject t = store.tally(s.getIntValue("uid"), paperList);
                progressSum += t.getIntValue("progress");
                answered += t.getIntValue("answered");
                correct += t.getIntValue("correct");
                if (t.getIntValue("sectionsDone") > 0) {
                    active++;
                }
                JSONObject row = rs("uid", s.getIntValue("uid"), "realName", StubStore.str(s, "realName"),
                        "userCode", StubStore.str(s, "userCode"), "className", cls.getString("name"));
                row.putAll(t);
                students.add(row);
            }
        }
        return rs("studentNum", students.size(), "submittedStudents", active,
                "progress", students.isEmpty() ? 0 : Math.round(progressSum / (float) students.size()),
                "accuracy", StubStore.percent(correct, answered), "students", students);
    }

    private JSONObject classes(JSONObject user) {
        JSONArray list = new JSONArray();
        for (JSONObject cls : store.classesOf(user)) {
            List<JSONObject> paperList = new ArrayList<JSONObject>();
            for (Object id : cls.getJSONArray("tutorialIds")) {
                paperList.addAll(store.papersOf(((Number) id).longValue()));
            }
            JSONObject t = classTally(List.of(cls), paperList);
            list.add(rs("classid", cls.getIntValue("id"), "classname", cls.getString("name"),
                    "studentNum", t.getIntValue("studentNum"), "progress", t.getIntValue("progress")));
        }
        return ok(rs("classes", list), "");
    }

    private JSONObject bindSchool(JSONObject user, StubRequest req) {
        JSONObject school = store.school(req.longParam("schoolId"));
        String userCode = req.param("userCode");
        String realName = req.param("realName");
        if (school == null) {
            return fail(CODE_FAIL, "请选择学校");
        }
        if (userCode.isEmpty() || realName.isEmpty()) {
            return fail(CODE_FAIL, StubStore.isTeacher(user) ? "请输入工号和姓名" : "请输入学号和姓名");
        }
        for (int i = 0; i < store.users.size(); i++) {
            JSONObject other = store.users.getJSONObject(i);
            if (other != user && userCode.equals(other.getString("userCode")) && school.getInteger("id").equals(other.getInteger("schoolId"))) {
                return fail(CODE_FAIL, "该学号已被其他账号绑定");
            }
        }
        user.put("schoolId", school.getIntValue("id"));
        user.put("userCode", userCode);
        user.put("realName", realName);
        // the school's class rosters place a student in his class
        for (int i = 0; i < store.classes.size(); i++) {
            JSONObject cls = store.classes.getJSONObject(i);
            if (cls.getIntValue("schoolId") == school.getIntValue("id") && cls.getJSONArray("roster").contains(userCode)) {
                user.put("clsId", cls.getIntValue("id"));
                user.put("grade", cls.getString("grade"));
            }
        }
        return ok(rs("user", store.userView(user, origin())), "绑定成功");
    }

    private JSONObject editUser(JSONObject user, StubRequest req) {
        String email = req.param("email");
        int gender;
        try {
            gender = Integer.parseInt(req.param("gender"));
        } catch (NumberFormatException e) {
            gender = -1;
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(CODE_FAIL, "邮箱格式不正确");
        }
        if (gender != 1 && gender != 2 && gender != 0) {
            return fail(CODE_FAIL, "性别不正确");
        }
        user.put("email", email);
        user.put("gender", gender);
        return ok(rs("user", store.userView(user, origin())), "修改成功");
    }

    private JSONObject editAvatar(JSONObject user, StubRequest req) {
        StubRequest.Upload file = req.uploads.get("file");
        if (file == null || file.data.length == 0) {
            return fail(CODE_FAIL, "请选择头像");
        }
        String ext = file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : ".jpg";
        String name = user.getIntValue("uid") + "-" + System.currentTimeMillis() + ext.replaceAll("[^.\\w]", "");
        write(new File(store.dataDir, "avatars/" + name), file.data);
        user.put("avatar", "/files/avatars/" + name);
        return ok(rs("avatarUrl", origin() + "/files/avatars/" + name), "头像已更新");
    }

    /** Type 0: notifications addressed to the user (his school or class); type 1: those he published. */
    private boolean listed(JSONObject n, JSONObject user, int type) {
        if (type == 1) {
            return n.getIntValue("fromUid") == user.getIntValue("uid");
        }
        if (n.getIntValue("fromUid") == user.getIntValue("uid")) {
            return false;
        }
        return addressed(n, user);
    }

    private boolean addressed(JSONObject n, JSONObject user) {
        Integer schoolId = user.getInteger("schoolId");
        if (n.getJSONArray("classIds").isEmpty()) {
            return n.get("schoolId") == null || n.getInteger("schoolId").equals(schoolId);
        }
        for (JSONObject cls : store.classesOf(user)) {
            if (n.getJSONArray("classIds").contains(cls.getIntValue("id"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject notificationView(JSONObject n, JSONObject user, boolean withContent) {
        JSONObject v = rs("id", n.getLongValue("id"), "title", n.getString("title"), "createTime", n.getLongValue("createTime"),
                "unread", n.getJSONArray("readBy").contains(user.getIntValue("uid")) || n.getIntValue("fromUid") == user.getIntValue("uid") ? 0 : 1,
                "url", StubStore.absolute(origin(), StubStore.str(n, "url")), "fromName", StubStore.str(n, "fromName"));
        if (withContent) {
            v.put("content", n.getString("content"));
        }
        return v;
    }

    private JSONObject notifications(JSONObject user, StubRequest req) {
        int type = (int) req.longParam("type");
        long cursor = req.longParam("cursor");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < store.notifications.size(); i++) {
            JSONObject n = store.notifications.getJSONObject(i);
            if (listed(n, user, type) && n.getLongValue("createTime") > cursor) {
                list.add(n);
            }
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("createTime"), a.getLongValue("createTime")));
        JSONArray out = new JSONArray();
        for (JSONObject n : list) {
            out.add(notificationView(n, user, true));
        }
        return ok(rs("notifications", out), "");
    }

    private JSONObject notificationDetail(JSONObject user, StubRequest req) {
        JSONObject n = store.notification(req.longParam("id"));
        if (n == null || !(listed(n, user, 0) || listed(n, user, 1))) {
            return fail(CODE_FAIL, "通知不存在");
        }
        if (!n.getJSONArray("readBy").contains(user.getIntValue("uid"))) {
            n.getJSONArray("readBy").add(user.getIntValue("uid"));
        }
        return ok(rs("notification", notificationView(n, user, true)), "");
    }

    private JSONObject newNotification(JSONObject user, StubRequest req) {
        if (!StubStore.isTeacher(user)) {
            return fail(CODE_FAIL, "只有老师可以发布通知");
        }
        String title = req.param("title");
        String content = req.param("content");
        if (title.isEmpty() || content.isEmpty()) {
            return fail(CODE_FAIL, "请填写标题和内容");
        }
        JSONArray classIds = new JSONArray();
        for (String id : req.param("classIds").split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            JSONObject cls;
            try {
                cls = store.cls(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                cls = null;
            }
            if (cls == null || !store.classesOf(user).contains(cls)) {
                return fail(CODE_FAIL, "班级不存在: " + id);
            }
            classIds.add(cls.getIntValue("id"));
        }
        if (classIds.isEmpty()) {
            return fail(CODE_FAIL, "请选择班级");
        }
        long id = 0, newest = 0;
        for (int i = 0; i < store.notifications.size(); i++) {
            id = Math.max(id, store.notifications.getJSONObject(i).getLongValue("id"));
            newest = Math.max(newest, store.notifications.getJSONObject(i).getLongValue("createTime"));
        }
        // createTime strictly grows, so a client cursor never hides a new item
        store.notifications.add(rs("id", id + 1, "title", title, "content", content, "url", "",
                "fromUid", user.getIntValue("uid"), "fromName", StubStore.str(user, "realName"), "schoolId", user.getInteger("schoolId"),
                "classIds", classIds, "createTime", Math.max(System.currentTimeMillis(), newest + 1), "readBy", new JSONArray()));
        return ok(rs("id", id + 1), "发布成功");
    }

    private JSONObject feedback(JSONObject user, StubRequest req) {
        String text = req.param("feedback");
        if (req.longParam("type") <= 0) {
            return fail(CODE_FAIL, "请选择反馈类型");
        }
        if (text.isEmpty()) {
            return fail(CODE_FAIL, "请填写反馈内容");
        }
        File dir = new File(store.dataDir, "feedback/" + (store.feedbacks.size() + 1));
        JSONArray files = new JSONArray();
        for (StubRequest.Upload u : req.uploads.values()) {
            String name = u.field + "-" + new File(u.fileName).getName().replaceAll("[^.\\w-]", "_");
            write(new File(dir, name), u.data);
            files.add(name);
        }
        JSONObject entry = rs("uid", user.getIntValue("uid"), "type", req.longParam("type"), "feedback", text,
                "mobile", req.param("mobile"), "qq", req.param("qq"), "files", files, "dir", dir.getPath());
        write(new File(dir, "feedback.json"), JSON.toJSONString(entry, true).getBytes(StandardCharsets.UTF_8));
        store.feedbacks.add(entry);
        return ok(null, "感谢您的反馈");
    }

    private JSONObject checkUpdate(StubRequest req) {
        int appVersion;
        try {
            appVersion = Integer.parseInt(req.header("uni-app-ver").trim());
        } catch (NumberFormatException e) {
            appVersion = 0;
        }
        int latest = store.version.getIntValue("versionCode");
        boolean newer = latest > appVersion;
        return ok(rs("version", StubStore.str(store.version, "version"), "versionCode", latest,
                "downloadUrl", newer ? origin() + "/download/training-" + latest + ".apk" : "",
                "releaseNote", newer ? StubStore.str(store.version, "releaseNote") : "",
                "force", newer ? store.version.getIntValue("force") : 0), newer ? "发现新版本" : "已经是新版本了");
    }

    private JSONObject uploadLog(StubRequest req) {
        File f = new File(store.dataDir, "logs/" + req.param("report") + "-" + (store.logs.size() + 1) + ".log");
        write(f, req.param("content").getBytes(StandardCharsets.UTF_8));
        store.logs.add(f);
        return ok(null, "");
    }

    private JSONObject personalStatistics(JSONObject user, StubRequest req, boolean detail) {
        JSONObject t = store.tutorial(req.longParam("tutorialId"));
        if (t == null) {
            return fail(CODE_FAIL, "教材不存在");
        }
        int uid = user.getIntValue("uid");
        List<JSONObject> paperList = store.papersOf(t.getLongValue("id"));
        JSONObject out = rs("tutorialId", t.getLongValue("id"), "tutorialName", t.getString("name"),
                "realName", StubStore.str(user, "realName"));
        if (!detail) {
            out.putAll(store.tally(uid, paperList));
            out.put("unitNum", store.unitsOf(t.getLongValue("id")).size());
            return ok(out, "");
        }
        JSONArray unitRows = new JSONArray();
        for (JSONObject u : store.unitsOf(t.getLongValue("id"))) {
            JSONObject paper = store.paper(u.getLongValue("paperId"));
            JSONObject row = rs("id", u.getLongValue("id"), "name", u.getString("name"), "paperId", u.getLongValue("paperId"));
            JSONArray sectionRows = new JSONArray();
            if (paper != null) {
                row.putAll(store.tally(uid, List.of(paper)));
                for (JSONObject s : StubStore.sections(paper)) {
                    JSONObject sub = store.firstSubmission(uid, s.getString("id"));
                    int total = s.getJSONArray("questions").size();
                    int correct = sub == null ? 0 : sub.getIntValue("correct");
                    sectionRows.add(rs("id", s.getString("id"), "name", s.getString("name"), "submitted", sub != null,
                            "total", total, "correct", correct, "accuracy", sub == null ? 0 : StubStore.percent(correct, total)));
                }
            }
            row.put("sections", sectionRows);
            unitRows.add(row);
        }
        out.put("units", unitRows);
        return ok(out, "");
    }

    private JSONObject classStatistics(JSONObject user, StubRequest req, boolean detail) {
        if (!StubStore.isTeacher(user)) {
            return fail(CODE_FAIL, "只有老师可以查看班级统计");
        }
        JSONObject t = store.tutorial(req.longParam("tutorialId"));
        if (t == null) {
            return fail(CODE_FAIL, "教材不存在");
        }
        long clsId = req.longParam("clsId");
        List<JSONObject> classList = store.classesOf(user);
        if (clsId != 0) {
            JSONObject cls = store.cls(clsId);
            if (cls == null || !classList.contains(cls)) {
                return fail(CODE_FAIL, "班级不存在");
            }
            classList = List.of(cls);
        }
        StringBuilder names = new StringBuilder();
        List<JSONObject> students = new ArrayList<JSONObject>();
        for (JSONObject cls : classList) {
            names.append(names.length() == 0 ? "" : "、").append(cls.getString("name"));
            students.addAll(store.studentsOf(cls.getLongValue("id")));
        }
        JSONObject out = rs("tutorialId", t.getLongValue("id"), "tutorialName", t.getString("name"),
                "clsId", clsId, "className", names.toString());
        if (!detail) {
            out.putAll(classTally(classList, store.papersOf(t.getLongValue("id"))));
            return ok(out, "");
        }
        out.put("studentNum", students.size());
        JSONArray unitRows = new JSONArray();
        for (JSONObject u : store.unitsOf(t.getLongValue("id"))) {
            JSONObject paper = store.paper(u.getLongValue("paperId"));
            JSONArray sectionRows = new JSONArray();
            for (JSONObject s : paper == null ? List.<JSONObject>of() : StubStore.sections(paper)) {
                int submitted = 0, answered = 0, correct = 0;
                JSONArray qs = s.getJSONArray("questions");
                int[] right = new int[qs.size()];
                for (JSONObject st : students) {
                    JSONObject sub = store.firstSubmission(st.getIntValue("uid"), s.getString("id"));
                    if (sub == null) {
                        continue;
                    }
                    submitted++;
                    answered += sub.getIntValue("total");
                    correct += sub.getIntValue("correct");
                    for (int i = 0; i < qs.size(); i++) {
                        if (StubStore.isRight(qs.getJSONObject(i), sub.getJSONObject("answers").getString(qs.getJSONObject(i).getString("id")))) {
                            right[i]++;
                        }
                    }
                }
                JSONArray qRows = new JSONArray();
                for (int i = 0; i < qs.size(); i++) {
                    qRows.add(rs("id", qs.getJSONObject(i).getString("id"), "no", i + 1, "stem", qs.getJSONObject(i).getString("stem"),
                            "answer", qs.getJSONObject(i).getString("answer"), "correctNum", right[i],
                            "accuracy", StubStore.percent(right[i], submitted)));
                }
                sectionRows.add(rs("id", s.getString("id"), "name", s.getString("name"), "submittedNum", submitted,
                        "studentNum", students.size(), "accuracy", StubStore.percent(correct, answered), "questions", qRows));
            }
            unitRows.add(rs("id", u.getLongValue("id"), "name", u.getString("name"), "paperId", u.getLongValue("paperId"),
                    "sections", sectionRows));
        }
        out.put("units", unitRows);
        return ok(out, "");
    }

    /** Opens dest for a user whose granting ticket is live (or whose user name and password match). */
    private Reply viewWeb(StubRequest req) {
        JSONObject user = store.grantingUser(req.param("grantingTicket"));
        JSONObject byName = store.userByLogin(req.param("username"));
        boolean allowed = user != null && user == byName
                || byName != null && !req.param("password").isEmpty() && req.param("password").equals(byName.getString("password"));
        if (!allowed) {
            return Reply.html(200, page("请先登录", "<p>登录信息已失效，请在应用中重新登录后再查看。</p>"));
        }
        String dest = req.param("dest");
        if (dest.isEmpty()) {
            return Reply.html(200, page("已登录", "<p>" + esc(StubStore.str(byName, "realName")) + "，您已登录。</p>"));
        }
        Reply r = Reply.html(302, "");
        r.headers.put("Location", StubStore.absolute(origin(), dest));
        return r;
    }

    // ---- pages and files ----

    private Reply staticPage(String name) {
        Matcher m = Pattern.compile("notice/(\\d+)\\.html").matcher(name);
        if (m.matches()) {
            JSONObject n = store.notification(Long.parseLong(m.group(1)));
            return n == null ? Reply.html(404, page("404", "<p>通知不存在</p>"))
                    : Reply.html(200, page(n.getString("title"), "<p>" + esc(StubStore.str(n, "fromName")) + "</p>" + n.getString("content")));
        }
        String html = store.pages.getString(name);
        return html == null ? Reply.html(404, page("404", "<p>页面不存在</p>")) : Reply.html(200, html);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply file(String name) {
        if (name.startsWith("img/") && name.endsWith(".png")) {
            return new Reply(200, "image/png", picture(name));
        }
        File f = new File(store.dataDir, name);
        if (name.contains("..") || !f.isFile()) {
            return Reply.html(404, page("404", ""));
        }
        try {
            String type = Files.probeContentType(f.toPath());
            return new Reply(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A plain coloured square standing in for a tutorial or unit picture. */
    private static byte[] picture(String name) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.9f)));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    /** The offered version's package: a small zip (as an APK is), served whole or from a "Range: bytes=N-". */
    private Reply apk(StubRequest req) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The package written here holds only a version text file and 64 KiB of zeros. It has
            // no AndroidManifest.xml and no signing files, so Android's package installer rejects
            // it as a broken package, unlike a real APK. Only the check-update, download and
            // Range-resume steps can be exercised with it, not the install.
            zip.putNextEntry(apkEntry("assets/version.txt"));
            zip.write(("training " + StubStore.str(store.version, "version") + " (" + store.version.getIntValue("versionCode") + ")\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(apkEntry("assets/filler.bin"));
            zip.setLevel(0);
            zip.write(new byte[64 * 1024]);
            zip.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] all = bytes.toByteArray();
        Reply r = new Reply(200, "application/vnd.android.package-archive", all);
        Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(req.header("range"));
        if (m.find()) {
            int from = Integer.parseInt(m.group(1));
            if (from >= all.length) {
                r = new Reply(416, "application/vnd.android.package-archive", new byte[0]);
                r.headers.put("Content-Range", "bytes */" + all.length);
                return r;
            }
            byte[] part = new byte[all.length - from];
            System.arraycopy(all, from, part, 0, part.length);
            r = new Reply(206, "application/vnd.android.package-archive", part);
            r.headers.put("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    /** An entry with a fixed time, so every request gets the same bytes and a Range resumes the same file. */
    private static ZipEntry apkEntry(String name) {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(APK_TIME);
        return entry;
    }

    private static void write(File f, byte[] data) {
        try {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
