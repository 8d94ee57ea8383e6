/*
 * Shows a Book one page at a time on a Canvas and handles paging, bookmarks, search, a progress
 * jump and timed auto-paging. The constructor loads display options from the "Option" record store
 * and derives colours, font, line capacity and margins into mostly static fields. setBook must run
 * before open, because open seeks through the book and the bookmark helpers need its length. Keys
 * and menu commands lead to page turns or to secondary screens that return to savedScreen. paint
 * lays out either the current page or the info text built by showTime.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ReaderCanvas extends Canvas implements CommandListener,
        ReaderListener, KeyCommandHandler, ItemStateListener {

    /**
     * Page being shown. It is null until the first seekTo, and paint draws "Error!" while it is
     * null.
     */
    private PagePosition current;
    private SearchScreen searcher;
    private BookmarkEditor bookmarkEditor;
    private BookmarkList bookmarkList;
    private List jumpMenu;
    private Form dialog;
    private TextField intervalField;
    /**
     * While true, paint draws the clock and info text in pageText instead of the page. It is set
     * by key 1 and cleared when that key is released.
     */
    private boolean showingInfo;

    private Font font;
    public static int screenWidth;
    public static int screenHeight;
    private int backColor;
    private int textColor;
    private int fontSize;
    public static int backgroundIndex;
    public static int textIndex;
    public static int fontIndex;
    public static int pageMode;
    public static int colorStep;
    public static int direction;
    public static int intervalSeconds;

    /**
     * charsPerLine is counted in half-width units. paint charges one unit for a character in
     * 1..255 and two for any other.
     */
    public static int linesPerPage;
    public static int charsPerLine;
    /**
     * Example: 28 units per line and 10 lines gives 2*28*10 + 4*10 = 600.
     */
    public static int pixelArea;

    private int lineHeight;
    private int topMargin;
    private int leftMargin;
    /**
     * Counts nextPage calls since the position was last saved.
     */
    private int turnsSinceSave = 0;
    private String pageText;

    private Command displaySettings = new Command("显示设置", Command.SCREEN, 20);
    private Command gotoPage = new Command("页面跳转", Command.SCREEN, 25);
    private Command newBookmark = new Command("新建书签", Command.SCREEN, 30);
    private Command search = new Command("文字搜索", Command.SCREEN, 40);
    private Command about = new Command("关于", Command.SCREEN, 60);
    private Command contents = new Command("目录", Command.BACK, 100);
    private Command backCommand = new Command("返回", Command.BACK, 80);
    private Command okCommand = new Command("确定", Command.SCREEN, 70);

    private Display display;
    private Displayable previousScreen;
    private Displayable savedScreen;
    private Book book;
    private Notifier notifier;
    public Gauge progressGauge;

    /**
     * Null means auto-paging is off. Any command and most key presses cancel the timer and set it
     * back to null.
     */
    public Timer autoTimer;

    /**
     * Each time a timer starts, this field gets a new task, because a java.util.TimerTask can be
     * scheduled only once.
     */
    public TimerTask autoTask = new TimerTask() {
        public final void run() {
            nextPage();
        }
    };

    public ReaderCanvas() {
        showingInfo = false;
        backgroundIndex = 0; // 0白色;1:黑色;2:红1;3:绿1;4:兰1;5:灰色;6:红、绿;7:绿、兰;
        textIndex = 1;
        fontIndex = 0; //0:中;1:大;2:小
        direction = 1; //0:上下;1左右
        intervalSeconds = 5; //自动翻页时间间隔
        pageMode = 0;
        colorStep = 3;//颜色级别
        book = null;
        current = null;

        // The record is read as single-digit fields at character positions 0, 2, 4, 6, 8 and 10,
        // with colorStep taken from 12 to the end. Example: "0/1/0/1/5/0/3" gives background 0,
        // text 1, font 0, direction 1, interval 5, pageMode 0 and colorStep 3.
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("Option", false);
            if (rs.getNumRecords() >= 1) {
                byte[] data = rs.getRecord(1);
                rs.closeRecordStore();
                String s = new String(data);
                int index = s.indexOf('/', 1);
                System.out.println(s);
                if (index != -1) {
                    backgroundIndex = Integer.parseInt(s.substring(0, 1));
                    textIndex = Integer.parseInt(s.substring(2, 3));
                    fontIndex = Integer.parseInt(s.substring(4, 5));
                    direction = Integer.parseInt(s.substring(6, 7));
                    intervalSeconds = Integer.parseInt(s.substring(8, 9));
                    pageMode = Integer.parseInt(s.substring(10, 11));
                    colorStep = Integer.parseInt(s.substring(12, data.length));
                }
            } else {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException ex) {

        }
        backColor = colorFor(backgroundIndex);
        textColor = colorFor(textIndex);

        // An index outside 0..2 leaves fontSize at 0, which is the value of Font.SIZE_MEDIUM.
        switch (fontIndex) {
        case 0:
            fontSize = Font.SIZE_MEDIUM;
            break;
        case 1:
            fontSize = Font.SIZE_LARGE;
            break;
        case 2:
            fontSize = Font.SIZE_SMALL;
            break;
        }
        screenWidth = getWidth();
        screenHeight = getHeight();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

        // Average width of five wide glyphs, used as the width of one full-width character.
        int charWidth = font.stringWidth("晴空小书虫") / 5;
        lineHeight = font.getHeight();//一行的高度

        // Doubled so the line budget is in half-width units. Example: width 176 and charWidth 12
        // give 14 full-width characters, which is 28 units. The margin is then 176 % 12 = 8,
        // halved to 4.
        charsPerLine = (screenWidth / charWidth) * 2;//一行多少个字
        linesPerPage = screenHeight / lineHeight;//一页多少行
        leftMargin = screenWidth % charWidth;
        topMargin = screenHeight % lineHeight;
        leftMargin /= 2;
        topMargin /= 2;

        // In left-right mode, the progress bar and bookmark ticks use rows 0 to 2, so text starts
        // no higher than row 2.
        if (topMargin < 2 && direction == 1) {
            topMargin = 2;
        }
        pixelArea = 2 * charsPerLine * linesPerPage + 4 * linesPerPage;
        addCommand(displaySettings);
        addCommand(gotoPage);
        addCommand(newBookmark);
        addCommand(search);
        addCommand(about);
        addCommand(contents);
        setCommandListener(this);
    }

    /**
     * Maps a colour index to 0xRRGGBB. With colorStep 3, level is 255, so 2, 3 and 4 give pure
     * red, green and blue, 6 gives 0x00FFFF and 7 gives 0xFFFF00. An unknown index is returned as
     * it is. colorStep must not be zero, or the division throws ArithmeticException.
     */
    private final int colorFor(int index) {
        int level = 765 / colorStep;
        int value = index;
        switch (index) {
        case 0:
            value = 0xFFFFFF;
            break;
        case 1:
            value = 0;
            break;
        case 2:
            value = level << 16;
            break;
        case 3:
            value = level << 8;
            break;
        case 4:
            value = level;
            break;
        case 5:
            value = 0xCCCCCC;
            break;
        case 6:
            value = (255 - level) * 3 << 16 | 0xFF00 | 0xFF;
            break;
        case 7:
            value = 0xFFFF00 | (255 - level) * 3;
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * Must be called before open. It prepares the book and creates the search, bookmark and
     * notifier helpers, sized by the book's length where they need it.
     */
    public final void setBook(final Book book) {
        this.book = book;
        book.prepare();
        searcher = new SearchScreen();
        bookmarkEditor = new BookmarkEditor(book.length);
        bookmarkList = new BookmarkList(book.bookName, book.length);
        notifier = new Notifier();
    }

    /**
     * The screen passed in is kept so that the contents command can return to it.
     */
    public final void open(final Display display, final Displayable screen,
            final int position) {
        this.display = display;
        previousScreen = screen;
        this.display.setCurrent(this);
        seekTo(position);
    }

    private final void showJumpMenu() {
        // The reader canvas is remembered so that the back and OK handlers can return to it.
        savedScreen = display.getCurrent();

        // The order of these entries must match the cases in commandAction's jumpMenu switch.
        jumpMenu = new List("跳转到...", List.IMPLICIT);
        jumpMenu.append("书签列表", null);
        jumpMenu.append("快速翻页", null);
        jumpMenu.append("自动翻页", null);
        jumpMenu.append("本章开始", null);
        jumpMenu.addCommand(backCommand);
        jumpMenu.setCommandListener(this);
        display.setCurrent(jumpMenu);
    }

    private final void showIntervalForm() {
        dialog = new Form("自定义:");

        // The maximum size of 1 allows only one digit, so the interval can be 0 to 9 seconds.
        intervalField = new TextField("间隔:", Integer.toString(intervalSeconds),
                1, TextField.NUMERIC);

        dialog.append(intervalField);
        dialog.addCommand(okCommand);
        dialog.addCommand(backCommand);
        dialog.setCommandListener(this);
        display.setCurrent(dialog);
    }

    private final void showProgressForm() {
        // Integer percentage through the book. Example: offset 5000 of 20000 gives 25.
        int value = 100 * current.offset / book.length;

        int pages = book.length / current.pageSize;
        System.out.println(pages);
        String bar = "当前位置:";
        bar = bar.concat(Integer.toString(value));
        bar = bar.concat("%");
        dialog = new Form(bar);

        // The gauge has 20 steps of 5% each. The start value rounds down to tens and then halves,
        // so 25% becomes 20/5 = 4, which is 20%.
        progressGauge = new Gauge("翻到:", true, 20, value / 10 * 10 / 5);

        dialog.append(progressGauge);
        dialog.addCommand(okCommand);
        dialog.addCommand(backCommand);
        dialog.setCommandListener(this);
        dialog.setItemStateListener(this);
        display.setCurrent(dialog);
    }

    /**
     * The current position is stored through SaveHelper before the notifier screen is shown.
     */
    private final void showSettings() {
        SaveHelper.bookName = book.bookName;
        SaveHelper.position = current.offset;
        SaveHelper.save();
        notifier.show(display);
        repaint();
    }

    private final void showContents() {
        SaveHelper.bookName = book.bookName;
        SaveHelper.position = current.offset;
        SaveHelper.save();
        book.save();
        // The characters after the first one of the book name are read as a 1-based chapter number
        // for the shelf's chapter list. Example: a number 3 selects index 2. Anything that is not
        // a number throws NumberFormatException.
        String chapterString = SaveHelper.bookName.substring(1);
        int index = Integer.parseInt(chapterString) - 1;
        display.setCurrent(previousScreen);
        BookShelf.chapters.setSelectedIndex(index, true);
        System.gc();
    }

    private final void previousPage() {
        current = book.back();
        repaint();
    }

    /**
     * Can also run on the auto-paging timer thread. The position is saved once the counter passes
     * 5, so on every sixth turn.
     */
    private final void nextPage() {
        current = book.step();
        repaint();
        turnsSinceSave++;
        if (turnsSinceSave > 5) {
            turnsSinceSave = 0;
            SaveHelper.bookName = book.bookName;
            SaveHelper.position = current.offset;
            SaveHelper.save();
        }
    }

    private final void seekTo(final int offset) {
        current = book.pageAt(offset);
        repaint();
    }

    private final void addBookmark() {
        Bookmark bookmark = new Bookmark();
        bookmark.position = current.offset;
        // The bookmark is named after the first ten characters of the page, or fewer on a shorter
        // page.
        bookmark.setName(current.text.substring(0, Math.min(10, current.pageSize)));
        bookmarkEditor.open(bookmark, display, this);
    }

    private final void searchText() {
        searcher.open(book, display, this);
    }

    /**
     * Entry point used by the search and bookmark screens to move the reader.
     */
    public final void jumpTo(final int position) {
        seekTo(position);
    }

    private final void showBookmarks() {
        bookmarkList.open(display, jumpMenu, savedScreen, this);
    }

    private final void showAbout() {
        savedScreen = display.getCurrent();

        // The back command is replaced with a new instance, so commandAction's back branch matches
        // it from then on.
        backCommand = new Command("返回", Command.BACK, 1);

        dialog = new Form("JBookReader");
        String about = "版本:";
        about = about.concat(String.valueOf(JavaBook.appVersion));
        about = about.concat("\n");
        about = about.concat("作者:晴空小书虫");
        about = about.concat("\n");
        about = about.concat("sunnybook.example");
        about = about.concat("\n");
        about = about.concat("readnest.example");
        about = about.concat("\n");
        dialog.append(about);
        dialog.addCommand(backCommand);
        dialog.setCommandListener(this);
        display.setCurrent(dialog);
    }

    /**
     * Pads to two digits. Example: 7 becomes "07" and 12 stays "12".
     */
    private final String twoDigits(int number) {
        if (number >= 10) {
            return (new StringBuffer()).append(number).toString();
        } else {
            return (new StringBuffer("0")).append(number).toString();
        }
    }

    private final void showTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String weekstr = "";
        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            weekstr = "周日\n";
            break;
        case Calendar.MONDAY:
            weekstr = "周一\n";
            break;
        case Calendar.TUESDAY:
            weekstr = "周二\n";
            break;
        case Calendar.WEDNESDAY:
            weekstr = "周三\n";
            break;
        case Calendar.THURSDAY:
            weekstr = "周四\n";
            break;
        case Calendar.FRIDAY:
            weekstr = "周五\n";
            break;
        case Calendar.SATURDAY:
            weekstr = "周六\n";
            break;
        }
        int year = calendar.get(Calendar.YEAR);
        StringBuffer sb = new StringBuffer("");
        sb.append("当前时间 ");
        sb.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(twoDigits(calendar.get(Calendar.MINUTE)));
        sb.append("\n");
        sb.append(Integer.toString((calendar.get(Calendar.MONTH) + 1)));
        sb.append("月");
        sb.append(Integer.toString(calendar.get(Calendar.DATE)));
        sb.append("日 ");
        sb.append(weekstr);
        // A year of 1970 is taken to mean the clock is not set, so the date text is replaced by a
        // failure message.
        if (year == 1970) {
            sb = new StringBuffer("时间读取失败!\n");
        }

        sb.append(Book.info);

        long currentTime = System.currentTimeMillis();
        long time = currentTime - JavaBook.startTime;
        // Whole minutes since JavaBook was constructed. Example: 150000 ms gives 2.
        long minutes = time / (60 * 1000);

        sb.append("\n");
        sb.append("阅读了:");
        sb.append(Long.toString(minutes));
        sb.append("分钟" + "\n");

        pageText = sb.toString();
        showingInfo = true;

        repaint();
    }

    /**
     * Updates the gauge label while the gauge moves. Example: a value of 7 shows 35%.
     */
    public final void itemStateChanged(Item item) {
        if (item == progressGauge) {
            String label = "翻到:";
            label = label.concat(Integer.toString((progressGauge.getValue() * 5)));
            label = label.concat("%");
            progressGauge.setLabel(label);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        // Any command stops auto-paging, including the OK that starts a new timer just below.
        if (autoTimer != null) {
            autoTimer.cancel();
            autoTimer = null;
        }
        if (s == dialog && c == okCommand) {
            if (dialog.get(0) == progressGauge) {
                display.setCurrent(savedScreen);
                // Converts the gauge value to an offset. Example: a value of 7 on a
                // 20000-character book gives 35 * 20000 / 100 = 7000.
                seekTo((progressGauge.getValue() * 5) * book.length / 100);
            } else if (dialog.get(0) == intervalField) {
                int seconds = Integer.parseInt(intervalField.getString());
                autoTimer = new Timer();
                autoTask = new TimerTask() {
                    public final void run() {
                        nextPage();
                    }
                };

                try {
                    if (seconds < 1) { // MicroEmulator's Timer takes a period of 0
                        throw new IllegalArgumentException();
                    }
                    autoTimer.schedule(autoTask, seconds * 1000,
                            seconds * 1000);
                } catch (IllegalArgumentException ex) {
                    dialog.setTitle("请输入大于0的数字");
                    return;
                }
                // The interval is stored only after the schedule has succeeded.
                intervalSeconds = seconds;
                display.setCurrent(savedScreen);
                notifier.save();
            }
            dialog = null;
            System.gc();
        }

        if (s == jumpMenu && c == List.SELECT_COMMAND) {
            int selectedIndex = jumpMenu.getSelectedIndex();
            switch (selectedIndex) {
            case 0:
                System.out.println(selectedIndex);
                showBookmarks();
                break;

            case 1:
                showProgressForm();
                break;

            case 2:
                showIntervalForm();
                break;

            case 3:
                jumpMenu = null;
                System.gc();
                display.setCurrent(savedScreen);
                // "Start of chapter" goes to offset 0 of the current book.
                seekTo(0);
                break;
            }
        }

        if (c == displaySettings) {
            showSettings();

        } else if (c == gotoPage) {
            showJumpMenu();

        } else if (c == newBookmark) {
            addBookmark();

        } else if (c == search) {
            searchText();

        } else if (c == about) {
            showAbout();

        } else if (c == contents) {
            showContents();

        } else if (c == backCommand) {
            // The back command of every dialog and menu returns to the screen saved when it
            // opened.
            display.setCurrent(savedScreen);
            dialog = null;
            jumpMenu = null;
            System.gc();
        }
    }

    public final void keyPressed(final int keyCode) {
        // Keys 0, # and * leave a running auto-pager alone. Every other key stops it, including
        // direction keys, because this check runs before they are remapped.
        if (autoTimer != null) {
            if (keyCode != Canvas.KEY_NUM0 && keyCode != Canvas.KEY_POUND
                    && keyCode != Canvas.KEY_STAR) {
                autoTimer.cancel();
                autoTimer = null;
            }
        }

        int k = keyCode;
        // Game actions are folded onto the number keys: up and left page back, right and down page
        // forward, and fire adds a bookmark.
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            k = Canvas.KEY_NUM2;
            break;
        case Canvas.LEFT:
            k = Canvas.KEY_NUM2;
            break;
        case Canvas.RIGHT:
            k = Canvas.KEY_NUM6;
            break;
        case Canvas.DOWN:
            k = Canvas.KEY_NUM6;
            break;
        case Canvas.FIRE:
            k = Canvas.KEY_NUM5;
            break;
        }

        switch (k) {
        case Canvas.KEY_NUM0:
            break;
        case Canvas.KEY_STAR:
            // Star starts auto-paging only when it is not already running, using the stored
            // interval.
            if (autoTimer == null) {
                autoTimer = new Timer();
                autoTask = new TimerTask() {
                    public final void run() {
                        nextPage();
                    }
                };
                autoTimer.schedule(autoTask, intervalSeconds * 1000,
                        intervalSeconds * 1000);
            }
            break;
        case Canvas.KEY_NUM1:
            showTime();
            break;
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
            previousPage();
            break;
        case Canvas.KEY_NUM3:
            showBookmarks();
            break;
        case Canvas.KEY_NUM5:
            addBookmark();
            break;
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
            nextPage();
            break;
        case Canvas.KEY_NUM7:
            // showProgressForm does not record savedScreen itself, so it is set here so that OK or
            // back can return to the reader.
            savedScreen = display.getCurrent();
            showProgressForm();
            break;
        case Canvas.KEY_NUM9:
            searchText();
            break;
        }
    }

    public final void keyReleased(final int keyCode) {
        if (keyCode == Canvas.KEY_NUM1) {
            showingInfo = false;
            repaint();
            System.gc();
        }
    }

    /**
     * Holding 1 keeps repainting the info view. Any other held key repeats its press action, so
     * holding 6 keeps turning pages.
     */
    public final void keyRepeated(final int keyCode) {
        switch (keyCode) {
        case Canvas.KEY_NUM1:
            repaint();
            break;
        default:
            keyPressed(keyCode);
            break;
        }
    }

    public final void deleteBookmark(final Bookmark bookmark) {
        bookmarkList.remove(bookmark);
    }

    public final void gotoBookmark(final Bookmark bookmark) {
        seekTo(bookmark.position);
    }

    public final void paint(final Graphics g) {
        // The background is cleared first, so paint always starts from a blank screen.
        System.gc();

        g.setColor(backColor);
        g.drawRect(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Nothing is drawn but the error text until a book with content and a page are set.
        if (book == null || book.length == 0 || current == null
                || current.text == null) {
            g.setColor(0);
            g.drawString("Error!", 0, 0, Graphics.LEFT | Graphics.TOP);
            return;
        }

        if (direction == 1) {
            // The bar length is proportional to position. Example: width 176 at offset 5000 of
            // 20000 gives 44 pixels.
            int percent = screenWidth * current.offset / book.length;
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, 1);
            g.setColor(0xFF00FF);
            g.fillRect(0, 0, percent, 1);

            g.setColor(0xFF0000);
            if (bookmarkList != null) {
                for (int i = 0; i < bookmarkList.size(); i++) {
                    // Each bookmark is drawn as a red tick at its proportional spot along the top
                    // edge.
                    int x = screenWidth * bookmarkList.get(i).position / book.length;
                    g.drawLine(x, 0, x, 2);
                }
            }
        } else if (direction == 0) {
            // In top-down mode, the bar and ticks run down the rightmost column instead.
            int percent = screenHeight * current.offset / book.length;
            g.setColor(backColor);
            g.fillRect(screenWidth - 1, 0, screenWidth, screenHeight);
            g.setColor(0xFF00FF);
            g.fillRect(screenWidth - 1, 0, screenWidth, percent);

            g.setColor(0xFF0000);
            if (bookmarkList != null) {
                for (int i = 0; i < bookmarkList.size(); i++) {
                    int y = screenHeight * bookmarkList.get(i).position / book.length;
                    g.drawLine(screenWidth - 2, y, screenWidth, y);
                }
            }
        }

        g.setColor(textColor);
        g.setFont(font);

        int totalLength = 0;
        int lineCount = 0;
        if (!showingInfo) {
            pageText = current.text;
        }
        int length = pageText.length();

        StringBuffer buffer;
        char c;
        int l;

        // Lines are filled until the text runs out or linesPerPage rows are drawn, so text past
        // the last row is not shown.
        while (totalLength < length && lineCount < linesPerPage) {
            buffer = new StringBuffer("");
            l = 0;

            // A line stops before charsPerLine - 1 units are passed or at a newline. '\r' is
            // skipped without using any width.
            while (totalLength < length && l < charsPerLine - 1) {
                c = pageText.charAt(totalLength);
                totalLength++;
                if (c == '\r') {
                    continue;
                }
                if (c == '\n') {
                    break;
                }
                buffer.append(c);

                // Characters from 1 to 255 use one unit and all others use two. Example: with 28
                // units, 14 wide characters fit on a line.
                if (c > 0 && c < 0x100) {
                    l += 1;
                } else {
                    l += 2;
                }
            }

            // An empty buffer, such as one from a blank line, uses no row, so blank lines
            // collapse.
            if (buffer.length() > 0) {
                g.drawString(buffer.toString(), leftMargin, lineCount
                        * lineHeight + topMargin, Graphics.LEFT | Graphics.TOP);
                lineCount++;
            }
        }
    }
}
