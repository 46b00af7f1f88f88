/*
 * Builds a PNG for one icon from the classpath folder /icons/i/<size>x<size>/. createIcon settles
 * the folder size, with a doubled-size fallback for "@2x" names, and the constructor parses a
 * URL-style query into a map. toStream reads badge, badgeColor and rotate from that map. It loads
 * the image and turns every visible pixel black while keeping its alpha, then optionally stamps a
 * tinted badge in the lower-right corner and rotates about the centre. If PNG encoding throws, it
 * returns the transparent image from IconURLConnection.createFallback instead.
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
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ICollectionsIcon {

    /**
     * Edge length in pixels of the output canvas; it also picks the resource folder and the badge
     * size.
     */
    private final Integer size;
    private final String name;
    /**
     * Query pairs from the constructor; a later duplicate key overwrites an earlier one.
     */
    private final Map<String, String> query;

    public static ICollectionsIcon createIcon(Integer size, String name, String urlQuery) {
        String path = "/icons/i/" + size + "x" + size + "/" + name;
        URL url = ICollectionsIcon.class.getResource(path);
        if (url == null && name.contains("@2x")) {
            int doubleSize = size * 2;
            name = name.replaceAll("@2x", "");
            path = "/icons/i/" + doubleSize + "x" + doubleSize + "/" + name;
            url = ICollectionsIcon.class.getResource(path);
            if (url != null) {
                return new ICollectionsIcon(doubleSize, name, urlQuery);
            } else {
                Logger.getLogger(ICollectionsIcon.class.getName()).log(Level.INFO, "Missing icon: {0}", path);
            }
        }
        return new ICollectionsIcon(size, name, urlQuery);
    }

    public InputStream toStream() {
        // A missing or empty badge skips badging; an unparsable rotate value becomes null and
        // skips rotation.
        String badge = query.get("badge");
        Color badgeColor = toColor(query.get("badgeColor"));
        Integer rotateDegrees = toInteger(query.get("rotate"));

        String path = "/icons/i/" + size + "x" + size + "/" + name;

        try {
            BufferedImage img = createImage(path);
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
     * Only segments with exactly one '=' and a non-empty key and value are kept, so
     * "badge=x.png&a=b=c&rotate=" yields just {badge=x.png}.
     */
    protected ICollectionsIcon(Integer size, String name, String urlQuery) {
        this.size = size;
        this.name = name;
        query = new HashMap<>();
        if (urlQuery != null) {
            for (String s : urlQuery.split("&")) {
                if (!s.isEmpty()) {
                    String[] pair = s.split("=");
                    if (pair.length == 2 && !pair[0].isEmpty() && !pair[1].isEmpty()) {
                        query.put(pair[0], pair[1]);
                    }
                }
            }
        }
    }

    private InputStream createFallbackStream() {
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
     * Hex text is tried first and the colour names only when hex parsing fails. Color(int) takes
     * the low 24 bits as opaque RGB, so "ff9326" gives (255,147,38). An unknown name returns null,
     * which addBadge treats as black.
     */
    private Color toColor(String colorValue) {
        if (colorValue == null) {
            return null;
        }

        Color color = null;
        try {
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

    /**
     * Formats RGB only, ignoring alpha, e.g. (255,147,38) gives "#ff9326".
     */
    private static String getColorHEX(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * A missing resource gives a fully transparent size x size image rather than an error. The
     * icon is painted at the origin onto a fixed size square, so a larger source is clipped to
     * that square.
     */
    private BufferedImage createImage(String path) throws IOException {
        BufferedImage original = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);

        URL url = getClass().getResource(path);
        if (url == null) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not find icon: {0}", path);
            return original;
        }

        Icon icon = new ImageIcon(getClass().getResource(path));
        Graphics2D g = original.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        // Each pixel with alpha above zero is repainted black with its alpha kept, so antialiased
        // edges stay soft; fully transparent pixels are copied unchanged.
        BufferedImage result = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < original.getWidth(); ++x) {
            for (int y = 0; y < original.getHeight(); ++y) {
                Color c = new Color(original.getRGB(x, y), true);
                result.setRGB(x, y, replaceColor(c, Color.BLACK).getRGB());
            }
        }

        return result;
    }

    private Color replaceColor(Color source, Color color) {
        if (isColor(source) && color != null) {
            return new Color(color.getRed(), color.getGreen(), color.getBlue(), source.getAlpha());
        } else {
            return source;
        }
    }

    private boolean isColor(Color color) {
        return color.getAlpha() > 0;
    }

    /**
     * Rotates around the centre by translating there, rotating, and translating back. The canvas
     * keeps its size, so angles that are not multiples of 90 clip the corners.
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
     * Only sizes 24 and 32 (16px badge) and 48 (24px badge) get a badge; any other size, or a
     * missing badge resource, returns the image unchanged.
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

        String path = "/icons/i/" + badgeSize + "x" + badgeSize + "/" + badgeName;
        URL url = getClass().getResource(path);
        if (url == null) {
            // icon not found
            return image;
        } else {
            Icon icon = new ImageIcon(getClass().getResource(path));
            BufferedImage badge = iconToImage(icon);
            Graphics2D g = badge.createGraphics();

            // SRC_IN keeps the badge's alpha but replaces its colour with the fill, tinting the
            // badge shape.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f));
            g.setColor(badgeColor == null ? Color.BLACK : badgeColor);
            g.fillRect(0, 0, badgeSize, badgeSize);
            g.dispose();

            g = image.createGraphics();
            // The badge sits flush with the lower-right corner, e.g. size 32 and badge 16 give
            // offset 16. It is drawn into the passed image itself.
            int offset = size - badgeSize;
            g.drawImage(badge, offset, offset, null);
            g.dispose();
        }

        return image;
    }

    /**
     * The whole PNG is encoded into memory before the stream is returned.
     */
    private InputStream imageToStream(BufferedImage img) throws IOException {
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
}
