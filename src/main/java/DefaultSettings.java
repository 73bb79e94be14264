/**
 * Mutable static defaults for width, left and top offsets, and an enabled flag.
 */
final class DefaultSettings {
    public static int defaultWidth = 400;
    public static int leftOffset = -6;
    public static int topOffset = -7;
    public static boolean enabled = true;
}
