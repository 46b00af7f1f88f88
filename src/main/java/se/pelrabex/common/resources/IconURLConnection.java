/*
 * Serves icon: URLs as either newline-separated lists of icon URLs or PNG images, picked by the
 * URL path. getInputStream tests the path against predicates in a fixed order, and the first match
 * wins. getContentType uses the same three list predicates to choose between text/plain and
 * image/png. Lists are built from the three tag maps given to the constructor. Single icons are
 * delegated to OCollectionsIcon or ICollectionsIcon, recoloured here for UI ids, or read straight
 * from resources. A "t" size prefix is rewritten to the theme letter in the constructor, so every
 * later check sees the themed path. Missing images become transparent PNGs from createFallback.
 */
package se.pelrabex.common.resources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Handles icon: URLs. These are either newline-separated lists of icon URLs (content type
 * text/plain) or PNG images of single icons.
 */
public class IconURLConnection extends URLConnection {

    private final Map<String, Collection<String>> tagMap;
    private final Map<String, Collection<String>> legacyTagMap;
    private final Map<String, Collection<String>> uiTagMap;

    /**
     * Shared palette: ICollectionsIcon.toColor maps badge colour names to these, and the medium
     * orange also tints UI icons.
     */
    static final Color PELRABEX_NEW_ORANGE = new Color(255, 147, 38);

    static final Color PELRABEX_ORANGE_LIGHT = new Color(250, 187, 0);
    static final Color PELRABEX_ORANGE_MEDIUM = PELRABEX_NEW_ORANGE;
    static final Color PELRABEX_ORANGE_DARK = new Color(233, 107, 16);
    static final Color PELRABEX_GREEN_LIGHT = new Color(201, 211, 76);
    static final Color PELRABEX_GREEN_MEDIUM = new Color(147, 159, 30);
    static final Color PELRABEX_GREEN_DARK = new Color(57, 73, 0);
    static final Color PELRABEX_GRAY_LIGHT = new Color(204, 204, 204);
    static final Color PELRABEX_GRAY_DARK = new Color(80, 80, 80);
    static final Color PELRABEX_YELLOW = new Color(255, 221, 0);

    /**
     * Theme letter, "o" or "i", used to rewrite "t" URLs and to build URLs in themed lists.
     */
    private String theme;

    /**
     * Read once when the class loads, so a later change to the property has no effect.
     */
    private static final String ICON_THEME = System.getProperty("mt.icon.theme");

    public IconURLConnection(URL url, Map<String, Collection<String>> tagMap, Map<String, Collection<String>> legacyTagMap, Map<String, Collection<String>> uiTagMap) throws MalformedURLException {
        super(url);
        this.tagMap = tagMap;
        this.legacyTagMap = legacyTagMap;
        this.uiTagMap = uiTagMap;

        switch (ICON_THEME == null ? "" : ICON_THEME) {
            case "O_COLLECTION":
                theme = "o";
                break;
            case "I_COLLECTION":
                theme = "i";
                break;
            default:
                // use O_COLLECTION by default
                theme = "o";
        }

        // Replacing the inherited url field means getPath and every predicate later see the themed
        // form, e.g. icon:t16/a.png becomes icon:o16/a.png under the default theme.
        if (isThemedIcon()) {
            // for test icon:t16 icon, we shall use currently used ICON theme
            this.url = new URL(url.toExternalForm().replace("icon:t", "icon:" + theme));
        }
    }

    /**
     * All content is produced on demand in getInputStream, so there is nothing to open.
     */
    @Override
    public void connect() {
        // Do nothing
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Order matters because the predicates overlap in form: a bare number such as "16" is a
        // legacy list, "o16" or "i16" is a themed list, "o16/a.png" is an icon, and "ui" alone is
        // a list while "ui/12" is a UI icon.
        String path = url.getPath();

        if (isLegacyList()) {
            return list(Integer.parseInt(path), url.getQuery(), legacyTagMap, (iconSize, entry) -> "icon:" + iconSize + "/" + entry);
        } else if (isUIList()) {
            return list(16, url.getQuery(), uiTagMap, (iconSize, entry) -> "icon:ui/" + entry.replace("ui-icon-", "").replace(".png", ""));
        } else if (isList()) {
            // List URLs use the current theme rather than the letter in the path, so "i16" under
            // theme "o" yields entries like "icon:o16/a.png".
            return list(Integer.parseInt(path.substring(1)), url.getQuery(), tagMap, (iconSize, entry) -> "icon:" + theme + iconSize + "/" + entry);
        } else if (isOIcon()) {
            String[] pathComponents = path.split("/");

            int size = Integer.parseInt(pathComponents[0].substring(1));
            String queries;
            String name;

            // A three-part path carries its query as the middle segment, e.g.
            // "o16/badge=x.png/a.png". A real URL query then overrides that segment and logs a
            // warning.
            if (pathComponents.length == 3) { // size, queries, path
                queries = pathComponents[1];
                name = pathComponents[2];
            } else { // size, path
                name = pathComponents[1];
                queries = "";
            }

            if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        String.format("Query parameters: %s passed on: %s", url.getQuery(), name));
                queries = url.getQuery();
            }

            return OCollectionsIcon.createIcon(size, name, queries).toStream();
        } else if (isIIcon()) {
            String[] pathComponents = path.split("/");

            int size = Integer.parseInt(pathComponents[0].substring(1));
            String queries;
            String name;

            if (pathComponents.length == 3) { // size, queries, path
                queries = pathComponents[1];
                name = pathComponents[2];
            } else { // size, path
                name = pathComponents[1];
                queries = "";
            }

            if (url.getQuery() != null && !url.getQuery().isEmpty()) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        String.format("Query parameters: %s passed on: %s", url.getQuery(), name));
                queries = url.getQuery();
            }

            return ICollectionsIcon.createIcon(size, name, queries).toStream();
        } else if (isUIIcon()) {

            // The id must be an integer; the PNG's opaque pixels are filled with medium orange
            // through SRC_IN, keeping each pixel's alpha.
            String[] pathComponents = path.split("/");
            String id = pathComponents[1];
            URL url = getClass().getResource("/icons/ui/ui-icon-" + id + ".png");
            if (url == null) {
                return new ByteArrayInputStream(createFallback(16));
            }
            Icon source = new ImageIcon(url);
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            source.paintIcon(null, g, 0, 0);
            g.setColor(PELRABEX_ORANGE_MEDIUM);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN));
            g.fillRect(0, 0, 16, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return new ByteArrayInputStream(out.toByteArray());
            
            
        } else if (isIcon()) {
            String[] pathComponents = path.split("/");
            String name = pathComponents[1];
            int size = Integer.parseInt(pathComponents[0]);

            InputStream result = getClass().getResourceAsStream("/icons/" + size + "x" + size + "/" + name);
            if (result == null && name.contains("@2x")) {
                int doubleSize = size * 2;
                name = name.replaceAll("@2x", "");
                path = "/icons/" + doubleSize + "x" + doubleSize + "/" + name;
                result = getClass().getResourceAsStream(path);
                if (result == null) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Missing icon: {0}", path);
                    result = getClass().getResourceAsStream("/icons/" + size + "x" + size + "/" + name);
                }
            }
            
            if (result == null) {
                // Transparent fallback image when asking for an icon which doesn't exist.
                return new ByteArrayInputStream(createFallback(size));
            }

            return result;
        }

        // Reached only when no predicate matched the path.
        throw new IOException("Resource URL is not properly formed. Must be icon:[size]/[name] or icon:[size] but is " + path);
    }

    /**
     * Matches "t<int>" followed by a name, by a query segment and a name, or alone when the URL
     * has a non-empty query.
     */
    private boolean isThemedIcon() {
        String path = url.getPath();
        String[] pathComponents = path.split("/");

        if (pathComponents[0].startsWith("t") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }

            return (pathComponents.length == 2 || pathComponents.length == 3
                    || pathComponents.length == 1 && url.getQuery() != null && !url.getQuery().isEmpty())
                    && correctSize;
        } else {
            return false;
        }
    }

    /**
     * True only when the whole path is an integer, e.g. "16".
     */
    private boolean isLegacyList() {
        try {
            Integer.parseInt(url.getPath());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * True for "o" or "i" followed by an integer, e.g. "o16"; a lone "o" fails because the empty
     * remainder does not parse.
     */
    private boolean isList() {
        try {
            if (!url.getPath().startsWith("o") && !url.getPath().startsWith("i")) {
                return false;
            }
            Integer.parseInt(url.getPath().substring(1));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private boolean isUIList() {
        return url.getPath().equals("ui");
    }

    private boolean isOIcon() {
        String path = url.getPath();
        String[] pathComponents = path.split("/");

        if (pathComponents[0].startsWith("o") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }

            return (pathComponents.length == 2 || pathComponents.length == 3) && correctSize;
        } else {
            return false;
        }
    }

    private boolean isIIcon() {
        String path = url.getPath();
        String[] pathComponents = path.split("/");

        if (pathComponents[0].startsWith("i") && pathComponents[0].length() > 1) {
            boolean correctSize = true;
            try {
                Integer.parseInt(pathComponents[0].substring(1));
            } catch (NumberFormatException ex) {
                correctSize = false;
            }

            return (pathComponents.length == 2 || pathComponents.length == 3) && correctSize;
        } else {
            return false;
        }
    }

    /**
     * Requires exactly "ui/<int>", e.g. "ui/12".
     */
    private boolean isUIIcon() {
        //we should have two variables separated by slash
        String path = url.getPath();
        String[] pathComponents = path.split("/");
        if (pathComponents.length == 2) {
            boolean validID = true;
            try {
                Integer.parseInt(pathComponents[1]);
            } catch (NumberFormatException ex) {
                validID = false;
            }
            return "ui".equals(pathComponents[0]) && validID;
        } else {
            return false;
        }
    }

    /**
     * Requires "<int>/<name>", e.g. "16/a.png"; themed paths fail because "o16" does not parse.
     */
    private boolean isIcon() {
        //we should have two variables separated by slash
        String path = url.getPath();
        String[] pathComponents = path.split("/");
        boolean correctSize = true;
        try {
            Integer.parseInt(pathComponents[0]);
        } catch (NumberFormatException ex) {
            correctSize = false;
        }

        return pathComponents.length == 2 && correctSize;
    }

    @Override
    public String getContentType() {
        if (isLegacyList() || isUIList() || isList()) {
            return "text/plain";
        } else {
            return "image/png";
        }
    }

    /**
     * Starts from every entry stored under the size key, e.g. "16". A non-empty request selects
     * the tag map key formed from the text before the first '?' plus the size, e.g. "tools"
     * becomes "tools16". A tagged entry survives only if its name is among the size entries. That
     * name is cut before '?' if present, otherwise taken after the last '/'. The full tagged entry
     * is kept, not the cut name. An unknown tag empties the list. Entries are joined by newlines
     * with no trailing newline.
     */
    private InputStream list(Integer size, String request, Map<String, Collection<String>> map, BiFunction<Integer, String, String> urlFunction) throws IOException {
        StringBuilder sb = new StringBuilder();

        List<String> paths = new ArrayList<>();
        if (map.containsKey(size.toString())) {
            paths.addAll(map.get(size.toString()));
        }

        if (request != null && !request.isEmpty()) {
            String[] tags = request.split("\\?");
            String tag = tags[0] + size;
            if (map.containsKey(tag)) {
                List<String> tagPaths = map.get(tag).stream().filter(icon -> {
                    if (icon.contains("?")) {
                        icon = icon.substring(0, icon.indexOf("?"));
                    } else if (icon.lastIndexOf("/") != -1) {
                        icon = icon.substring(icon.lastIndexOf("/") + 1);
                    }

                    return paths.contains(icon);
                }).collect(Collectors.toList());
                paths.clear();
                paths.addAll(tagPaths);
            } else {
                paths.clear();
            }
        }

        for (int i = 0; i < paths.size(); ++i) {
            String path = paths.get(i);

            sb.append(urlFunction.apply(size, path));
            if (i != paths.size() - 1) {
                sb.append("\n");
            }
        }

        try {
            return new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    /**
     * Encodes a fully transparent size x size PNG; an encoding IOException is rethrown unchecked,
     * so callers need no handler.
     */
    static byte[] createFallback(int size) {
        try {
            BufferedImage img = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            g.clearRect( 0, 0, size, size );
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
