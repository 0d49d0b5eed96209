/*
 * Runs the online menu against a ScoreServer on the loopback address, reached by replacing the
 * JAD's G4RT-NET line with that server's port. A test fills the server's best and names maps
 * before the phone starts. It then reads lastRequest for what the game sent and
 * ScoreUploader.rankings for the rows the game parsed from the reply. The @After method stops the
 * server kept in the field, when a test made one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class OnlineTest {
    ScoreServer server;

    /**
     * Builds a whole JAD line, which Phone.restart swaps in for the file's line with the same key.
     */
    static String net(int port) {
        return "G4RT-NET: http://127.0.0.1:" + port + "/";
    }

    /**
     * Starts a fresh phone, picks main-menu row 14 and waits for the online screen 8.
     */
    GameLoop toOnline(String... overrides) throws Exception {
        GameLoop game = Phone.toMenu(overrides);
        Phone.choose(14);
        Phone.waitScreen(8);
        return game;
    }

    @After
    public void stopServer() {
        // Tests that use only a bare socket leave server null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void sendScoreShowsTheRankingTheServerComputedWithThePlayersRow() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through http.getAddress().
        server = new ScoreServer(0);
        // Ten players with scores 2100 to 2109 fill the top ten, so Ann's 1234 ranks eleventh and
        // the server appends her row: 11 rows in all, with 10 as the selected index.
        for (long id = 100; id < 110; id++) {
            server.best.put(id, 2000 + id);
            server.names.put(id, "P" + id);
        }
        GameLoop game = Phone.toMenu(net(server.http.getAddress().getPort()));
        ((ScoreBoard) game.screens[GameLoop.SCR_SCORES]).insertScore("Ann", 1234);
        Phone.choose(14);
        Phone.waitScreen(8);
        assertEquals(Arrays.asList(26, 36, 37, 1), Phone.rows(game.screens[8]));
        // Row 26 sends the score; after screen 17, SELECT leads to the ranking screen 21.
        Phone.choose(26);
        Phone.waitScreen(17);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(21);

        assertEquals("Ann", server.lastRequest.get("nick"));
        assertEquals("1234", server.lastRequest.get("score"));
        assertEquals(11, ScoreUploader.rankings.length);
        assertArrayEquals(new String[] {"1", "P109", "2109"}, ScoreUploader.rankings[0]);
        assertArrayEquals(new String[] {"11", "Ann", "1234"}, ScoreUploader.rankings[10]);
        assertEquals(10, ((ScoreBoard) game.screens[21]).selected);
    }

    @Test
    public void worldRankingShowsTheBoardWithoutSendingAScore() throws Exception {
        server = new ScoreServer(0);
        server.best.put(7L, 2000L);
        server.names.put(7L, "Zed");
        GameLoop game = toOnline(net(server.http.getAddress().getPort()));
        Phone.choose(36);
        Phone.waitScreen(18);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(21);
        // The world ranking sends score 0, and the server stores only scores above 0.
        assertEquals("0", server.lastRequest.get("score"));
        assertArrayEquals(new String[][] {{"1", "Zed", "2000"}}, ScoreUploader.rankings);
        // The new player's id gets no stored score, so indexOf gives rank -1; that is below TOP,
        // so the server sends -1 as the row to select.
        assertEquals(-1, ((ScoreBoard) game.screens[21]).selected);
    }

    @Test
    public void withoutAServerTheErrorScreenLeadsBackToOnline() throws Exception {
        int port;
        // Binding a loopback socket and closing it leaves a port where nothing listens, so the
        // game's connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        GameLoop game = toOnline(net(port));
        Phone.choose(26);
        Phone.press(Phone.SELECT);
        Phone.waitScreen(GameLoop.SCR_ERROR);
        assertEquals("Connection failed.", Phone.text(game.screens[GameLoop.SCR_ERROR]));
        // SELECT on the error screen returns to the online screen 8.
        Phone.press(Phone.SELECT);
        Phone.waitScreen(8);
    }

    @Test
    public void cancelWhileConnectingReturnsToOnline() throws Exception {
        // The socket is bound but never accepts or answers, so the game's request stays pending
        // until BACK cancels it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            GameLoop game = toOnline(net(silent.getLocalPort()));
            Phone.choose(36);
            Phone.press(Phone.SELECT);
            Phone.waitScreen(GameLoop.SCR_WORLD_REQUEST);
            Phone.waitFor(() -> game.requestMode == 4);
            // BACK while the request is pending returns to the online screen without any reply.
            Phone.press(Phone.BACK);
            Phone.waitScreen(8);
        }
    }
}
