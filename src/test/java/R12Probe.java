import java.io.File;
import org.junit.Test;

public class R12Probe {
    MidletHost h;
    void p(String what) {
        Object bv = MidletHost.get(h.screen(), "battleView");
        Object m = null;
        try { m = MidletHost.get(h.screen(), "activeMenu"); } catch (Exception e) {}
        System.out.println("PROBE " + what + " state=" + h.state() + " sub=" + (bv == null ? "-" : MidletHost.get(bv, "screenState") + " dk=" + MidletHost.get(bv, "dialogKind") + " units=" + MidletHost.call(MidletHost.get(bv, "unitList"), "size"))
            + " sel=" + (m == null ? "-" : MidletHost.get(m, "selectedIndex") + "/" + MidletHost.get(m, "itemCount")) + " dlg=" + MidletHost.get(h.screen(), "dialogType"));
    }
    void go(int key) { MidletHost.sleep(600); h.key(key); MidletHost.sleep(600); p("k" + key); }
    @Test
    public void probe() throws Exception {
        File home = MidletHost.newHome();
        h = MidletHost.start(home, null);
        h.waitState(42, 20000);
        go(MidletHost.FIRE); h.waitState(41, 8000);
        go(MidletHost.FIRE);
        go(MidletHost.DOWN); go(MidletHost.DOWN); go(MidletHost.FIRE);
        go(MidletHost.FIRE);
        h.waitFor(() -> h.state() == 1, 20000); MidletHost.sleep(2000); p("battle");
        go(MidletHost.FIRE); go(MidletHost.LEFT_SOFT); go(MidletHost.RIGHT_SOFT);
        h.stop();
    }
}
