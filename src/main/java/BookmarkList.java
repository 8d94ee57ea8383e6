/*
 * Loads the chapter's bookmarks in the constructor and rewrites the whole record after every add
 * or remove. The vector and store name are static, so BookmarkEditor can add through the static
 * add, and building a list for another chapter replaces them. open shows the names in a List;
 * selecting or deleting an entry calls back into the ReaderListener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// the open chapter's bookmarks, kept as "position\0name\0..." in the record store "m" + bookName
public final class BookmarkList implements CommandListener {
    private static Vector marks;
    private static String store;
    private List list;
    private Display display;
    private Displayable back;
    private Displayable page;
    private ReaderListener listener;
    private Command deleteCommand = new Command("删除", Command.SCREEN, 1);
    private Command backCommand = new Command("返回", Command.BACK, 2);

    public BookmarkList(final String bookName, final int length) {
        store = "m" + bookName;
        marks = new Vector();
        String saved = SaveHelper.read(store);
        // Parses pairs of NUL-terminated fields. For "120\0甲\0", end is 3, so position is 120; i
        // then becomes 6, one past the second NUL, and the name is the text between the two NULs.
        // A missing record leaves the list empty.
        for (int i = 0; saved != null && i < saved.length();) {
            int end = saved.indexOf('\0', i);
            Bookmark bookmark = new Bookmark();
            bookmark.position = Integer.parseInt(saved.substring(i, end));
            i = saved.indexOf('\0', end + 1) + 1;
            bookmark.setName(saved.substring(end + 1, i - 1));
            marks.addElement(bookmark);
        }
    }

    private static final void save() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < marks.size(); i++) {
            Bookmark bookmark = (Bookmark) marks.elementAt(i);
            sb.append(bookmark.position).append('\0').append(bookmark.name).append('\0');
        }
        SaveHelper.write(store, sb.toString());
    }

    public static final void add(final Bookmark bookmark) {
        marks.addElement(bookmark);
        save();
    }

    public final void remove(final Bookmark bookmark) {
        // Removes the first element equal to the argument. Bookmark keeps Object's identity
        // equality, so the argument must be an instance held in this list.
        marks.removeElement(bookmark);
        save();
    }

    public final int size() {
        return marks.size();
    }

    public final Bookmark get(final int index) {
        return (Bookmark) marks.elementAt(index);
    }

    public final void open(final Display display, final Displayable menu,
            final Displayable page, final ReaderListener listener) {
        this.display = display;
        this.listener = listener;
        back = display.getCurrent();
        // When the list was opened from the menu screen, choosing a bookmark goes to the reader
        // page rather than back to the menu. Otherwise the previous screen is itself that page.
        this.page = back == menu ? page : back;
        list = new List("书签列表", List.IMPLICIT);
        for (int i = 0; i < size(); i++) {
            list.append(get(i).name, null);
        }
        list.addCommand(deleteCommand);
        list.addCommand(backCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public final void commandAction(final Command c, final Displayable s) {
        // getSelectedIndex is -1 on an empty list, so delete and select then do nothing.
        int index = list.getSelectedIndex();
        if (c == backCommand) {
            display.setCurrent(back);
        } else if (index >= 0 && c == deleteCommand) {
            // The listener gets the Bookmark object, and the row is removed from the shown List
            // here, since the List was filled only once in open.
            listener.deleteBookmark(get(index));
            list.delete(index);
        } else if (index >= 0) {
            display.setCurrent(page);
            listener.gotoBookmark(get(index));
        }
    }
}
