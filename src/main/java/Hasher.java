public class Hasher {
}
