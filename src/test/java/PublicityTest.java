/*
 * Opens the publicity page from a Russian main menu, which shows row 79 before Exit once a server
 * URL is set. It then checks that the next ranking request reports the view as pubView=1. The
 * server writes no publicity, so the page is compared with whatever ScoreUploader.pubBody holds.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PublicityTest {

    @Test
    public void thePageOpensFromTheMainMenuAndItsViewGoesWithTheNextRequest() throws Exception {
        ScoreServer server = new ScoreServer(0);
        try {
            GameLoop game = Phone.toMenu("Locale: ru", OnlineTest.net(server.http.getAddress().getPort()));
            Dialog menu = game.screens[GameLoop.SCR_MENU];
            assertEquals(Arrays.asList(77, 4, 14, 5, 79, 2), Phone.rows(menu));
            Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
            assertEquals("Новости", Phone.text(menu));
            Phone.press(Phone.SELECT);
            Phone.waitScreen(GameLoop.SCR_PUBS);
            Dialog page = game.screens[GameLoop.SCR_PUBS];
            assertEquals("Новости", page.titleLines[0]);
            assertEquals(ScoreUploader.pubBody, Phone.text(page));
            Phone.press(Phone.BACK);
            Phone.waitScreen(GameLoop.SCR_MENU);

            Phone.choose(14);
            Phone.choose(36);
            Phone.press(Phone.SELECT);
            Phone.waitScreen(21);
            assertEquals("1", server.lastRequest.get("pubView"));
        } finally {
            server.stop();
        }
    }
}
