/*
 * Keeps the five best scores in memory, highest first, and mirrors them to record 1 of the
 * "highscores" RecordStore as five ints written with DataOutputStream. The constructor loads that
 * record when the store has one and otherwise leaves all zeros. add inserts a score, rewrites the
 * record, redraws the form and shows it. Store and stream errors are caught and dropped, so the
 * table in memory is kept either way.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The best five scores, highest first, kept in a RecordStore, and the screen that shows them.
 */
public final class HighScores extends Form {

    private static final String STORE = "highscores";

    private final int[] scores = new int[5];

    /**
     * Reads the table from the RecordStore.
     */
    public HighScores() {
        super(GameMain.strings.get("HIGH_SCORES"));
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Only record 1 is ever written, and RecordStore gives the first record added to a
            // store the id 1.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < scores.length; ++i)
                    scores[i] = in.readInt();
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
        catch (IOException e) {
        }
        refresh();
    }

    /**
     * @return true if the score is above 0 and enters the table.
     */
    public boolean qualifies(int score) {
        // Ties with the last entry do not enter: with 500, 400, 300, 200, 100 held, 100 fails and
        // 101 passes.
        return score > 0 && score > scores[scores.length - 1];
    }

    /**
     * Puts a score in its place, keeps the table and shows it.
     */
    public void add(int score) {
        int i = scores.length - 1;
        // Slides lower entries down one slot until one is at least the score, so the last entry
        // drops off and a tie goes below its equal. Adding 300 to 500, 400, 300, 200, 100 moves
        // 200 into slot 4, stops at slot 3 and gives 500, 400, 300, 300, 200.
        for (; i > 0 && scores[i - 1] < score; --i)
            scores[i] = scores[i - 1];
        scores[i] = score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int j = 0; j < scores.length; ++j)
                out.writeInt(scores[j]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
        }
        catch (IOException e) {
        }
        refresh();
        GameMain.setScreen(GameMain.SCREEN_SCORES);
    }

    private void refresh() {
        // Clearing first keeps each refresh from adding lines below the old ones.
        deleteAll();
        for (int i = 0; i < scores.length; ++i)
            append((i + 1) + ".  " + scores[i] + "\n");
    }
}
