/**
 * ScreenRenderer's static bar and tile painters under their second name.
 */
public class PanelPainter extends ScreenRenderer {
    private PanelPainter() {
        super(null);
    }
}
