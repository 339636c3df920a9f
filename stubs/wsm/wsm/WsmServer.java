/*
 * Stand-in for the attendance web service (../shared/WSM.md), which cannot be had here: a small
 * SOAP 1.1 server on 127.0.0.1 that keeps its state in memory, seeded from stubs/wsm/wsm-data.txt,
 * and computes every reply from that state and the request. It uses WSMSoap's own message cipher,
 * checksum and field reader.
 */
package wsm;

import com.privatia.umsattendance.WSMSoap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WsmServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int PASS_MINUTES = 2;

    private final WSMSoap cipher = new WSMSoap();
    private final HttpServer http;
    private String version = "";
    private final List<String[]> users = new ArrayList<>();
    private final Map<String, String[]> students = new LinkedHashMap<>();
    private final Map<String, String[]> courses = new LinkedHashMap<>();
    private final Map<String, String[]> classrooms = new LinkedHashMap<>();
    private final Map<String, String[]> days = new LinkedHashMap<>();
    private final Map<String, String[]> enrolments = new LinkedHashMap<>();
    private final Map<String, String> cards = new LinkedHashMap<>();
    private final List<String[]> events = new ArrayList<>();
    /** pass text -> {day id, expiry} */
    private final Map<String, String[]> passes = new LinkedHashMap<>();
    /** digital ID text -> {user code, expiry} */
    private final Map<String, String[]> digitalIds = new LinkedHashMap<>();
    /** day id + "|" + matric no -> time the student was marked present */
    private final Map<String, String> attendance = new LinkedHashMap<>();
    /** user id -> {latitude, longitude} of the last saved location */
    private final Map<String, String[]> locations = new LinkedHashMap<>();
    private int nextDay = 1;

    private WsmServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/wsm/wsm-data.txt"), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String[] rest = java.util.Arrays.copyOfRange(f, 1, f.length);
            String[] fields = java.util.Arrays.copyOfRange(f, 2, f.length);
            switch (f[0]) {
                case "version": version = f[1]; break;
                case "user": users.add(rest); break;
                case "student": students.put(f[1], fields); break;
                case "course": courses.put(f[1], fields); break;
                case "classroom": classrooms.put(f[1], fields); break;
                case "day": days.put(f[1], fields); break;
                case "enrol": enrolments.put(f[1], fields); break;
                case "card": cards.put(f[1], f[2]); break;
                case "event": events.add(rest); break;
                case "pass": passes.put(f[1], new String[]{f[2], f[3]}); break;
                default: throw new IOException("Unknown record: " + line);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts the service on the given port of 127.0.0.1 (0 for a free one). */
    public static WsmServer start(int port) throws IOException {
        return new WsmServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/obe/wsm.asmx";
    }

    public void stop() {
        http.stop(0);
    }

    /** The last location saved by the user with this id: {latitude, longitude}, or null. */
    public synchronized String[] location(String userId) {
        return locations.get(userId);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex), StandardCharsets.UTF_8);
        String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction"));
        String xml;
        int status = 200;
        if (!action.contains("UMSATTENDANCE/p388476base64")) {
            status = 500;
            xml = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown SOAPAction "
                    + escape(action) + "</faultstring></soap:Fault>";
        } else {
            String result = answer(element(body, "xInEn"), element(body, "xOutEn"), element(body, "xsendTxtbase64"));
            xml = "<p388476base64Response xmlns=\"UMSATTENDANCE\"><p388476base64Result>" + escape(result)
                    + "</p388476base64Result></p388476base64Response>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + xml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Checks and deciphers the request, and ciphers the reply to it. */
    private String answer(String inEn, String outEn, String base64) {
        String sent = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        String data = cipher.GetValue("#+indata#", "#-indata#", sent);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        String reply;
        if (!String.valueOf(cipher.ByteCheckSum(bytes)).equals(cipher.GetValue("#+inchksum#", "#-inchksum#", sent))) {
            reply = "#+F1#Error server check sum#-F1#";
        } else {
            if (inEn.equals("Y")) bytes = cipher.DecryptBytePlus(bytes);
            reply = handle(new String(bytes, StandardCharsets.UTF_8));
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        if (outEn.equals("Y")) out = cipher.EncryptBytePlus(out);
        return "#+chksum#" + cipher.ByteCheckSum(out) + "#-chksum#"
                + "#+data#" + new String(out, StandardCharsets.UTF_8) + "#-data#";
    }

    private String get(String msg, String name) {
        return cipher.GetValue("#+" + name + "#", "#-" + name + "#", msg);
    }

    private String tag(String v4, String name) {
        return cipher.GetValue("[+" + name + "]", "[-" + name + "]", v4);
    }

    private String[] user(String code, String password, String source) {
        for (String[] u : users) {
            if (u[1].equalsIgnoreCase(code.trim()) && u[2].equals(password) && u[3].equalsIgnoreCase(source)) return u;
        }
        return null;
    }

    synchronized String handle(String msg) {
        String cm = get(msg, "CM");
        String[] u = user(get(msg, "UI"), get(msg, "UP"), get(msg, "US"));
        if (cm.equals("LOGIN")) {
            if (u == null) return "#+F1#Invalid user code or password#-F1#";
            String appv = get(msg, "APPV");
            String newVersion = appv.endsWith(":" + version) ? ""
                    : "Version " + version + " is available. Please update the app.";
            return "#+F1#SUCCESS#-F1##+F2#" + u[4] + "#-F2##+F3#" + u[5] + "#-F3##+ULP#" + u[6] + "#-ULP#"
                    + "#+UT#" + u[0] + "#-UT##+PID#" + u[7] + "#-PID##+FLK#" + u[8] + "#-FLK#"
                    + "#+APPVMSG#" + newVersion + "#-APPVMSG#";
        }
        String type = cm.equals("P:P_C_APP_CMD") ? "L" : cm.equals("S:P_C_APP_SCMD") ? "S" : "";
        if (u == null || !u[0].equals(type)) {
            return "#+F1#ERROR20210801 Your session has expired. Please sign in again.#-F1#";
        }
        String v4 = get(msg, "V4");
        String cmd = tag(v4, "C");
        Reply r = new Reply();
        r.f("CMD", cmd);
        try {
            if (type.equals("L")) lecturer(cmd, v4, u, r);
            else student(cmd, v4, u, r);
        } catch (IllegalStateException e) {
            r.status = e.getMessage();
        }
        return r.toString();
    }

    private void lecturer(String cmd, String v4, String[] u, Reply r) {
        switch (cmd) {
            case "100": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> c : courses.entrySet()) {
                    String[] f = c.getValue();
                    if (f[0].equalsIgnoreCase(u[1]) && matches(tag(v4, "STXT"), f[1], f[2])) {
                        rows.add(row("SUBJECTDESC", f[1], "SESSIONDESC", f[2], "COURSECOPOID", c.getKey()));
                    }
                }
                r.rows("", rows);
                break;
            }
            case "101": {
                String courseId = ownCourse(tag(v4, "XID"), u);
                int seq = 0;
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> d : daysOf(courseId)) {
                    String[] f = d.getValue();
                    rows.add(row("SEQ", String.valueOf(++seq), "DESCRIPTION", f[1], "DESCRIPTION2", f[2],
                            "DESCRIPTION3", classroomName(f[3]), "COURSECOPO_ATT_DAYID", d.getKey()));
                }
                r.rows("", rows);
                break;
            }
            case "102": {
                String act = tag(v4, "VACT");
                String dayId = tag(v4, "VIDX");
                String room = tag(v4, "VCRM").equals("0") ? "" : tag(v4, "VCRM");
                if (!room.isEmpty() && !classrooms.containsKey(room)) throw new IllegalStateException("Classroom not found");
                if (act.equals("ADD")) {
                    String courseId = ownCourse(tag(v4, "VMID"), u);
                    if (tag(v4, "VDES").trim().isEmpty()) throw new IllegalStateException("Please enter the description");
                    do dayId = "D" + (100 + nextDay++); while (days.containsKey(dayId));
                    String date = tag(v4, "VAD").isEmpty() ? LocalDate.now().toString() : tag(v4, "VAD");
                    days.put(dayId, new String[]{courseId, tag(v4, "VDES").trim(), date, room});
                } else {
                    String[] day = days.get(dayId);
                    if (day == null) throw new IllegalStateException("Class day not found");
                    ownCourse(day[0], u);
                    if (act.equals("DEL")) {
                        days.remove(dayId);
                        String marks = dayId + "|";
                        attendance.keySet().removeIf(k -> k.startsWith(marks));
                    } else if (act.equals("EDIT")) {
                        if (!tag(v4, "VDES").trim().isEmpty()) day[1] = tag(v4, "VDES").trim();
                        if (!tag(v4, "VAD").isEmpty()) day[2] = tag(v4, "VAD");
                        if (!tag(v4, "VCRM").isEmpty()) day[3] = room;
                    } else {
                        throw new IllegalStateException("Unknown action " + act);
                    }
                }
                r.f("COURSECOPO_ATT_DAYID", dayId);
                break;
            }
            case "103": {
                String courseId = ownCourse(tag(v4, "VMID"), u);
                String dayId = tag(v4, "VMID2");
                if (!days.containsKey(dayId) || !days.get(dayId)[0].equals(courseId)) {
                    throw new IllegalStateException("Class day not found");
                }
                String matric = tag(v4, "VDES2").trim();
                String card = tag(v4, "VDES");
                if (!card.isEmpty()) {
                    matric = cards.containsKey(card) ? cards.get(card) : "";
                    if (matric.isEmpty()) throw new IllegalStateException("Card " + card + " is not linked to a student");
                }
                String[] student = student(matric);
                if (enrolment(courseId, matric) == null) throw new IllegalStateException(matric + " " + student[0] + " is not in this course");
                attend(dayId, matric);
                r.f("RS", matric + " " + student[0] + ": present");
                break;
            }
            case "104": {
                String[] day = days.get(tag(v4, "XID"));
                if (day == null) throw new IllegalStateException("Class day not found");
                ownCourse(day[0], u);
                int seq = 0;
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> e : enrolments.entrySet()) {
                    if (!e.getValue()[0].equals(day[0])) continue;
                    String matric = e.getValue()[1];
                    String[] s = students.get(matric);
                    String checked = attendance.get(tag(v4, "XID") + "|" + matric);
                    rows.add(row("SEQ", String.valueOf(++seq), "COURSECOPO_ATT_CHECKSTATUS", checked == null ? "" : "Y",
                            "STUDENTCODE", matric, "STUDENTDESC", s[0], "PROGRAMCODE", s[1],
                            "COURSECOPO_ATT_CHECKDATE", checked == null ? "" : checked, "COURSECOPO_ATTID", e.getKey()));
                }
                r.rows("", rows);
                break;
            }
            case "105": {
                String matric = tag(v4, "VD1").trim();
                String card = tag(v4, "VD2");
                String[] student = student(matric);
                if (card.isEmpty()) throw new IllegalStateException("Please tap a card first");
                String owner = cards.get(card);
                if (owner != null && !owner.isEmpty()) throw new IllegalStateException("Card " + card + " is already linked to " + owner);
                cards.put(card, matric);
                r.f("MATRIC_NO", matric).f("STUDENTDESC", student[0]);
                break;
            }
            case "106": {
                String matric = cards.get(tag(v4, "VD2"));
                boolean linked = matric != null && !matric.isEmpty();
                r.f("MATRIC_NO", linked ? matric : "").f("STUDENTDESC", linked ? students.get(matric)[0] : "");
                break;
            }
            case "107":
                record(tag(v4, "XID"), u, false, r);
                break;
            case "108":
                u[7] = tag(v4, "VD1");
                break;
            case "109": {
                String dayId = tag(v4, "VMID");
                String[] day = days.get(dayId);
                if (day == null) throw new IllegalStateException("Class day not found");
                ownCourse(day[0], u);
                String pass = "ATT-" + dayId + "-" + UUID.randomUUID().toString().substring(0, 8);
                String expiry = LocalDateTime.now().plusMinutes(PASS_MINUTES).format(TIME);
                passes.put(pass, new String[]{dayId, expiry});
                r.f("QRCP", pass).f("DAYE", expiry).f("REMARKS", courses.get(day[0])[1] + ", " + day[1]);
                break;
            }
            case "110":
                digitalId(u, r);
                break;
            case "111":
                digitalIds.values().removeIf(d -> d[0].equals(u[1]));
                break;
            case "112": {
                String text = tag(v4, "VD1").replaceAll("<L>.*</L>", "");
                String[] id = digitalIds.get(text);
                if (text.startsWith("http://") || text.startsWith("https://")) {
                    r.f("URL", text);
                } else if (id == null) {
                    throw new IllegalStateException("QR code not recognised");
                } else if (expired(id[1])) {
                    throw new IllegalStateException("Digital ID has expired");
                } else {
                    r.f("REMARKS", "Valid digital ID: " + id[0] + " " + nameOf(id[0]));
                }
                break;
            }
            case "113": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> c : classrooms.entrySet()) {
                    if (matches(tag(v4, "STXT"), c.getKey(), c.getValue()[0])) {
                        rows.add(row("DESCRIPTION", c.getValue()[0], "CLASSROOMID", c.getKey()));
                    }
                }
                r.rows("", rows);
                break;
            }
            case "114": {
                String detail = tag(v4, "VD1").trim();
                for (Map.Entry<String, String[]> c : classrooms.entrySet()) {
                    String[] f = c.getValue();
                    if ((!detail.isEmpty() && (c.getKey().equalsIgnoreCase(detail) || f[0].toLowerCase().contains(detail.toLowerCase())))
                            || tag(v4, "VD2").equals(f[2] + "-" + f[3])) {
                        r.f("CLASSROOMID", c.getKey()).f("CLASSROOMDESC", f[0]);
                        return;
                    }
                }
                throw new IllegalStateException("Classroom not found");
            }
            case "115": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] b : beacons(tag(v4, "VD1"))) {
                    String[] c = classrooms.get(b[0]);
                    rows.add(row("BEACON_PASS", b[0] + "-" + c[2] + "-" + c[3], "DISTANCE", b[1],
                            "CLASSROOMDESC", c[0], "CLASSROOMID", b[0]));
                }
                r.rows("", rows);
                r.tag("REMARKS", rows.isEmpty() ? "No classroom found near by" : rows.size() + " classroom(s) found");
                break;
            }
            case "116": {
                List<Map<String, String>> rows = eventsAt(beacons(tag(v4, "VD1")));
                r.rows("2", rows);
                r.tag("2REMARKS", rows.isEmpty() ? "No event found near by" : "Attendance recorded");
                break;
            }
            case "117":
                r.f("APPPASS", UUID.randomUUID().toString());
                break;
            case "118":
                locations.put(u[4], new String[]{tag(v4, "VD1"), tag(v4, "VD2")});
                break;
            default:
                throw new IllegalStateException("Unknown command " + cmd);
        }
    }

    private void student(String cmd, String v4, String[] u, Reply r) {
        String matric = u[1];
        switch (cmd) {
            case "200": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, String[]> e : enrolments.entrySet()) {
                    String[] c = courses.get(e.getValue()[0]);
                    if (e.getValue()[1].equalsIgnoreCase(matric) && matches(tag(v4, "STXT"), c[1], c[2])) {
                        rows.add(row("SUBJECTDESC", c[1], "SESSIONDESC", c[2], "COURSECOPO_ATTID", e.getKey()));
                    }
                }
                r.rows("", rows);
                break;
            }
            case "201":
                record(tag(v4, "XID"), u, true, r);
                break;
            case "202":
                digitalId(u, r);
                break;
            case "203":
                digitalIds.values().removeIf(d -> d[0].equals(u[1]));
                break;
            case "204":
                u[7] = "PH" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                r.f("PID", u[7]);
                break;
            case "205":
                if (!tag(v4, "PID").equals(u[7])) throw new IllegalStateException("This phone is not registered");
                break;
            case "206": {
                String text = tag(v4, "VD1").replaceAll("<M>.*</M>", "");
                if (text.startsWith("http://") || text.startsWith("https://")) {
                    r.f("URL", text);
                    break;
                }
                String[] pass = passes.get(text);
                if (pass == null) throw new IllegalStateException("Invalid attendance pass");
                if (expired(pass[1])) throw new IllegalStateException("Attendance pass has expired");
                String[] day = days.get(pass[0]);
                if (day == null || enrolment(day[0], matric) == null) throw new IllegalStateException("You are not in this class");
                attend(pass[0], matric);
                r.f("REMARKS", "Attendance recorded: " + courses.get(day[0])[1] + ", " + day[1]);
                break;
            }
            case "207":
                r.f("APPPASS", UUID.randomUUID().toString());
                break;
            case "208": {
                List<String[]> found = beacons(tag(v4, "VD1"));
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] b : found) {
                    // the latest class day held in this classroom, of each course the student is in
                    Map<String, Map.Entry<String, String[]>> latest = new LinkedHashMap<>();
                    for (Map.Entry<String, String[]> d : days.entrySet()) {
                        String[] f = d.getValue();
                        if (f[3].equals(b[0]) && enrolment(f[0], matric) != null && f[2].compareTo(LocalDate.now().toString()) <= 0
                                && (!latest.containsKey(f[0]) || latest.get(f[0]).getValue()[2].compareTo(f[2]) < 0)) {
                            latest.put(f[0], d);
                        }
                    }
                    for (Map.Entry<String, String[]> d : latest.values()) {
                        String[] c = courses.get(d.getValue()[0]);
                        rows.add(row("SUBJECT", c[1], "SECTION_NO", c[3], "DAY", classroomName(b[0]), "ATDATE", attend(d.getKey(), matric)));
                    }
                }
                List<Map<String, String>> eventRows = eventsAt(found);
                r.rows("", rows);
                r.rows("2", eventRows);
                r.tag("REMARKS", rows.isEmpty() && eventRows.isEmpty() ? "No class or event found near by" : "Attendance recorded");
                break;
            }
            case "209":
                locations.put(u[4], new String[]{tag(v4, "VD1"), tag(v4, "VD2")});
                break;
            default:
                throw new IllegalStateException("Unknown command " + cmd);
        }
    }

    /** Cmd 107 and 201: the days of one student's course, with the student's attendance. */
    private void record(String enrolmentId, String[] u, boolean ownOnly, Reply r) {
        String[] e = enrolments.get(enrolmentId);
        if (e == null || (ownOnly && !e[1].equalsIgnoreCase(u[1]))) throw new IllegalStateException("Record not found");
        if (!ownOnly) ownCourse(e[0], u);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map.Entry<String, String[]> d : daysOf(e[0])) {
            String checked = attendance.get(d.getKey() + "|" + e[1]);
            rows.add(row("DESCRIPTION", d.getValue()[1] + " (" + d.getValue()[2] + ")",
                    "COURSECOPO_ATT_CHECKDATE", checked == null ? "" : checked,
                    "COURSECOPO_ATT_CHECKSTATUS", checked == null ? "" : "Y"));
        }
        r.rows("", rows);
        r.f("STUDENTDESC", e[1] + " " + students.get(e[1])[0]);
    }

    private void digitalId(String[] u, Reply r) {
        String id = "DID-" + u[1] + "-" + UUID.randomUUID().toString().substring(0, 8);
        String expiry = LocalDateTime.now().plusMinutes(PASS_MINUTES).format(TIME);
        digitalIds.put(id, new String[]{u[1], expiry});
        r.f("DIGITALIDQRCODE", id).f("DIGITALPASSEXPIRE", expiry);
    }

    /** The classrooms of the iBeacons in a request: {classroom id, distance}. */
    private List<String[]> beacons(String vd1) {
        List<String[]> found = new ArrayList<>();
        Matcher m = Pattern.compile("<IBID1-(\\d+)>([^<]*)</IBID1-\\1>").matcher(vd1);
        while (m.find()) {
            String k = m.group(1);
            for (Map.Entry<String, String[]> c : classrooms.entrySet()) {
                String[] f = c.getValue();
                if (f[1].equalsIgnoreCase(m.group(2)) && f[2].equals(between(vd1, "IBID2-" + k))
                        && f[3].equals(between(vd1, "IBID3-" + k))) {
                    found.add(new String[]{c.getKey(), between(vd1, "IBD-" + k)});
                }
            }
        }
        return found;
    }

    private List<Map<String, String>> eventsAt(List<String[]> found) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] b : found) {
            for (String[] e : events) {
                if (e[2].equals(b[0])) rows.add(row("EVENT", e[1], "ATDATE", e[3]));
            }
        }
        return rows;
    }

    private String between(String s, String name) {
        return cipher.GetValue("<" + name + ">", "</" + name + ">", s);
    }

    private String ownCourse(String courseId, String[] u) {
        String[] c = courses.get(courseId);
        if (c == null || !c[0].equalsIgnoreCase(u[1])) throw new IllegalStateException("Course not found");
        return courseId;
    }

    private List<Map.Entry<String, String[]>> daysOf(String courseId) {
        List<Map.Entry<String, String[]>> list = new ArrayList<>();
        for (Map.Entry<String, String[]> d : days.entrySet()) {
            if (d.getValue()[0].equals(courseId)) list.add(d);
        }
        list.sort((a, b) -> a.getValue()[2].compareTo(b.getValue()[2]));
        return list;
    }

    private String[] student(String matric) {
        String[] s = students.get(matric);
        if (s == null) throw new IllegalStateException("Student " + matric + " not found");
        return s;
    }

    private String enrolment(String courseId, String matric) {
        for (Map.Entry<String, String[]> e : enrolments.entrySet()) {
            if (e.getValue()[0].equals(courseId) && e.getValue()[1].equalsIgnoreCase(matric)) return e.getKey();
        }
        return null;
    }

    /** Marks the student present on the day, once; returns the time of the mark. */
    private String attend(String dayId, String matric) {
        return attendance.computeIfAbsent(dayId + "|" + matric.toUpperCase(), k -> LocalDateTime.now().format(TIME));
    }

    private String classroomName(String id) {
        return classrooms.containsKey(id) ? classrooms.get(id)[0] : "";
    }

    private String nameOf(String code) {
        for (String[] u : users) {
            if (u[1].equals(code)) return u[5];
        }
        return "";
    }

    private static boolean expired(String expiry) {
        return LocalDateTime.parse(expiry, TIME).isBefore(LocalDateTime.now());
    }

    private static boolean matches(String filter, String... values) {
        for (String v : values) {
            if (v.toLowerCase().contains(filter.trim().toLowerCase())) return true;
        }
        return false;
    }

    private static Map<String, String> row(String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        return row;
    }

    /** A reply to a P or S command: status F1, then its fields and rows. */
    private static class Reply {
        String status = "SUCCESS";
        final StringBuilder fields = new StringBuilder();

        Reply f(String name, String value) {
            return tag("F:" + name, value);
        }

        Reply tag(String name, String value) {
            fields.append("[+").append(name).append(']').append(value).append("[-").append(name).append(']');
            return this;
        }

        /** Rows numbered from 1; the second list ("2") prefixes its count and names with 2. */
        void rows(String list, List<Map<String, String>> rows) {
            tag(list + "ROW", String.valueOf(rows.size()));
            for (int i = 0; i < rows.size(); i++) {
                for (Map.Entry<String, String> e : rows.get(i).entrySet()) {
                    tag("F" + (i + 1) + ":" + list + e.getKey(), e.getValue());
                }
            }
        }

        @Override
        public String toString() {
            return "#+F1#" + status + "#-F1#" + fields;
        }
    }
}
