/*
 * Runs the card list screen against the test server from AppTest, changing what the server answers
 * between starts. The answers tried are a newer or older app version, an HTTP error with text, an
 * unreachable address and a 503 maintenance answer. opened gathers every activity the screen has
 * started into seen, because each started intent is handed out only once. reset puts the server's
 * version, outage and address property back after each test.
 */
package ru.galralix.medonline.misc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.galralix.medonline.AppTest;
import ru.galralix.medonline.R;
import ru.galralix.medonline.activity.UpdateActivity;
import ru.galralix.medonline.activity.Cards.CardsActivityMainClass;

/** The update offer from the launcher, and server errors (through the card list's request). */
public class ServerAnswersTest extends AppTest {
    private final List<Intent> seen = new ArrayList<>();

    @After
    public void reset() throws Exception {
        // serverErrorsShowTheirMessages leaves the address on port 1, and the other tests expect
        // version 104 with no outage, so all three are restored.
        server.setOutage(0, null);
        server.setApkVersion(104, "0.26.5");
        System.setProperty("medonline.api", "http://127.0.0.1:" + server.port());
    }

    /** The screens the launcher has started so far, the one asked for or null. */
    private Intent opened(CardsActivityMainClass from, Class<?> screen) {
        // Drains the queue of started intents into seen, so repeated calls inside await still find
        // an intent taken on an earlier call.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) seen.add(next);
        return seen.stream().filter(i -> i.getComponent().getClassName().equals(screen.getName())).findFirst()
                .orElse(null);
    }

    @Test
    public void newerVersionOpensUpdateOffer() throws Exception {
        signIn();
        // 105 is above the 104 that reset restores, so the launcher is expected to offer an
        // update.
        server.setApkVersion(105, "0.27.0");
        CardsActivityMainClass launcher = start(CardsActivityMainClass.class, null);
        await(() -> opened(launcher, UpdateActivity.class) != null);
        UpdateActivity offer = start(UpdateActivity.class, opened(launcher, UpdateActivity.class));
        assertTrue(text(offer, R.id.update_version_text).endsWith("0.27.0"));

        server.setApkVersion(103, "0.26.0");
        // Without this, the first launcher's UpdateActivity intent, still in seen, would match.
        seen.clear();
        CardsActivityMainClass again = start(CardsActivityMainClass.class, null);
        await(() -> ((RecyclerView) again.findViewById(R.id.rv_list)).getAdapter() != null);
        // Once the list has its adapter, another 500 ms pass, so a late update offer would have
        // time to show up before the check.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertNull(opened(again, UpdateActivity.class));
    }

    /** The card list's request, answered with this HTTP code, ends in this toast (else await times out). */
    private void cardsShowToast(int code, String text) {
        // Code 0 turns the outage off; the last call instead points the API at port 1 and expects
        // the no-internet message.
        server.setOutage(code, code == 0 ? null : text);
        start(CardsActivityMainClass.class, null);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        signIn();
        cardsShowToast(400, "Неверный запрос");
        cardsShowToast(500, "Внутренняя ошибка");
        System.setProperty("medonline.api", "http://127.0.0.1:1");
        cardsShowToast(0, RuntimeEnvironment.getApplication().getString(R.string.error_internet));
    }

    @Test
    public void maintenanceDialogReturnsToLauncherWithExit() throws Exception {
        signIn();
        server.setOutage(503, "Сервисные работы");
        CardsActivityMainClass launcher = start(CardsActivityMainClass.class, null);
        await(() -> dialog() != null);
        confirm();
        // After the dialog is confirmed, the launcher starts itself with EXIT set, and a launcher
        // started with that intent is finishing at once.
        Intent exit = opened(launcher, CardsActivityMainClass.class);
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(start(CardsActivityMainClass.class, exit).isFinishing());
    }
}
