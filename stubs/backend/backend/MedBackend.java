/*
 * A small working replacement of the app's server, for tests and for running by itself
 * (main: port from args[0], default 8089). It answers <base>/udata/<folder>/<path>.json from state
 * kept in memory (accounts, codes, sessions, cards, tickets, home-visit requests) and the reference
 * data in stubs/backend/data.json, in the JSON shapes the app's screens parse.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MedBackend {
    private static final List<String> CARD_FIELDS = Arrays.asList("second-name", "first-name", "third-name",
            "birthday", "sex", "strahovaya_kompaniya", "polis", "snils", "passport");
    // Other names the app gives card fields (addUserCard's, PatientInfo's).
    private static final Map<String, String> ALIASES = rec("sname", "second-name", "fam", "second-name",
            "fname", "first-name", "imya", "first-name", "lname", "third-name", "otch", "third-name",
            "strah", "strahovaya_kompaniya");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final DateTimeFormatter RU = DateTimeFormatter.ofPattern("dd.MM.uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, Map<String, String>> accounts = new HashMap<>(), sessions = new HashMap<>();
    // "a"+phone: activation code, "r"+phone: restore code, phone: the last code made for it.
    private final Map<String, String> codes = new HashMap<>();
    private final List<Map<String, String>> cards = new ArrayList<>(), tickets = new ArrayList<>(),
            visits = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1000;
    private int outageCode;
    private String outageText;

    private MedBackend(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MedBackend start(int port) {
        try {
            return new MedBackend(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The last activation or restore code made for this phone: what the user gets by SMS or call. */
    public synchronized String codeFor(String phone) { return codes.get(norm(phone)); }

    /** What get_apk_ver answers from now on (the data file gives the app's own version). */
    public synchronized void setApkVersion(int code, String name) throws Exception {
        with(data.getJSONObject("apk"), "verCode", code, "verName", name);
    }

    /** Every request answers this HTTP status with the plain text, until it is set back to 0. */
    public synchronized void setOutage(int code, String text) {
        outageCode = code;
        outageText = text;
    }

    public static void main(String[] args) {
        MedBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("MedBackend: http://127.0.0.1:" + backend.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            synchronized (this) {
                out = outageCode != 0 ? outageText : answer(ex, body);
                status = outageCode != 0 ? outageCode : out == null ? 404 : 200;
            }
            if (out == null) out = err("Неизвестный запрос");
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e);
        }
        byte[] bytes = out.toString().getBytes(UTF_8);
        String type = out.toString().startsWith("<") ? "text/html" : out instanceof String ? "text/plain" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object answer(HttpExchange ex, String body) throws Exception {
        String raw = ex.getRequestURI().getRawPath();
        // A path sent as raw UTF-8 bytes arrives one char per byte.
        if (raw.chars().allMatch(c -> c < 256)) raw = new String(raw.getBytes(ISO_8859_1), UTF_8);
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        form(body, p);
        String sid = sid(ex);
        Map<String, String> s = sessions.get(sid), acc = s == null ? null : accounts.get(s.get("phone"));
        if (raw.contains("patient-portal.example")) {
            if (sessions.containsKey(p.get("PHPSESSID")))
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + p.get("PHPSESSID") + "; Path=/");
            return "<html><head><meta charset=\"utf-8\"></head><body><p>Вход выполнен</p></body></html>";
        }
        String[] seg = raw.replaceFirst("^/*udata/[^/]*/", "").replaceFirst("\\.json$", "").split("/", -1);
        for (int i = 0; i < seg.length; i++) seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), UTF_8);
        String name = seg[0], ph = norm(p.get("phone"));
        Map<String, String> a = accounts.get(ph);
        switch (name) {
            case "checkLogin": {
                Map<String, String> u = accounts.get(norm(p.getOrDefault("login", p.get("phone"))));
                if (u == null || !u.get("password").equals(v(p, "password"))) return err("Неверный номер телефона или пароль");
                if (!u.get("activated").equals("1")) return err("Учётная запись не активирована. Подтвердите номер телефона кодом");
                return ok().put("session_id", newSession(u.get("phone")));
            }
            case "getAccountConfirmForm":
                return data.getJSONObject("confirm");
            case "addAccount": {
                String pw = v(p, "password"), email = v(p, "email").trim(), e;
                if (!ph.matches("7\\d{10}")) return err("Неверный номер телефона");
                if (a != null) return err("Номер телефона +" + ph + " уже зарегистрирован");
                if (pw.length() < 6) return err("Пароль должен быть не менее 6 символов");
                if (!pw.equals(v(p, "password_repeat"))) return err("Пароль и повтор пароля не совпадают");
                if (!email.isEmpty() && !email.matches(EMAIL)) return err("Неверный адрес электронной почты");
                Map<String, String> card = new HashMap<>();
                if ((e = fillCard(card, p, v(p, "ignore-third-name-required"), ph)) != null) return err(e);
                accounts.put(ph, rec("phone", ph, "password", pw, "email", email, "lname", card.get("second-name"),
                        "fname", card.get("first-name"), "activated", "0"));
                cards.add(card);
                makeCode("a", ph);
                return ok().put("data", obj("activated", 0));
            }
            case "sendAccountActivateCode":
                if (a == null) return err("Номер телефона не зарегистрирован");
                if (a.get("activated").equals("1")) return err("Учётная запись уже активирована");
                makeCode("a", ph);
                return ok();
            case "checkAccountActivateCode":
                if (a == null || !v(p, "code").trim().equals(codes.get("a" + ph))) return err("Неверный код активации");
                a.put("activated", "1");
                codes.remove("a" + ph);
                return ok();
            case "sendAccountRestoreCode":
                if (a == null) return err("Номер телефона не зарегистрирован");
                makeCode("r", ph);
                return ok();
            case "check_code_for_restore_password":
                return seg.length > 2 && seg[2].equals(codes.get("r" + norm(seg[1])))
                        ? ec(1, "Код подтверждён. Придумайте новый пароль") : ec(0, "Неверный код подтверждения");
            case "save_password_for_restore_password": {
                String pw = String.join("/", Arrays.copyOfRange(seg, Math.min(3, seg.length), seg.length));
                a = accounts.get(norm(seg[1]));
                if (a == null || seg.length < 4 || !seg[2].equals(codes.get("r" + a.get("phone"))))
                    return ec(0, "Неверный код подтверждения");
                if (pw.length() < 6) return ec(0, "Пароль должен быть не короче 6 символов");
                a.putAll(rec("password", pw, "activated", "1"));
                codes.remove("r" + a.get("phone"));
                return ec(1, "Пароль изменён. Войдите с новым паролем");
            }
            case "loginByEsia": {
                // Stand-in for the ESIA sign-in service: signs its one user in and goes on to the portal.
                JSONObject e = data.getJSONObject("esia");
                String eph = norm(str(e, "phone"));
                if (!accounts.containsKey(eph)) accounts.put(eph, rec("phone", eph, "password", UUID.randomUUID(),
                        "email", str(e, "email"), "lname", str(e, "lname"), "fname", str(e, "fname"), "activated", "1"));
                String id = newSession(eph), url = "/patient-portal.example/?PHPSESSID=" + id;
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
                return "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" + url
                        + "\"></head><body><p>ЕСИА (заглушка): вход выполнен</p><a href=\"" + url + "\">Продолжить</a></body></html>";
            }
            case "super_logout":
                sessions.remove(sid);
                return ok();
            case "get_apk_ver":
                return data.getJSONObject("apk");
            case "getSMO": {
                JSONObject item = new JSONObject();
                for (JSONObject o : list(data, "smo")) item.put(String.valueOf(item.length()), obj("smo", o));
                return items(item);
            }
            case "getRegions":
            case "getCitys": {
                JSONObject item = new JSONObject();
                for (JSONObject o : list(data, name.equals("getCitys") ? "cities" : "regions")) item.put(str(o, "id"), o);
                return items(item);
            }
            case "getSpecialty": {
                JSONObject item = new JSONObject();
                for (JSONObject sp : list(data, "specialities")) {
                    TreeSet<Integer> in = new TreeSet<>();
                    for (JSONObject[] d : doctors()) if (num(d[2], "spec") == num(sp, "id")) in.add(num(d[0], "city"));
                    if (!in.isEmpty()) item.put(str(sp, "id"), obj("id", num(sp, "id"), "code_specialty", str(sp, "code"),
                            "title_specialty", str(sp, "title"), "city", in.toString().replaceAll("[\\[\\],]", "")));
                }
                return items(item);
            }
            case "seachMoBySpeciality": {
                JSONObject item = new JSONObject(), sp = spec(seg[2]);
                for (JSONObject c : list(data, "clinics")) {
                    int n = 0;
                    for (JSONObject[] d : doctors()) if (d[0] == c && sp != null && num(d[2], "spec") == num(sp, "id")) n++;
                    if (n > 0 && str(c, "city").equals(seg[1])) item.put(str(c, "id"), pick(c, "id", "code", "pay_type")
                            .put("branch_title", str(c, "title")).put("doctor_count", String.valueOf(n)));
                }
                return items(item).put("total", item.length());
            }
            case "seachDoctorsByName": {
                JSONObject item = new JSONObject();
                for (JSONObject[] d : doctors())
                    if (str(d[0], "city").equals(seg[1]) && str(d[2], "name").toLowerCase().contains(seg[2].trim().toLowerCase()))
                        item.put(str(d[2], "id"), obj("doctors_id", num(d[2], "id"), "doctors_fio", str(d[2], "name"),
                                "lpu_id", num(d[0], "id"), "code", str(d[0], "code"), "code_specialty", str(specOf(d[2]), "code"),
                                "title_specialty", str(specOf(d[2]), "title"), "branch_title", str(d[0], "title"),
                                "phone", str(d[1], "registry")));
                return items(item).put("total", item.length());
            }
            case "getDoctorRequestsMoList": {
                // The screen shows start_time after "Регистратура:" and end_time after "тел.:".
                JSONObject lpu = new JSONObject(), reg = new JSONObject(), cit = new JSONObject();
                for (JSONObject c : list(data, "clinics")) {
                    JSONArray h = c.optJSONArray("visit");
                    JSONObject b = list(c, "branches").get(0);
                    lpu.put(str(c, "id"), pick(c, "id", "title").put("cityId", num(c, "city"))
                            .put("start_time", h == null ? "вызов на дом не принимает" : h.get(0) + "–" + h.get(1))
                            .put("end_time", str(b, "registry")).put("adress", str(b, "address"))
                            .put("sity_name", str(byId("cities", str(c, "city")), "value"))
                            .put("only_child", 0).put("only_old", 0).put("active", h == null ? 0 : 1));
                }
                for (JSONObject r : list(data, "regions")) reg.put(str(r, "id"), pick(r, "code").put("name", str(r, "title")));
                for (JSONObject c : list(data, "cities")) cit.put(str(c, "id"), pick(c, "id", "region").put("name", str(c, "value")));
                return items(lpu).put("regions", obj("region", reg)).put("citys", obj("city", cit));
            }
        }
        if (acc == null) {
            if (name.equals("selectCard")) return obj("result", 403);
            // TicketsActivity takes an answer with "error" as the expired session.
            return name.equals("getUserTickets") ? obj("result", 304, "error", "Сессия истекла. Войдите снова") : obj("result", 304);
        }
        String me = acc.get("phone");
        switch (name) {
            case "user_info":
                return obj("user", obj("lname", acc.get("lname"), "fname", acc.get("fname"), "e-mail", acc.get("email"), "phone", me));
            case "user_settings_do": {
                String ln = v(p, "lname").trim(), fn = v(p, "fname").trim(), pw = v(p, "password"), em = v(p, "email").trim();
                if (ln.length() < 2) return ec(0, "Фамилия должна содержать не менее 2 знаков");
                if (fn.length() < 2) return ec(0, "Имя должно содержать не менее 2 знаков");
                if (!pw.isEmpty() && pw.length() < 6) return ec(0, "Пароль должен содержать не менее 6 знаков");
                if (!pw.equals(v(p, "password_confirm"))) return ec(0, "Пароль и подтверждение пароля не совпадают");
                if (!em.isEmpty() && !em.matches(EMAIL)) return ec(0, "Неверный адрес электронной почты");
                acc.putAll(rec("lname", ln, "fname", fn, "email", em));
                if (!pw.isEmpty()) acc.put("password", pw);
                return ec(1, "Настройки сохранены");
            }
            case "getUserCards": {
                JSONObject pat = new JSONObject();
                for (Map<String, String> c : cards) {
                    if (!c.get("owner").equals(me)) continue;
                    JSONObject fields = new JSONObject();
                    for (String f : CARD_FIELDS) {
                        JSONObject o = obj("name", f, "field", c.get(f));
                        if (f.equals("sex") || f.startsWith("strah")) with(o, "value", Integer.parseInt(c.get(f)), "field",
                                f.startsWith("strah") ? str(byId("smo", c.get(f)), "title") : c.get(f).equals("379") ? "Мужской" : "Женский");
                        fields.put(String.valueOf(fields.length()), o);
                    }
                    pat.put(c.get("id"), obj("id", Long.parseLong(c.get("id")), "fields", obj("field", fields)));
                }
                return obj("patient", pat);
            }
            case "addUserCard": {
                Map<String, String> card = new HashMap<>();
                String e = v(p, "sure").equals("1") && v(p, "confidant_reason").trim().length() < 3
                        ? "Укажите, на каком основании Вы доверенное лицо пациента"
                        : fillCard(card, p, v(p, "ignore-lname-required"), me);
                if (e != null) return err(e);
                cards.add(card);
                return ok().put("id", Long.parseLong(card.get("id")));
            }
            case "setCardFieldValue": {
                Map<String, String> c = own(cards, me, v(p, "card"));
                String f = field(v(p, "field")), val = v(p, "newValue").trim(), e;
                if (c == null) return err("Карта не найдена");
                if (f == null) return err("Поле «" + v(p, "field") + "» нельзя изменить");
                if ((e = check(f, val)) != null) return err(e);
                c.put(f, val);
                return ok();
            }
            case "delUserCard":
                return cards.remove(own(cards, me, v(p, "card"))) ? ok() : err("Карта не найдена");
            case "selectCard":
                if (own(cards, me, seg[1]) == null) return err("Карта не найдена");
                s.put("card", seg[1]);
                return ok();
            case "selectMO":
                if (list(data, "clinics").stream().noneMatch(c -> str(c, "code").equals(seg[1]))) return err("Учреждение не найдено");
                s.putAll(rec("mo", seg[1], "spec", seg[2], "doctor", seg.length > 4 ? seg[4] : "0"));
                return ok();
            case "getShedule": {
                // With a doctor id: that doctor; else what selectMO chose (the clinic's doctors of a
                // speciality, or one doctor).
                LocalDate from = LocalDate.parse(seg[1]);
                String doc = seg.length > 3 ? seg[3] : s.get("doctor");
                JSONObject sp = spec(s.get("spec")), branches = new JSONObject(), prim = new JSONObject();
                for (JSONObject[] d : doctors()) {
                    if (seg.length < 4 && !str(d[0], "code").equals(s.get("mo"))) continue;
                    if (!doc.equals("0") ? !str(d[2], "id").equals(doc) : sp == null || num(d[2], "spec") != num(sp, "id")) continue;
                    JSONObject b = branches.optJSONObject(str(d[1], "id")), sched = new JSONObject();
                    if (b == null) {
                        branches.put(str(d[1], "id"), b = pick(d[1], "id", "address", "registry")
                                .put("doctors", obj("doctor", new JSONObject())));
                        for (JSONObject n : list(d[0], "notes")) prim.put(str(n, "index"), n);
                    }
                    for (LocalDate day = from; day.isBefore(from.plusDays(14)); day = day.plusDays(1)) {
                        int free = free(d[2], day).size();
                        if (works(d[2], day)) sched.put(day.toString(), with(pick(d[2], "start", "end"), "date", day.toString(), "work", 1,
                                "type_priem", d[2].has("type_priem") ? d[2].getJSONObject("type_priem").optInt("" + day.getDayOfWeek().getValue()) : 0, "quota_tickets", 0, "quota_used", 0, "free_ticket", free, "free_ticket_w", "" + free));
                    }
                    b.getJSONObject("doctors").getJSONObject("doctor").put(str(d[2], "id"), pick(d[2], "id", "name", "uchastok",
                            "need_napr", "is_disp_priem", "sup").put("specialty", str(specOf(d[2]), "title")).put("sheduler", sched));
                }
                return obj("prims", obj("prim", prim), "branchs", obj("branch", branches));
            }
            case "getTickets": {
                JSONObject[] d = doctor(seg[1]);
                JSONObject groups = new JSONObject();
                for (String t : d == null ? new ArrayList<String>() : free(d[2], LocalDate.parse(seg[2]))) {
                    JSONObject g = list(data, "ticket_groups").stream().filter(x -> t.compareTo(str(x, "to")) < 0).findFirst().get();
                    JSONObject o = groups.optJSONObject(str(g, "id"));
                    if (o == null) groups.put(str(g, "id"), o = pick(g, "id", "name").put("ticket", new JSONObject()));
                    JSONObject times = o.getJSONObject("ticket");
                    times.put(String.valueOf(times.length()), obj("time", t));
                }
                if (groups.length() == 0) return obj("items", new JSONObject());
                return items(obj("0", obj("ticket_groups", obj("ticket_group", groups))));
            }
            case "select_datetime": {
                Map<String, String> c = own(cards, me, s.get("card"));
                JSONObject[] d = doctor(seg[1]);
                String time = seg[3].replaceAll("[()]", "");
                if (c == null) return ec(0, "Не выбрана карта пациента");
                if (d == null || !free(d[2], LocalDate.parse(seg[2])).contains(time))
                    return ec(0, "Это время уже занято или недоступно для записи");
                if (num(d[2], "need_napr") == 1 && !v(p, "is_disp_priem").equals("1") && v(p, "napr_num").trim().isEmpty())
                    return ec(0, "Для записи к этому врачу нужно направление");
                for (Map<String, String> t : tickets)
                    if (t.get("card").equals(c.get("id")) && t.get("doctor").equals(seg[1]) && t.get("date").equals(seg[2]))
                        return ec(0, "Пациент уже записан к этому врачу на этот день");
                tickets.add(rec("id", ++nextId, "owner", me, "card", c.get("id"), "patient", fullName(c), "doctor", seg[1],
                        "date", seg[2], "time", time));
                return ec(1, "Вы записаны к врачу " + str(d[2], "name") + " на " + ru(seg[2]) + " в " + time);
            }
            case "getUserTickets": {
                JSONObject item = new JSONObject();
                for (Map<String, String> t : tickets) {
                    if (!t.get("owner").equals(me)) continue;
                    JSONObject[] d = doctor(t.get("doctor"));
                    LocalDateTime at = LocalDateTime.of(LocalDate.parse(t.get("date")), LocalTime.parse(t.get("time")));
                    item.put(t.get("id"), obj("ticket_id", Long.parseLong(t.get("id")), "patient", t.get("patient"),
                            "ticket_date", ru(t.get("date")), "ticket_time", t.get("time"), "doctors_fio", str(d[2], "name"),
                            "doctors_specialty", str(specOf(d[2]), "title"), "doctors_cabinet", str(d[2], "cabinet"),
                            "pay_id", "0", "actual", at.isAfter(LocalDateTime.now()) ? 1 : 0, "doctors_mo",
                            obj("adress", str(d[1], "address"), "registry", str(d[1], "registry"), "title", str(d[0], "title"))));
                }
                // No tickets: no "item", which the screen shows as "У Вас нет талонов".
                return obj("items", item.length() == 0 ? new JSONObject() : obj("item", item));
            }
            case "delTicket":
                return tickets.remove(own(tickets, me, v(p, "ticketId"))) ? ok() : err("Талон не найден. Возможно, он уже отменён");
            case "send_ticket":
                if (own(tickets, me, seg[1]) == null) return ec(11, "Талон не найден");
                if (acc.get("email").isEmpty()) return ec(10, "У Вас не указана электронная почта");
                return ec(1, "Талон отправлен на " + acc.get("email"));
            case "getUserDoctorRequests": {
                JSONObject item = new JSONObject();
                for (Map<String, String> r : visits)
                    if (r.get("owner").equals(me)) item.put(r.get("id"), obj("id", Long.parseLong(r.get("id")), "date", r.get("date"),
                            "request_time", r.get("time"), "mo", r.get("mo"), "status", r.get("status"), "comment", r.get("comment")));
                return items(item).put("total", item.length());
            }
            case "delDoctorRequest":
                return visits.remove(own(visits, me, v(p, "requestId"))) ? ok() : err("Заявка не найдена");
            case "addDoctorRequest": {
                Map<String, String> c = own(cards, me, v(p, "patient"));
                JSONObject mo = byId("clinics", v(p, "request-lpu"));
                if (c == null) return err("Выберите карту пациента");
                if (mo == null || !mo.has("visit") || !str(mo, "city").equals(v(p, "request-city")))
                    return err("Выберите учреждение, принимающее вызовы на дом");
                if (v(p, "street").trim().isEmpty()) return err("Укажите улицу");
                if (v(p, "home").trim().isEmpty()) return err("Укажите номер дома");
                if (v(p, "t").replaceAll("\\D", "").length() < 10) return err("Укажите контактный телефон");
                if (v(p, "reason").trim().isEmpty()) return err("Укажите причину вызова");
                LocalDateTime now = LocalDateTime.now();
                visits.add(rec("id", ++nextId, "owner", me, "date", now.format(RU), "time",
                        now.format(DateTimeFormatter.ofPattern("HH:mm:ss")), "mo", str(mo, "title"), "status", "Принята",
                        "comment", v(p, "reason").trim()));
                return ok().put("id", nextId);
            }
        }
        return null;
    }

    // Fills a new card from the request (canonical or alias names); the first bad field's error, or null.
    private String fillCard(Map<String, String> c, Map<String, String> p, String noThirdName, String owner) throws Exception {
        for (String k : p.keySet()) if (field(k) != null) c.put(field(k), v(p, k).trim());
        for (String f : CARD_FIELDS) {
            c.putIfAbsent(f, "");
            if (check(f, c.get(f)) != null) return check(f, c.get(f));
        }
        if (c.get("third-name").isEmpty() && !noThirdName.equals("1")) return "Укажите отчество или отметьте, что его нет";
        for (Map<String, String> o : cards)
            if (o.get("owner").equals(owner) && o.get("polis").equals(c.get("polis")))
                return "Карта с полисом " + c.get("polis") + " уже есть";
        c.putAll(rec("owner", owner, "id", ++nextId));
        return null;
    }

    // The error for a bad card field value, or null.
    private String check(String f, String val) throws Exception {
        switch (f) {
            case "second-name": return val.isEmpty() ? "Укажите фамилию" : null;
            case "first-name": return val.isEmpty() ? "Укажите имя" : null;
            case "birthday":
                try {
                    if (!LocalDate.parse(val, RU).isAfter(LocalDate.now())) return null;
                } catch (RuntimeException ignored) { }
                return "Неверно указана дата рождения";
            case "sex": return val.equals("379") || val.equals("380") ? null : "Укажите пол";
            case "strahovaya_kompaniya": return byId("smo", val) == null ? "Выберите страховую медицинскую организацию" : null;
            case "polis": return val.isEmpty() ? "Введите номер медицинского страхового полиса" : null;
            case "snils": return val.isEmpty() || val.replaceAll("\\D", "").length() == 11 ? null : "СНИЛС должен содержать 11 цифр";
            default: return null;
        }
    }

    private static String field(String name) {
        return CARD_FIELDS.contains(name) ? name : ALIASES.get(name);
    }

    private static Map<String, String> own(List<Map<String, String>> list, String owner, String id) {
        for (Map<String, String> r : list) if (r.get("owner").equals(owner) && r.get("id").equals(id)) return r;
        return null;
    }

    private static String fullName(Map<String, String> c) {
        return c.get("second-name") + " " + c.get("first-name") + (c.get("third-name").isEmpty() ? "" : " " + c.get("third-name"));
    }

    private String newSession(String phone) {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, rec("phone", phone, "card", "0", "mo", "", "spec", "", "doctor", "0"));
        return id;
    }

    private void makeCode(String kind, String phone) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(kind + phone, code);
        codes.put(phone, code);
    }

    // The PHPSESSID cookie, or a PHPSESSID header (what the screens' setHeader("PHPSESSID", id) sends).
    private static String sid(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
            for (String c : h.split(";")) if (c.trim().startsWith("PHPSESSID=")) return c.trim().substring(10);
        return ex.getRequestHeaders().getFirst("PHPSESSID");
    }

    private static void form(String s, Map<String, String> p) {
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
    }

    // A parameter's value; a missing one, or "null" (what a null map value is sent as), reads as "".
    private static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null || s.equals("null") ? "" : s;
    }

    // A phone as 7XXXXXXXXXX: "+7 (900) 123-45-67", "89001234567" and "9001234567" are one number.
    static String norm(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        return d.length() == 10 ? "7" + d : d;
    }

    private static String ru(String isoDate) {
        return LocalDate.parse(isoDate).format(RU);
    }

    private static boolean works(JSONObject doc, LocalDate day) {
        return (" " + str(doc, "days") + " ").contains(" " + day.getDayOfWeek().getValue() + " ");
    }

    // The doctor's times of that day that are still to come and not booked.
    private List<String> free(JSONObject doc, LocalDate day) {
        List<String> out = new ArrayList<>();
        LocalTime end = LocalTime.parse(str(doc, "end"));
        for (LocalTime t = LocalTime.parse(str(doc, "start")); works(doc, day) && t.isBefore(end); t = t.plusMinutes(num(doc, "step"))) {
            String time = t.toString();
            boolean booked = tickets.stream().anyMatch(x -> x.get("doctor").equals(str(doc, "id"))
                    && x.get("date").equals(day.toString()) && x.get("time").equals(time));
            if (!booked && LocalDateTime.of(day, t).isAfter(LocalDateTime.now())) out.add(time);
        }
        return out;
    }

    // Every doctor as {clinic, branch, doctor}.
    private List<JSONObject[]> doctors() throws Exception {
        List<JSONObject[]> out = new ArrayList<>();
        for (JSONObject c : list(data, "clinics"))
            for (JSONObject b : list(c, "branches"))
                for (JSONObject d : list(b, "doctors")) out.add(new JSONObject[]{c, b, d});
        return out;
    }

    private JSONObject[] doctor(String id) throws Exception {
        for (JSONObject[] d : doctors()) if (str(d[2], "id").equals(id)) return d;
        return null;
    }

    // A speciality by its code or its title.
    private JSONObject spec(String key) throws Exception {
        for (JSONObject sp : list(data, "specialities"))
            if (str(sp, "code").equals(key) || str(sp, "title").equalsIgnoreCase(key)) return sp;
        return null;
    }

    private JSONObject specOf(JSONObject doc) throws Exception {
        return byId("specialities", str(doc, "spec"));
    }

    // An entry of a data list by its "id" (of the SMO list, by "code_umi").
    private JSONObject byId(String key, String id) throws Exception {
        for (JSONObject o : list(data, key)) if (str(o, key.equals("smo") ? "code_umi" : "id").equals(id)) return o;
        return null;
    }

    private static List<JSONObject> list(JSONObject o, String key) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String str(JSONObject o, String key) { return o.optString(key); }

    private static int num(JSONObject o, String key) { return o.optInt(key); }

    private static Map<String, String> rec(Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], String.valueOf(kv[i + 1]));
        return m;
    }

    private static JSONObject with(JSONObject o, Object... kv) throws Exception {
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject obj(Object... kv) throws Exception { return with(new JSONObject(), kv); }

    // A copy of the given keys of o (absent ones are left out).
    private static JSONObject pick(JSONObject o, String... keys) throws Exception { return new JSONObject(o, keys); }

    private static JSONObject items(JSONObject item) throws Exception { return obj("items", obj("item", item)); }

    private static JSONObject ok() throws Exception { return obj("result", 1); }

    private static JSONObject err(String error) throws Exception { return obj("result", 0, "error", error); }

    private static JSONObject ec(int code, String title) throws Exception { return obj("error_code", code, "error_title", title); }
}
