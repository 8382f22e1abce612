/*
 * An online game of the stand-in game server: its settings from the create request, its seats,
 * whose turn it is and since when, the submitted turns (their commands as sent) and a pending draw offer.
 */
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Game {
	/** Seat formats (X): invited, playing, eliminated (surrendered), finished (won or drawn). */
	static final int INVITED = 0, PLAYING = 1, ELIMINATED = 2, FINISHED = 3;
	/** Team of each seat in team games (MapData.sizeCodes). */
	private static final int[] TEAMS = {1, 2, 2, 1, 2, 1, 1, 2};

	static class Seat {
		Account account;
		int format;
		int race;
		/** Without an account: 0 open (joinable), 1..3 reserved as the creator chose, 4 closed or left. */
		int code;
	}

	final int id;
	final Account creator;
	final String name;
	final int mapCode;
	final int mapId;
	final Seat[] seats;
	int minutes;
	boolean timer;
	boolean team;
	int seed;
	boolean started;
	boolean over;
	boolean drawn;
	int turn;
	/** When the turn of the seat on turn began (ms). */
	long turnBegan;
	int round = 1;
	/** Submitted turns: {seat, M2 command elements}. */
	final List<Object[]> turns = new ArrayList<Object[]>();
	final Set<Integer> kicked = new HashSet<Integer>();
	int drawBy = -1;
	final Set<Integer> drawAccepted = new HashSet<Integer>();
	/** The players who were still playing when the game ended and have not been told yet (s in their poll). */
	final Set<Integer> ended = new HashSet<Integer>();
	/** Counts the changes of the game; the last one was made by changedBy (news for the others). */
	int version;
	Account changedBy;

	Game(int id, Account creator, String name, int mapCode, int mapId, int seatCount) {
		this.id = id;
		this.creator = creator;
		this.name = name;
		this.mapCode = mapCode;
		this.mapId = mapId;
		seats = new Seat[seatCount];
		for (int i = 0; i < seatCount; i++) {
			seats[i] = new Seat();
		}
	}

	private List<int[]> units;

	/** The units {column, row, type id, seat, moves}: the map's, moved by the turns' move commands (kind 3). */
	List<int[]> units() {
		if (units == null) {
			units = new ArrayList<int[]>();
			try {
				for (int[] u : Maps.info(mapId).units) {
					units.add(u.clone());
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return units;
	}

	void move(List<Tag> commands) {
		for (Tag c : commands) {
			Tag at = c.find("i2");
			Tag to = c.find("m1");
			if (c.number("d", 0) == 3 && at != null && to != null) {
				for (int[] u : units()) {
					if (u[0] == at.number("x", -1) && u[1] == at.number("y", -1)) {
						u[0] = to.number("x", 0);
						u[1] = to.number("y", 0);
						break;
					}
				}
			}
		}
	}

	void touch(Account by) {
		version++;
		changedBy = by;
	}

	int seatOf(Account account) {
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].account == account) {
				return i;
			}
		}
		return -1;
	}

	int freeSeat() {
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].account == null && seats[i].code == 0) {
				return i;
			}
		}
		return -1;
	}

	boolean playing(int seat) {
		return seats[seat].account != null && seats[seat].format == PLAYING;
	}

	int playingCount() {
		int n = 0;
		for (int i = 0; i < seats.length; i++) {
			n += playing(i) ? 1 : 0;
		}
		return n;
	}

	int team(int seat) {
		return team ? TEAMS[seat] : seat;
	}

	/** 0 waiting for players, 1 running, 2 over (U). */
	int status() {
		return over ? 2 : started ? 1 : 0;
	}

	/** The kind X: 1 (turn time in seconds, g0) for the limits of minutes, else 0. */
	int kind() {
		return minutes <= 60 ? 1 : 0;
	}

	/** The seconds left of the turn on seat turn, whose limit is minutes. */
	long secondsLeft() {
		return Math.max(0, minutes * 60L - (System.currentTimeMillis() - turnBegan) / 1000);
	}

	/** The response code g3 for a seat: 2 a draw is offered to it, 4 the game ended in a draw. */
	int drawCode(int seat) {
		if (drawn) {
			return 4;
		}
		return drawBy >= 0 && drawBy != seat && seat >= 0 && playing(seat) && !drawAccepted.contains(seat) ? 2 : 0;
	}

	int onlineBits() {
		int bits = 0;
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].account != null && seats[i].account.online()) {
				bits |= 1 << i;
			}
		}
		return bits;
	}

	/** The turn passes to the next playing seat; passing the last seat starts a new round. */
	void passTurn() {
		for (int step = 1; step <= seats.length; step++) {
			int next = (turn + step) % seats.length;
			if (playing(next)) {
				if (next < turn) {
					round++;
				}
				turn = next;
				turnBegan = System.currentTimeMillis();
				return;
			}
		}
	}

	/** Starts the game once no seat is open or waiting for an invited player any more. */
	void checkStart() {
		boolean full = freeSeat() < 0;
		for (Seat s : seats) {
			full &= s.account == null || s.format != INVITED;
		}
		if (full && !started) {
			start();
		}
	}

	void start() {
		started = true;
		turnBegan = System.currentTimeMillis();
	}

	/** A started game with at most one playing seat left is over; the last one wins. */
	void checkOver() {
		if (started && !over && playingCount() <= 1) {
			for (int i = 0; i < seats.length; i++) {
				if (playing(i)) {
					seats[i].account.wins++;
					seats[i].account.score += 25;
				}
			}
			end();
		}
	}

	/** Ends the game: the seats still playing have finished it. */
	void end() {
		over = true;
		for (int i = 0; i < seats.length; i++) {
			if (playing(i)) {
				seats[i].format = FINISHED;
				ended.add(seats[i].account.id);
			}
		}
	}

	/** Takes a player off a seat: eliminated (keeps the seat) or gone (the seat reopens before the start). */
	void remove(int seat, boolean eliminated) {
		Seat s = seats[seat];
		if (started && s.format == PLAYING) {
			s.account.losses++;
			s.account.score -= 25;
		}
		if (eliminated) {
			s.format = ELIMINATED;
		} else {
			s.account = null;
			s.code = started ? 4 : 0;
		}
		drawAccepted.remove(seat);
		if (drawBy == seat) {
			drawBy = -1;
			drawAccepted.clear();
		}
		if (seat == turn) {
			passTurn();
		}
		checkOver();
	}
}
