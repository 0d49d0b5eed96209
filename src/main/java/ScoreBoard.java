/*
 * A high-score dialog that keeps up to ten local name and score entries in descending order, or
 * shows the ranking rows last received by ScoreUploader. insertScore places a new score and marks
 * its row, setSelectedName then fills in that row's name, and tick makes the marked row blink;
 * save and load write and read the local list as a count followed by score and name pairs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScoreBoard extends Dialog {
    Vector entries;
    int selected = -1;
    boolean useServerRows = false;
    boolean emptyState = true;
    long lastBlink;
    boolean blink;

    public ScoreBoard(int titleId) {
        super(titleId, 33);
        entries = new Vector(11);
    }

    final void clearSelection() {
        setCaptionIds(15, -1);
        selected = -1;
    }

    /**
     * With no rows the dialog lists its own text lines, centred, in place of the table.
     */
    private void setRowCount(int count) {
        if (count == 0) {
            itemCount = lines.length;
            emptyState = true;
            centerVertically = true;
        } else {
            itemCount = count;
            emptyState = false;
            centerVertically = false;
        }
    }

    final void insertScore(String name, int score) {
        selected = 0;
        // Scanning past every entry with a greater or equal score puts a new score after ties, so
        // an older equal score keeps the higher place; a score below all ten lands at index 10 and
        // is not inserted.
        while (selected < entries.size() && score <= scoreAt(selected)) {
            selected++;
        }

        if (selected < 10) {
            insertEntry(selected, name, score);
            // keep at most ten entries
            while (entries.size() > 10) {
                entries.removeElementAt(entries.size() - 1);
            }
            setRowCount(entries.size());

            // Scrolls just far enough that the new row is the last visible one.
            if (selected >= scrollPos + visibleCount) scrollPos = selected - visibleCount + 1;

            setCaptionIds(15, 18);
        } else {
            selected = -1;
            setCaptionIds(15, -1);
        }
    }

    private void insertEntry(int index, String name, int score) {
        Hashtable entry = new Hashtable(2);
        entry.put("name", name);
        entry.put("score", new Integer(score));
        entries.insertElementAt(entry, index);
    }

    public final void setSelectedName(String name) {
        Hashtable entry = (Hashtable) entries.elementAt(selected);
        entry.put("name", name);
        refresh();
    }

    final void tick() {
        // The marked row switches colour each time more than 1000 clock units have passed.
        if (App.gameLoop.clock > lastBlink + 1000) {
            lastBlink = App.gameLoop.clock;
            blink = !blink;
            refresh();
        }

        super.tick();
    }

    final void paintItem(Graphics g, int index, int y) {
        if (emptyState) {
            super.paintItem(g, index, y);
        } else {
            String[] row = useServerRows ? ScoreUploader.rankings[index] : new String[]{String.valueOf(index + 1), nameAt(index), Integer.toString(scoreAt(index))};
            int color = g.getColor();
            if (blink && index == selected) g.setColor(0x7FFFFF);
            drawRow(g, row, y);
            g.setColor(color);
        }
    }

    private void drawRow(Graphics g, String[] row, int y) {
        Font font = g.getFont();
        int width = textWidth();
        int left = (Layouts.screenWidth - width) / 2;
        // The rank column is as wide as the text "20. ", rank and score are right-aligned, and the
        // name fills the space between, truncated to fit.
        int labelWidth = font.stringWidth("20. ");
        g.drawString(new StringBuffer().append(row[0]).append(". ").toString(), left + labelWidth, y, Graphics.TOP | Graphics.RIGHT);
        g.drawString(row[2], (Layouts.screenWidth + width) / 2, y, Graphics.TOP | Graphics.RIGHT);
        g.drawString(truncateText(row[1], font, width - (labelWidth + font.stringWidth(row[2]))), left + labelWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    final int scoreAt(int index) {
        // Missing or malformed entries read as score 0 here and as an empty name in nameAt.
        int score = 0;

        try {
            Hashtable entry = (Hashtable)entries.elementAt(index);
            score = ((Integer)entry.get("score")).intValue();
        } catch (Exception ignored) {}

        return score;
    }

    final String nameAt(int index) {
        String name = "";

        try {
            Hashtable entry = (Hashtable)entries.elementAt(index);
            name = entry.get("name").toString();
        } catch (Exception ignored) {}

        return name;
    }

    final void save(DataOutputStream out) throws IOException {
        int count = 0;
        if (entries != null) count = entries.size();

        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            int score = scoreAt(i);
            String name = nameAt(i);
            out.writeInt(score);
            out.writeUTF(name);
        }
    }

    final void load(DataInputStream in) throws IOException {
        entries.removeAllElements();

        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int score = in.readInt();
            String name = in.readUTF();
            // Entries are inserted in stored order without sorting, so the saved order must
            // already be descending.
            insertEntry(i, name, score);
        }

        setRowCount(size);
        setCaptionIds(15, -1);
    }

    final void showServerRows() {
        useServerRows = true;
        // The player's row index from the server becomes the marked row, and paintItem reads
        // ScoreUploader.rankings from now on.
        selected = (int)ScoreUploader.playerRow;
        setRowCount(ScoreUploader.rankings.length);

        if (selected >= scrollPos + visibleCount) scrollPos = selected - visibleCount + 1;

        setCaptionIds(15, -1);
    }
}
