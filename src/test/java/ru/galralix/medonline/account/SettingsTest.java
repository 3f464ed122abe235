/*
 * Signs in, opens the settings screen once its surname field has been filled from the server, and
 * checks saving. A good change finishes the screen with a toast, starts the card list, and shows
 * up in the server's user_info and in checkLogin with the new password. The second test covers the
 * screen's own length rules and a server refusal of the email shown in a dialog, after which the
 * screen stays open.
 */
package ru.galralix.medonline.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.SettingsActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;

/** Profile settings are loaded into the form and saved. */
public class SettingsTest extends AppTest {

    /**
     * The surname field fills only once the profile has loaded, so waiting on it makes typing
     * start after the load.
     */
    private static SettingsActivity openLoaded() {
        SettingsActivity screen = start(SettingsActivity.class, null);
        EditText surname = screen.findViewById(R.id.surname_input);
        await(() -> surname.getText().length() > 0);
        return screen;
    }

    @Test
    public void profileLoadsAndSaves() throws Exception {
        String phone = signIn();
        SettingsActivity screen = openLoaded();
        // The signed-in account's stored names are loaded into the fields.
        assertEquals("Иванов", ((EditText) screen.findViewById(R.id.surname_input)).getText().toString());
        assertEquals("Пётр", ((EditText) screen.findViewById(R.id.name_input)).getText().toString());

        type(screen, R.id.surname_input, "Петров");
        type(screen, R.id.email_input, "petrov@example.ru");
        // Six characters pass the password length rule, which the other test shows refusing five.
        type(screen, R.id.password_input, "secret9");
        screen.findViewById(R.id.save_button).performClick();
        await(screen::isFinishing);
        assertEquals("Сохранено успешно", ShadowToast.getTextOfLatestToast());
        assertNotNull(started(screen, CardsActivityMainClass.class));

        JSONObject user = post("custom/user_info").getJSONObject("user");
        assertEquals("Петров", user.getString("lname"));
        assertEquals("petrov@example.ru", user.getString("e-mail"));
        assertEquals(1, post("users/checkLogin", "login", phone, "password", "secret9").getInt("result"));
    }

    @Test
    public void shortValuesRefusedAndServerErrorShown() throws Exception {
        signIn();
        SettingsActivity screen = openLoaded();
        type(screen, R.id.surname_input, "П");
        screen.findViewById(R.id.save_button).performClick();
        // The length checks run on the screen, so the toast is there at once without any wait.
        assertEquals("Фамилия должна содержать не менее 2 знаков", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.surname_input, "Петров");
        type(screen, R.id.password_input, "12345");
        screen.findViewById(R.id.save_button).performClick();
        assertEquals("Пароль должен содержать не менее 6 знаков", ShadowToast.getTextOfLatestToast());
        // The refused saves left the stored surname unchanged.
        assertEquals("Иванов", post("custom/user_info").getJSONObject("user").getString("lname"));

        // With the password emptied and the surname long enough, the local checks pass and only
        // the server's email check refuses the save.
        type(screen, R.id.password_input, "");
        type(screen, R.id.email_input, "petrov");
        screen.findViewById(R.id.save_button).performClick();
        await(() -> dialog() != null);
        assertEquals("Неверный адрес электронной почты", dialogText());
        // After the server's refusal the screen does not finish.
        assertTrue(!screen.isFinishing());
    }
}
