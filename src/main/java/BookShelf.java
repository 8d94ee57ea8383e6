/*
 * Builds the chapter menu from the book.txt index resource, whose first line is the book title and
 * each later line a chapter name, and creates one Book per chapter. The constructor also reads the
 * Save record, written as bookName/position, to preselect the last chapter read and name it in
 * summary. Choosing a chapter reopens it at the offset its Book saved under its own name.
 * openChapter is static and is also called from the settings screen, so it relies on the static
 * list and books that the constructor fills.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookShelf implements CommandListener {
    public static List chapters;
    private static Vector books;
    public int size;
    public String summary;
    private Display display;
    private Displayable mainForm;

    public BookShelf() {
        String index = Book.read("/book.txt");
        int end = index.indexOf('\n');
        String title = index.substring(0, end).trim();
        chapters = new List(title, List.IMPLICIT);
        books = new Vector();
        // Stops once end reaches the last character, so a trailing newline adds no empty chapter;
        // "T\nA\nB\n" yields chapters A and B.
        while (end < index.length() - 1) {
            int start = end + 1;
            end = index.indexOf('\n', start);
            if (end == -1) {
                end = index.length();
            }
            String chapter = index.substring(start, end).trim();
            chapters.append(chapter, null);
            // The name is built from the count after appending, so the first chapter is c1 and
            // loads /c1.txt.
            books.addElement(new Book("c" + chapters.size(), title + "\n" + chapter));
        }
        size = books.size();
        summary = title + "\n共" + size + "章\n";

        String saved = SaveHelper.read("Save");
        if (saved != null) {
            // For example, "c2/345" gives bookName c2, and last becomes list index 1.
            SaveHelper.bookName = saved.substring(0, saved.indexOf('/'));
            int last = Integer.parseInt(SaveHelper.bookName.substring(1)) - 1;
            chapters.setSelectedIndex(last, true);
            summary = summary + "上次读到:" + chapters.getString(last);
        }
        chapters.addCommand(new Command("返回", Command.BACK, 1));
        chapters.setCommandListener(this);
    }

    public final void open(final Display display, final Displayable mainForm) {
        this.display = display;
        this.mainForm = mainForm;
        display.setCurrent(chapters);
    }

    public static final void openChapter(final Display display, final int index, final int position) {
        ReaderCanvas reader = new ReaderCanvas();
        reader.setBook((Book) books.elementAt(index));
        reader.open(display, chapters, position);
    }

    public final void commandAction(final Command c, final Displayable s) {
        if (c == List.SELECT_COMMAND) {
            int index = chapters.getSelectedIndex();
            // If this chapter has no saved record, it opens at offset 0.
            String saved = SaveHelper.read(((Book) books.elementAt(index)).bookName);
            openChapter(display, index, saved == null ? 0 : Integer.parseInt(saved));
        } else {
            display.setCurrent(mainForm);
        }
    }
}
