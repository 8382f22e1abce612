import org.junit.Test;
import java.util.Vector;
public class R10Probe {
    static void p(MidletHost h, String what) {
        Object m = MidletHost.get(h.screen(), "activeMenu");
        Object bv = MidletHost.get(h.screen(), "battleView");
        System.err.println("PROBE " + what + " state=" + h.state() + " sel=" + (m == null ? "-" : MidletHost.get(m, "selectedIndex") + "/" + MidletHost.get(m, "itemCount"))
            + (bv == null ? "" : " sub=" + MidletHost.get(bv, "screenState") + " side=" + MidletHost.get(bv, "currentSide") + " turn=" + MidletHost.get(bv, "currentTurn") + " sel=" + pos(MidletHost.get(bv, "selectedTile")) + " mode=" + MidletHost.get(bv, "mode")));
    }
    static String pos(Object g) { return g == null ? "null" : MidletHost.get(g, "x") + "," + MidletHost.get(g, "y"); }
    static void units(MidletHost h) {
        Object bv = MidletHost.get(h.screen(), "battleView");
        Object[] pl = (Object[]) MidletHost.get(bv, "players");
        for (Object f : pl) System.err.println("SEAT gold=" + MidletHost.get(f, "offset") + " kind=" + MidletHost.get(f, "kind") + " format=" + MidletHost.get(f, "format"));
        Vector v = (Vector) MidletHost.get(bv, "unitList");
        for (Object u : v) System.err.println("UNIT t=" + MidletHost.get(u, "type.typeId") + " side=" + MidletHost.get(u, "level") + " at " + pos(MidletHost.get(u, "position")) + " hp=" + MidletHost.get(u, "hp"));
    }
    static void shot(MidletHost h, String path) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        MidletHost.call(h.screen(), "paint", img.getGraphics());
        int[] px = new int[240 * 320]; img.getRGB(px, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, px, 0, 240); javax.imageio.ImageIO.write(b, "png", new java.io.File(path));
    }
    @Test public void probe() throws Exception {
        java.io.File home = MidletHost.newHome();
        MidletHost h = MidletHost.start(home, null);
        h.waitState(42, 15000); MidletHost.sleep(300);
        h.key(MidletHost.FIRE);
        h.waitState(41, 5000); MidletHost.sleep(300); p(h, "main");
        h.key(MidletHost.FIRE); MidletHost.sleep(300); p(h, "play");
        h.key(MidletHost.DOWN); h.key(MidletHost.DOWN); p(h, "quick?");
        h.key(MidletHost.FIRE); MidletHost.sleep(500); p(h, "after quick");
        h.key(MidletHost.FIRE); MidletHost.sleep(2000); p(h, "after diff");
        shot(h, "/tmp/r10/s1.png");
        units(h);
        h.key(MidletHost.FIRE); MidletHost.sleep(500); p(h, "fire");
        Object bv = MidletHost.get(h.screen(), "battleView"); Object tc = MidletHost.get(bv, "logic");
        h.key(MidletHost.FIRE); MidletHost.sleep(500); p(h, "fire on unit");
        System.err.println("TC actionMode=" + MidletHost.get(tc, "actionMode") + " count=" + MidletHost.get(tc, "actionCount") + " targets=" + ((Vector) MidletHost.get(bv, "targets")).size() + " codes=" + java.util.Arrays.toString((byte[]) MidletHost.get(tc, "actionCodes")));
        shot(h, "/tmp/r10/s2.png");
        for (Object t : (Vector) MidletHost.get(bv, "targets")) System.err.print(pos(t) + " "); System.err.println();
        h.key(MidletHost.RIGHT); p(h, "right");
        h.key(MidletHost.FIRE); MidletHost.sleep(1500); p(h, "fire move");
        System.err.println("TC actionMode=" + MidletHost.get(tc, "actionMode") + " count=" + MidletHost.get(tc, "actionCount") + " codes=" + java.util.Arrays.toString((byte[]) MidletHost.get(tc, "actionCodes")));
        shot(h, "/tmp/r10/s3.png");
        units(h);
        h.key('U'); MidletHost.sleep(500); p(h, "U");
        shot(h, "/tmp/r10/s4.png");
        System.err.println("dlg inDialog=" + MidletHost.get(h.screen(), "inDialog") + " msgOpen=" + MidletHost.get(bv, "messageOpen") + " msgType=" + MidletHost.get(bv, "messageType"));
        h.key(MidletHost.FIRE); MidletHost.sleep(500); p(h, "fire");
        for (int i = 0; i < 20; i++) { MidletHost.sleep(1000); p(h, "wait"); if ((Short) MidletHost.get(bv, "currentSide") == 0) break; }
        shot(h, "/tmp/r10/s5.png");
        units(h);
        h.stop();
    }
}
