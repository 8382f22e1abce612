/**
 * ServerProtocol's tag decoder under its second name.
 */
public class TagCodec extends ServerProtocol {
    private TagCodec() {
        super(null);
    }

    public static short decodeTag(String name) {
        return tagCode(name);
    }
}
