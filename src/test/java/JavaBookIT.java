/*
 * Each test launches the jar, waits for the first screen, then fires commands by label, presses
 * keys and paints the reader into a recording Graphics. What is drawn is compared with the chapter
 * resources. Pages are compared with line breaks removed, since the recorder joins the drawn
 * lines. restart quits and relaunches the MIDlet while record stores persist; the bookmark,
 * settings, contents and auto-turn tests use it to check saved state. settle after each action
 * waits on the display's serial queue so the UI has caught up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Drives the built MIDlet jar in MicroEmulator, headless, as a user would.
public class JavaBookIT {
    private DisplayAccess da;

    /** What the reader paints: its text, the colours and places it fills, its ticks. */
    static class Screen extends Graphics {
        /**
         * fills logs each fillRect as colour@x,y,width followed by a space, and tests search it
         * for the background and the progress bar. lines counts drawString calls and ticks counts
         * drawLine calls.
         */
        String text = "", fills = "";
        int color, textColor, fontSize, ticks, lines;

        public void setColor(int rgb) { color = rgb; }
        public void setFont(Font font) { fontSize = font.getSize(); }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillRect(int x, int y, int w, int h) { fills += color + "@" + x + "," + y + "," + w + " "; }
        public void drawLine(int x1, int y1, int x2, int y2) { ticks++; }
        public void drawString(String s, int x, int y, int anchor) { text += s; textColor = color; lines++; }
    }

    @Before
    public void start() throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] { "target/javabook.jar" });
        started(old);
    }

    /**
     * Polls until a new MIDlet replaces old and has a current screen, so both the first launch and
     * restart can wait on it.
     */
    private void started(Object old) throws Exception {
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null) {
            Thread.sleep(10);
        }
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        settle();
    }

    private void settle() throws Exception {
        // A one-element array lets the lambda set the flag. callSerially runs it after pending UI
        // events, and the wait gives up after about 2 seconds (200 × 10 ms).
        final boolean[] done = { false };
        da.getDisplay().callSerially(() -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
        }
    }

    /** Fires the command with this label, or chooses this element of a List. */
    private void fire(String label) throws Exception {
        // Commands are tried first. Only when none has the label is the current screen treated as
        // a List and searched for that element.
        for (Object o : da.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                da.commandAction(c, da.getCurrent());
                settle();
                return;
            }
        }
        List list = (List) da.getCurrent();
        int i = 0;
        while (!list.getString(i).equals(label)) {
            i++;
        }
        list.setSelectedIndex(i, true);
        da.commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    private void key(int code) throws Exception {
        // Pressing and releasing together gives a single tap. The key-one test holds the key
        // instead, by sending the two events separately.
        da.keyPressed(code);
        da.keyReleased(code);
        settle();
    }

    private Screen paint() {
        Screen g = new Screen();
        da.paint(g);
        return g;
    }

    private String page() {
        return paint().text;
    }

    private Form form() {
        return (Form) da.getCurrent();
    }

    private TextField field() {
        return (TextField) form().get(0);
    }

    private int selected(int item) {
        return ((ChoiceGroup) form().get(item)).getSelectedIndex();
    }

    private String text(int item) {
        return ((StringItem) form().get(item)).getText();
    }

    private static String chapter(int n) throws Exception {
        return new String(JavaBookIT.class.getResourceAsStream("/c" + n + ".txt").readAllBytes(), "UTF-8");
    }

    /**
     * Strips CR and LF so chapter text compares with the joined drawn lines.
     */
    private static String lines(String s) {
        return s.replace("\r", "").replace("\n", "");
    }

    /** The page is one laid out from the chapter's start, and holds the offset. */
    private static void assertHolds(String page, String chapter, int offset) {
        // start is where the page text appears in the stripped chapter, and at is the stripped
        // position of offset. For example, a page at stripped index 100 with length 80 holds any
        // offset that maps to 100 through 180.
        int start = lines(chapter).indexOf(page), at = lines(chapter.substring(0, offset)).length();
        assertTrue(start >= 0 && start <= at && at <= start + page.length());
    }

    private void open(String chapter) throws Exception {
        fire("看书");
        fire(chapter);
    }

    /** 目录, 返回, 退出, then Start in MicroEmulator's launcher: the same record stores, a new MIDlet. */
    private void restart() throws Exception {
        // Leaves the reader through the contents list and goes back to the main form, where the
        // exit command is.
        fire("目录");
        fire("返回");
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // After exit the launcher becomes the current MIDlet, and choosing JavaBook in it starts a
        // fresh instance of the app.
        fire("退出");
        started(midlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        fire("JavaBook");
        started(midlet);
    }

    @Test
    public void startShowsTheBookAndExitEnds() throws Exception {
        assertEquals("JBook阅读", form().getTitle());
        assertEquals("小巷书店\n共3章\n", text(0));
        fire("退出");
        // Exiting leaves the launcher, not the app, as the current MIDlet.
        assertNotEquals("JavaBook", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    public void chapterListOpensAChapterAndGoesBack() throws Exception {
        fire("看书");
        assertEquals("第三章 天晴", ((List) da.getCurrent()).getString(2));
        fire("返回");
        assertEquals("JBook阅读", form().getTitle());
        open("第二章 旧书");
        assertTrue(lines(chapter(2)).startsWith(page()));
    }

    @Test
    public void pagesJoinToTheChapterAndTurnBothWays() throws Exception {
        open("第二章 旧书");
        ArrayList<String> pages = new ArrayList<String>();
        String bar = "";
        // full is the line count of the first page. drawn holds the previous page's count, so each
        // check applies to the page before the current one.
        int full = paint().lines, drawn = full;
        // The loop ends when pressing 6 no longer changes the page, which means the last page has
        // been reached.
        for (Screen s = paint(); pages.isEmpty() || !s.text.equals(pages.get(pages.size() - 1)); s = paint()) {
            assertEquals(full, drawn); // every page before the last is full
            // Every page fills magenta at the top-left for the progress bar. The bar's fills must
            // differ from the previous page's as progress grows.
            assertTrue(s.fills.contains(0xFF00FF + "@0,0,") && !s.fills.equals(bar));
            pages.add(s.text);
            bar = s.fills;
            drawn = s.lines;
            key(Canvas.KEY_NUM6);
        }
        assertTrue(pages.size() >= 3);
        // Joined together, the pages must rebuild the whole chapter with no gaps or overlaps.
        assertEquals(lines(chapter(2)), String.join("", pages));
        for (int n = pages.size() - 1; n >= 0; n--) {
            assertEquals(pages.get(n), page());
            // Turning back alternates between key 4 and the game UP key, so both paths are
            // exercised.
            key(n % 2 == 0 ? Canvas.KEY_NUM4 : ((Canvas) da.getCurrent()).getKeyCode(Canvas.UP));
        }
        assertEquals(pages.get(0), page());
    }

    @Test
    public void quickTurnAndChapterStart() throws Exception {
        open("第一章 雨夜");
        String first = page();
        Canvas reader = (Canvas) da.getCurrent();
        // Key 7 opens the quick-turn form, titled with the current position, which is 0% at the
        // chapter start.
        key(Canvas.KEY_NUM7);
        assertEquals("当前位置:0%", form().getTitle());
        fire("返回");
        assertEquals(first, page());
        fire("页面跳转");
        fire("快速翻页");
        for (int i = 0; i < 10; i++) {
            // Ten RIGHT presses are expected to move the target from 0% to 50%.
            key(reader.getKeyCode(Canvas.RIGHT));
        }
        key(reader.getKeyCode(Canvas.FIRE));
        assertEquals("翻到:50%", form().get(0).getLabel());
        fire("确定");
        // The jump must land on the page holding the chapter's middle offset.
        assertHolds(page(), chapter(1), chapter(1).length() / 2);
        fire("页面跳转");
        fire("本章开始");
        assertEquals(first, page());
    }

    @Test
    public void contentsKeepsThePlaceAfterARestart() throws Exception {
        open("第二章 旧书");
        key(Canvas.KEY_NUM6);
        String second = page();
        fire("目录");
        // The contents list preselects the chapter being read.
        assertEquals(1, ((List) da.getCurrent()).getSelectedIndex());
        fire("第二章 旧书");
        assertEquals(second, page());
        restart();
        // After a relaunch, the main form names the last chapter read, taken from the Save record.
        assertTrue(text(0).endsWith("上次读到:第二章 旧书"));
        fire("看书");
        assertEquals(1, ((List) da.getCurrent()).getSelectedIndex());
        fire("第二章 旧书");
        assertEquals(second, page());
    }

    @Test
    public void keyOneHeldShowsTimeTitlesAndMinutes() throws Exception {
        open("第一章 雨夜");
        String first = page();
        da.keyPressed(Canvas.KEY_NUM1);
        settle();
        // Holding key 1 replaces the page with the time, date and weekday, the book and chapter
        // titles and the minutes read. Releasing the key restores the page.
        assertTrue(page().matches("当前时间 \\d\\d:\\d\\d\\d+月\\d+日 周.小巷书店第一章 雨夜阅读了:0分钟"));
        da.keyReleased(Canvas.KEY_NUM1);
        settle();
        assertEquals(first, page());
    }

    @Test
    public void aboutShowsTheJarVersion() throws Exception {
        open("第一章 雨夜");
        fire("关于");
        assertTrue(text(0).startsWith("版本:1.0.0\n作者:"));
        fire("返回");
        assertTrue(da.getCurrent() instanceof Canvas);
    }

    @Test
    public void bookmarksAreSavedDeletedOpenedAndKept() throws Exception {
        open("第一章 雨夜");
        key(Canvas.KEY_NUM6);
        String second = page();
        fire("新建书签");
        String name = field().getString();
        // The default bookmark name is taken from the start of the current page.
        assertTrue(second.startsWith(lines(name)));
        // The percentage uses the same truncating integer formula as BookmarkEditor.
        assertEquals("位置:" + 100 * chapter(1).indexOf(name) / chapter(1).length() + "%", text(1));
        field().setString("甲");
        fire("确定");
        key(Canvas.KEY_NUM6);
        String third = page();
        // Key 5 opens the new-bookmark form. The first try is cancelled, so only the second
        // bookmark, under its default name, is added.
        key(Canvas.KEY_NUM5);
        fire("返回");
        key(Canvas.KEY_NUM5);
        name = field().getString();
        fire("确定");
        // Each bookmark in the chapter is drawn as one line tick, so two are expected here.
        assertEquals(2, paint().ticks);
        fire("页面跳转");
        fire("书签列表");
        List list = (List) da.getCurrent();
        assertEquals("甲", list.getString(0));
        // Delete acts on the selected row, which by default is the first one, 甲.
        fire("删除");
        assertEquals(1, list.size());
        fire("返回");
        // Back from the list returns to the jump menu it was opened from, where 本章开始 is chosen.
        // Key 3 then opens the bookmark list straight from the reader.
        fire("本章开始");
        key(Canvas.KEY_NUM3);
        fire(name);
        assertEquals(third, page());
        restart();
        open("第一章 雨夜");
        // Only the bookmark that was not deleted survives the restart.
        assertEquals(1, paint().ticks);
        key(Canvas.KEY_NUM3);
        assertEquals(name, ((List) da.getCurrent()).getString(0));
        fire("返回");
        assertTrue(da.getCurrent() instanceof Canvas);
    }

    @Test
    public void searchFindsLaterPagesThenSaysNotFound() throws Exception {
        open("第一章 雨夜");
        String first = page();
        key(Canvas.KEY_NUM9);
        field().setString("男孩");
        fire("确定");
        String found = page();
        assertTrue(!found.equals(first) && found.contains("男孩"));
        key(Canvas.KEY_NUM9);
        fire("确定");
        // Searching again with the remembered text lands on a later page that also contains it.
        assertTrue(lines(chapter(1)).indexOf(page()) > lines(chapter(1)).indexOf(found) && page().contains("男孩"));
        fire("文字搜索");
        field().setString("火车");
        fire("确定");
        assertTrue(form().getTitle().startsWith("没有找到"));
        fire("返回");
        assertTrue(da.getCurrent() instanceof Canvas);
    }

    private void assertSettings(String second) throws Exception {
        Screen s = paint();
        // The black background (colour 0) is filled first from the top-left, the text is white and
        // the font is large.
        assertTrue(s.fills.startsWith("0@0,0,"));
        assertEquals(0xFFFFFF, s.textColor);
        assertEquals(Font.SIZE_LARGE, s.fontSize);
        // With the bar choice set to its first item, the bar is filled at the right edge, at x =
        // width - 1.
        assertTrue(s.fills.contains(0xFF00FF + "@" + (((Canvas) da.getCurrent()).getWidth() - 1) + ",0,"));
        // The reopened reader shows the page holding the start of the page read before the change.
        assertHolds(s.text, chapter(1), chapter(1).indexOf(second.substring(0, 5)));
    }

    @Test
    public void displaySettingsHoldInTheReopenedReaderAndAfterARestart() throws Exception {
        open("第一章 雨夜");
        key(Canvas.KEY_NUM6);
        String second = page();
        fire("显示设置");
        // Expected defaults: background 0, text 1, font 0, bar 1, interval item 4 (5 seconds) and
        // colour level item 0 (level 3).
        assertEquals("010140", "" + selected(0) + selected(1) + selected(2) + selected(3) + selected(4) + selected(5));
        ((ChoiceGroup) form().get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form().get(1)).setSelectedIndex(0, true);
        ((ChoiceGroup) form().get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form().get(3)).setSelectedIndex(0, true);
        fire("确定");
        assertSettings(second);
        restart();
        open("第一章 雨夜");
        assertSettings(second);
    }

    @Test
    public void autoTurnKeepsItsIntervalAndRefusesZero() throws Exception {
        open("第一章 雨夜");
        String first = page();
        fire("页面跳转");
        fire("自动翻页");
        field().setString("0");
        fire("确定");
        // A zero interval is refused with a title message, and the form stays up.
        assertEquals("请输入大于0的数字", form().getTitle());
        field().setString("1");
        fire("确定");
        // With a 1-second interval, 2.5 seconds allows at least one automatic turn.
        Thread.sleep(2500);
        assertNotEquals(first, page());
        // Key 4 turns back and stops auto-turning, so the page then stays the same for 1.5
        // seconds.
        key(Canvas.KEY_NUM4);
        String stopped = page();
        Thread.sleep(1500);
        assertEquals(stopped, page());
        restart();
        open("第一章 雨夜");
        // After a relaunch, the star key starts auto-turning again with the saved interval, which
        // the form then shows as 1.
        key(Canvas.KEY_STAR);
        Thread.sleep(1500);
        assertNotEquals(first, page());
        fire("页面跳转");
        fire("自动翻页");
        assertEquals("1", field().getString());
    }
}
