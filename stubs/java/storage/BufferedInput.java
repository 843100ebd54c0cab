package storage;

import java.io.InputStream;

/** Framework layer: a buffered input stream (Codename One's io.BufferedInputStream, which it is). */
public class BufferedInput extends com.codename1.io.BufferedInputStream {
    public BufferedInput(InputStream in, int size) {
        super(in, size);
    }
}
