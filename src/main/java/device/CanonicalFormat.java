/*
 * Stateless formatter applied to a map entry; for example an entry jti to abc becomes the line
 * jti=abc.
 */
package device;

import java.util.Map;

/**
 * Formats one signed lease field as a line of its canonical form.
 */
public final class CanonicalFormat implements s4.l_2 {
    /**
     * Turns a map entry into key=value; a null value prints as null.
     */
    public static final CanonicalFormat keyValue = new CanonicalFormat();

    @Override
    public final Object e(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return entry.getKey() + "=" + entry.getValue();
    }
}
