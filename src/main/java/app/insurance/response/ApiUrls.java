/*
 * Builds the endpoint URLs for the server API. Each public method makes a path from its arguments
 * and passes it, together with a folder such as udata/users, to buildUrl. buildUrl adds the base
 * and the .json suffix. When a base is set in the system property that buildUrl reads, it replaces
 * the default scheme and host.
 */
package app.insurance.response;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class ApiUrls {

    /**
     * For example, ("m1", "s", 3, 5) gives .../udata/data/selectMO/m1/s/3/5.json.
     */
    public static String selectMoUrl (String moId, String specCode, int moveType, long doctorId) {
        // The long doctorId fits %d without a cast, and moId and specCode are inserted as given,
        // without encoding.
        String str = String.format("selectMO/%s/%s/%d/%d", moId, specCode, moveType, doctorId);
        return buildUrl(str, "udata/data");
    }

    public static String addDoctorRequestUrl () {
        return buildUrl("addDoctorRequest", "udata/users");
    }

    /**
     * For example, 7 gives .../udata/custom/send_ticket/7.json.
     */
    public static String sendTicketUrl (long ticketId) {
        return buildUrl(String.format("send_ticket/%d", ticketId), "udata/custom");
    }

    public static String selectCardUrl (long cardId) {
        return buildUrl(String.format("selectCard/%d", cardId), "udata/data");
    }

    public static String selectDatetimeUrl (long doctorId, String date, String time) {
        // The time is wrapped in parentheses, so (2, "a", "x") gives select_datetime/2/a/(x).
        StringBuilder tailBuffer = new StringBuilder("(").append(time).append(")");
        // The date is not encoded, so its characters go into the path as given.
        String tail = "select_datetime/" + doctorId + "/" + date + "/" + tailBuffer;
        return buildUrl(tail, "udata/custom");
    }

    public static String scheduleUrl (Calendar date, long doctorId) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the default time zone, so the day is the local calendar day of date.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder str = new StringBuilder("getShedule");
        str.append("/");
        str.append(df.format(date.getTime()));
        // A doctorId of 1 or less is left out. Otherwise it follows an empty segment, as in
        // getShedule/<date>//5.
        if (doctorId > 1) {
            str.append("/");
            str.append("/");
            str.append(doctorId);
        }
        return buildUrl(str.toString(), "udata/data");
    }

    public static String specialtyUrl () {
        // The path is fixed and keeps its empty segment: .../udata/data/getSpecialty//1/1.json.
        return buildUrl("getSpecialty//1/1", "udata/data");
    }

    public static String userTicketsUrl () {
        return buildUrl("getUserTickets", "udata/users");
    }

    public static String setCardFieldValueUrl () {
        return buildUrl("setCardFieldValue", "udata/users");
    }

    public static String userInfoUrl () {
        return buildUrl("user_info", "udata/custom");
    }

    public static String delDoctorRequestUrl () {
        return buildUrl("delDoctorRequest", "udata/users");
    }

    public static String checkAccountActivateCodeUrl () {
        return buildUrl("checkAccountActivateCode", "udata/users");
    }

    public static String checkLoginUrl () {
        return buildUrl("checkLogin", "udata/users");
    }

    public static String citiesUrl () {
        return buildUrl("getCitys", "udata/data");
    }

    public static String delUserCardUrl () {
        return buildUrl("delUserCard", "udata/users");
    }

    public static String accountConfirmFormUrl () {
        return buildUrl("getAccountConfirmForm", "udata/users");
    }

    public static String apkVersionUrl () {
        return buildUrl("get_apk_ver", "udata/custom");
    }

    public static String userDoctorRequestsUrl () {
        return buildUrl("getUserDoctorRequests", "udata/users");
    }

    public static String doctorRequestsMoListUrl () {
        return buildUrl("getDoctorRequestsMoList", "udata/users");
    }

    public static String userCardsUrl () {
        return buildUrl("getUserCards", "udata/users");
    }

    /**
     * For example, ("d", 10) gives getTickets/10/d/d/0/1/1.
     */
    public static String ticketsUrl (String date, long doctorId) {
        StringBuilder str = new StringBuilder("getTickets");
        str.append("/");
        str.append(doctorId);
        str.append("/");
        str.append(date);
        str.append("/");
        str.append(date);
        str.append("/");
        // The last three segments are always 0, 1 and 1. Only doctorId and the date, which appears
        // twice, vary.
        str.append(0);
        str.append("/");
        str.append(1);
        str.append("/");
        str.append(1);
        return buildUrl(str.toString(), "udata/data");
    }

    public static String smoUrl () {
        return buildUrl("getSMO", "udata/data");
    }

    public static String superLogoutUrl () {
        return buildUrl("super_logout", "udata/custom");
    }

    public static String loginByEsiaUrl () {
        return buildUrl("loginByEsia", "udata/users");
    }

    public static String addUserCardUrl () {
        return buildUrl("addUserCard", "udata/users");
    }

    /**
     * Each argument is encoded as one path segment, so a '/', '?', '#' or space in it stays part of
     * the value.
     */
    public static String checkCodeForRestorePasswordUrl (String phone, String code) {
        return buildUrl(String.format("check_code_for_restore_password/%s/%s", Uri.encode(phone),
                Uri.encode(code)), "udata/custom");
    }

    public static String savePasswordForRestorePasswordUrl (String phone, String code, String password) {
        String format = "save_password_for_restore_password/%s/%s/%s";
        // Each value is encoded separately, so a '/' in the password becomes %2F and does not add
        // a segment.
        String url = String.format(format, Uri.encode(phone), Uri.encode(code),
                Uri.encode(password));
        return buildUrl(url, "udata/custom");
    }

    public static String sendAccountRestoreCodeUrl () {
        return buildUrl("sendAccountRestoreCode", "udata/users");
    }

    public static String regionsUrl () {
        return buildUrl("getRegions", "udata/data");
    }

    public static String addAccountUrl () {
        return buildUrl("addAccount", "udata/users");
    }

    public static String sendAccountActivateCodeUrl () {
        return buildUrl("sendAccountActivateCode", "udata/users");
    }

    public static String delTicketUrl () {
        return buildUrl("delTicket", "udata/users");
    }

    public static String userSettingsDoUrl () {
        return buildUrl("user_settings_do", "udata/custom");
    }

    public static String searchDoctorsByNameUrl (long cityId, String name) {
        // The name is one path segment, so it is encoded: a space gives %20, a '/' gives %2F.
        String url = String.format("seachDoctorsByName/%d/%s", cityId, Uri.encode(name));
        return buildUrl(url, "udata/search");
    }

    public static String searchMoBySpecialityUrl (long cityId, String specCode) {
        // Unlike the name in searchDoctorsByNameUrl, specCode is not encoded.
        String str = String.format("seachMoBySpeciality/%d/%s", cityId, specCode);
        // The query is appended after buildUrl, so it follows the suffix: (3, "s") gives
        // .../udata/search/seachMoBySpeciality/3/s.json?pay=true.
        return buildUrl(str, "udata/search") + "?pay=true";
    }

    private static String buildUrl (String path, String folderName) {
        String scheme = "https";
        String host = "api.clinic.example";
        String ext = ".json";
        // The property is read on every call, so a change takes effect from the next URL built.
        String api = System.getProperty("medonline.api");
        // The property value must include the scheme. A value X gives
        // X/udata/users/checkLogin.json, and a trailing '/' in X gives a double slash.
        if (api != null) return String.format("%s/%s/%s%s", api, folderName, path, ext);
        // Without the property, the fixed https scheme and host are used, with the same
        // folder/path.json layout.
        return String.format("%s://%s/%s/%s%s", scheme, host, folderName, path, ext);
    }

}
