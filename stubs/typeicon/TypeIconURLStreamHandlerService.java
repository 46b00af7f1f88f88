// Stand-in for the larger program's type-icon bundle, which serves the type-icon: protocol and is
// not in this repository. Every type-icon: URL answers a blank (fully transparent) 16x16 PNG.
package typeicon;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class TypeIconURLStreamHandlerService extends AbstractURLStreamHandlerService {

    @Override
    public URLConnection openConnection(URL url) {
        return new URLConnection(url) {
            @Override
            public void connect() {
            }

            @Override
            public String getContentType() {
                return "image/png";
            }

            @Override
            public InputStream getInputStream() throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
                return new ByteArrayInputStream(out.toByteArray());
            }
        };
    }
}
