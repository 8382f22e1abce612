/**
 * The game's static tables under their second name: every member is MapData's.
 */
public class GameData extends MapData {
}
