public class BitmapFont {
}
