// Booking by speciality and by surname, the ticket list and the ticket view, against the backend.
package ru.galralix.medonline.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.insurance.adapter.DateListAdapter;
import app.insurance.adapter.MultiTypeFilterAdapter;
import app.insurance.adapter.NameFilterAdapter;
import app.insurance.adapter.VisitAdapter;
import app.insurance.response.ApiUrls;
import app.model.BaseEntity;
import app.model.Branch;
import app.model.ClinicInfo;
import app.model.Doctor;
import app.model.Ticket;
import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Record.DateSelectActivity;
import ru.galralix.medonline.activity.Record.DoctorsActivity;
import ru.galralix.medonline.activity.Record.MoDoctorFinderActivity;
import ru.galralix.medonline.activity.Record.MoFindUIActivity;
import ru.galralix.medonline.activity.Record.TimeSelect.TimeSelectActivity;
import ru.galralix.medonline.activity.Tickets.TicketViewActivity;
import ru.galralix.medonline.activity.Tickets.TicketsActivity;

/**
 * Each test signs in, walks the record screens by clicking list rows that show given texts, and
 * checks the backend's answers. The helpers below find rows by text, start the next screen from
 * the intent the app sent, and book or cancel times through the server.
 */
public class BookingTest extends AppTest {

    /**
     * Booking by region, city and speciality: a search narrows the clinic list, then doctor, day
     * and time lead to the ticket list with the new ticket and a rating prompt.
     */
    @Test
    public void bookBySpecialityShowsTheTicket() throws Exception {
        signIn();
        MoFindUIActivity find = findScreen();
        // The region field opens the region selector; each pick brings up the next selector, found
        // by its fragment tag.
        find.findViewById(R.id.fd_input_region).performClick();
        clickRow(fragment(find, "regionSelector"), "Ростовская область");
        clickRow(fragment(find, "citySelector"), "Ростов-на-Дону");
        clickRow(fragment(find, "specSelector"), "Терапевт");
        MoDoctorFinderActivity finder = next(find, MoDoctorFinderActivity.class);
        // The clinic list must show a second clinic before the search narrows it.
        row(finder.getWindow().getDecorView(), "Детская поликлиника № 4");
        finder.onQueryTextSubmit("городская");
        // The query is submitted the way the search view's listener would do it; afterwards only
        // one row, the matching clinic, remains.
        await(() -> ((RecyclerView) finder.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        clickRow(finder, "Городская поликлиника № 1");
        DoctorsActivity doctors = next(finder, DoctorsActivity.class);
        clickRow(doctors, "Иванова Мария Петровна");
        DateSelectActivity dates = next(doctors, DateSelectActivity.class);
        // day(2, "1 2 3 4 5") is the first weekday at least two days ahead: from a Friday, two
        // days on is Sunday, so the next Monday is taken.
        LocalDate day = day(2, "1 2 3 4 5");
        // Day rows are labelled with the two-digit day of the month and the month's short name in
        // the default locale.
        clickRow(dates, String.format("%1$td %1$tb", cal(day)));
        TimeSelectActivity times;
        // Under the server's lock neither times screen gets its answer until both are started; the
        // second copies the first one's intent and changes only its date extra to the next day.
        synchronized (server) { // a second times screen opens before the first one has its tickets
            times = next(dates, TimeSelectActivity.class);
            start(TimeSelectActivity.class, new Intent(times.getIntent()).putExtra("date", day.plusDays(1).toString()));
        }
        // The success text for the 08:30 booking begins with the doctor's name.
        book(times, "08:30", "Вы записаны к врачу Иванова Мария Петровна");

        TicketsActivity tickets = next(times, TicketsActivity.class);
        // The ticket list opened after a booking asks for a rating in a dialog.
        assertTrue(dialogText().contains("оцените его в Google Play"));
        // The ticket row reads Посещение, the date as dd.mm.yyyy, and the time.
        clickRow(tickets, String.format("Посещение %1$td.%1$tm.%1$tY 08:30", cal(day)));
        // The title counts the tickets listed.
        assertEquals("Мои талоны (1)", tickets.getTitle().toString());
    }

    /**
     * Search by surname: fewer than three letters are refused, the keyboard's action key runs the
     * search, a doctor's notice and a restricted day each ask for confirmation, and the region and
     * city come back on the next visit.
     */
    @Test
    public void findDoctorBySurname() throws Exception {
        signIn();
        MoFindUIActivity find = surnameMode("Ростов-на-Дону");
        // Two letters fail the three-letter minimum and only a toast shows.
        type(find, R.id.fd_input_surname, "Ку");
        find.findViewById(R.id.btn_mo_doc_search).performClick();
        assertEquals("Укажите не менее 3 символов фамилии врача", ShadowToast.getTextOfLatestToast());
        type(find, R.id.fd_input_surname, "Куз");
        // the keyboard's own action key on the surname field
        TextView field = find.findViewById(R.id.fd_input_surname);
        // getImeOptions masked with IME_MASK_ACTION gives the field's action id, so onEditorAction
        // acts like the key on the keyboard.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        DoctorsActivity doctors = next(find, DoctorsActivity.class);
        clickRow(doctors, "Кузнецова Анна Сергеевна");
        // This doctor's notice dialog must be confirmed before the schedule opens.
        await(() -> dialogText() != null && dialogText().startsWith("Приём офтальмолога"));
        confirm();
        DateSelectActivity dates = next(doctors, DateSelectActivity.class);
        assertEquals("Офтальмолог Кузнецова Анна Сергеевна", text(dates, R.id.textViewSpecialty));
        // day(1, "6") is the first Saturday from tomorrow, the day the dialog below reports as
        // restricted.
        clickRow(dates, String.format("%1$td %1$tb", cal(day(1, "6"))));
        assertEquals("Вы выбрали день с ограничением: Диспансерный день", dialogText());
        confirm();
        TimeSelectActivity times = next(dates, TimeSelectActivity.class);
        row(times.getWindow().getDecorView(), "09:00");

        // The next visit restores the region and city chosen.
        MoFindUIActivity again = findScreen();
        assertEquals("Ростов-на-Дону", text(again, R.id.fd_input_city));
        assertEquals("Ростовская область", text(again, R.id.fd_input_region));

        // A full name, with its space, makes a well-formed URL and finds the doctor.
        new java.net.URI(ApiUrls.searchDoctorsByNameUrl(1, "Иванова Мария"));
        // The URI constructor throws on an illegal character such as a raw space, so the call just
        // above checks the built search URL.
        again.findViewById(R.id.mode_surname_sp).performClick();
        type(again, R.id.fd_input_surname, "Иванова Мария");
        again.findViewById(R.id.btn_mo_doc_search).performClick();
        // The doctor found by the full name must show in the list.
        row(next(again, DoctorsActivity.class).getWindow().getDecorView(), "Иванова Мария Петровна");
        // A second doctor found, from another clinic, is chosen at his own clinic.
        DoctorsActivity found = start(DoctorsActivity.class, new Intent().putExtra("fio", "Иванов").putExtra("cityId", 1L));
        clickRow(found, "Иванова Мария Петровна");
        // Choosing the first doctor starts a schedule screen; the second choice must then show
        // that doctor's own speciality and name.
        next(found, DateSelectActivity.class);
        clickRow(found, "Иванов Сергей Андреевич");
        assertEquals("Терапевт Иванов Сергей Андреевич", text(next(found, DateSelectActivity.class), R.id.textViewSpecialty));
    }

    /**
     * For a doctor who needs a referral, the schedule shows the referral form, the server refuses
     * a booking made without it, and a filled form with a long enough clinic name is accepted and
     * hidden.
     */
    @Test
    public void referralIsCheckedAndRequiredByTheServer() throws Exception {
        signIn();
        MoFindUIActivity find = surnameMode("Ростов-на-Дону");
        type(find, R.id.fd_input_surname, "Смирнов");
        find.findViewById(R.id.btn_mo_doc_search).performClick();
        DoctorsActivity doctors = next(find, DoctorsActivity.class);
        clickRow(doctors, "Смирнов Олег Викторович");
        DateSelectActivity dates = next(doctors, DateSelectActivity.class);
        // The referral form is visible before any booking with this doctor.
        assertEquals(View.VISIBLE, dates.findViewById(R.id.nestedScrollView).getVisibility());
        // day(1, "1 3 5") is the first Monday, Wednesday or Friday from tomorrow.
        String dayRow = String.format("%1$td %1$tb", cal(day(1, "1 3 5")));

        // Without the form filled in, the server refuses the booking and the times screen closes.
        clickRow(dates, dayRow);
        TimeSelectActivity times = next(dates, TimeSelectActivity.class);
        book(times, "13:00", "Для записи к этому врачу нужно направление");
        // Once the server's refusal is confirmed, the times screen closes itself.
        assertTrue(times.isFinishing());

        type(dates, R.id.editTextReferralNumber, "4711");
        type(dates, R.id.editTextReferralLpu, "ГП № 1");
        type(dates, R.id.editTextReferralDoctor, "Петров И. И.");
        dates.findViewById(R.id.editTextReferralDate).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so updateDate's 1 is the second month, which the
        // field shows as 02.
        picker.updateDate(2025, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals("01.02.2025", text(dates, R.id.editTextReferralDate));
        dates.findViewById(R.id.buttonConfirm).performClick();
        // "ГП № 1" has six characters, under the ten-character minimum, so the screen refuses the
        // confirm with a toast.
        assertEquals("Наименование учреждения должно быть не менее 10 символов", ShadowToast.getTextOfLatestToast());
        type(dates, R.id.editTextReferralLpu, "Городская поликлиника № 1");
        dates.findViewById(R.id.buttonConfirm).performClick();
        // The accepted form is hidden, and booking the same day and time then succeeds.
        assertEquals(View.GONE, dates.findViewById(R.id.nestedScrollView).getVisibility());
        clickRow(dates, dayRow);
        book(next(dates, TimeSelectActivity.class), "13:00", "Вы записаны к врачу Смирнов Олег Викторович");
    }

    /**
     * A doctor with no schedule; days without free tickets, found either in the day list or after
     * the times screen opens; and pull to refresh showing or clearing the days.
     */
    @Test
    public void noScheduleAndNoFreeTickets() throws Exception {
        signIn();
        MoFindUIActivity find = surnameMode("Таганрог");
        type(find, R.id.fd_input_surname, "Орлов");
        find.findViewById(R.id.btn_mo_doc_search).performClick();
        DoctorsActivity doctors = next(find, DoctorsActivity.class);
        clickRow(doctors, "Орлов Павел Ильич");
        DateSelectActivity none = next(doctors, DateSelectActivity.class);
        // A doctor without a schedule gets a message instead of days.
        assertTrue(text(none, R.id.textViewMessageError).startsWith("Для выбранного врача расписание отсутствует"));

        // Орлова has one time a day: a booked day has no free tickets, also when it was booked
        // after the schedule was shown.
        bookByServer("302", LocalDate.now().plusDays(1), "08:00");
        // The first day is booked before the schedule loads, so the day list itself refuses it
        // with a toast.
        clickRow(doctors, "Орлова Нина Павловна");
        DateSelectActivity dates = next(doctors, DateSelectActivity.class);
        clickRow(dates, String.format("%1$td %1$tb", cal(LocalDate.now().plusDays(1))));
        assertEquals("На этот день свободные талоны отсутствуют", ShadowToast.getTextOfLatestToast());
        // The second day is booked after the schedule was shown, so its row still opens the times
        // screen, which then finds no free tickets.
        bookByServer("302", LocalDate.now().plusDays(2), "08:00");
        clickRow(dates, String.format("%1$td %1$tb", cal(LocalDate.now().plusDays(2))));
        TimeSelectActivity times = next(dates, TimeSelectActivity.class);
        await(() -> times.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals("Нет свободных талонов", text(times, R.id.errorText));

        // A refresh that finds days hides the message; one that finds none takes the days away.
        DateSelectActivity found = refreshed(none, 302L);
        RecyclerView days = found.findViewById(R.id.recyclerView);
        await(() -> days.getAdapter() != null);
        assertEquals(View.GONE, found.findViewById(R.id.textViewMessageError).getVisibility());
        // The second refresh puts id 303 on the screen that had days and expects the message back,
        // with an empty or missing adapter.
        DateSelectActivity emptied = refreshed(dates, 303L);
        await(() -> emptied.findViewById(R.id.textViewMessageError).getVisibility() == View.VISIBLE);
        RecyclerView gone = emptied.findViewById(R.id.recyclerView);
        assertTrue(gone.getAdapter() == null || gone.getAdapter().getItemCount() == 0);
    }

    /**
     * A ticket booked through the server shows in the list, the two radio filters hide and show
     * it, and a long press cancels it.
     */
    @Test
    public void listFilterAndCancelTickets() throws Exception {
        signIn();
        LocalDate day = day(2, "1 2 3 4 5");
        bookByServer("101", day, "09:00");
        TicketsActivity tickets = start(TicketsActivity.class, null);
        String row = String.format("Посещение %1$td.%1$tm.%1$tY 09:00", cal(day));
        row(tickets.getWindow().getDecorView(), row);
        // With radio_cadastral the title counts 0 and with radio_objects it counts 1, so the title
        // follows the rows shown.
        tickets.findViewById(R.id.radio_cadastral).performClick();
        assertEquals("Мои талоны (0)", tickets.getTitle().toString());
        tickets.findViewById(R.id.radio_objects).performClick();
        assertEquals("Мои талоны (1)", tickets.getTitle().toString());

        // A long press asks whether to cancel; after confirming, the empty-list text shows.
        row(tickets.getWindow().getDecorView(), row).performLongClick();
        confirm();
        await(() -> tickets.findViewById(R.id.tv_no_tickets).getVisibility() == View.VISIBLE);
        assertEquals("Талон отменен", ShadowToast.getTextOfLatestToast());
        // After the cancel, the server's ticket list for that doctor and day offers the 09:00 time
        // again.
        assertTrue(post("data/getTickets/101/" + day + "/" + day + "/0/1/1").toString().contains("09:00"));
    }

    @Test
    public void ratingPromptAnswers() throws Exception {
        signIn();
        // The success_record extra is what the ticket list is given after a booking, and each
        // start below repeats it.
        Intent booked = new Intent().putExtra("success_record", true);
        start(TicketsActivity.class, booked);
        press(DialogInterface.BUTTON_NEUTRAL);                  // Позже: asked again next time
        start(TicketsActivity.class, booked);
        press(DialogInterface.BUTTON_NEGATIVE);                 // Не хочу: never again
        // The dialog from the refusal is kept; the next start must bring up no new dialog, so the
        // latest one is still the same object.
        AlertDialog last = dialog();
        start(TicketsActivity.class, booked);
        assertSame(last, dialog());
        // Clearing assess brings the prompt back for the last answer.
        prefs().edit().putBoolean("assess", false).commit();
        TicketsActivity rate = start(TicketsActivity.class, booked);
        confirm();                                              // Оценить: the store page
        Intent store = shadowOf(rate).getNextStartedActivity();
        // The store page is a market: URI with the app's package name.
        assertEquals("market://details?id=" + rate.getPackageName(), store.getDataString());
        assertTrue(prefs().getBoolean("assess", false));
    }

    /**
     * The ticket screen shows the date, time, speciality and doctor; sending by email fails until
     * the profile has an address, and cancelling finishes the screen and removes the ticket.
     */
    @Test
    public void viewEmailAndCancelTicket() throws Exception {
        signIn();
        LocalDate day = day(2, "1 2 3 4 5");
        bookByServer("101", day, "09:30");
        TicketsActivity tickets = start(TicketsActivity.class, null);
        clickRow(tickets, "09:30");
        TicketViewActivity view = next(tickets, TicketViewActivity.class);
        String date = String.format("%1$td.%1$tm.%1$tY", cal(day));
        assertEquals(date + " 09:30", text(view, R.id.headerText));
        assertEquals("Терапевт Иванова Мария Петровна", text(view, R.id.roomText));

        view.findViewById(R.id.emailButton).performClick();
        confirm();
        await(() -> "Ошибка. У Вас не указана электронная почта.".equals(ShadowToast.getTextOfLatestToast()));
        // The settings call gives the profile an email, keeps the same names and leaves both
        // password fields empty.
        post("custom/user_settings_do", "lname", "Иванов", "fname", "Пётр", "email", "petr@example.ru",
                "password", "", "password_confirm", "");
        view.findViewById(R.id.emailButton).performClick();
        confirm();
        await(() -> "Талон отправлен".equals(ShadowToast.getTextOfLatestToast()));

        view.findViewById(R.id.cancelButton).performClick();
        confirm();
        await(view::isFinishing);
        assertEquals("Талон на " + date + " отменен", ShadowToast.getTextOfLatestToast());
        // No ticket_id remains in the user's tickets after the cancel.
        assertFalse(post("users/getUserTickets").toString().contains("ticket_id"));
    }

    @Test
    public void listRowsAndFiltersFollowTheirItems() throws Exception {
        // A row bound to a past ticket (red), a clinic day with a restriction or a doctor with a
        // branch, then rebound to a plain one, shows it plainly.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The first ticket is past (actual 0); rebound binds one holder to it and then to the
        // second, so the title and status colours set for the first must be reset.
        VisitAdapter visits = new VisitAdapter(null, tickets("Анна", "Борис"), null);
        View row = rebound(visits, parent);
        int red = RuntimeEnvironment.getApplication().getColor(R.color.red);
        assertNotEquals(red, ((TextView) row.findViewById(R.id.item_title)).getCurrentTextColor());
        assertNotEquals(red, ((TextView) row.findViewById(R.id.item_status)).getCurrentTextColor());
        ArrayList<ClinicInfo> days = new ArrayList<>();
        // The first day has restriction 4 and the second 0, so a badge shown for the first day
        // must be gone after the rebind.
        for (int restriction : new int[]{4, 0}) {
            days.add(new ClinicInfo());
            days.get(days.size() - 1).setDate("2025-02-03");
            days.get(days.size() - 1).setReceptionType(restriction);
        }
        row = rebound(new DateListAdapter(null, days, null), parent);
        assertEquals(View.GONE, row.findViewById(R.id.row_badge).getVisibility());
        ArrayList<Doctor> doctors = named(Doctor::new, "Анна", "Борис");
        // Only the first doctor has a branch title, so the branch row must be hidden once the
        // holder shows the second.
        doctors.get(0).setBranchTitle("Городская поликлиника № 1");
        MultiTypeFilterAdapter doctorRows = new MultiTypeFilterAdapter(null, doctors, null);
        assertEquals(View.GONE, rebound(doctorRows, parent).findViewById(R.id.row_branch).getVisibility());

        // A filter searches the items set last, without the ticket removed.
        NameFilterAdapter clinics = new NameFilterAdapter(null, named(Branch::new, "Анна", "Борис"), null);
        // Each adapter is filtered by Бор and then given a new one-item list; clearing the filter
        // afterwards must yield that new item, not the old list.
        for (Filterable adapter : new Filterable[]{visits, doctorRows, clinics}) filter(adapter, "Бор");
        visits.setItems(tickets("Вера"));
        doctorRows.setItems(named(Doctor::new, "Вера"));
        clinics.setItems(named(Branch::new, "Вера"));
        for (Filterable adapter : new Filterable[]{visits, doctorRows, clinics}) {
            filter(adapter, "");
            assertEquals(1, ((RecyclerView.Adapter<?>) adapter).getItemCount());
        }
        // Filtering by Г keeps only the second ticket; removeItem(0) drops it, and clearing the
        // filter leaves one ticket, without the removed one.
        visits = new VisitAdapter(null, tickets("Вера", "Глеб"), null);
        filter(visits, "Г");
        visits.removeItem(0);
        filter(visits, "");
        assertEquals(1, visits.getItemCount());
    }

    // ---- helpers ----

    /** The record screen, opened from the card list by a long press on the account's card. */
    private static MoFindUIActivity findScreen() {
        CardsActivityMainClass cards = start(CardsActivityMainClass.class, null);
        longClickRow(cards, "Иванов Пётр");
        MoFindUIActivity find = next(cards, MoFindUIActivity.class);
        // The form content shows only once the screen has loaded, so callers can click straight
        // away.
        await(() -> find.findViewById(R.id.fd_content).getVisibility() == View.VISIBLE);
        return find;
    }

    /** The record screen in surname mode with the region and the city picked. */
    private static MoFindUIActivity surnameMode(String city) {
        MoFindUIActivity find = findScreen();
        find.findViewById(R.id.mode_surname_sp).performClick();
        find.findViewById(R.id.fd_input_region).performClick();
        clickRow(fragment(find, "regionSelector"), "Ростовская область");
        clickRow(fragment(find, "citySelector"), city);
        return find;
    }

    /** Picks the time on the first tab, confirms, and confirms the server's answer shown. */
    private static void book(TimeSelectActivity times, String time, String answer) {
        // The container shows once the times are loaded, and rows are then searched only in the
        // first tab fragment's view.
        await(() -> times.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        clickRow(times.getSupportFragmentManager().getFragments().get(0).getView(), time);
        // The first confirm answers the booking question; the second closes the dialog with the
        // server's answer.
        confirm();
        await(() -> dialogText() != null && dialogText().startsWith(answer));
        confirm();
    }

    /** A schedule screen for the doctor shown by from, given doctor id's schedule by a pull to refresh. */
    private static DateSelectActivity refreshed(DateSelectActivity from, long id) throws Exception {
        // The doctor from from's intent is reused with only its id changed, so the new screen
        // shows the same doctor while loading the days of another id.
        Doctor doctor = from.getIntent().getParcelableExtra("doctor");
        doctor.setId(id);
        DateSelectActivity screen = start(DateSelectActivity.class, new Intent().putExtra("doctor", doctor));
        pull((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefresh));
        return screen;
    }

    /** The row of position 0, then bound to position 1. */
    @SuppressWarnings("unchecked")
    private static View rebound(RecyclerView.Adapter adapter, FrameLayout parent) {
        // The holder is created for view type 0 and bound twice, so the second bind must undo
        // whatever the first one set.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        return holder.itemView;
    }

    /** Tickets of these patients; the first one is past (actual 0). */
    private static ArrayList<Ticket> tickets(String... patients) throws Exception {
        JSONObject item = new JSONObject();
        for (int i = 0; i < patients.length; i++) {
            // Each patient becomes an entry keyed by its index: tickets("A", "B") gives keys 0 and
            // 1, with actual 0 and 1.
            item.put("" + i, new JSONObject().put("ticket_id", i).put("patient", patients[i]).put("ticket_date", "03.02.2025")
                    .put("ticket_time", "09:00").put("doctors_fio", "Врач").put("doctors_specialty", "Терапевт")
                    .put("doctors_cabinet", "1").put("pay_id", "0").put("actual", i == 0 ? 0 : 1)
                    .put("doctors_mo", new JSONObject().put("adress", "").put("registry", "").put("title", "")));
        }
        return Ticket.parseTickets(item);
    }

    /**
     * Makes one entity per name with the supplier and sets its name, keeping the order of names.
     */
    private static <T extends BaseEntity> ArrayList<T> named(java.util.function.Supplier<T> entity, String... names) {
        ArrayList<T> out = new ArrayList<>();
        for (String name : names) {
            out.add(entity.get());
            out.get(out.size() - 1).setName(name);
        }
        return out;
    }

    /** Filters the adapter's list by text and waits for the result. */
    private static void filter(Filterable adapter, String text) {
        // A one-element array lets the lambda set the flag; the filter's listener runs once the
        // filtered result is published.
        boolean[] done = new boolean[1];
        adapter.getFilter().filter(text, count -> done[0] = true);
        await(() -> done[0]);
    }

    /** A ticket booked through the server for the signed-in user's card. */
    private static void bookByServer(String doctor, LocalDate day, String time) throws Exception {
        // The card is selected on the server before the booking, and the answer must carry
        // error_code 1; otherwise the whole answer becomes the failure message.
        post("data/selectCard/" + firstCardId());
        // The time goes in brackets at the end of the path, e.g. /101/<day>/(09:00).
        JSONObject answer = post("custom/select_datetime/" + doctor + "/" + day + "/(" + time + ")");
        assertEquals(answer.toString(), 1, answer.getInt("error_code"));
    }

    /** The first day from today + ahead whose weekday (1 = Monday) is in days. */
    private static LocalDate day(int ahead, String days) {
        // Wrapping the list and the weekday number in spaces matches whole tokens only; e.g. for
        // "1 3 5" a Tuesday (2) is skipped and a Wednesday (3) is taken.
        LocalDate d = LocalDate.now().plusDays(ahead);
        while (!(" " + days + " ").contains(" " + d.getDayOfWeek().getValue() + " ")) d = d.plusDays(1);
        return d;
    }

    private static Calendar cal(LocalDate d) {
        // Calendar months start at 0, hence getMonthValue() - 1.
        return new GregorianCalendar(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
    }

    /** The screen the activity starts next, started with the app's intent. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // awaitStarted gives the intent the app sent, and the screen is started from it with all
        // its extras.
        return start(screen, awaitStarted(from, screen));
    }

    private static View fragment(FragmentActivity a, String tag) {
        // The fragment's view comes later than the fragment itself, so the test waits for both.
        await(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void clickRow(Activity a, String text) {
        clickRow(a.getWindow().getDecorView(), text);
    }

    private static void longClickRow(Activity a, String text) {
        row(a.getWindow().getDecorView(), text).performLongClick();
    }

    private static void clickRow(View root, String text) {
        row(root, text).performClick();
        await(() -> true);
    }

    /** The row of the first list under root that shows text (waits for it to appear). */
    private static View row(View root, String text) {
        View[] found = new View[1];
        await(() -> {
            // Measuring and laying out the root at 1080 by 6000 pixels makes the RecyclerView
            // create its rows; the height leaves room for many of them.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 6000);
            // Only the first visible RecyclerView found is searched, and if several rows show the
            // text the last one wins.
            RecyclerView list = find(root, RecyclerView.class);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View v, String text) {
        // The text may appear anywhere inside a TextView's text, so a time such as 09:30 finds its
        // whole row.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // The search goes depth first; only a visible view of the type counts, but the children of
        // a hidden view are still searched.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }
}
