/*
 * Stand-in server written for this project's tests and runs (not part of the app): the data of the
 * stand-in server. It starts from seed.json (users, schools, classes, tutorials, units, papers,
 * notifications, activation codes) and keeps what the app changes: tickets, phone codes,
 * submitted answers, read marks, profile edits, uploads. The paper and answer formats are
 * described once, in the header comment of src/main/assets/index.html.
 */
package com.alnora.training.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StubStore {

    /** Role value of a teacher (the app's "admin"/privileged role); students have role 1. */
    public static final int ROLE_TEACHER = 10;
    public static final int ROLE_STUDENT = 1;
    /** A phone code stays usable this long. */
    public static final long PHONE_CODE_LIFE_MS = 10 * 60 * 1000L;

    public final JSONArray users;
    public final JSONArray schools;
    public final JSONArray classes;
    public final JSONObject tabs;
    public final JSONArray tutorials;
    public final JSONArray activationCodes;
    public final JSONArray units;
    public final JSONArray papers;
    public final JSONArray notifications;
    /** {version, versionCode, releaseNote, force}: the newest app version the server offers. */
    public final JSONObject version;
    public final JSONObject pages;
    /** Uploaded avatars, feedback and logs are written below this folder. */
    public final File dataDir;

    /** granting ticket → uid */
    public final Map<String, Integer> grantingTickets = new LinkedHashMap<String, Integer>();
    /** service ticket → granting ticket */
    public final Map<String, String> serviceTickets = new LinkedHashMap<String, String>();
    /** phone → {code, linkType, time} */
    public final Map<String, JSONObject> phoneCodes = new LinkedHashMap<String, JSONObject>();
    /** Every submit-answer that was graded: {uid, clsId, tutorialId, paperId, partId, sectionId, answers, correct, total, first, time}. */
    public final List<JSONObject> submissions = new ArrayList<JSONObject>();
    /** Feedback entries: {uid, type, feedback, mobile, qq, files[], dir}. */
    public final List<JSONObject> feedbacks = new ArrayList<JSONObject>();
    /** Uploaded crash logs. */
    public final List<File> logs = new ArrayList<File>();

    private final SecureRandom random = new SecureRandom();
    private int ticketSeq;

    public StubStore(File seedFile, File dataDir) throws IOException {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        JSONObject seed = JSON.parseObject(text, Feature.OrderedField);
        users = seed.getJSONArray("users");
        schools = seed.getJSONArray("schools");
        classes = seed.getJSONArray("classes");
        tabs = seed.getJSONObject("tabs");
        tutorials = seed.getJSONArray("tutorials");
        activationCodes = seed.getJSONArray("activationCodes");
        units = seed.getJSONArray("units");
        papers = seed.getJSONArray("papers");
        notifications = seed.getJSONArray("notifications");
        version = seed.getJSONObject("version");
        pages = seed.getJSONObject("pages");
        this.dataDir = dataDir;
    }

    // ---- lookups ----

    static JSONObject byId(JSONArray list, String key, long id) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.getLongValue(key) == id) {
                return o;
            }
        }
        return null;
    }

    public JSONObject user(long uid) {
        return byId(users, "uid", uid);
    }

    /** By user name, or by mobile (accounts made by register log in with their phone). */
    public JSONObject userByLogin(String name) {
        for (int i = 0; i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (name.equals(u.getString("username"))) {
                return u;
            }
        }
        return userByMobile(name);
    }

    public JSONObject userByMobile(String phone) {
        for (int i = 0; i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!phone.isEmpty() && phone.equals(u.getString("mobile"))) {
                return u;
            }
        }
        return null;
    }

    public JSONObject school(long id) {
        return byId(schools, "id", id);
    }

    public JSONObject cls(long id) {
        return byId(classes, "id", id);
    }

    public JSONObject tutorial(long id) {
        return byId(tutorials, "id", id);
    }

    public JSONObject paper(long id) {
        return byId(papers, "id", id);
    }

    public JSONObject notification(long id) {
        return byId(notifications, "id", id);
    }

    public static boolean isTeacher(JSONObject user) {
        return user.getIntValue("role") == ROLE_TEACHER;
    }

    public List<JSONObject> unitsOf(long tutorialId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < units.size(); i++) {
            if (units.getJSONObject(i).getLongValue("tutorialId") == tutorialId) {
                list.add(units.getJSONObject(i));
            }
        }
        return list;
    }

    /** The unit whose paper this is, or null. */
    public JSONObject unitOfPaper(long paperId) {
        return byId(units, "paperId", paperId);
    }

    /** Classes a teacher teaches; for a student, the class he is in. */
    public List<JSONObject> classesOf(JSONObject user) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < classes.size(); i++) {
            JSONObject c = classes.getJSONObject(i);
            if (isTeacher(user) ? c.getIntValue("teacherUid") == user.getIntValue("uid")
                    : c.getIntValue("id") == user.getIntValue("clsId")) {
                list.add(c);
            }
        }
        return list;
    }

    public List<JSONObject> studentsOf(long clsId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!isTeacher(u) && u.getLongValue("clsId") == clsId) {
                list.add(u);
            }
        }
        return list;
    }

    /** A student has a tutorial once he activated it; a teacher has the tutorials of his classes too. */
    public boolean isActive(JSONObject user, long tutorialId) {
        if (user.getJSONArray("activeTutorials").contains((int) tutorialId)) {
            return true;
        }
        if (isTeacher(user)) {
            for (JSONObject c : classesOf(user)) {
                if (c.getJSONArray("tutorialIds").contains((int) tutorialId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user as rs.user carries it: every field of the app's User, strings never null. */
    public JSONObject userView(JSONObject u, String origin) {
        JSONObject v = new JSONObject(true);
        v.put("uid", u.getIntValue("uid"));
        v.put("role", u.getIntValue("role"));
        v.put("userCode", str(u, "userCode"));
        v.put("username", str(u, "username"));
        v.put("realName", str(u, "realName"));
        v.put("nickname", str(u, "nickname"));
        v.put("grade", str(u, "grade"));
        v.put("clsId", u.getIntValue("clsId"));
        v.put("gender", u.getIntValue("gender"));
        v.put("mobile", str(u, "mobile"));
        v.put("email", str(u, "email"));
        v.put("avatar", absolute(origin, str(u, "avatar")));
        v.put("rememberMe", false);
        v.put("openId", str(u, "openId"));
        Integer schoolId = u.getInteger("schoolId");
        v.put("schoolId", schoolId);
        JSONObject school = schoolId == null ? null : school(schoolId);
        v.put("schoolName", school == null ? "" : school.getString("name"));
        return v;
    }

    static String str(JSONObject o, String key) {
        String s = o.getString(key);
        return s == null ? "" : s;
    }

    static String absolute(String origin, String url) {
        return url.startsWith("/") ? origin + url : url;
    }

    // ---- tickets ----

    private String newTicket(String prefix) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix).append('-').append(++ticketSeq).append('-');
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    public String issueGrantingTicket(JSONObject user) {
        String tgt = newTicket("TGT");
        grantingTickets.put(tgt, user.getIntValue("uid"));
        return tgt;
    }

    public String issueServiceTicket(String tgt) {
        String st = newTicket("ST");
        serviceTickets.put(st, tgt);
        return st;
    }

    /** The user of a live granting ticket, or null. */
    public JSONObject grantingUser(String tgt) {
        Integer uid = tgt == null ? null : grantingTickets.get(tgt);
        return uid == null ? null : user(uid);
    }

    /** The user of a service ticket whose granting ticket is still live, or null. */
    public JSONObject sessionUser(String st) {
        String tgt = st == null ? null : serviceTickets.get(st);
        return tgt == null ? null : grantingUser(tgt);
    }

    public String grantingTicketOf(String st) {
        return serviceTickets.get(st);
    }

    /** Ends a granting ticket and every service ticket issued under it. */
    public void endGrantingTicket(String tgt) {
        grantingTickets.remove(tgt);
        serviceTickets.values().removeIf(v -> v.equals(tgt));
    }

    /** Ends every session, as an expiry would (tests use it to reach code 10001). */
    public void endAllSessions() {
        grantingTickets.clear();
        serviceTickets.clear();
    }

    // ---- phone codes ----

    public String newPhoneCode(String phone, String linkType) {
        String code = String.format("%06d", random.nextInt(1000000));
        JSONObject c = new JSONObject();
        c.put("code", code);
        c.put("linkType", linkType);
        c.put("time", System.currentTimeMillis());
        phoneCodes.put(phone, c);
        return code;
    }

    /** True, and the code used up, when it is the last code sent to the phone and still fresh. */
    public boolean usePhoneCode(String phone, String code) {
        JSONObject c = phoneCodes.get(phone);
        if (c == null || !c.getString("code").equals(code)
                || System.currentTimeMillis() - c.getLongValue("time") > PHONE_CODE_LIFE_MS) {
            return false;
        }
        phoneCodes.remove(phone);
        return true;
    }

    // ---- papers, grading, statistics ----

    /** Sections of a paper in the flat order the app and the page count them; each carries "partId". */
    public static List<JSONObject> sections(JSONObject paper) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray parts = paper.getJSONArray("parts");
        for (int i = 0; i < parts.size(); i++) {
            JSONArray children = parts.getJSONObject(i).getJSONArray("children");
            for (int j = 0; j < children.size(); j++) {
                JSONObject s = children.getJSONObject(j);
                s.put("partId", parts.getJSONObject(i).getString("id"));
                list.add(s);
            }
        }
        return list;
    }

    /** The paper as unit-detail sends it: no keys or analyses, "submitted" per section for the user. */
    public JSONObject paperView(JSONObject paper, JSONObject user) {
        JSONObject v = new JSONObject(true);
        v.put("code", 0);
        v.put("msg", "");
        v.put("reason", "");
        v.put("id", paper.getLongValue("id"));
        v.put("name", paper.getString("name"));
        JSONArray parts = new JSONArray();
        for (Object p : paper.getJSONArray("parts")) {
            JSONObject part = (JSONObject) p;
            JSONObject pv = new JSONObject(true);
            pv.put("id", part.getString("id"));
            pv.put("name", part.getString("name"));
            JSONArray children = new JSONArray();
            for (Object s : part.getJSONArray("children")) {
                JSONObject section = (JSONObject) s;
                JSONObject sv = new JSONObject(true);
                sv.put("id", section.getString("id"));
                sv.put("name", section.getString("name"));
                sv.put("submitted", firstSubmission(user.getIntValue("uid"), section.getString("id")) != null);
                if (section.containsKey("passage")) {
                    sv.put("passage", section.getString("passage"));
                }
                JSONArray questions = new JSONArray();
                for (Object q : section.getJSONArray("questions")) {
                    JSONObject qv = (JSONObject) ((JSONObject) q).clone();
                    qv.remove("answer");
                    qv.remove("analysis");
                    questions.add(qv);
                }
                sv.put("questions", questions);
                children.add(sv);
            }
            pv.put("children", children);
            parts.add(pv);
        }
        v.put("parts", parts);
        return v;
    }

    /** Choice keys compare without case; blanks compare trimmed, without case and with spaces folded. */
    public static boolean isRight(JSONObject question, String given) {
        String norm = given == null ? "" : given.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        String key = question.getString("answer").trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        return !norm.isEmpty() && norm.equals(key);
    }

    public JSONObject firstSubmission(int uid, String sectionId) {
        for (JSONObject s : submissions) {
            if (s.getIntValue("uid") == uid && s.getString("sectionId").equals(sectionId) && s.getBooleanValue("first")) {
                return s;
            }
        }
        return null;
    }

    /** Counts of one student over a list of papers, from his first submissions. */
    public JSONObject tally(int uid, List<JSONObject> paperList) {
        int total = 0, done = 0, questions = 0, answered = 0, correct = 0;
        for (JSONObject paper : paperList) {
            for (JSONObject s : sections(paper)) {
                total++;
                int n = s.getJSONArray("questions").size();
                questions += n;
                JSONObject sub = firstSubmission(uid, s.getString("id"));
                if (sub != null) {
                    done++;
                    answered += sub.getIntValue("total");
                    correct += sub.getIntValue("correct");
                }
            }
        }
        JSONObject t = new JSONObject(true);
        t.put("sectionsTotal", total);
        t.put("sectionsDone", done);
        t.put("questionsTotal", questions);
        t.put("answered", answered);
        t.put("correct", correct);
        t.put("progress", percent(done, total));
        t.put("accuracy", percent(correct, answered));
        return t;
    }

    public List<JSONObject> papersOf(long tutorialId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject unit : unitsOf(tutorialId)) {
            JSONObject p = paper(unit.getLongValue("paperId"));
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    public static int percent(int part, int whole) {
        return whole == 0 ? 0 : Math.round(part * 100f / whole);
    }
}
