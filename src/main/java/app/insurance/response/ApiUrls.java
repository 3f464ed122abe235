package app.insurance.response;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class ApiUrls {

    /**
     * For example, ("m1", "d", 3, 5) gives .../udata/data/selectMO/m1/d/3/5.json.
     */
    public static String selectMoUrl (String moId, String date, int profileId, long specId) {
        String str = String.format("selectMO/%s/%s/%d/%d", moId, date,
                Integer.valueOf(profileId), Long.valueOf(specId));
        return buildUrl(str, "udata/data");
    }

    public static String addDoctorRequestUrl () {
        return buildUrl("addDoctorRequest", "udata/users");
    }

    public static String sendTicketUrl (long ticketId) {
        return buildUrl(String.format("send_ticket/%d", Long.valueOf(ticketId)), "udata/custom");
    }

    public static String selectCardUrl (long cardId) {
        return buildUrl(String.format("selectCard/%d", Long.valueOf(cardId)), "udata/data");
    }

    public static String selectDatetimeUrl (long custom, String id, String datetime) {
        // The datetime is wrapped in parentheses, so (2, "a", "x") gives select_datetime/2/a/(x).
        StringBuilder tailBuffer = new StringBuilder("(").append(datetime).append(")");
        String tail = "select_datetime/" + custom + "/" + id + "/" + tailBuffer;
        return buildUrl(tail, "udata/custom");
    }

    public static String scheduleUrl (Calendar date, long profileId) {
        // The format is created on each call, and no locale is given, so the default locale
        // applies.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder str = new StringBuilder("getShedule");
        str.append("/");
        str.append(df.format(date.getTime()));
        // A profileId of 1 or less is left out. Otherwise it follows an empty segment, as in
        // getShedule/<date>//5.
        if (profileId > 1) {
            str.append("/");
            str.append("/");
            str.append(profileId);
        }
        return buildUrl(str.toString(), "udata/data");
    }

    public static String specialtyUrl () {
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
        String url = "getDoctorRequestsMoList";
        return buildUrl(url, "udata/users");
    }

    public static String userCardsUrl () {
        return buildUrl("getUserCards", "udata/users");
    }

    /**
     * For example, ("c", 10) gives getTickets/10/c/c/0/1/1.
     */
    public static String ticketsUrl (String custom, long count) {
        StringBuilder str = new StringBuilder("getTickets");
        str.append("/");
        str.append(count);
        str.append("/");
        str.append(custom);
        str.append("/");
        str.append(custom);
        str.append("/");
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
    public static String checkCodeForRestorePasswordUrl (String mail, String pass) {
        return buildUrl(String.format("check_code_for_restore_password/%s/%s", Uri.encode(mail),
                Uri.encode(pass)), "udata/custom");
    }

    public static String savePasswordForRestorePasswordUrl (String mail, String pass, String newPass) {
        String format = "save_password_for_restore_password/%s/%s/%s";
        String url = String.format(format, Uri.encode(mail), Uri.encode(pass),
                Uri.encode(newPass));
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

    public static String searchDoctorsByNameUrl (long id, String name) {
        // The name is one path segment, so it is encoded: a space gives %20, a '/' gives %2F.
        String url = String.format("seachDoctorsByName/%d/%s", id, Uri.encode(name));
        return buildUrl(url, "udata/search");
    }

    public static String searchMoBySpecialityUrl (long id, String title) {
        String str = String.format("seachMoBySpeciality/%d/%s", id, title);
        // The query comes after the extension, as in .../seachMoBySpeciality/4/x.json?pay=true.
        String url = buildUrl(str, "udata/search") + "?pay=true";
        return url;
    }

    private static String buildUrl (String path, String folderName) {
        String url = "https";
        String host = "api.clinic.example";
        String ext = ".json";
        String api = System.getProperty("medonline.api");
        if (api != null) return String.format("%s/%s/%s%s", api, folderName, path, ext);
        return String.format("%s://%s/%s/%s%s", url, host, folderName, path, ext);
    }

}
