import static org.junit.Assert.assertEquals;

import java.io.File;

/**
 * A MIDlet started against the stand-in game server of the test, with the steps the online jobs
 * share: the menus, the form fields (the LCDUI text box is filled and confirmed) and the guest account.
 */
public final class OnlineHost {
    public final MidletHost host;
    public final Object screen;

    OnlineHost(MidletHost host) {
        this.host = host;
        this.screen = host.screen();
    }

    /** Starts the MIDlet with home against the server and leaves it at the main menu. */
    static OnlineHost start(standin.GameServer server, File home) throws Exception {
        return start(server.port(), home);
    }

    /** Starts the MIDlet with home against the given port of this machine and leaves it at the main menu. */
    static OnlineHost start(int port, File home) throws Exception {
        MidletHost h = MidletHost.start(home, "http://127.0.0.1:" + port + "/");
        h.waitFor(() -> h.state() == 42 || h.state() == 41, 20000);
        OnlineHost o = new OnlineHost(h);
        if (o.state() == 42) {
            o.settle();
            h.key(MidletHost.FIRE);
        }
        o.waitState(41, 5000);
        o.settle();
        return o;
    }

    int state() {
        return ((Number) get("currentState")).intValue();
    }

    Object get(String path) {
        return MidletHost.get(screen, path);
    }

    void waitState(int state, long ms) {
        if (!host.waitFor(() -> state() == state, ms)) {
            throw new AssertionError("state " + state + " expected, was " + state() + " dialog " + get("inDialog") + "/" + get("dialogType"));
        }
    }

    void settle() {
        MidletHost.sleep(300); // a new screen drops keys for 100 ms
    }

    /** Chooses a row of the open list menu. */
    void row(int row) {
        Object menu = get("activeMenu");
        for (int i = 0; i < 12 && ((Number) MidletHost.get(menu, "selectedIndex")).intValue() != row; i++) {
            host.key(row > ((Number) MidletHost.get(menu, "selectedIndex")).intValue() ? MidletHost.DOWN : MidletHost.UP);
        }
        assertEquals(row, ((Number) MidletHost.get(menu, "selectedIndex")).intValue());
        host.key(MidletHost.FIRE);
    }

    /** Presses a key, then waits for the state it leads to. */
    void keyTo(int key, int state) {
        host.key(key);
        waitState(state, 5000);
        settle();
    }

    /** Chooses a row of the open list menu, then waits for the state it leads to. */
    void rowTo(int row, int state) {
        row(row);
        waitState(state, 5000);
        settle();
    }

    /** The row of a list menu whose text starts with that text (placeholder texts are "T<id>"). */
    static int rowOf(Object menu, String text) {
        java.util.Vector<?> items = (java.util.Vector<?>) MidletHost.get(menu, "items");
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i)).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Chooses the row of a battle menu (the map's command menu) that shows that text. */
    void battleRow(String text) {
        Object menu = get("battleView.commandMenu");
        int row = rowOf(menu, text);
        for (int i = 0; i < 12 && ((Number) MidletHost.get(menu, "selectedIndex")).intValue() != row; i++) {
            host.key(MidletHost.DOWN);
        }
        assertEquals(text, row, ((Number) MidletHost.get(menu, "selectedIndex")).intValue());
        host.key(MidletHost.FIRE);
    }

    /** Moves the focus of the open form to an item. */
    void focus(int item) {
        for (int i = 0; i < 20 && ((Number) get("selectedIndex")).intValue() != item; i++) {
            host.key(item > ((Number) get("selectedIndex")).intValue() ? MidletHost.DOWN : MidletHost.UP);
        }
        assertEquals(item, ((Number) get("selectedIndex")).intValue());
    }

    /** Opens the text box of a form field, types the text into it and confirms it. */
    void type(int item, String text) {
        focus(item);
        host.key(MidletHost.FIRE);
        enterText(text);
    }

    /** Fills the text box the game has opened and confirms it. */
    void enterText(String text) {
        Object input = get("textInput");
        if (!host.waitFor(() -> host.screen() != screen, 3000)) {
            throw new AssertionError("no text box");
        }
        host.waitFor(() -> Boolean.TRUE.equals(get("gameState.textBoxShown")), 3000); // the game loop sees its canvas hidden
        Object box = MidletHost.get(input, "textBox");
        MidletHost.call(box, "setString", text);
        MidletHost.call(input, "commandAction", MidletHost.get(input, "okCommand"), box);
        host.waitFor(() -> host.screen() == screen && !Boolean.TRUE.equals(get("inputOpen")), 3000);
        settle();
    }

    /** Presses a form button. */
    void press(int item) {
        focus(item);
        host.key(MidletHost.FIRE);
    }

    /** Main menu -> Play -> Online (the login form, or without stored credentials the account question, answered yes). */
    void online() {
        // with stored credentials the main menu starts with an extra entry
        row(((Number) MidletHost.get(get("activeMenu"), "itemCount")).intValue() - 5);
        waitState(16, 2000);
        settle();
        row(0);
        settle();
        if (Boolean.TRUE.equals(get("inDialog"))) {
            host.key(MidletHost.FIRE);
            waitState(71, 2000);
            settle();
        }
    }

    /** A new guest account, logged in: the lobby (4). */
    void guest() {
        online();
        row(0);
        waitState(4, 5000);
        settle();
    }

    /** Waits for a dialog of that type (an alert is type 4/5, a news entry 48, ...) and returns its text. */
    String dialog(int type) {
        if (!host.waitFor(() -> Boolean.TRUE.equals(get("inDialog")) && ((Number) get("dialogType")).intValue() == type, 5000)) {
            throw new AssertionError("dialog " + type + " expected, state " + state() + " dialog " + get("inDialog") + "/" + get("dialogType"));
        }
        return (String) get("headerText");
    }

    /** Lobby -> New game: the first map of the carousel, then its setup form (45). */
    void newGameForm() {
        row(3);
        mapForm(2000);
    }

    /** Once the map carousel (33) shows within ms: the first map, then its setup form (45). */
    void mapForm(long ms) {
        waitState(33, ms);
        host.waitFor(() -> !Boolean.TRUE.equals(get("gameState.buildPending")) && !Boolean.TRUE.equals(get("inDialog")), 5000);
        settle();
        host.key(MidletHost.FIRE);
        waitState(45, 3000);
        settle();
    }

    /**
     * From the lobby: a new game on the first map inviting the player with that id, who accepts
     * (4, sent as that player's client does); then My games (11) opens it (5): the battle (1).
     */
    void startGameWith(standin.GameServer server, int opponent) {
        startGameWith(server, opponent, 0);
    }

    /** The same with that row of the form's time limit (0 one day, 2 three minutes). */
    void startGameWith(standin.GameServer server, int opponent, int time) {
        newGameForm();
        focus(1);
        for (int i = 0; i < time; i++) {
            host.key(MidletHost.RIGHT);
        }
        focus(9);
        host.key(MidletHost.RIGHT);
        type(10, "guest" + opponent);
        host.key(MidletHost.LEFT_SOFT);
        dialog(40);
        host.key(MidletHost.FIRE);
        waitState(4, 2000);
        settle();
        int game = ((java.util.Map<?, ?>) MidletHost.get(server, "games")).size();
        post(server, "<a><b><d>4</d><f>" + opponent + "</f><e>0</e></b><g><n>" + game + "</n><x2>1</x2></g></a>");
        row(0);
        waitState(62, 3000);
        // the news of the accepted invitation
        dialog(48);
        host.key(MidletHost.RIGHT_SOFT);
        settle();
        host.key(MidletHost.FIRE);
        waitState(1, 5000);
        MidletHost.sleep(1000);
    }

    /** The stand-in's game of that id. */
    static Object game(standin.GameServer server, int id) {
        return ((java.util.Map<?, ?>) MidletHost.get(server, "games")).get(id);
    }

    void stop() {
        host.stop();
    }

    /** A request posted straight to the stand-in, as a second player's client would send it; the reply. */
    static byte[] post(standin.GameServer server, String request) {
        return (byte[]) MidletHost.call(server, "answer", request);
    }

    /** A guest account made by a second player through the challenge (31, 12); its id. */
    static int guestAccount(standin.GameServer server) {
        String nonce = "n" + System.nanoTime();
        post(server, "<a><b><d>31</d></b><g><l3>" + nonce + "</l3></g></a>");
        String[] keys = (String[]) ((java.util.Map<?, ?>) MidletHost.get(server, "challenges")).get(nonce);
        String hash = (String) MidletHost.call(standin.GameServer.class, "md5", nonce + keys[1] + "1-2" + keys[0] + "0");
        post(server, "<a><b><d>12</d></b><g><l3>" + nonce + "</l3><k3>1-2</k3><n3>0</n3><m3>" + hash + "</m3></g></a>");
        keys = (String[]) ((java.util.Map<?, ?>) MidletHost.get(server, "challenges")).get(nonce);
        int id = Integer.parseInt(keys[2]);
        post(server, "<a><b><d>20</d></b><g><E0>guest" + id + "</E0><E1>" + MidletHost.get(((java.util.Map<?, ?>) MidletHost.get(server, "accounts")).get(id), "password") + "</E1></g></a>");
        return id;
    }

    /** The stand-in's account of that name (read through its fields). */
    static Object account(standin.GameServer server, String name) {
        for (Object a : ((java.util.Map<?, ?>) MidletHost.get(server, "accounts")).values()) {
            if (name.equals(MidletHost.get(a, "name"))) {
                return a;
            }
        }
        return null;
    }
}
