/*
 * Keeps each value as a single UTF-8 string in record 1 of a named record store. Separately, it
 * holds the shared bookName and position of the last reading place, which save writes to the Save
 * store.
 */
import javax.microedition.rms.RecordStore;

public final class SaveHelper {
    public static String bookName;
    public static int position;

    public static final void save() {
        write("Save", bookName + "/" + position);
    }

    public static final String read(final String store) {
        try {
            // Opening without create makes a missing store throw, so read returns null in that
            // case. An empty store also gives null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            String value = null;
            if (rs.getNumRecords() >= 1) {
                value = new String(rs.getRecord(1), "UTF-8");
            }
            rs.closeRecordStore();
            return value;
        } catch (Exception ex) {
            return null;
        }
    }

    public static final void write(final String store, final String value) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = value.getBytes("UTF-8");
            // Overwrites record 1 when it exists and otherwise adds it as the first record. Any
            // failure is caught and ignored.
            if (rs.getNumRecords() >= 1) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {

        }
    }
}
