import java.util.Date;

/**
 * Plain data record with a URL, user name, timestamps and counters.
 */
public class ServerEntry {

    public String url;

    public byte type;

    public int priority;

    public int count;

    /**
     * Raw long timestamps, unlike createdAt, which holds a Date.
     */
    public long lastSeen;

    public Date createdAt;

    public long sentAt;

    public String username;

    public String secret;

}
