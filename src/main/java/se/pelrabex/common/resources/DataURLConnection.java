package se.pelrabex.common.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Handles data: URLs as RFC 2397 has them, "data:[<mediatype>][;base64],<data>". The data is
 * base64-decoded when the header ends in ";base64", otherwise its %XX escapes are decoded.
 */
public class DataURLConnection extends URLConnection {

    public DataURLConnection(URL url) {
        super(url);
    }

    @Override
    public void connect() {
        // Do nothing
    }

    @Override
    public InputStream getInputStream() throws IOException {
        String spec = getSpec();
        // Only the first comma separates the header from the data, so "data:,a,b" gives the data
        // "a,b".
        int comma = spec.indexOf(',');
        if (comma == -1) {
            throw new IOException("Data URL is not properly formed. Must be data:[<mediatype>][;base64],<data> but is " + url);
        }

        String data = spec.substring(comma + 1);
        if (spec.substring(0, comma).endsWith(";base64")) {
            // A character outside the base64 alphabet, even whitespace, makes the decoder throw
            // IllegalArgumentException rather than IOException.
            return new ByteArrayInputStream(Base64.getDecoder().decode(data));
        }
        // URLDecoder turns "+" into a space, which a data: URL does not mean, so it is escaped
        // first. ISO-8859-1 maps every %XX escape to the byte it names.
        String decoded = URLDecoder.decode(data.replace("+", "%2B"), "ISO-8859-1");
        return new ByteArrayInputStream(decoded.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public String getContentType() {
        String spec = getSpec();
        int comma = spec.indexOf(',');
        // Without a comma, the whole spec is taken as the media type instead of throwing.
        String mediaType = comma == -1 ? spec : spec.substring(0, comma);
        if (mediaType.endsWith(";base64")) {
            mediaType = mediaType.substring(0, mediaType.length() - ";base64".length());
        }
        // RFC 2397 default. "data:;base64,..." also ends here once ";base64" is stripped.
        return mediaType.isEmpty() ? "text/plain;charset=US-ASCII" : mediaType;
    }

    /**
     * Everything after "data:". java.net.URL splits a "?" or "#" in the data off as query or
     * ref, so the whole URL is read rather than its path.
     */
    private String getSpec() {
        // E.g. "data:" is 4 letters plus the colon, so the spec starts at index 5.
        return url.toExternalForm().substring(url.getProtocol().length() + 1);
    }
}
