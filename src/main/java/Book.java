/*
 * Splits a chapter's UTF-8 text resource into screen pages and tracks which page is shown. prepare
 * must run before the other calls: it loads the text and builds starts, the list of page start
 * offsets, by calling pageEnd over and over. pageAt, step, back, find and save all index into that
 * list through page. Each navigation call returns a PagePosition holding the page's offset and
 * text. save stores the current page's start offset under the book's name, which the chapter list
 * reads back to reopen the chapter at that place.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Book {
    public static String info;
    public String bookName;
    public int length;

    private String titles;
    private String text;
    private Vector starts;
    private int page;

    public Book(final String bookName, final String titles) {
        this.bookName = bookName;
        this.titles = titles;
    }

    /**
     * Reads a whole classpath resource byte by byte and decodes it as UTF-8. A missing resource
     * gives a null stream, and that, like any read error, is caught so the result is an empty
     * string.
     */
    public static final String read(final String name) {
        try {
            InputStream in = Book.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public final void prepare() {
        info = titles;
        text = read("/" + bookName + ".txt");
        length = text.length();
        starts = new Vector();
        // Each pass records where a page begins, and pageEnd returns where the next one begins.
        // The final length entry is a sentinel, so page n's text runs from start(n) to start(n+1).
        for (int offset = 0; offset < length; offset = pageEnd(offset)) {
            starts.addElement(new Integer(offset));
        }
        starts.addElement(new Integer(length));
        page = 0;
    }

    // lays a page out line by line as ReaderCanvas.paint draws it
    private final int pageEnd(int offset) {
        int lineCount = 0;
        while (offset < length && lineCount < ReaderCanvas.linesPerPage) {
            int l = 0;
            // A line ends at a newline or once it reaches charsPerLine - 1 width units. Since a
            // wide char adds 2, a full line can reach charsPerLine units: with charsPerLine 10, a
            // line holds 9 ASCII chars or 5 CJK chars. The newline itself is consumed.
            while (offset < length && l < ReaderCanvas.charsPerLine - 1) {
                char c = text.charAt(offset++);
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    break;
                }
                l += (c > 0 && c < 0x100) ? 1 : 2;
            }
            // Blank lines are consumed but not counted, so they take no room on the page.
            if (l > 0) {
                lineCount++;
            }
        }
        return offset;
    }

    private final int start(final int index) {
        return ((Integer) starts.elementAt(index)).intValue();
    }

    private final PagePosition current() {
        return new PagePosition(start(page), text.substring(start(page), start(page + 1)));
    }

    public final PagePosition pageAt(final int offset) {
        page = 0;
        // Finds the last page starting at or before offset, capped at the final page
        // (starts.size() - 2 because of the sentinel). For example, starts 0,120,250,300 and
        // offset 130 give page 1.
        while (page < starts.size() - 2 && start(page + 1) <= offset) {
            page++;
        }
        return current();
    }

    public final PagePosition step() {
        if (page < starts.size() - 2) {
            page++;
        }
        return current();
    }

    public final PagePosition back() {
        if (page > 0) {
            page--;
        }
        return current();
    }

    public final int find(final String s) {
        // Searches from the start of the next page, so a match on the shown page is skipped and
        // repeated searches move forward. The result is -1 when there is no later match.
        return text.indexOf(s, start(page + 1));
    }

    public final void save() {
        SaveHelper.write(bookName, Integer.toString(start(page)));
    }
}
