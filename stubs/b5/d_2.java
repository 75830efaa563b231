package b5;

import java.util.regex.Pattern;

/**
 * Stand-in for the shrunk Kotlin runtime's regular expression.
 */
public final class d_2 {
    private final Pattern pattern;

    public d_2(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /**
     * True when the whole input matches.
     */
    public boolean a(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
