/*
 * Acts as both the bundle activator and the URL stream handler for the "icon" and "data"
 * protocols. start first indexes icon names into three maps from bundle entries and .tag files,
 * then registers this object as a URLStreamHandlerService, and stop unregisters it. openConnection
 * sends data URLs to DataURLConnection, symbol, model and edge paths to the type-icon protocol,
 * and every other icon URL to IconURLConnection, which receives the three maps by reference. The
 * maps are filled only in start, before registration.
 */
package se.pelrabex.common.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * The <code>ResourceProtocolActivator</code> class registers the protocol handler
 * <code>data://</code> and the protocol handler <code>icon://</code>.
 *
 */
public class ResourceProtocolActivator extends AbstractURLStreamHandlerService implements BundleActivator {

    /**
     * Null until start registers the service; stop checks it so a second stop does nothing.
     */
    private ServiceRegistration registration;
    /**
     * Keys are a size string such as "16" for every legacy name of that size, and tag plus size
     * such as "misc16" for the tagged names found in that size folder.
     */
    private final Map<String,Collection<String>> legacyTagMap = new HashMap<String, Collection<String>>();
    /**
     * Keys are a size string for every name in /icons/o/<size>x<size>, and tag plus each of 16,
     * 24, 32 and 48 for names read from /icons/o/<tag>.tag.
     */
    private final Map<String,Collection<String>> tagMap = new HashMap<String, Collection<String>>();
    /**
     * Filled under the single key "16".
     */
    private final Map<String,Collection<String>> uiTagMap = new HashMap<String, Collection<String>>();

    /**
     * All maps are filled before registration, so URLs opened through the handler find them
     * complete; an IOException from indexing propagates and start fails without registering.
     */
    @Override
    public void start(BundleContext bc) throws Exception {
        initLegacyTags(16, bc);
        initLegacyTags(24, bc);
        initLegacyTags(48, bc);
        initUITags(bc);
        initTags(16, bc);
        initTags(24, bc);
        initTags(32, bc);
        initTags(48, bc);        
        try {
            Hashtable properties = new Hashtable();
            properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"icon", "data"});
            registration = bc.registerService(URLStreamHandlerService.class.getName(), this, properties);
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Resource bundle failed to register url stream handler");
            throw e;
        }
    }

    @Override
    public void stop(BundleContext bc) throws Exception {
        Logger.getLogger(this.getClass().getName()).log(Level.INFO, "stopping resource bundle");
        try {
            if (registration != null) {
                registration.unregister();
                registration = null;
            }
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Resource bundle failed to UNregister url stream handler");
            throw e;
        }
    }

    /**
     * The protocol comparison is case-sensitive, and any protocol other than "data" is handled as
     * an icon; for example path "symbol/abc" is reopened as "type-icon:symbol/abc".
     */
    public URLConnection openConnection(URL url) throws IOException {
        if (url.getProtocol().equals("data")) {
            return new DataURLConnection(url);
        } else {
            String path = url.getPath();

            if (path.startsWith("symbol/")
                    || path.startsWith("model/")
                    || path.startsWith("edge/")) {
                // Symbol, model and edge icons are served by the `type-icon` protocol.
                return new URL("type-icon:" + url.getPath()).openConnection();
            } else {
                return new IconURLConnection(url, this.tagMap, this.legacyTagMap, this.uiTagMap);
            }
        }
    }

    private void initLegacyTags(Integer size, BundleContext bc) throws IOException {
        Bundle bundle = bc.getBundle();
        String root = "/icons/" + size + "x" + size;
        String sizeTag = size.toString();

        Enumeration<String> paths = bundle.getEntryPaths(root);
        //to get every icon
        Collection<String> all = new TreeSet<String>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            // Keeps only the last path segment, so "icons/16x16/save.png" becomes "save.png"; the
            // TreeSet sorts the names and drops duplicates.
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                // Tag files sit in the same folder as the icons and are kept out of the name list.
                if (!path.contains(".tag")) {
                    all.add(path);
                }
            }
        }

        // All legacy icons of this size
        this.legacyTagMap.put(sizeTag, new TreeSet<String>(all));

        List<String> tags = Arrays.asList(
                "misc",
                "old-symbol",
                "new-symbol",
                "document",
                "country",
                "breakdowns",
                "bookmarks",
                "start-page",
                "information",
                "layers",
                "mail",
                "panels",
                "print",
                "zoom"
        );

        for (String tag : tags) {
            // Tag files are read from the size folder and checked for existence there, so each
            // size gets only the tagged names it really contains.
            Collection<String> names = findTags(bundle, root, tag, true);
            this.legacyTagMap.put(tag + size, names);
        }
    }

    /**
     * No tag files are read here; every entry under /icons/ui goes into the one list.
     */
    private void initUITags(BundleContext bc) throws IOException {
        Bundle bundle = bc.getBundle();
        String root = "/icons/ui";

        Enumeration<String> paths = bundle.getEntryPaths(root);
        //to get every icon
        Collection<String> all = new TreeSet<String>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                all.add(path);
            }
        }

        //we don't have tag file now give all of them
        this.uiTagMap.put("16", all);
    }

    private void initTags(Integer size, BundleContext bc) throws IOException {
        Bundle bundle = bc.getBundle();
        String root = "/icons/o/" + size + "x" + size;
        String sizeTag = size.toString();

        Enumeration<String> paths = bundle.getEntryPaths(root);
        //to get every icon
        Collection<String> all = new TreeSet<String>();
        while (paths.hasMoreElements()) {
            String path = paths.nextElement();
            if (path.lastIndexOf("/") != -1) {
                path = path.substring(path.lastIndexOf("/") + 1, path.length());
                // Unlike initLegacyTags, entries containing ".tag" are not filtered out here.
                all.add(path);
            }
        }
        this.tagMap.put(sizeTag, all);

        root = "/icons/o";
        Collection<String> tags = Arrays.asList(
                "basic_application_icons",
                "computer_communication_and_media",
                "finance_business_and_trade",
                "science_and_technology",
                "society_and_culture",
                "breakdowns",
                "information",
                "layers",
                "mail",
                "panels",
                "start-page",
                "print",
                "document",
                "zoom"
        );

        // Tag files come from the shared /icons/o root without an existence check, so one
        // collection is stored under all four size keys and may list names missing in some sizes.
        // Each of the four initTags calls rewrites these same keys with the same content.
        for (String tag : tags) {
            Collection<String> names = findTags(bundle, root, tag, false);
            this.tagMap.put(tag + "16", names);
            this.tagMap.put(tag + "24", names);
            this.tagMap.put(tag + "32", names);
            this.tagMap.put(tag + "48", names);
        }
    }

    /**
     * A missing tag file gives an empty set. Lines whose trimmed form starts with "#" are
     * comments, and other lines are kept untrimmed. When checkExistence is set, a line is kept
     * only if root/line is an entry of the bundle. A read error is logged and gives an empty set,
     * and the reader is closed in every case.
     */
    private Collection<String> findTags(Bundle bundle, String root, String tag, boolean checkExistence) {

        BufferedReader br = null;
        try {
            URL tagURL = bundle.getResource(root + "/" + tag + ".tag");
            if (tagURL == null) {
                return new HashSet<String>();
            }

            br = new BufferedReader(new InputStreamReader(tagURL.openStream()));
            Set<String> taggedEntries = new TreeSet<String>();
            String line;
            while ((line = br.readLine()) != null) {
                //if it isn't a comment
                if (!line.trim().startsWith("#")) {
                    //and if it really exists
                    if (checkExistence) {
                        if (bundle.getEntry(root + "/" + line) != null) {
                            taggedEntries.add(line);
                        }
                    } else {
                        taggedEntries.add(line);
                    }
                }
            }
            return taggedEntries;
        } catch (IOException ex) {
            Logger.getLogger(ResourceProtocolActivator.class.getName()).log(Level.SEVERE, null, ex);
            return new TreeSet<String>();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Logger.getLogger(ResourceProtocolActivator.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
