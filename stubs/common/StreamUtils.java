package common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for the host's stream helpers. */
public class StreamUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
