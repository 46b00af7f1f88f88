/*
 * Starts one Felix framework for the whole class, registers the type-icon: handler, installs the
 * bundle from target/classes and opens icon: and data: URLs through java.net.URL as a client
 * would. The helpers read a URL as UTF-8 text, decode it as an image, or return the message of the
 * IOException it throws. Every test shares the framework and bundle, so a test that stops the
 * bundle must start it again before it ends.
 */
package se.pelrabex.common.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.felix.framework.Felix;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

import typeicon.TypeIconURLStreamHandlerService;

/**
 * The jobs, through the bundle as Felix starts it from target/classes, with the theme set to "i".
 */
public class ResourceBundleTest {

    private static Felix felix;
    private static Bundle bundle;

    @BeforeClass
    public static void startBundle() throws Exception {
        // Set before the framework starts; the themed tests expect o and t URLs to be answered
        // with i16 URLs.
        System.setProperty("mt.icon.theme", "I_COLLECTION");
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
        // Wipes cached state on the first init, so a bundle left by an earlier run is not reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felix = new Felix(config);
        felix.init();
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"type-icon"});
        // Registered before start; symbol icons are handed to this protocol, whose handler answers
        // a blank 16x16 PNG.
        felix.getBundleContext().registerService(URLStreamHandlerService.class.getName(), new TypeIconURLStreamHandlerService(), properties);
        felix.start();
        // The reference:file: form makes Felix use the directory in place, so the freshly compiled
        // classes are what runs.
        bundle = felix.getBundleContext().installBundle("reference:file:" + new File("target/classes").getAbsolutePath());
        bundle.start();
    }

    @AfterClass
    public static void stopFramework() throws Exception {
        felix.stop();
        // Waits at most 10 seconds.
        felix.waitForStop(10000);
    }

    @Test
    public void listsLegacyIconsNarrowedByTag() throws IOException {
        // No query lists every legacy icon, ?misc keeps the placeholder, and ?zoom matches
        // nothing, giving an empty string.
        assertEquals("icon:16/placeholder.png", text("icon:16"));
        assertEquals("icon:16/placeholder.png", text("icon:16?misc"));
        assertEquals("", text("icon:16?zoom"));
    }

    @Test
    public void listsThemedIconsInTheCurrentTheme() throws IOException {
        // With the theme at "i", both the o16 list and the t16 list answer in icon:i16 form.
        assertEquals("icon:i16/placeholder.png", text("icon:o16"));
        assertEquals("icon:i16/placeholder.png", text("icon:t16?basic_application_icons"));
        assertEquals("", text("icon:t16?zoom"));
    }

    @Test
    public void uiListNamesIconsThatOpen() throws IOException {
        // Lists are newline-separated; every entry must open as a 16-pixel image.
        String[] urls = text("icon:ui").split("\n");
        assertArrayEquals(new String[]{"icon:ui/1"}, urls);
        for (String url : urls) {
            assertEquals(16, image(url).getWidth());
        }
    }

    @Test
    public void everyListIsText() throws IOException {
        for (String list : new String[]{"icon:16", "icon:ui", "icon:o16", "icon:i16", "icon:t16?misc"}) {
            // The URL is the message, so a failure names the list that was not text/plain.
            assertEquals(list, "text/plain", new URL(list).openConnection().getContentType());
        }
        assertEquals("image/png", new URL("icon:16/placeholder.png").openConnection().getContentType());
    }

    @Test
    public void rendersOIcon() throws IOException {
        // Colours, badge and a 90-degree rotation leave the square 24 pixels; an @2x name at o24
        // gives 48.
        assertEquals(24, image("icon:o24/placeholder.png?color1=black&color2=ff0000&badge=placeholder.png&badgeColor=yellow&rotate=90").getWidth());
        assertEquals(48, image("icon:o24/placeholder@2x.png").getWidth());
    }

    @Test
    public void rendersIIcon() throws IOException {
        assertEquals(32, image("icon:i32/placeholder.png?badge=placeholder.png&rotate=45").getWidth());
    }

    @Test
    public void themedIconFollowsTheTheme() throws IOException {
        URLConnection connection = new URL("icon:t16/placeholder.png").openConnection();
        // The connection reports the themed URL before any data is read.
        assertEquals("icon:i16/placeholder.png", connection.getURL().toString());
        assertEquals(16, ImageIO.read(connection.getInputStream()).getWidth());
    }

    @Test
    public void tintsUIIcon() throws IOException {
        assertEquals(16, image("icon:ui/1").getWidth());
        assertEquals(0, image("icon:ui/2").getRGB(0, 0));
    }

    @Test
    public void servesLegacyIconBlankWhenMissing() throws IOException {
        assertEquals(16, image("icon:16/placeholder.png").getWidth());
        // A missing name gives a blank, fully transparent image at the requested size instead of
        // an error.
        BufferedImage missing = image("icon:24/missing.png");
        assertEquals(24, missing.getWidth());
        assertEquals(0, missing.getRGB(0, 0));
        // @2x at size 24 gives 48, but at size 16 gives 16.
        assertEquals(48, image("icon:24/placeholder@2x.png").getWidth());
        assertEquals(16, image("icon:16/placeholder@2x.png").getWidth());
    }

    @Test
    public void malformedIconURLThrows() {
        // The message ends with the part after "icon:".
        assertEquals("Resource URL is not properly formed. Must be icon:[size]/[name] or icon:[size] but is foo", failure("icon:foo"));
    }

    @Test
    public void handsSymbolIconsToTypeIcon() throws IOException {
        URLConnection connection = new URL("icon:symbol/x").openConnection();
        // The symbol URL is rewritten to type-icon:, and the registered handler serves the
        // 16-pixel image.
        assertEquals("type-icon:symbol/x", connection.getURL().toString());
        assertEquals(16, ImageIO.read(connection.getInputStream()).getWidth());
    }

    @Test
    public void decodesDataURLs() throws IOException {
        assertEquals("Hello", text("data:text/plain;base64,SGVsbG8="));
        assertEquals("text/plain", new URL("data:text/plain;base64,SGVsbG8=").openConnection().getContentType());
        // %20 becomes a space, "+" stays, and "?d#e" is kept as data instead of being split off as
        // query and ref.
        assertEquals("a b+c?d#e", text("data:,a%20b+c?d#e"));
        // With no media type the default text/plain;charset=US-ASCII is reported.
        assertEquals("text/plain;charset=US-ASCII", new URL("data:,a").openConnection().getContentType());
    }

    @Test
    public void malformedDataURLThrows() {
        assertEquals("Data URL is not properly formed. Must be data:[<mediatype>][;base64],<data> but is data:text/plain", failure("data:text/plain"));
    }

    @Test
    public void stoppingWithdrawsTheHandler() throws Exception {
        // Stopping the bundle withdraws its icon: handler, so opening fails with "Unknown
        // protocol"; finally restarts it for the tests that follow, and the last check shows the
        // handler is back.
        bundle.stop();
        try {
            assertEquals("Unknown protocol: icon", failure("icon:16"));
        } finally {
            bundle.start();
        }
        assertEquals("icon:16/placeholder.png", text("icon:16"));
    }

    private static String text(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, then decodes the whole body as UTF-8.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }

    /** The message of the IOException that opening the URL throws. */
    private static String failure(String url) {
        try {
            new URL(url).openStream();
        } catch (IOException expected) {
            return expected.getMessage();
        }
        // fail throws, so the return below is never reached.
        fail(url + " opened");
        return null;
    }

    private static BufferedImage image(String url) throws IOException {
        return ImageIO.read(new URL(url).openStream());
    }
}
