/*
 * Builds a PNG icon from a bundled image at /icons/o/<size>x<size>/<name>, recolored, badged and
 * rotated as the URL query asks. createIcon picks the size, falling back to double size for "@2x"
 * names, and the constructor parses the query into a map. toStream then runs createImage, addBadge
 * and rotate in that order and encodes the result with imageToStream. Recoloring sorts each pixel
 * by class: near-gray visible pixels take color1, other visible non-whitish pixels take color2,
 * and the source alpha is kept. If encoding throws IOException, a fallback image of the icon size
 * is returned instead.
 */
package se.pelrabex.common.resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class OCollectionsIcon {

    private final Integer size;
    private final String name;
    private final Map<String, String> query;

    public static OCollectionsIcon createIcon(Integer size, String name, String urlQuery) {
        String path = "/icons/o/" + size + "x" + size + "/" + name;
        URL url = OCollectionsIcon.class.getResource(path);
        if (url == null && name.contains("@2x")) {
            // Retry with size doubled if icon in request icon size doesn't exist,
            // but we have "@2x" in name and higher resolution than requested size.
            int doubleSize = size * 2;
            name = name.replaceAll("@2x", "");
            path = "/icons/o/" + doubleSize + "x" + doubleSize + "/" + name;
            url = OCollectionsIcon.class.getResource(path);

            if (url != null) {
                return new OCollectionsIcon(doubleSize, name, urlQuery);
            } else {
                Logger.getLogger(OCollectionsIcon.class.getName()).log(Level.INFO, "Missing icon: {0}", path);
            }
        }

        return new OCollectionsIcon(size, name, urlQuery);
    }

    /**
     * The value "original" leaves a color null so createImage keeps those pixels; a missing or
     * unparseable value falls back to the IconURLConnection default instead.
     */
    public ByteArrayInputStream toStream() {
        Color color1 = null, color2 = null;

        if (!"original".equals(query.get("color1"))) {
            color1 = toColor(query.get("color1"));
            if (color1 == null) {
                color1 = IconURLConnection.PELRABEX_GRAY_DARK;
            }
        }

        if (!"original".equals(query.get("color2"))) {
            color2 = toColor(query.get("color2"));
            if (color2 == null) {
                color2 = IconURLConnection.PELRABEX_ORANGE_MEDIUM;
            }
        }

        String badge = query.get("badge");
        Color badgeColor = toColor(query.get("badgeColor"));
        // A rotate value that is not an integer is ignored, so no rotation happens.
        Integer rotateDegrees = toInteger(query.get("rotate"));

        String path = "/icons/o/" + size + "x" + size + "/" + name;

        try {
            BufferedImage img = createImage(path, color1, color2);
            if (badge != null && !badge.isEmpty()) {
                img = addBadge(img, badge, badgeColor);
            }
            if (rotateDegrees != null) {
                img = rotate(img, rotateDegrees);
            }
            return imageToStream(img);
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
            return createFallbackStream();
        }
    }

    /**
     * Example: "color1=ff0000&badge=x.png" gives two entries, while "a=b=c", "=v" and "k=" are all
     * skipped; a key that repeats keeps its last value.
     */
    protected OCollectionsIcon(Integer size, String name, String urlQuery) {
        this.size = size;
        this.name = name;
        this.query = new HashMap<String, String>();

        if (urlQuery != null) {
            for (String s : urlQuery.split("&")) {
                if (s.isEmpty()) {
                    continue;
                }

                String[] pair = s.split("=");
                if (pair.length != 2 || pair[0].isEmpty() || pair[1].isEmpty()) {
                    continue;
                }

                query.put(pair[0], pair[1]);
            }
        }
    }

    private ByteArrayInputStream createFallbackStream() {
        return new ByteArrayInputStream(IconURLConnection.createFallback(size));
    }

    private Integer toInteger(String integerValue) {
        if (integerValue == null) {
            return null;
        }

        try {
            return Integer.parseInt(integerValue);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Hex is tried first, so any value made only of hex digits becomes a color, and new Color(int)
     * drops the top byte, making "80ff0000" opaque red. Values that are neither hex nor one of the
     * listed names, including hex too long for 32 bits, return null.
     */
    private Color toColor(String colorValue) {
        if (colorValue == null) {
            return null;
        }

        Color color = null;

        try {
            // Try to construct Color RGB (hex value)
            // Try to parse color name (gray, black etc.)
            color = new Color(Integer.parseUnsignedInt(colorValue, 16));
        } catch (NumberFormatException ex) {
            switch (colorValue) {
                case "lightorange":
                    color = IconURLConnection.PELRABEX_ORANGE_LIGHT;
                    break;
                case "mediumorange":
                    color = IconURLConnection.PELRABEX_ORANGE_MEDIUM;
                    break;
                case "darkorange":
                    color = IconURLConnection.PELRABEX_ORANGE_DARK;
                    break;
                case "lightgreen":
                    color = IconURLConnection.PELRABEX_GREEN_LIGHT;
                    break;
                case "mediumgreen":
                    color = IconURLConnection.PELRABEX_GREEN_MEDIUM;
                    break;
                case "darkgreen":
                    color = IconURLConnection.PELRABEX_GREEN_DARK;
                    break;
                case "lightgray":
                    color = IconURLConnection.PELRABEX_GRAY_LIGHT;
                    break;
                case "darkgray":
                    color = IconURLConnection.PELRABEX_GRAY_DARK;
                    break;
                case "yellow":
                    color = IconURLConnection.PELRABEX_YELLOW;
                    break;
                case "white":
                    color = Color.WHITE;
                    break;
                case "black":
                    color = Color.BLACK;
                    break;
            }
        }

        return color;
    }

    private static String getKey(String path, Color color1, Color color2) {
        return String.format("%s-%s-%s", path, getColorHEX(color1), getColorHEX(color2));
    }

    private static String getColorHEX(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * The canvas is always size by size; the icon is painted at the origin, so a larger image is
     * clipped and a smaller one leaves a transparent margin. A missing resource gives a fully
     * transparent image rather than an exception.
     */
    private BufferedImage createImage(String path, Color color1, Color color2) throws IOException {
        BufferedImage original = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        URL url = this.getClass().getResource(path);
        if (url == null) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not find icon: {0}", path);
            return original;
        }
        Icon icon = new ImageIcon(this.getClass().getResource(path));
        Graphics2D g = original.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        // Return original image if no color was specified
        if (color1 == null && color2 == null) {
            return original;
        } else {
            BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < original.getWidth(); x++) {
                for (int y = 0; y < original.getHeight(); y++) {
                    // The true flag keeps the pixel's alpha, which replaceColor relies on to skip
                    // invisible pixels and carry transparency over.
                    Color c = new Color(original.getRGB(x, y), true);
                    result.setRGB(x, y, replaceColor(c, color1, color2).getRGB());
                }
            }
            return result;
        }
    }

    /**
     * Rotation is about the center, for example (12,12) on a 24 pixel icon, and the output keeps
     * the input size, so angles that are not multiples of 90 clip the corners.
     */
    private BufferedImage rotate(BufferedImage image, int degrees) {
        BufferedImage rotated = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2 = rotated.createGraphics();

        g2.translate(image.getWidth() / 2, image.getHeight() / 2);
        g2.rotate(Math.toRadians(degrees));
        g2.translate(-image.getWidth() / 2, -image.getHeight() / 2);

        g2.drawImage(image, 0, 0, null);
        g2.dispose();

        return rotated;
    }

    /**
     * Only sizes 24 and 32 (badge 16) and 48 (badge 24) get a badge; any other size, or a missing
     * badge resource, returns the image unchanged.
     */
    private BufferedImage addBadge(BufferedImage image, String badgeName, Color badgeColor) {
        int badgeSize;

        switch (size) {
            case 24:
            case 32:
                badgeSize = 16;
                break;
            case 48:
                badgeSize = 24;
                break;
            default:
                return image;
        }

        String path = "/icons/o/" + badgeSize + "x" + badgeSize + "/" + badgeName;
        URL url = this.getClass().getResource(path);

        if (url != null) {
            Icon icon = new ImageIcon(this.getClass().getResource(path));
            BufferedImage badge = iconToImage(icon);

            Graphics2D g = badge.createGraphics();
            // SRC_IN keeps the badge's alpha but replaces its pixels with the fill color, so the
            // badge becomes a silhouette tinted black or with badgeColor.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1f));
            g.setColor((badgeColor == null) ? Color.BLACK : badgeColor);
            g.fillRect(0, 0, badgeSize, badgeSize);
            g.dispose();

            g = image.createGraphics();
            // Example: size 32 with a 16 pixel badge draws it at (16,16), the bottom-right
            // quarter, directly into the passed image.
            int offset = size - badgeSize;

            g.drawImage(badge, offset, offset, null);
            g.dispose();
        }

        return image;
    }

    private ByteArrayInputStream imageToStream(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private BufferedImage iconToImage(Icon icon) {
        BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    /**
     * The checks are exclusive: a pixel in the color1 class while color1 is null stays as it is
     * and is never given color2.
     */
    private Color replaceColor(Color source, Color color1, Color color2) {
        if (isColor1(source)) {
            if (color1 != null) {
                return new Color(color1.getRed(), color1.getGreen(), color1.getBlue(), source.getAlpha());
            }
        } else if (isColor2(source)) {
            if (color2 != null) {
                return new Color(color2.getRed(), color2.getGreen(), color2.getBlue(), source.getAlpha());
            }
        }
        return source;
    }

    /**
     * Example: (120,125,130) at full alpha has a spread of 10, below 20, and is not whitish, so it
     * is color1; (255,128,0) has a spread of 255 and so goes to color2; (250,250,250) is whitish
     * and belongs to neither.
     */
    private boolean isColor1(Color color) {
        if (color.getAlpha() <= 0) {
            return false;
        } else {
            int min = Math.min(color.getRed(), Math.min(color.getGreen(), color.getBlue()));
            int max = Math.max(color.getRed(), Math.max(color.getGreen(), color.getBlue()));
            return max - min < 20 && !isWhitish(color);
        }
    }

    private boolean isColor2(Color color) {
        return !isColor1(color) && !isWhitish(color) && color.getAlpha() > 0;
    }

    /**
     * All three channels must be above 200, so near-white pixels are never recolored.
     */
    private boolean isWhitish(Color color) {
        return color.getRed() > 200 && color.getGreen() > 200 && color.getBlue() > 200;
    }
}
