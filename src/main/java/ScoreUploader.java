/*
 * Talks to a score server in a background thread and keeps the publicity data it hands back.
 * submit starts a thread whose run posts the player id, nick, score and publicity counters, then
 * reads optional new publicity data, a status text, the player id and a ranking table into static
 * fields; ids and counters persist in the "Code" record, publicity data in the "run" record. Only
 * the most recently started uploader reports its result to the game loop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class ScoreUploader implements Runnable {
    static ScoreUploader instance;
    static String serverUrl;
    static long playerId;
    static String nick;
    static long score;
    static String status;
    static long pubId;
    static long pubViews;
    static long pubActions;
    static long topCount;
    static long playerRank;
    static long playerRow;
    static String[][] rankings;
    static String pubHeader;
    static String pubBody;
    static String pubLink;
    static String pubButton;
    static byte[] pubImage;
    static byte[] pubIcon;
    static boolean loaded;

    public static void submit(String nickname, long value) {
        // A null nickname keeps the nick from an earlier call.
        if (nickname != null) nick = nickname;
        score = value;
        // Replacing instance makes any thread still running from an earlier submit skip its result
        // callback.
        instance = new ScoreUploader();
        new Thread(instance).start();
    }

    /**
     * Dropping instance lets a running upload finish without reporting.
     */
    public static void reset() {
        instance = null;
    }

    private static void loadSettings() {
        // Settings load once, keyed on serverUrl still being null; the record holds four longs in
        // the order saveSettings writes them.
        if (serverUrl == null) {
            serverUrl = App.instance.getAppProperty("G4RT-NET");
            try {
                byte[] data = readRecord("Code");
                if (data != null && data.length > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    playerId = in.readLong();
                    pubViews = in.readLong();
                    pubActions = in.readLong();
                    pubId = in.readLong();
                    in.close();
                }
            } catch (Exception ignored) {}
        }
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeLong(playerId);
            out.writeLong(pubViews);
            out.writeLong(pubActions);
            out.writeLong(pubId);
            writeRecord(baos.toByteArray(), "Code");
        } catch (Exception ignored) {}
    }

    private static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = null;
            if (rs.getNumRecords() > 0) {
                // nextRecordID - 1 is the id of the last record added; each store is used as one
                // record that writeRecord overwrites.
                data = rs.getRecord(rs.getNextRecordID() - 1);
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(byte[] data, String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(rs.getNextRecordID() - 1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {}
    }

    public static void recordView() {
        loadPublicity();
        pubViews++;
        saveSettings();
    }

    public static void loadPublicity() {
        if (!loaded) {
            loadSettings();
            DataInputStream in = null;

            try {
                byte[] data = readRecord("run");
                // A downloaded publicity record takes precedence over the /pub.dat resource
                // bundled with the application.
                if (data != null && data.length > 0) in = new DataInputStream(new ByteArrayInputStream(data));
            } catch (Exception ignored) {}

            try {
                InputStream raw;
                if (in == null && (raw = App.instance.getClass().getResourceAsStream("/pub.dat")) != null) {
                    in = new DataInputStream(raw);
                }
            } catch (Exception ignored) {}

            try {
                // Layout: id, four strings kept, four skipped, then image and icon, each a short
                // length followed by that many bytes. With no source or a failed read, the catch
                // leaves loaded false so a later call retries.
                pubId = in.readLong();
                pubHeader = in.readUTF();
                pubBody = in.readUTF();
                pubLink = in.readUTF();
                pubButton = in.readUTF();
                in.readUTF();
                in.readUTF();
                in.readUTF();
                in.readUTF();

                pubImage = new byte[in.readShort()];
                if (pubImage.length > 0) in.readFully(pubImage);

                pubIcon = new byte[in.readShort()];
                if (pubIcon.length > 0) in.readFully(pubIcon);

                in.close();
                loaded = true;
            } catch (Exception ignored) {}
        }

        App.enablePublicityText();
    }

    public static boolean recordAction() {
        try {
            // A null link throws into the catch, so with no publicity loaded this returns false.
            if (pubLink.length() <= 0) return false;

            if (canSubmit()) {
                pubActions++;
                saveSettings();
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    public final void run() {
        loadSettings();
        // Result codes passed to onServiceResult: 1 on any exception, 0 when the server returns id
        // -1, 2 when it sends a non-empty status, otherwise 3.
        int result = 3;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("ID=").append(playerId)
              .append('\n').append("score=").append(score)
              .append('\n').append("nick=").append(nick)
              .append('\n').append("pubId=").append(pubId)
              .append('\n').append("pubView=").append(pubViews)
              .append('\n').append("pubAction=").append(pubActions)
              .append('\n').append("пока");

            HttpConnection conn = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
            conn.setRequestMethod("POST");
            DataOutputStream out = conn.openDataOutputStream();
            // writeUTF sends the whole form as one modified UTF-8 string behind a two-byte length
            // prefix.
            out.writeUTF(sb.toString());

            DataInputStream in = conn.openDataInputStream();
            int code = conn.getResponseCode();

            if (code == 100) {
                // skip the interim response lines up to the first empty line
                sb = new StringBuffer();
                int b;

                while ((b = in.read()) >= 0) {
                    sb.append((char) b);
                    if (b == 10) {
                        // A collected line of length 2 is a bare CR LF, the blank line that ends
                        // the interim headers.
                        if (sb.length() == 2) break;
                        sb = new StringBuffer();
                    }
                }
            }

            short pubSize = in.readShort();
            // The counters were reported in this request, so they start again from zero.
            pubViews = 0;
            pubActions = 0;
            if (pubSize > 0) {
                byte[] data = new byte[pubSize];
                in.readFully(data);
                writeRecord(data, "run");
                // Clearing pubId and loaded makes loadPublicity parse the record just stored.
                pubId = 0;
                loaded = false;
                loadPublicity();
            }

            status = in.readUTF();
            if (status.length() > 0) result = 2;

            long newId = in.readLong();
            if (newId == -1) {
                result = 0;
            } else {
                playerId = newId;
                topCount = in.readLong();
                long rankRows = in.readLong();
                playerRank = in.readLong();
                playerRow = in.readLong();
                if (rankRows < 0 || rankRows > Integer.MAX_VALUE) {
                    throw new IOException("rankRows " + rankRows);
                }
                Vector rows = new Vector();

                for (int i = 0; i < rankRows; i++) {
                    // The first topCount rows are ranked from 1 upward; later rows are numbered
                    // from playerRank and playerRow, so with playerRank 57 and playerRow 5, row 5
                    // is labelled 58. Each row is label, name, score, the order ScoreBoard draws.
                    rows.addElement(new String[]{"" + (i < topCount ? i + 1 : playerRank - playerRow + i + 1), in.readUTF(), in.readUTF()});
                }

                String[][] table = new String[rows.size()][];
                rows.copyInto(table);
                // The table is built apart and assigned in one step, so painting never sees a
                // half-filled array.
                rankings = table;
            }

            conn.close();
        } catch (Exception e) {
            status = e.toString();
            result = 1;
        }

        // Saved whether or not the exchange succeeded, keeping any new player id and the counters
        // as they stand.
        saveSettings();

        if (instance == this) {
            App.gameLoop.onServiceResult(result);
        }
    }

    public static boolean canSubmit() {
        return true;
    }
}
