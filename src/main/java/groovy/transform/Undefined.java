/*
 * Tests whether a string equals a fixed marker; null gives false.
 */
package groovy.transform;

public final class Undefined {
    public static boolean isUndefined(String value) {
        return "<DummyUndefinedMarkerString-DoNotUse>".equals(value);
    }
}
