/*
 * A player account of the stand-in game server, with its friends and the notifications (chat)
 * waiting for its next poll.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Account {
	final int id;
	final long created = System.currentTimeMillis();
	String name;
	String password;
	boolean guest;
	String motto;
	String title;
	int status;
	boolean active;
	int race;
	boolean vip;
	int level;
	int score = 1000;
	int wins;
	int losses;
	boolean loggedIn;
	long seen;
	/** The game last opened (5), polled when a poll names none. */
	int game;
	final Set<Integer> friends = new LinkedHashSet<Integer>();
	final List<Message> inbox = new ArrayList<Message>();
	/** The version of each game (id) the player was last told about (news, Q2). */
	final Map<Integer, Integer> seenVersion = new HashMap<Integer, Integer>();
	/** The number of turns of each game (id) the player has (5 sends the state with them, 9 and 32 add). */
	final Map<Integer, Integer> delivered = new HashMap<Integer, Integer>();
	/** A banned account is refused every request with error 71 (set by tests). */
	boolean banned;
	/** The e-mail address of the last password reminder (34). */
	String reminderMail;

	/** A notification `m` (HOST.md 1.7.8). */
	static class Message {
		long id;
		int game;
		int seat;
		String from;
		String text;
		long time;
		int team;
	}

	Account(int id) {
		this.id = id;
	}

	boolean online() {
		return loggedIn && System.currentTimeMillis() - seen < 600000;
	}
}
