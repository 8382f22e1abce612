public class ResourceReader2 {
}
