package b5;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the shrunk Kotlin runtime's charsets.
 */
public final class a_2 {
    public static final Charset a = StandardCharsets.UTF_8;
}
