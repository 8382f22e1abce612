/**
 * WarMenuScreen under its second name; holds the status slot Unit draws.
 */
public class ResourceManager {
    static int statusFrame;
}
