/*
 * Stand-in for the game's online server (HOST.md section 1): answers the MIDlet's posts to
 * <ServerAddressHTTP>servlet/CommandServlet on 127.0.0.1, keeping accounts and games in memory.
 * Requests are tag-coded XML text in Windows-1252, replies WBXML. Start: java standin.GameServer <port>
 * Replies carry news (Q2) of what others changed in the games the player sits in.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GameServer implements HttpHandler {
	static final Charset CP1252 = Charset.forName("windows-1252");

	/** Error ids (N2 d) pick the client's texts 0..75 (with # = p); 55 (kick) and 71 (ban) the client acts on. */
	static final int ERR_FAILED = 0, ERR_LOGIN = 1, ERR_NAME_TAKEN = 2, ERR_NO_PLAYER = 3, ERR_NO_GAME = 4,
			ERR_NOT_SEATED = 5, ERR_NOT_YOUR_TURN = 6, ERR_GAME_FULL = 7, ERR_NOT_HOST = 8, ERR_CHALLENGE = 9,
			ERR_NO_DATA = 10, ERR_NO_SESSION = 11, ERR_GAME_OVER = 12, ERR_KICKED = 55, ERR_BANNED = 71;
	/** Turn limits in minutes of the search filter's indices (MapData.timeSpans). */
	private static final int[] TIME_SPANS = {1440, 4320, 3, 10, 60, 720};
	private static final int PAGE = 10;
	/** The heartbeat interval the server asks for (tests shorten it). */
	int heartbeatSeconds = 60;

	/** A request that cannot be satisfied: answered by an N2 error. */
	static class Refusal extends RuntimeException {
		final int id;
		final Object param;

		private static final long serialVersionUID = 1L;

		Refusal(int id, Object param) {
			super(null, null, false, false);
			this.id = id;
			this.param = param;
		}
	}

	private final HttpServer http;
	private final Random random = new Random();
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<Integer, Game> games = new LinkedHashMap<Integer, Game>();
	/** Challenge nonce -> {i3, j3, id of the account created with it}. */
	private final Map<String, String[]> challenges = new HashMap<String, String[]>();
	private int nextAccount = 1;
	private int nextGame = 1;
	private long nextMessage = 1;

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/servlet/CommandServlet", this);
	}

	public static GameServer start(int port) throws IOException {
		GameServer server = new GameServer(port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.err.println("game server on 127.0.0.1:" + server.port());
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			request.write(buffer, 0, n);
		}
		byte[] reply;
		synchronized (this) {
			reply = answer(new String(request.toByteArray(), CP1252));
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	byte[] answer(String request) {
		Tag root = Tag.parse(request);
		Tag header = root == null ? null : root.find("b");
		int command = header == null ? 0 : header.number("d", 0);
		int player = header == null ? 0 : header.number("f", 0);
		Tag body = root == null ? null : root.find("g");
		String result = "";
		byte[] reply;
		try {
			Account me = accounts.get(player);
			if (me != null && me.banned) {
				throw new Refusal(ERR_BANNED, me.name);
			} else if (me != null) {
				me.seen = System.currentTimeMillis();
			} else if (root == null) {
				throw new Refusal(ERR_FAILED, null);
			} else if (command != 12 && command != 20 && command != 23 && command != 31 && command != 34) {
				throw new Refusal(ERR_NO_SESSION, null);
			}
			reply = command(command, me, body == null ? new Tag("g") : body);
		} catch (Refusal refusal) {
			reply = new Reply(command).empty("N2", "d", refusal.id, "p", refusal.param).bytes();
			result = " error " + refusal.id;
		} catch (Exception e) {
			reply = new Reply(command).empty("N2", "d", ERR_FAILED, "p", e.toString()).bytes();
			result = " error " + ERR_FAILED + " (" + e + ")";
		}
		System.err.println("standin: cmd " + command + " player " + player + result);
		return reply;
	}

	private byte[] command(int command, Account me, Tag body) throws IOException {
		Reply r = new Reply(command);
		switch (command) {
		case 31: {
			String nonce = need(body, "l3");
			String[] keys = challenges.get(nonce);
			if (keys == null) {
				keys = new String[] {key(), key(), null};
				challenges.put(nonce, keys);
			}
			r.text("i3", keys[0]).text("j3", keys[1]);
			break;
		}
		case 12: {
			String nonce = need(body, "l3");
			String[] keys = challenges.get(nonce);
			if (keys == null || !md5(nonce + keys[1] + body.text("k3") + keys[0] + body.text("n3")).equals(body.text("m3"))) {
				throw new Refusal(ERR_CHALLENGE, null);
			}
			Account a = keys[2] == null ? null : accounts.get(Integer.valueOf(keys[2]));
			if (a == null) {
				String name = body.text("u");
				if (name != null && (name.trim().length() == 0 || byName(name) != null)) {
					throw new Refusal(ERR_NAME_TAKEN, name);
				}
				a = new Account(nextAccount++);
				if (name == null) {
					a.guest = true;
					for (name = "guest" + a.id; byName(name) != null; name += "_") {
					}
					a.password = key().substring(0, 8);
				} else {
					a.password = body.text("E1") == null ? "" : body.text("E1");
					a.title = body.text("I2");
					a.status = body.number("P0", 0);
					a.race = body.number("Y1", 0);
				}
				a.name = name;
				accounts.put(a.id, a);
				keys[2] = String.valueOf(a.id);
			}
			r.empty("X2", "E0", a.name, "E1", a.password);
			break;
		}
		case 20: {
			String name = body.text("E0");
			Account a = byName(name);
			if (a == null || !a.password.equals(body.text("E1"))) {
				throw new Refusal(ERR_LOGIN, name);
			}
			a.loggedIn = true;
			a.seen = System.currentTimeMillis();
			r.text("f", a.id).text("e", key()).text("s1", Maps.configVersion()).text("X2", a.guest ? 1 : 0);
			people(r, "A2", friendsOf(a));
			break;
		}
		case 21:
			me.loggedIn = false;
			break;
		case 30:
			r.text("u0", heartbeatSeconds);
			break;
		case 23: {
			byte[] data = Maps.staticData();
			if (data == null) {
				throw new Refusal(ERR_NO_DATA, null);
			}
			return data;
		}
		case 14:
			r.text("u", me.name).text("o0", me.motto).text("I2", me.title).text("P0", me.status).text("p3", me.active ? 1 : 0)
					.text("Y1", me.race).text("y2", me.vip ? 1 : 0).text("n0", me.level);
			break;
		case 13: {
			String name = body.text("o");
			if (name != null && !name.equalsIgnoreCase(me.name)) {
				if (name.trim().length() == 0 || byName(name) != null) {
					throw new Refusal(ERR_NAME_TAKEN, name);
				}
				me.name = name;
			}
			String password = body.text("E1");
			if (password != null && password.length() > 0) {
				me.password = password;
				me.guest = false;
			}
			me.motto = body.text("M0");
			me.title = body.text("I2");
			me.status = body.number("P0", 0);
			me.active = body.find("p3") != null;
			me.race = body.number("Y1", 0);
			me.vip = body.find("y2") != null;
			me.level = body.number("n0", 0);
			break;
		}
		case 34:
			if (byName(body.text("u")) == null) {
				throw new Refusal(ERR_NO_PLAYER, body.text("u"));
			}
			byName(body.text("u")).reminderMail = body.text("I2");
			break;
		case 15:
			details(r, account(body.number("f", 0)));
			break;
		case 27: {
			Account friend = byName(body.text("A1"));
			if (friend == null || friend == me) {
				throw new Refusal(ERR_NO_PLAYER, body.text("A1"));
			}
			me.friends.add(friend.id);
			details(r, friend);
			break;
		}
		case 28:
			me.friends.remove(body.number("A1", 0));
			break;
		case 17: {
			// Z2: the friends (r: those online), as 18 Z2 ranks the friends; else the players online
			List<Account> list = new ArrayList<Account>();
			for (Account a : accounts.values()) {
				boolean friend = me.friends.contains(a.id);
				if (a != me && (body.find("Z2") == null ? a.online() : friend && (body.find("r") == null || a.online()))) {
					list.add(a);
				}
			}
			rows(r, list, body.number("g1", 0));
			break;
		}
		case 18: {
			List<Account> list = new ArrayList<Account>();
			if (body.find("Z2") == null) {
				list.addAll(accounts.values());
			} else {
				list = friendsOf(me);
				list.add(me);
			}
			Collections.sort(list, BY_SCORE);
			rows(r, list, body.number("g1", 0));
			break;
		}
		case 1:
			create(me, body);
			break;
		case 11:
			for (Game g : games.values()) {
				if (g.seatOf(me) >= 0) {
					r.open("t2", "d", g.id, "Y", g.name, "l0", g.round, "X", g.status(), "f0", g.turn, "v0", g.minutes, "f2",
							g.seats.length, "z1", g.mapCode, "e0", g.creator == me ? 1 : 0, "Y2", g.timer ? 1 : 0, "d3",
							g.team ? 1 : null, "u1", g.onlineBits(), "g0", g.kind() == 1 ? g.minutes * 60 : null);
					listSeats(r, g);
					r.close();
				}
			}
			break;
		case 10: {
			List<Game> list = new ArrayList<Game>();
			int span = body.number("q3", -1);
			int invites = 0;
			for (Game g : games.values()) {
				int seat = g.seatOf(me);
				invites += seat >= 0 && g.seats[seat].format == Game.INVITED ? 1 : 0;
				if (seat < 0 && !g.started && !g.over && g.freeSeat() >= 0
						&& (span < 0 || span >= TIME_SPANS.length || g.minutes == TIME_SPANS[span])
						&& (body.find("Y2") == null || g.timer == (body.number("Y2", 0) != 0))
						&& (body.find("d3") == null || g.team == (body.number("d3", 0) != 0))) {
					list.add(g);
				}
			}
			r.text("F1", invites);
			int page = body.number("g1", 0);
			for (Game g : list.subList(Math.min(page * PAGE, list.size()), Math.min(page * PAGE + PAGE, list.size()))) {
				r.open("t2", "d", g.id, "Y", g.name, "D2", g.minutes, "e0", 0, "f2", g.seats.length, "z1", g.mapCode, "Y2",
						g.timer ? 1 : 0, "d3", g.team ? 1 : null, "u1", g.onlineBits());
				listSeats(r, g);
				r.close();
			}
			r.text("w0", pages(list.size()));
			break;
		}
		case 3:
			seats(r, game(body, me));
			break;
		case 5: {
			Game g = game(body, me);
			int seat = g.seatOf(me);
			if (seat < 0) {
				seat = g.freeSeat();
				if (seat < 0 || g.over) {
					throw new Refusal(ERR_GAME_FULL, g.name);
				}
				g.seats[seat].account = me;
				g.touch(me);
			}
			if (g.seats[seat].format == Game.INVITED) {
				g.seats[seat].format = Game.PLAYING;
				g.checkStart();
				g.touch(me);
			}
			me.game = g.id;
			me.delivered.put(g.id, g.turns.size());
			state(r, g, me);
			break;
		}
		case 4: {
			// the race (x2) the player takes the open seat N1 with, or the seat reserved for the player
			Game g = game(body, me);
			int seat = g.seatOf(me);
			if (seat < 0) {
				seat = body.number("N1", -1);
				if (seat < 0 || seat >= g.seats.length || g.seats[seat].account != null || g.seats[seat].code != 0) {
					seat = g.freeSeat();
				}
				if (seat < 0 || g.over) {
					throw new Refusal(ERR_GAME_FULL, g.name);
				}
				g.seats[seat].account = me;
			}
			g.seats[seat].format = Game.PLAYING;
			g.seats[seat].race = body.number("x2", g.seats[seat].race);
			g.checkStart();
			g.touch(me);
			break;
		}
		case 6: {
			Game g = game(body, me);
			if (g.started) {
				// in a running game the client sends 6 to surrender its seat (N1)
				int seat = seat(g, me);
				if (g.over || body.number("N1", seat) != seat) {
					throw new Refusal(g.over ? ERR_GAME_OVER : ERR_NOT_SEATED, g.name);
				}
				g.remove(seat, true);
				g.touch(me);
				seats(r, g);
				break;
			}
			if (g.creator != me) {
				throw new Refusal(ERR_NOT_HOST, g.name);
			}
			if (g.playingCount() < 2) {
				throw new Refusal(ERR_FAILED, g.name);
			}
			for (Game.Seat s : g.seats) {
				if (s.account == null || s.format == Game.INVITED) {
					s.account = null;
					s.code = 4;
				}
			}
			g.start();
			g.touch(me);
			seats(r, g);
			break;
		}
		case 8: {
			Game g = game(body, me);
			Account target = account(body.number("l1", 0));
			int seat = g.seatOf(target);
			if (seat < 0) {
				throw new Refusal(ERR_NOT_SEATED, target.name);
			}
			if (g.creator != me && (g.seatOf(me) < 0 || seat != g.turn)) {
				throw new Refusal(ERR_NOT_HOST, g.name);
			}
			if (g.started && !g.over && seat == g.turn && g.secondsLeft() > 0) {
				// a player on turn is booted only once the turn time has run out
				throw new Refusal(ERR_FAILED, target.name);
			}
			g.kicked.add(target.id);
			g.remove(seat, false);
			g.touch(me);
			r.text("o2", g.turn);
			break;
		}
		case 2: {
			Game g = game(body, me);
			int seat = seat(g, me);
			// a3: surrendering a running game keeps the seat (eliminated); a finished part is left for good
			g.remove(seat, g.started && !g.over && g.seats[seat].format == Game.PLAYING && body.find("a3") != null);
			g.touch(me);
			boolean empty = true;
			for (Game.Seat s : g.seats) {
				empty &= s.account == null;
			}
			if (empty) {
				games.remove(g.id);
			}
			break;
		}
		case 9: {
			Game g = game(body, me);
			int seat = seat(g, me);
			if (g.over) {
				throw new Refusal(ERR_GAME_OVER, g.name);
			}
			if (seat != g.turn) {
				throw new Refusal(ERR_NOT_YOUR_TURN, g.name);
			}
			Tag list = body.find("S1");
			Integer sent = me.delivered.get(g.id);
			g.turns.add(new Object[] {seat, list == null ? new ArrayList<Tag>() : list.all("M2")});
			g.move(list == null ? new ArrayList<Tag>() : list.all("M2"));
			if (sent != null && sent == g.turns.size() - 1) {
				me.delivered.put(g.id, g.turns.size());
			}
			g.passTurn();
			g.touch(me);
			if (body.find("p0") != null) {
				state(r, g, me);
			} else {
				r.text("f0", g.turn).text("g3", g.drawCode(seat));
			}
			break;
		}
		case 7: {
			Game g = game(body, me);
			int seat = seat(g, me);
			boolean yes = body.find("q0") != null;
			int done = 1;
			if (g.over || g.drawBy == seat || g.drawBy < 0 && !yes) {
				done = 0;
			} else if (g.drawBy < 0) {
				g.drawBy = seat;
				g.drawAccepted.add(seat);
			} else if (yes) {
				g.drawAccepted.add(seat);
				boolean all = true;
				for (int i = 0; i < g.seats.length; i++) {
					all &= !g.playing(i) || g.drawAccepted.contains(i);
				}
				if (all) {
					g.drawn = true;
					g.end();
				}
			} else {
				g.drawBy = -1;
				g.drawAccepted.clear();
			}
			if (done == 1) {
				g.touch(me);
			}
			r.empty("W", "d", done, "g3", g.drawCode(seat));
			break;
		}
		case 29:
		case 32: {
			Game g = game(body, me);
			int seat = seat(g, me);
			Account onTurn = g.seats[g.turn].account;
			if (command == 32 && seat != g.turn && onTurn != null && onTurn.id == body.number("f", 0)) {
				g.passTurn();
				g.touch(me);
			}
			r.empty("W", "g0", g.kind() == 1 ? g.secondsLeft() : null, "e3", g.seed);
			seats(r, g);
			r.open("S1");
			// 32: the turns the player has not been sent yet; 29 (the log shown again): the last turn
			Integer sent = me.delivered.get(g.id);
			int from = command == 29 ? Math.max(0, g.turns.size() - 1) : sent == null ? 0 : sent;
			me.delivered.put(g.id, g.turns.size());
			for (Object[] turn : g.turns.subList(Math.min(from, g.turns.size()), g.turns.size())) {
				for (Object o : (List<?>) turn[1]) {
					Tag c = (Tag) o;
					r.open("M2", "d", c.number("d", 0), "N1", turn[0], "H", c.text("H"));
					Tag at = c.find("i2");
					if (at != null) {
						r.empty("i2", "x", at.number("x", 0), "y", at.number("y", 0), "z", at.text("z"));
					}
					Tag to = c.find("m1");
					if (to != null) {
						r.empty("m1", "x", to.number("x", 0), "y", to.number("y", 0));
					}
					for (String name : new String[] {"t0", "C1", "W1"}) {
						if (c.find(name) != null) {
							r.text(name, c.number(name, 0));
						}
					}
					r.close();
				}
			}
			r.close();
			break;
		}
		case 22: {
			Tag battle = body.find("h");
			Tag session = body.find("i");
			int id = battle != null ? battle.attr("d", -1) : session != null ? session.attr("n", -1) : -1;
			Game g = games.get(id >= 0 ? id : me.game);
			if (g != null && g.kicked.contains(me.id) && g.seatOf(me) < 0) {
				me.game = 0;
				throw new Refusal(ERR_KICKED, g.name);
			}
			deliver(r, me);
			if (g != null && g.seatOf(me) >= 0) {
				if (g.seats[g.turn].account != null) {
					r.empty("k", "d", g.turn);
				}
				r.text("g3", g.drawCode(g.seatOf(me))).text("u1", g.onlineBits());
				if (g.ended.remove(me.id)) {
					r.text("s", 1);
				}
			}
			break;
		}
		case 25: {
			Game g = game(body, me);
			int seat = seat(g, me);
			Account.Message m = new Account.Message();
			m.id = nextMessage++;
			m.game = g.id;
			m.seat = seat;
			m.from = me.name;
			m.text = need(body, "p");
			m.time = System.currentTimeMillis();
			m.team = body.number("d3", -1);
			for (int i = 0; i < g.seats.length; i++) {
				if (i != seat && g.seats[i].account != null && (m.team < 0 || g.team(i) == m.team)) {
					g.seats[i].account.inbox.add(m);
				}
			}
			me.inbox.add(m);
			deliver(r, me);
			break;
		}
		default:
			throw new Refusal(ERR_FAILED, "command " + command);
		}
		if (me != null) {
			news(r, me);
		}
		return r.bytes();
	}

	/** News (Q2) of the games the player sits in that someone else changed since the player last heard. */
	private void news(Reply r, Account me) {
		for (Game g : games.values()) {
			Integer seen = me.seenVersion.put(g.id, g.version);
			if (g.seatOf(me) >= 0 && g.changedBy != me && (seen == null || seen < g.version)) {
				boolean myTurn = g.started && !g.over && g.seats[g.turn].account == me;
				r.empty("Q2", "d", nextMessage++, "p", g.name + (myTurn ? ": your turn" : ": changed"), "c", System.currentTimeMillis(),
						"U2", "http://127.0.0.1:" + port() + "/game/" + g.id);
			}
		}
	}

	private void create(Account me, Tag body) throws IOException {
		int code = body.number("z1", -1);
		int mapId = Maps.mapId(code);
		if (mapId < 0) {
			throw new Refusal(ERR_FAILED, "map " + code);
		}
		Tag seatList = body.find("h0");
		List<Tag> wanted = seatList == null ? new ArrayList<Tag>() : seatList.all("j0");
		int seats = Math.min(8, Math.max(Maps.info(mapId).seats, wanted.size() + 1));
		Game g = new Game(nextGame, me, need(body, "u"), code, mapId, seats);
		g.seats[0].account = me;
		g.seats[0].format = Game.PLAYING;
		for (int i = 0; i < g.seats.length; i++) {
			// the kind (race 1..3) of the units the maps put at seat i
			g.seats[i].race = i % 3 + 1;
		}
		for (int i = 0; i < wanted.size() && i + 1 < g.seats.length; i++) {
			Game.Seat seat = g.seats[i + 1];
			seat.code = wanted.get(i).number("B1", 0);
			if (seat.code == 1) {
				Account invited = byName(wanted.get(i).text("u"));
				if (invited == null || invited == me || g.seatOf(invited) >= 0) {
					throw new Refusal(ERR_NO_PLAYER, wanted.get(i).text("u"));
				}
				seat.account = invited;
				seat.format = Game.INVITED;
			}
		}
		g.minutes = body.number("K1", TIME_SPANS[0]);
		g.timer = body.number("Y2", 1) != 0;
		g.team = body.find("d3") != null;
		g.seed = random.nextInt(Integer.MAX_VALUE);
		g.checkStart();
		g.touch(me);
		games.put(nextGame++, g);
	}

	/** The full game state (HOST.md 1.7.3): U, W, the seats and the units of the seats that are taken. */
	private void state(Reply r, Game g, Account me) throws IOException {
		r.text("U", g.status());
		r.empty("W", "d", g.id, "Y", g.name, "X", g.kind(), "z1", g.mapCode, "f0", g.turn, "l0", g.round, "Y2", g.timer ? 1 : 0,
				"n0", 0, "e0", g.creator == me ? 1 : 0, "i0", 0, "d3", g.team ? 1 : null, "e3", g.seed,
				"g0", g.kind() == 1 ? g.secondsLeft() : null, "v0", g.minutes);
		seats(r, g);
		r.open("E");
		for (int[] u : g.units()) {
			Game.Seat seat = u[3] < g.seats.length ? g.seats[u[3]] : null;
			if (seat != null && seat.account != null && seat.format != Game.ELIMINATED) {
				r.empty("F", "x", u[0], "y", u[1], "W1", u[2], "I", u[3], "J", 10, "R", u[4]);
			}
		}
		r.close();
	}

	/** The seats of a game (h0, HOST.md 1.7.1 "Seat in a game"). */
	private void seats(Reply r, Game g) {
		r.open("h0", "u1", g.onlineBits());
		for (int i = 0; i < g.seats.length; i++) {
			Account a = g.seats[i].account;
			if (a == null) {
				r.empty("j0", "N1", i, "d", 0);
			} else {
				r.empty("j0", "N1", i, "d", a.id, "u", a.name, "d0", a.score, "X", g.seats[i].format, "V", g.seats[i].race,
						"g3", g.drawCode(i));
			}
		}
		r.close();
	}

	/** The seats of a game in the game lists (j0 in t2). */
	private void listSeats(Reply r, Game g) {
		for (Game.Seat s : g.seats) {
			if (s.account == null) {
				r.empty("j0", "d", 0, "B1", s.code);
			} else {
				r.empty("j0", "d", s.account.id, "u", s.account.name, "d0", s.account.score, "X", s.format, "x2", s.race);
			}
		}
	}

	/** Hands over the notifications waiting for the player. */
	private void deliver(Reply r, Account me) {
		for (Account.Message m : me.inbox) {
			r.empty("m", "d", m.id, "n", m.game, "f", m.seat, "o", m.from, "p", m.text, "c", m.time,
					"d3", m.team < 0 ? null : m.team);
		}
		me.inbox.clear();
	}

	/** User details (HOST.md 1.7.9), with the top-level d. */
	private void details(Reply r, Account a) {
		List<Account> all = new ArrayList<Account>(accounts.values());
		Collections.sort(all, BY_SCORE);
		r.text("d", a.id).text("u", a.name).text("d0", a.score).text("h", all.indexOf(a) + 1).text("d2", a.wins)
				.text("V1", a.losses).text("a2", new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.created)));
		if (a.motto != null) {
			r.empty("V", "d", 0, "u", a.motto);
		}
		people(r, "A2", friendsOf(a));
		List<Account> fans = new ArrayList<Account>();
		for (Account other : accounts.values()) {
			if (other.friends.contains(a.id)) {
				fans.add(other);
			}
		}
		people(r, "v2", fans);
	}

	private void people(Reply r, String name, List<Account> list) {
		r.open(name);
		for (Account a : list) {
			r.open("j0", "u1", a.online() ? 1 : 0).text("d", a.id).text("u", a.name).text("d0", a.score).close();
		}
		r.close();
	}

	/** User rows (17, 18): a page of the list in g, with the page count. */
	private void rows(Reply r, List<Account> list, int page) {
		r.open("g");
		for (Account a : list.subList(Math.min(page * PAGE, list.size()), Math.min(page * PAGE + PAGE, list.size()))) {
			r.empty("j0", "d", a.id, "u", a.name, "d0", a.score, "u1", a.online() ? 1 : 0);
		}
		r.text("w0", pages(list.size())).close();
	}

	private static final Comparator<Account> BY_SCORE = new Comparator<Account>() {
		public int compare(Account a, Account b) {
			return a.score != b.score ? b.score - a.score : a.id - b.id;
		}
	};

	private static int pages(int count) {
		return Math.max(1, (count + PAGE - 1) / PAGE);
	}

	private List<Account> friendsOf(Account a) {
		List<Account> list = new ArrayList<Account>();
		for (int id : a.friends) {
			if (accounts.containsKey(id)) {
				list.add(accounts.get(id));
			}
		}
		return list;
	}

	private Account byName(String name) {
		for (Account a : accounts.values()) {
			if (name != null && a.name.equalsIgnoreCase(name.trim())) {
				return a;
			}
		}
		return null;
	}

	private Account account(int id) {
		Account a = accounts.get(id);
		if (a == null) {
			throw new Refusal(ERR_NO_PLAYER, id);
		}
		return a;
	}

	/** The game named by n; a player kicked from it is told so (55). */
	private Game game(Tag body, Account me) {
		Game g = games.get(body.number("n", -1));
		if (g == null) {
			throw new Refusal(ERR_NO_GAME, body.text("n"));
		}
		if (g.kicked.contains(me.id) && g.seatOf(me) < 0) {
			throw new Refusal(ERR_KICKED, g.name);
		}
		return g;
	}

	private static int seat(Game g, Account me) {
		int seat = g.seatOf(me);
		if (seat < 0) {
			throw new Refusal(ERR_NOT_SEATED, g.name);
		}
		return seat;
	}

	private static String need(Tag body, String name) {
		String text = body.text(name);
		if (text == null || text.trim().length() == 0) {
			throw new Refusal(ERR_FAILED, name);
		}
		return text;
	}

	private String key() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextInt() & 0xFFFFFFL);
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(CP1252))) {
				hex.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
