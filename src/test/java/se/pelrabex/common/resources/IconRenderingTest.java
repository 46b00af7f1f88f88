/*
 * Runs the icon renderers directly, without a framework, on the test icons. Each test renders a
 * PNG stream, decodes it with ImageIO and compares single ARGB values from getRGB against the
 * colours each rule should give.
 */
package se.pelrabex.common.resources;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The rendering rules, outside Felix, on the test icons "rules.png" and "ui-icon-9.png". Their
 * top row holds a gray, a coloured, a whitish and a half-transparent gray pixel; the rest is clear.
 */
public class IconRenderingTest {

    /**
     * GRAY is the gray pixel's own colour, expected back unchanged with color1=original; WHITISH
     * is expected unchanged in O renders.
     */
    private static final int GRAY = 0xFF646E69;
    private static final int WHITISH = 0xFFE6E6E6;

    @Test
    public void oRecoloursGrayAndColouredGroupsAndKeepsWhitish() throws IOException {
        // With no query the gray group becomes PELRABEX_GRAY_DARK and the coloured group
        // PELRABEX_ORANGE_MEDIUM.
        BufferedImage img = read(OCollectionsIcon.createIcon(24, "rules.png", null).toStream());
        assertEquals(IconURLConnection.PELRABEX_GRAY_DARK.getRGB(), img.getRGB(0, 0));
        assertEquals(IconURLConnection.PELRABEX_ORANGE_MEDIUM.getRGB(), img.getRGB(1, 0));
        assertEquals(WHITISH, img.getRGB(2, 0));
        // Since & binds tighter than |, this is alpha 0x80 joined to the low 24 bits of dark gray:
        // the pixel keeps its half transparency and takes the new colour.
        assertEquals(0x80000000 | IconURLConnection.PELRABEX_GRAY_DARK.getRGB() & 0xFFFFFF, img.getRGB(3, 0));
        assertEquals(0, img.getRGB(5, 5));

        // color1 sets the gray group and color2 the coloured one; hex ff0000 is given full alpha
        // as 0xFFFF0000, and the name darkgreen maps to PELRABEX_GREEN_DARK.
        img = read(OCollectionsIcon.createIcon(24, "rules.png", "color1=ff0000&color2=darkgreen").toStream());
        assertEquals(0xFFFF0000, img.getRGB(0, 0));
        assertEquals(IconURLConnection.PELRABEX_GREEN_DARK.getRGB(), img.getRGB(1, 0));

        // "original" keeps the source gray, and an unknown name leaves the coloured group at its
        // default orange.
        img = read(OCollectionsIcon.createIcon(24, "rules.png", "color1=original&color2=unknown").toStream());
        assertEquals(GRAY, img.getRGB(0, 0));
        assertEquals(IconURLConnection.PELRABEX_ORANGE_MEDIUM.getRGB(), img.getRGB(1, 0));
    }

    @Test
    public void oBadgesBeforeItRotates() throws IOException {
        // Ends in "&" so further parameters can be appended directly.
        String original = "color1=original&color2=original&";
        // Six-digit 00ff00 and eight-digit ff00ff00 both give opaque green at (8,8), so the
        // leading ff of the longer form is alpha.
        BufferedImage img = read(OCollectionsIcon.createIcon(24, "rules.png", original + "badge=rules.png&badgeColor=00ff00").toStream());
        assertEquals(0xFF00FF00, img.getRGB(8, 8));
        img = read(OCollectionsIcon.createIcon(24, "rules.png", original + "badge=rules.png&badgeColor=ff00ff00").toStream());
        assertEquals(0xFF00FF00, img.getRGB(8, 8));

        // A quarter turn clockwise maps (x, y) to (23 - y, x) on a 24-pixel icon: the gray (0,0)
        // goes to (23,0), and the badge pixel at (8,8), black without badgeColor, goes to (15,8),
        // which shows the badge is drawn before the rotation.
        img = read(OCollectionsIcon.createIcon(24, "rules.png", original + "badge=rules.png&rotate=90").toStream());
        assertEquals(GRAY, img.getRGB(23, 0));
        assertEquals(0, img.getRGB(0, 0));
        assertEquals(0xFF000000, img.getRGB(15, 8));

        // On a 16-pixel icon (8,8) holds no badge pixel.
        img = read(OCollectionsIcon.createIcon(16, "rules.png", original + "badge=rules.png").toStream());
        assertEquals(0, img.getRGB(8, 8));
    }

    @Test
    public void iTurnsEveryVisiblePixelBlackAndBadgesInTheGivenColour() throws IOException {
        BufferedImage img = read(ICollectionsIcon.createIcon(24, "rules.png", null).toStream());
        assertEquals(0xFF000000, img.getRGB(0, 0));
        assertEquals(0xFF000000, img.getRGB(1, 0));
        assertEquals(0xFF000000, img.getRGB(2, 0));
        assertEquals(0x80000000, img.getRGB(3, 0));
        assertEquals(0, img.getRGB(5, 5));

        img = read(ICollectionsIcon.createIcon(24, "rules.png", "badge=rules.png&badgeColor=ffffffff").toStream());
        assertEquals(0xFFFFFFFF, img.getRGB(8, 8));
    }

    @Test
    public void at2xNamesFallBackToTheDoubledSize() throws IOException {
        // An @2x name asked at size 12 gives a 24-pixel image; asked at 24 it still gives 24, not
        // 48.
        BufferedImage img = read(OCollectionsIcon.createIcon(12, "rules@2x.png", null).toStream());
        assertEquals(24, img.getWidth());
        assertEquals(IconURLConnection.PELRABEX_GRAY_DARK.getRGB(), img.getRGB(0, 0));

        img = read(ICollectionsIcon.createIcon(12, "rules@2x.png", null).toStream());
        assertEquals(24, img.getWidth());
        assertEquals(0xFF000000, img.getRGB(0, 0));

        img = read(OCollectionsIcon.createIcon(24, "rules@2x.png", null).toStream());
        assertEquals(24, img.getWidth());
        assertEquals(IconURLConnection.PELRABEX_GRAY_DARK.getRGB(), img.getRGB(0, 0));
    }

    @Test
    public void uiIconIsTintedOrange() throws IOException {
        // The handler only lets the URL constructor accept the icon: scheme; IconURLConnection is
        // built directly, so openConnection is never called.
        URL url = new URL(null, "icon:ui/9", new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return null;
            }
        });
        Map<String, Collection<String>> none = new HashMap<String, Collection<String>>();
        BufferedImage img = read(new IconURLConnection(url, none, none, none).getInputStream());
        // Both the gray (0,0) and the whitish (2,0) come out orange, unlike the O rule, which
        // keeps whitish pixels.
        assertEquals(IconURLConnection.PELRABEX_ORANGE_MEDIUM.getRGB(), img.getRGB(0, 0));
        assertEquals(IconURLConnection.PELRABEX_ORANGE_MEDIUM.getRGB(), img.getRGB(2, 0));
        assertEquals(0, img.getRGB(5, 5));
    }

    private static BufferedImage read(InputStream in) throws IOException {
        return ImageIO.read(in);
    }
}
