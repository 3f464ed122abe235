/*
 * Exercises the home-visit call screens against the test server that AppTest exposes through
 * post(). Covered are the call list, its cancel-on-long-press flow and the form that files a new
 * call. Tests seed or delete server state directly with post() before or between UI steps. They
 * then drive the activities under Robolectric and poll with await() until asynchronous loads
 * settle. The row helpers force a layout so RecyclerView binds its rows, then read or tap them.
 * Each test calls signIn() before any server request or screen.
 */
package ru.galralix.medonline.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.insurance.adapter.ColoredFilterAdapter;
import app.model.Branch;
import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.CallingDoctor.CallingDoctorActivity;
import ru.galralix.medonline.activity.CallingDoctor.CallingDoctorFormActivity;
import ru.galralix.medonline.activity.Cards.CardEditActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;

/** Home-visit calls: list and cancel them, and call a doctor home. */
public class CallingDoctorTest extends AppTest {

    /**
     * Files a call straight through the server API, bypassing the form, so list tests start from
     * known data; the city and clinic values are passed as the fixed strings shown.
     */
    private static void callDoctor(String card, String reason) throws Exception {
        post("users/addDoctorRequest", "patient", card, "request-city", "1", "request-lpu", "1", "street", "Садовая",
                "home", "5", "t", "+79001112233", "reason", reason);
    }

    /**
     * Reads the server's own count from the "total" field, so a test can check that a cancel
     * reached the server and did not only change the list.
     */
    private static int calls() throws Exception {
        return post("users/getUserDoctorRequests").getInt("total");
    }

    private static RecyclerView list(CallingDoctorActivity screen) {
        return screen.findViewById(R.id.recylcer);
    }

    /** Row i of the list, laid out as a frame would. */
    private static View row(RecyclerView list, int i) {
        // Robolectric draws no real frame, so measure and layout are forced here; otherwise
        // findViewHolderForAdapterPosition finds no holder for rows never bound, and the
        // 2000-pixel height limits how many rows get bound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // A row outside the laid-out area has no holder, so asking for one throws
        // NullPointerException rather than returning a view.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Opens a picker from its form field and taps the row of that name. */
    private static void pick(CallingDoctorFormActivity form, int field, String name) {
        form.findViewById(field).performClick();
        // The picker is a fragment placed in content_frame; waiting for it to appear avoids
        // reading its view before the transaction has run.
        await(() -> form.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        RecyclerView list = form.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.recycler_view);
        // Titles are compared exactly, and row() lays the list out again on each call, so rows
        // past the first screen are bound as the loop reaches them.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text(row(list, i), R.id.row_title).equals(name)) {
                row(list, i).performClick();
                // The picker fragment leaving content_frame shows that the choice reached the
                // form, so the next pick sees the updated state.
                await(() -> form.getSupportFragmentManager().findFragmentById(R.id.content_frame) == null);
                return;
            }
        }
        // Reaching the end without a matching title fails the test and names the missing entry.
        fail("no " + name);
    }

    private static String field(CallingDoctorFormActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private static CallingDoctorFormActivity openForm(CallingDoctorFormActivity form) {
        // The form shows progressBar while it loads its initial data; returning only once it is
        // GONE keeps later picks from racing that load.
        await(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return form;
    }

    @Test
    public void callsListedFromDrawerAndCancelled() throws Exception {
        signIn();
        String card = firstCardId();
        // The call is seeded before the screen opens, so the first load shows exactly one row.
        callDoctor(card, "Температура 39");
        CardsActivityMainClass main = start(CardsActivityMainClass.class, null);
        // Going through the drawer item tests the menu wiring, and started() takes the Intent the
        // main screen fired so the list screen receives it.
        navMenu(main).performIdentifierAction(R.id.nav_calling_doctor, 0);
        CallingDoctorActivity screen = start(CallingDoctorActivity.class, started(main, CallingDoctorActivity.class));
        RecyclerView list = list(screen);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Городская поликлиника № 1", text(row(list, 0), R.id.row_org));
        // The status line is the status label, a colon, then the reason given to callDoctor.
        assertEquals("Принята: Температура 39", text(row(list, 0), R.id.row_status));

        callDoctor(card, "Кашель");
        // The second call exists only on the server, so the count going from 1 to 2 proves that
        // pull-to-refresh reloads.
        pull(screen.findViewById(R.id.swipe_refresh_layout));
        await(() -> list.getAdapter().getItemCount() == 2);

        // A long press asks to cancel and confirm() accepts; with one of two calls left the empty
        // message stays hidden and the server total is 1.
        row(list, 0).performLongClick();
        confirm();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(1, calls());
        row(list, 0).performLongClick();
        confirm();
        TextView empty = screen.findViewById(R.id.tvEmpty);
        // Cancelling the last row swaps the list for the empty message.
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("У Вас нет вызовов врача на дом", empty.getText().toString());
        assertEquals(0, calls());
    }

    @Test
    public void noCallsAndRefusedCancel() throws Exception {
        signIn();
        // The user has no calls yet, so the first load shows the empty message.
        CallingDoctorActivity screen = start(CallingDoctorActivity.class, null);
        TextView empty = screen.findViewById(R.id.tvEmpty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("У Вас нет вызовов врача на дом", empty.getText().toString());

        callDoctor(firstCardId(), "Боль в горле");
        // The screen is started again so its load includes the new call.
        screen = start(CallingDoctorActivity.class, null);
        RecyclerView list = list(screen);
        await(() -> list.getAdapter() != null);
        // Cancelled elsewhere meanwhile: the server refuses and the row stays.
        JSONObject all = post("users/getUserDoctorRequests").getJSONObject("items").getJSONObject("item");
        // items.item is keyed by request id, and the first key is the only call; deleting it here
        // makes the app's own cancel hit a request that no longer exists.
        post("users/delDoctorRequest", "requestId", all.keys().next());
        row(list, 0).performLongClick();
        confirm();
        await(() -> dialogText().equals("Заявка не найдена"));
        // After the refusal the adapter keeps its row until the next load.
        assertEquals(1, list.getAdapter().getItemCount());
        // A refresh with no calls left empties the list under the message.
        TextView none = screen.findViewById(R.id.tvEmpty);
        pull(screen.findViewById(R.id.swipe_refresh_layout));
        await(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void doctorCalledFromFormAndDraftRestored() throws Exception {
        signIn();
        CallingDoctorActivity calls = start(CallingDoctorActivity.class, null);
        // bAdd opens the form, whose Intent started() hands on to the new activity.
        calls.findViewById(R.id.bAdd).performClick();
        CallingDoctorFormActivity form = openForm(start(CallingDoctorFormActivity.class,
                started(calls, CallingDoctorFormActivity.class)));
        // Pickers are filled in form order; which clinics are offered follows the chosen city, as
        // pickersWithoutClinicsAndRefusedCall shows.
        pick(form, R.id.cardEdit, "Иванов Пётр Сергеевич");
        pick(form, R.id.regionEdit, "Ростовская область");
        pick(form, R.id.cityEdit, "Ростов-на-Дону");
        pick(form, R.id.lpuEdit, "Детская поликлиника № 4");
        type(form, R.id.streetEdit, "Садовая");
        type(form, R.id.houseEdit, "12");
        type(form, R.id.flatEdit, "7");
        type(form, R.id.phoneEdit, "+7 (900) 111-22-33");
        type(form, R.id.reasonEdit, "Температура 39");
        // With every field filled, submit is enabled.
        assertTrue(form.findViewById(R.id.submit).isEnabled());
        form.findViewById(R.id.submit).performClick();
        // A successful submit starts the list screen from the form.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertNotNull(started(form, CallingDoctorActivity.class));
        JSONObject call = post("users/getUserDoctorRequests").getJSONObject("items").getJSONObject("item");
        // The single call is read by its first key to check the clinic and reason the server
        // stored.
        call = call.getJSONObject(call.keys().next());
        assertEquals("Детская поликлиника № 4", call.getString("mo"));
        assertEquals("Температура 39", call.getString("comment"));

        // A fresh form started without an Intent is refilled from the last submission; the clinic
        // field holds the name, a newline and the address, hence startsWith.
        CallingDoctorFormActivity again = openForm(start(CallingDoctorFormActivity.class, null));
        assertEquals("Иванов Пётр Сергеевич", field(again, R.id.cardEdit));
        assertEquals("Ростовская область", field(again, R.id.regionEdit));
        assertEquals("Ростов-на-Дону", field(again, R.id.cityEdit));
        assertTrue(field(again, R.id.lpuEdit).startsWith("Детская поликлиника № 4\nг. Ростов-на-Дону, ул. Пушкинская, 44"));
        // Street, house and flat are joined so one assert checks all three restored fields.
        assertEquals("Садовая 12 7", field(again, R.id.streetEdit) + " " + field(again, R.id.houseEdit) + " "
                + field(again, R.id.flatEdit));
        assertTrue(again.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void pickersWithoutClinicsAndRefusedCall() throws Exception {
        signIn();
        CallingDoctorFormActivity form = openForm(start(CallingDoctorFormActivity.class, null));
        pick(form, R.id.cardEdit, "Иванов Пётр Сергеевич");
        pick(form, R.id.regionEdit, "Ростовская область");
        // A city without clinics gives a toast and leaves the clinic picker disabled.
        pick(form, R.id.cityEdit, "Азов");
        assertEquals("В выбраном городе нет учреждений для вызова врача на дом", ShadowToast.getTextOfLatestToast());
        assertFalse(form.findViewById(R.id.lpuEdit).isEnabled());
        pick(form, R.id.cityEdit, "Таганрог");
        // A clinic that takes no home calls is refused with a toast quoting its registry note, and
        // the field is cleared, so submit stays disabled.
        pick(form, R.id.lpuEdit, "Поликлиника № 2 г. Таганрога");
        assertEquals("В выбранном учреждении: Регистратура: вызов на дом не принимает, тел.: +7 (8634) 60-00-01",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", field(form, R.id.lpuEdit));
        assertFalse(form.findViewById(R.id.submit).isEnabled());

        pick(form, R.id.cityEdit, "Ростов-на-Дону");
        pick(form, R.id.lpuEdit, "Городская поликлиника № 1");
        type(form, R.id.streetEdit, "Садовая");
        type(form, R.id.houseEdit, "12");
        type(form, R.id.phoneEdit, "+7 (900) 111-22-33");
        // No reason is typed: the form answers with a dialog, and calls() staying 0 shows nothing
        // reached the server.
        form.findViewById(R.id.submit).performClick();
        await(() -> dialog() != null && dialogText().equals("Укажите причину вызова"));
        assertEquals(0, calls());

        // A null query clears the LPU picker's filter: every branch stays listed.
        ColoredFilterAdapter lpus = new ColoredFilterAdapter(form, new ArrayList<>(List.of(new Branch(), new Branch())), null);
        // A one-element array lets the lambda store the count, and -1 marks a filter that has not
        // finished.
        int[] shown = {-1};
        // Filtering runs asynchronously and reports through the listener, so the test polls shown
        // rather than reading the count at once.
        lpus.getFilter().filter(null, n -> shown[0] = lpus.getItemCount());
        await(() -> shown[0] >= 0);
        assertEquals(2, shown[0]);
    }

    @Test
    public void userWithoutCardsIsSentToCreateOne() throws Exception {
        signIn();
        // Deleting the first card leaves the signed-in user with none.
        post("users/delUserCard", "card", firstCardId());
        CallingDoctorFormActivity form = start(CallingDoctorFormActivity.class, null);
        // The form redirects to card creation as soon as it starts and explains the redirect in a
        // toast.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertNotNull(started(form, CardEditActivity.class));
        assertEquals("Для оформления вызова врача на дом необходимо иметь как минимум одну карту пациента",
                ShadowToast.getTextOfLatestToast());
    }
}
