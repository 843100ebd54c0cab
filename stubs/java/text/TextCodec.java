package text;

/**
 * Stand-in: the build's value codec, used by com.iw.mobile.IwCareAppStub.decodeValue for values set at build
 * time (build key, builder). It decodes nothing here: DEVELOPERS.md says why no decoder is written. Values pass
 * through as they are.
 */
public final class TextCodec {
    private TextCodec() {
    }

    public static String decode(String value) {
        return value;
    }
}
