package unnamed;

/**
 * Colour blends used by the bevel box themes.
 */
public class ColorUtil {
    /**
     * Mixes rgb towards the colour of argb by argb's alpha.
     */
    public static int tintColor(int rgb, int argb) {
        int a = (argb >>> 24) & 0xff;
        int r = (((rgb >> 16) & 0xff) * (255 - a) + ((argb >> 16) & 0xff) * a) / 255;
        int g = (((rgb >> 8) & 0xff) * (255 - a) + ((argb >> 8) & 0xff) * a) / 255;
        int b = ((rgb & 0xff) * (255 - a) + (argb & 0xff) * a) / 255;
        return (rgb & 0xff000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Darkens rgb by argb's alpha.
     */
    public static int shadeColor(int rgb, int argb) {
        return tintColor(rgb, argb & 0xff000000);
    }
}
