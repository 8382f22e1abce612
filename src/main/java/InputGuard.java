/**
 * Guards on ChoiceItem input. The code does not show what they test; for this program as built
 * they answer false, so scrolling and selection are never blocked.
 */
public class InputGuard {

	public static boolean isScrollBlocked() {
		return false;
	}

	public static boolean isSelectionBlocked() {
		return false;
	}
}
