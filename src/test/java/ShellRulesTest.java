import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the shell jobs rest on: letter keys move as the device keys do.
 */
public class ShellRulesTest {
    MidletHost host;

    @After
    public void stop() {
        if (host != null) {
            ShellJobsTest.stop(host);
        }
    }

    @Test
    public void keyCodesMapToTheGameKeyNumbers() throws Throwable {
        host = ShellJobsTest.firstRun(MidletHost.newHome(), 0);
        // K moves down the list as the down key does, once per press
        host.key('K');
        assertEquals(1, ShellJobsTest.selected(host));
        host.key(MidletHost.DOWN);
        assertEquals(2, ShellJobsTest.selected(host));
    }
}
