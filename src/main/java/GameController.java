public class GameController {
	public GameController(GameScreen screen) {
	}
}
