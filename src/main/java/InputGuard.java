public class InputGuard {
}
