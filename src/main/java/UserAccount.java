import java.util.Vector;

/**
 * In-memory snapshot of a player account: name, credentials, counters and
 * related state.
 */
public class UserAccount
{
    int id;
    String name;
    String password;

    String title;
    String motto;

    int score;
    short rank;
    int gold;
    int food;
    int wood;
    int stone;
    int iron;
    int population;
    int wins;
    int losses;
    byte race;

    int troops;
    int ships;
    int towers;
    Vector messages;
    Vector friends;
    int rankPoints;
    boolean online;
    boolean banned;
    String avatarUrl;
    boolean muted;
    boolean vip;

    short level;
    byte accountStatus;
    boolean active;
    MoveAdvisor alliance;

    /**
     * @return {@code true} if {@link #alliance} is set.
     */
    public boolean hasAlliance()
    {
    	return alliance != null;
    }

    public String toString()
    {
      // May return null when no name is set.
      return name;
    }

    /**
     * Equality keyed on the integer user id.
     */
    public boolean equals(final Object ref)
    {
      // Only the id is compared; name and all other fields are ignored. Any argument that is not a
      // UserAccount (including null) is unequal.
      if(!(ref instanceof UserAccount))
        return false;
      final UserAccount o = (UserAccount)ref;

      if(o.id == this.id)
        return true;
      return false;
    } // end of equals

    public int hashCode()
    {
      return id;
    }

    public boolean isMilitary() { return hasAlliance(); }
} // end of class definition 'UserAccount'.
