package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the element tree under J3: column layout and its overflow, focus and scrolling into
 * view, label scrolling, the unit's key handler, and the scene stack.
 */
public class UiTest {
    @BeforeClass
    public static void setUp() {
        ScriptSupport.startWorld("");
    }

    private static Scene load(String name, String script) {
        ScriptSupport.put(name, script);
        Scene.load(name, (byte) 1, true);
        return Scene.findByName(name);
    }

    private static int call(Scene s, String fn) {
        return s.getVm().invoke(fn, null);
    }

    static final String COLUMN = "var panel log\n"
        + "on 0\n set panel (unit (ints 36) 1)\n put panel 15 50\n column panel 0 0\n"
        + " Item\n Item\n Item\n Item\n layout panel\n activate panel\nend\n"
        + "fn Item\n set v (ints 36)\n put v 14 20\n put v 16 20\n put v 23 @Focus\n label v\n attach panel v\nend\n"
        + "fn Focus h lost\n set log (+ (* log 10) (+ lost 1))\nend\n"
        + "fn Log\n return log\nend\n";

    /** A column clips children past values[15]; focus scrolls a clipped child into view. */
    @Test
    public void columnOverflowAndFocus() {
        Scene s = load("col", COLUMN);
        Unit u = (Unit) s.getElements().getValues()[0];
        Element[] c = new Element[4];
        for (int i = 0; i < 4; i++) {
            c[i] = (Element) u.childAt(i);
        }
        assertTrue(u.overflowed);
        assertEquals(40, u.values[6]);
        assertEquals(1, u.lastVisible);
        assertTrue(c[2].isClipped() && c[3].isClipped() && !c[1].isClipped());

        u.setFocus(c[0]);
        u.setFocus(c[2]);
        // gained (1), then lost (2) and gained (1) through values[23]
        assertEquals(121, call(s, "Log"));
        assertTrue(c[2].locked && !c[0].locked);
        assertEquals(20, c[2].values[4]);
        assertTrue(c[0].isClipped() && !c[2].isClipped());
        u.setFocus(c[3]);
        assertEquals(20, c[3].values[4]);
        assertEquals(3, u.lastVisible);
        u.scrollNext();
        assertEquals(20, c[3].values[4]);
        u.scrollPrev();
        assertEquals(0, c[1].values[4]);

        // a nested column with top and bottom insets gets its own measured height from the outer one
        Container inner = new Container(s, 0, new int[36], "");
        inner.values[10] = inner.values[12] = 4;
        inner.setColumnLayout(2, 0);
        for (int i = 0; i < 2; i++) {
            Element e = new Element(s, 0, new int[36], "");
            e.values[14] = e.values[16] = 20;
            s.attach(inner, e);
        }
        Unit outer = s.createElement(0, new int[36], true, "");
        outer.setColumnLayout(0, 0);
        s.attach(outer, inner);
        outer.layout();
        assertEquals(50, inner.values[6]);
        Scene.destroy("col");
    }

    /** A focused label whose text is wider than it scrolls a step on each tick. */
    @Test
    public void textScrolling() {
        Scene s = load("txt", "");
        Unit u = s.createElement(0, new int[36], true, "");
        TextLabel l = new TextLabel(s, 0, new int[36], "");
        l.configure("a line longer than the label", false, 0, 0, 0);
        s.attach(u, l);
        l.setBounds(0, 0, 10, 20);
        l.setSelected(true);
        s.activate(u);
        Scene.tickAll();
        assertEquals(-3, l.getScrollOffset());
        Scene.destroy("txt");
    }

    /** An empty row of alignment 256 lays out; a border layout's center starts after the left inset and the west child. */
    @Test
    public void rowAndBorderLayout() {
        Scene s = load("lay", "");
        Container row = new Container(s, 0, new int[36], "");
        row.setRowLayout(4, 256);
        row.layout();
        Container border = new Container(s, 0, new int[36], "");
        border.setBorderLayout(0, 0, 3, 0);
        border.values[9] = 5;
        border.setBounds(0, 0, 100, 50);
        Element west = new Element(s, 0, new int[36], "");
        west.values[14] = 20;
        Element center = new Element(s, 0, new int[36], "");
        border.addChildKeyed(west, 2);
        border.addChildKeyed(center, 4);
        border.layout();
        assertEquals(28, center.values[3]);
        assertEquals(72, center.values[5]);
        Scene.destroy("lay");
    }

    /** A plain label of alignment 6 draws its text at the left, centred vertically. */
    @Test
    public void labelLeftCentred() {
        Scene s = load("lbl", "");
        TextLabel l = new TextLabel(s, 0, new int[36], "");
        l.configure("MMMM", false, 0xFF0000, 0, 6);
        l.setBounds(0, 0, 100, 60);
        Image img = Image.createImage(100, 60);
        NetTask.screenGraphics = img.getGraphics();
        l.draw();
        int top = (60 - NetTask.font.getHeight()) / 2;
        assertTrue(HudTest.red(img, 0, top, 100, NetTask.font.getHeight()));
        assertFalse(HudTest.red(img, 0, 0, 100, top));
        Scene.destroy("lbl");
    }

    static final String KEYS = "var keys\non 3\n set keys (+ keys 1)\nend\nfn Keys\n return keys\nend\n";

    /**
     * Only the topmost type 1 scene gets event 3; its unit's key handler gets the focused element
     * and its parents; a non-selectable unit with a paint handler shuts out the units below it;
     * a closed scene is released on the next tick (a call on it then gives -1), destroy removes at
     * once after event 5, a lost connection drops the rest.
     */
    @Test
    public void sceneStack() {
        Scene a = load("a", KEYS + "on 5\n setting \"ui.a5\" \"a\"\nend\n");
        ScriptSupport.put("b", KEYS + "var calls seen\n"
            + "on 0\n set u (unit (ints 36) 1)\n put u 19 9\n set v (ints 36)\n put v 19 7\n label v\n"
            + " attach u v\n activate u\n handler 3 u \"Key\"\n focus u v\nend\n"
            + "fn Key u items names ids n\n set calls (+ calls 1)\n set seen (+ (* n 10) (get ids 0))\nend\n"
            + "fn Seen\n return (+ (* calls 100) seen)\nend\n");
        Scene.load("b", (byte) 1, true);
        Scene b = Scene.findByName("b");
        Scene.tickAll();
        assertEquals(0, call(a, "Keys"));
        assertEquals(1, call(b, "Keys"));
        assertEquals(127, call(b, "Seen"));

        Unit blocker = b.createElement(0, new int[36], false, "");
        blocker.values[20] = 1;
        b.activate(blocker);
        Scene.tickAll();
        assertEquals(2, call(b, "Keys"));
        assertEquals(127, call(b, "Seen"));

        Scene.closeByName("b");
        Scene.tickAll();
        assertNull(Scene.findByName("b"));
        assertNull(b.getVm());
        assertEquals(-1, b.callScript("Keys", null));
        assertEquals(1, call(a, "Keys"));

        Scene.destroy("a");
        assertNull(Scene.findByName("a"));
        assertEquals("a", GameUtil.getObjectSetting("ui.a5"));

        // a lost connection drops every scene but game_world, and their elements with them
        Unit c = load("c", "").createElement(0, new int[36], true, "");
        NetTask.release();
        assertNull(Scene.findObjectById(c.values[29]));
    }
}
