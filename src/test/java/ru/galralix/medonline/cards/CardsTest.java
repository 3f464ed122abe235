/*
 * Covers the patient-card screens: the list, the editor for creating or changing a card, and the
 * read-only view with its search and delete buttons. Tests check both what the UI shows and,
 * through serverCard() and post(), what the server stored. Editors receive a PatientInfo in the
 * "cardModel" extra, either parsed from the server's card listing or empty for a new card. Editor
 * and view return result code 1, and the test passes that result to the list with receiveResult,
 * after which the list reloads.
 */
package ru.galralix.medonline.cards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.insurance.smo.SmoSelectFragment;
import app.model.PatientInfo;
import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.Cards.CardEditActivity;
import ru.galralix.medonline.activity.Cards.CardViewActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;
import ru.galralix.medonline.activity.Login.LoginActivity;
import ru.galralix.medonline.activity.Record.MoFindUIActivity;

/**
 * Every test but the expired-session one signs in first; the list tests then find a single card on
 * the server.
 */
public class CardsTest extends AppTest {

    /** The signed-in user's card on the server: field name -> shown value. */
    private static JSONObject serverCard(String id) throws Exception {
        // The server nests each card's fields under fields.field, keyed separately from their
        // names; each entry's "name" becomes the key, so tests look values up by names such as
        // "snils".
        JSONObject out = new JSONObject(), fields = post("users/getUserCards").getJSONObject("patient")
                .getJSONObject(id).getJSONObject("fields").getJSONObject("field");
        for (Iterator<String> i = fields.keys(); i.hasNext(); ) {
            JSONObject f = fields.getJSONObject(i.next());
            // get() keeps the value's JSON type, and a repeated name overwrites the earlier entry.
            out.put(f.getString("name"), f.get("field"));
        }
        return out;
    }

    /** The editor for the user's first card, as the app reads it from the server. */
    private static CardEditActivity editFirstCard() throws Exception {
        // The card is parsed with PatientInfo.parsePatients, so the editor starts from a model
        // built from the same server data the app reads.
        PatientInfo card = (PatientInfo) PatientInfo.parsePatients(post("users/getUserCards").getJSONObject("patient")).get(0);
        return start(CardEditActivity.class, new Intent().putExtra("cardModel", card));
    }

    private static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        // Layout is forced as in the list tests, with a 4000-pixel height so several rows get
        // bound.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /** Picks the insurer at this position in the form's picker (getSMO). */
    private static void pickSmo(CardEditActivity edit, int position) {
        edit.findViewById(R.id.en_ic_options).performClick();
        // Idling the main looper runs the pending fragment transaction, so the "smoSelector"
        // fragment can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        SmoSelectFragment picker = (SmoSelectFragment) edit.getSupportFragmentManager().findFragmentByTag("smoSelector");
        RecyclerView smo = picker.getView().findViewById(R.id.list_items);
        // The insurer list loads asynchronously, so rows exist only once an adapter is set.
        await(() -> smo.getAdapter() != null);
        row(smo, position).itemView.performClick();
    }

    private static String rowName(RecyclerView rv, int position) {
        return text(row(rv, position).itemView, 2131231363);
    }

    @Test
    public void emptyListOpensCreationAndTheNewCardIsListed() throws Exception {
        signIn();
        // With no cards left, the list sends the user straight to the editor; awaitStarted returns
        // that Intent so it can be started now and answered later.
        post("users/delUserCard", "card", firstCardId());
        CardsActivityMainClass list = start(CardsActivityMainClass.class, null);
        Intent open = awaitStarted(list, CardEditActivity.class);

        CardEditActivity edit = start(CardEditActivity.class, open);
        type(edit, R.id.surname_value, "Сидорова");
        type(edit, R.id.firstname_value, "Анна");
        type(edit, R.id.et_last_name, "Павловна");
        type(edit, R.id.birthday_value, "05.03.1990");
        type(edit, R.id.et_date, "6150000000");
        type(edit, R.id.policy_number_value, "123-456-789 01");
        // Opening the sex options and choosing factory_secondary sets the sex that the server
        // later reports as female.
        edit.findViewById(R.id.en_factory_options).performClick();
        edit.findViewById(R.id.factory_secondary).performClick();
        // The insurer at position 1 is chosen, and the field's text confirms the pick.
        pickSmo(edit, 1);
        assertEquals("МАКС-М", text(edit, R.id.en_ic_options));
        edit.findViewById(R.id.save_btn).performClick();
        // confirm() accepts the save prompt; the editor then finishes with result code 1.
        confirm();
        await(edit::isFinishing);
        assertEquals(1, shadowOf(edit).getResultCode());

        // Passing the editor's result back makes the list reload, and the new card becomes its
        // only row.
        shadowOf(list).receiveResult(open, 1, new Intent());
        RecyclerView rv = list.findViewById(R.id.rv_list);
        await(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Сидорова Анна Павловна", rowName(rv, 0));
        JSONObject card = serverCard(firstCardId());
        assertEquals("Женский", card.getString("sex"));
        assertEquals("МАКС-М", card.getString("strahovaya_kompaniya"));
        assertEquals("123-456-789 01", card.getString("snils"));
    }

    @Test
    public void editSendsOnlyTheChangedFields() throws Exception {
        signIn();
        String id = firstCardId();
        CardEditActivity edit = editFirstCard();
        // snils is changed on the server after the editor loaded its copy; the server keeping that
        // value, and the untouched surname, show that only edited fields are sent.
        post("users/setCardFieldValue", "card", id, "field", "snils", "newValue", "123-456-789 01");
        type(edit, R.id.firstname_value, "Павел");
        type(edit, R.id.et_date, "7770001");
        edit.findViewById(R.id.save_btn).performClick();
        confirm();
        await(edit::isFinishing);
        assertEquals(1, shadowOf(edit).getResultCode());
        JSONObject card = serverCard(id);
        assertEquals("Павел", card.getString("first-name"));
        assertEquals("7770001", card.getString("polis"));
        assertEquals("Иванов", card.getString("second-name"));
        assertEquals("123-456-789 01", card.getString("snils"));
    }

    @Test
    public void editRefusedByTheServerListsItsErrors() throws Exception {
        signIn();
        String id = firstCardId();
        CardEditActivity edit = editFirstCard();
        // A future birth date and a short snils are refused by the server while the new surname is
        // kept, because fields are saved one by one.
        type(edit, R.id.birthday_value, "01.01.2100");
        type(edit, R.id.policy_number_value, "123");
        type(edit, R.id.surname_value, "Смирнов");
        edit.findViewById(R.id.save_btn).performClick();
        confirm();
        // The messages of every refused field end up in one toast.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String shown = ShadowToast.getTextOfLatestToast();
        assertTrue(shown, shown.contains("Неверно указана дата рождения") && shown.contains("СНИЛС должен содержать 11 цифр"));
        assertFalse(edit.isFinishing());
        JSONObject card = serverCard(id);
        assertEquals("01.02.1980", card.getString("birthday"));
        assertEquals("Смирнов", card.getString("second-name"));

        // the posts fail (server error): the screen stays open and says so
        server.setOutage(500, "Сбой сервера");
        edit.findViewById(R.id.save_btn).performClick();
        confirm();
        // The wait ends on either outcome, so a wrongly closed screen fails the assert below
        // instead of waiting for a toast.
        await(() -> edit.isFinishing() || ShadowToast.getTextOfLatestToast().startsWith("[500"));
        server.setOutage(0, null);
        assertFalse(edit.isFinishing());
    }

    @Test
    public void listShowsTheCardsAndPullToRefreshReloadsThem() throws Exception {
        signIn();
        CardsActivityMainClass list = start(CardsActivityMainClass.class, null);
        RecyclerView rv = list.findViewById(R.id.rv_list);
        await(() -> rv.getAdapter() != null);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Иванов Пётр Сергеевич", rowName(rv, 0));
        // The card is added server-side with the request flags exactly as shown;
        // ignore-lname-required lets it omit the patronymic.
        post("users/addUserCard", "sname", "Петрова", "fname", "Ольга", "ignore-lname-required", "1",
                "birthday", "03.04.2015", "sex", "380", "strahovaya_kompaniya", "3", "polis", "555");
        SwipeRefreshLayout swipe = list.findViewById(R.id.refreshLayout);
        // Refreshing is set on beforehand so the later check proves that the reload turns the
        // spinner off.
        swipe.setRefreshing(true);
        pull(swipe);
        await(() -> rv.getAdapter().getItemCount() == 2);
        assertFalse(swipe.isRefreshing());
        assertEquals("Петрова Ольга", rowName(rv, 1));
        // each gender's icon, a bitmap from the resources
        ImageView male = row(rv, 0).itemView.findViewById(R.id.row_image);
        ImageView female = row(rv, 1).itemView.findViewById(R.id.row_image);
        // getCreatedFromResId shows which drawable each row's sex selected.
        assertEquals(R.drawable.ic_patient, shadowOf(male.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_patient_female, shadowOf(female.getDrawable()).getCreatedFromResId());
        assertTrue(female.getDrawable() instanceof BitmapDrawable);
        // a server entry without a family name
        assertEquals("Анна", ((PatientInfo) PatientInfo.parsePatients(new JSONObject("{\"7\": {\"id\": 7, \"fields\": "
                + "{\"field\": {\"0\": {\"name\": \"first-name\", \"field\": \"Анна\"}}}}}")).get(0)).getName());
    }

    @Test
    public void expiredSessionOpensSignIn() {
        // A stale value stored under preference "b" makes the list open sign-in on start, and the
        // session is then cleared.
        prefs().edit().putString("b", "expired").commit();
        CardsActivityMainClass list = start(CardsActivityMainClass.class, null);
        awaitStarted(list, LoginActivity.class);
        assertNull(session());
    }

    @Test
    public void createIsRefusedUntilTheFormIsRight() throws Exception {
        signIn();
        CardEditActivity edit = start(CardEditActivity.class, new Intent().putExtra("cardModel", new PatientInfo()));
        // Saving an empty card fails client-side checks and toasts every missing item as one
        // bracketed list, before any request.
        edit.findViewById(R.id.save_btn).performClick();
        assertEquals("[Укажите фамилию, Укажите имя, Укажите дату рождения, Неверно указана дата рождения, Укажите пол, "
                + "Выберите страховую медицинскую организацию, Введите номер медицинского страхового полиса]",
                ShadowToast.getTextOfLatestToast());

        type(edit, R.id.surname_value, "Орлов");
        type(edit, R.id.firstname_value, "Иван");
        // 29.02.2000 is a real leap day, so it passes the date check.
        type(edit, R.id.birthday_value, "29.02.2000");
        type(edit, R.id.et_date, "888");
        edit.findViewById(R.id.en_factory_options).performClick();
        edit.findViewById(R.id.factory_primary).performClick();
        pickSmo(edit, 0);
        // Ticking the confidant box shows a reason field; a reason as short as "да" is refused by
        // toast before any dialog appears.
        edit.findViewById(R.id.confidant_cb).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.confidant_reason_layout).getVisibility());
        type(edit, R.id.confidant_reason_field, "да");
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Укажите, на каком основании"));
        assertNull(dialog());

        type(edit, R.id.confidant_reason_field, "Семейные нужды");
        edit.findViewById(R.id.save_btn).performClick();
        confirm();
        // With the local checks passed, the server asks for a patronymic or a mark that there is
        // none; ticking cb_no_smo next lets the save go through.
        await(() -> "Укажите отчество или отметьте, что его нет".equals(dialogText()));
        assertFalse(edit.isFinishing());

        edit.findViewById(R.id.cb_no_smo).performClick();
        edit.findViewById(R.id.save_btn).performClick();
        confirm();
        await(edit::isFinishing);
        // The server now lists two cards, the first one and the new one.
        assertEquals(2, post("users/getUserCards").getJSONObject("patient").length());
    }

    @Test
    public void viewShowsTheCardFindsWithItAndDeletesIt() throws Exception {
        signIn();
        CardsActivityMainClass list = start(CardsActivityMainClass.class, null);
        RecyclerView rv = list.findViewById(R.id.rv_list);
        await(() -> rv.getAdapter() != null);
        // Tapping the row opens the view, and started() returns the Intent for it.
        row(rv, 0).itemView.performClick();
        Intent open = started(list, CardViewActivity.class);
        CardViewActivity view = start(CardViewActivity.class, open);
        assertEquals("Иванов Пётр Сергеевич", text(view, R.id.name_view));
        // The view fills number_view, owner_view and date_view with the birth date, sex and
        // insurer respectively.
        assertEquals("01.02.1980", text(view, R.id.number_view));
        assertEquals("Мужской", text(view, R.id.owner_view));
        assertEquals("Капитал Медицинское Страхование", text(view, R.id.date_view));

        view.findViewById(R.id.find_btn).performClick();
        Intent find = started(view, MoFindUIActivity.class);
        // Find hands the same card on in "cardModel"; its id is compared as a Long.
        assertEquals(Long.valueOf(firstCardId()), ((PatientInfo) find.getParcelableExtra("cardModel")).getId());

        view.findViewById(R.id.delete_btn).performClick();
        confirm();
        // After the delete is confirmed, the server's reply appears in a dialog that names the
        // card.
        await(() -> "Карта Иванов Пётр Сергеевич удалена.".equals(dialogText()));
        assertFalse(view.isFinishing()); // the screen closes with its dialog
        // Dismissing that dialog finishes the view with result code 1.
        confirm();
        assertTrue(view.isFinishing());
        assertEquals(1, shadowOf(view).getResultCode());
        assertEquals(0, post("users/getUserCards").getJSONObject("patient").length());
        // Passing the result back makes the list reload, and with no cards on the server its
        // adapter ends up empty.
        shadowOf(list).receiveResult(open, 1, new Intent());
        await(() -> rv.getAdapter().getItemCount() == 0);
    }
}
