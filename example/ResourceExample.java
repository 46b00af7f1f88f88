/*
 * Starts an embedded Felix framework, registers a handler service for the type-icon: protocol,
 * installs and starts the resources jar, then opens each command-line argument as a URL. For every
 * argument it prints the URL, the URL the connection ended on if that differs, and the content
 * type, then either saves an image body to a numbered PNG and prints its size or prints a text
 * body indented. A failure on one argument is printed and the loop moves on; the bundle and
 * framework are stopped at the end.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

import typeicon.TypeIconURLStreamHandlerService;

/**
 * Does what a calling bundle does: starts Felix, installs and starts the built bundle, then opens
 * each URL given on the command line. A list or text is printed, an image is written to a PNG file.
 */
public class ResourceExample {

    public static void main(String[] args) throws Exception {
        Map<String, String> config = new Hashtable<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-example");
        // Wipes the storage directory on the first init, so a bundle cached by an earlier run is
        // not reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.init();
        BundleContext context = felix.getBundleContext();
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        // The handler is registered between init and start, so it is in place before the bundle
        // starts.
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"type-icon"});
        context.registerService(URLStreamHandlerService.class.getName(), new TypeIconURLStreamHandlerService(), properties);
        felix.start();
        Bundle bundle = context.installBundle(new File("target/se.pelrabex.common.resources.jar").toURI().toString());
        bundle.start();

        File out = new File("target/example");
        out.mkdirs();
        for (int i = 0; i < args.length; i++) {
            System.out.println(args[i]);
            try {
                // The scheme must be one the JVM or the running framework can resolve; an unknown
                // one throws here and is reported by the catch below.
                URLConnection connection = new URL(args[i]).openConnection();
                byte[] content = readAll(connection.getInputStream());
                // A connection may end on another URL, for example icon:t16/placeholder.png
                // reported as icon:i16/placeholder.png when the theme is "i".
                if (!connection.getURL().toString().equals(args[i])) {
                    System.out.println("  -> " + connection.getURL());
                }
                System.out.println("  " + connection.getContentType());
                if (connection.getContentType().startsWith("image/")) {
                    // Named by argument index, so the third argument goes to target/example/2.png.
                    File file = new File(out, i + ".png");
                    Files.write(file.toPath(), content);
                    BufferedImage image = ImageIO.read(file);
                    System.out.println("  " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")");
                } else {
                    // Each newline gets two spaces after it, so every line of a list lines up
                    // under the URL.
                    System.out.println("  " + new String(content, "UTF-8").replace("\n", "\n  "));
                }
            } catch (Exception ex) {
                System.out.println("  " + ex);
            }
        }

        bundle.stop();
        felix.stop();
        // Zero means wait with no time limit.
        felix.waitForStop(0);
    }

    /**
     * Reads 4096-byte chunks until read returns -1; an empty stream gives a zero-length array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
