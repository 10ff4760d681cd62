// Stand-in catalog server: a small local HTTP server (JDK com.sun.net.httpserver) standing in for the catalog, store and content servers the app talks to; every reply is computed from the request and the catalog data file.
package catalogserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Endpoints, all on http://127.0.0.1:PORT:
 * POST /config (configuration), POST /ncd (browse, search, purchase, manageSubscriptions),
 * GET /content/NAME (item files with Range/206, JADs, the MIDlet JAR, icons, previews, skins),
 * POST /notify/ITEM (install status), GET /rss.xml (news feed).
 * Paid purchases are answered unpaid unless {@link #markPaid(String)} was called for the entry.
 */
public final class CatalogServer
{
    public static final int DEFAULT_PORT = 8123;
    public static final String DEFAULT_DATA_FILE = "stubs/server/catalog.xml";
    public static final String DEFAULT_MIDLET_JAR = "target/catalog-tiny.jar";

    private final int port;
    private final File dataFile;
    private final File midletJar;
    private final CatalogReplies replies = new CatalogReplies(this);
    private final Map<String, Long> paid = new ConcurrentHashMap<String, Long>();
    private final List<String> notifications = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private Catalog catalog;
    private long catalogStamp;
    private HttpServer http;
    private ExecutorService workers;
    private volatile int boundPort;
    /** The skin (a name in the data file's media) each configuration reply asks the app to take; null: none. */
    volatile String skinOffered;
    /** {MIDlet-Version, address} of the client update each configuration reply offers; null: none. */
    volatile String[] clientOffered;

    /** Port 0 takes a free port; see {@link #getPort()}. */
    public CatalogServer(int port, File dataFile)
    {
        this(port, dataFile, new File(System.getProperty("catalog.midlet", DEFAULT_MIDLET_JAR)));
    }

    public CatalogServer(int port, File dataFile, File midletJar)
    {
        this.port = port;
        this.dataFile = dataFile;
        this.midletJar = midletJar;
    }

    /** Reads the data file (failing on an invalid one) and starts listening on 127.0.0.1. */
    public synchronized void start() throws IOException
    {
        if (http != null)
        {
            return;
        }
        catalog();
        if (!midletJar.isFile())
        {
            System.err.println("catalog server: no MIDlet JAR at " + midletJar + "; its JAD and JAR answer 404");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new Handler());
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        http.start();
        boundPort = http.getAddress().getPort();
    }

    public synchronized void stop()
    {
        if (http != null)
        {
            http.stop(0);
            workers.shutdownNow();
            http = null;
            workers = null;
        }
    }

    /** The port listened on; valid after {@link #start()}. */
    public int getPort()
    {
        return boundPort;
    }

    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Lets the purchase, subscription and download of an item or package succeed. A package's
     * renewal or upgrade takes a call made after its subscription last used a payment.
     */
    public void markPaid(String entityId)
    {
        paid.put(entityId, Long.valueOf(System.currentTimeMillis()));
    }

    /** Has each configuration reply ask the app to take this skin of the data file's media (null: none). */
    public void offerSkin(String skinName)
    {
        skinOffered = skinName;
    }

    /** Has each configuration reply offer the client in this MIDlet-Version at this address (null: none). */
    public void offerClient(String version, String uri)
    {
        clientOffered = version == null ? null : new String[] {version, uri};
    }

    /** Install notifications received so far, each "ITEM STATUS", e.g. "tiny 900". */
    public List<String> getNotifications()
    {
        synchronized (notifications)
        {
            return new ArrayList<String>(notifications);
        }
    }

    boolean isPaid(String entityId)
    {
        return entityId != null && paid.containsKey(entityId);
    }

    long paidSince(String entityId)
    {
        Long since = paid.get(entityId);
        return since == null ? 0L : since.longValue();
    }

    /** The catalog, read again whenever the data file has changed. */
    synchronized Catalog catalog() throws IOException
    {
        long stamp = dataFile.lastModified();
        if (catalog == null || stamp != catalogStamp)
        {
            if (!dataFile.isFile())
            {
                throw new IOException("catalog data file not found: " + dataFile.getAbsolutePath());
            }
            try
            {
                catalog = Catalog.load(dataFile);
            }
            catch (Exception e)
            {
                throw new IOException(dataFile + ": " + e.getMessage(), e);
            }
            catalogStamp = stamp;
            media.clear();
        }
        return catalog;
    }

    /**
     * The bytes behind a content file name: a JAD made for its item, the MIDlet JAR, or a made
     * medium; null when there is none.
     */
    byte[] contentBytes(Catalog c, Catalog.Entry owner, String name)
    {
        try
        {
            if (owner != null && name.endsWith(".jar") && owner.get("file").endsWith(".jad"))
            {
                return midletJar.isFile() ? Files.readAllBytes(midletJar.toPath()) : null;
            }
            if (owner != null && name.endsWith(".jad"))
            {
                byte[] jar = contentBytes(c, owner, CatalogReplies.contentFileOf(owner));
                String jad = jar == null ? null : replies.jad(owner, getBaseUrl(), jar);
                return jad == null ? null : jad.getBytes("UTF-8");
            }
            return media(c, name);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(name + ": " + e.getMessage(), e);
        }
    }

    private byte[] media(Catalog c, String name) throws IOException
    {
        Catalog.MediaSpec spec = c.media.get(name);
        if (spec == null)
        {
            return null;
        }
        synchronized (this)
        {
            byte[] bytes = media.get(name);
            if (bytes == null)
            {
                bytes = Media.make(spec, getBaseUrl());
                media.put(name, bytes);
            }
            return bytes;
        }
    }

    private boolean downloadAllowed(Catalog.Entry owner)
    {
        return owner.isFree() || isPaid(owner.id) || owner.parent != null && owner.parent.isPackage() && isPaid(owner.parent.id);
    }

    private final class Handler implements HttpHandler
    {
        public void handle(HttpExchange ex) throws IOException
        {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String note = "";
            int status;
            try
            {
                byte[] body = readAll(ex.getRequestBody());
                if (path.equals("/config"))
                {
                    status = reply(ex, 200, "text/xml; charset=utf-8", replies.configuration(catalog(), getBaseUrl()));
                }
                else if (path.equals("/ncd") && method.equals("POST"))
                {
                    RequestXml.Node request = RequestXml.parse(new String(body, "UTF-8"));
                    if (request == null || !request.name.equals("preminetRequest"))
                    {
                        note = "not a preminetRequest";
                        status = reply(ex, 400, "text/plain; charset=utf-8", "expected a preminetRequest\n");
                    }
                    else
                    {
                        String[] answer = replies.endpoint(catalog(), getBaseUrl(), request);
                        note = answer[1];
                        status = reply(ex, 200, "text/xml; charset=utf-8", answer[0]);
                    }
                }
                else if (path.equals("/rss.xml"))
                {
                    status = reply(ex, 200, "text/xml; charset=utf-8", replies.rss(catalog(), getBaseUrl()));
                }
                else if (path.startsWith("/content/") && method.equals("GET"))
                {
                    status = content(ex, path.substring("/content/".length()));
                }
                else if (path.startsWith("/notify/") && method.equals("POST"))
                {
                    String entry = path.substring("/notify/".length()) + " " + new String(body, "UTF-8").trim();
                    notifications.add(entry);
                    note = entry;
                    ex.sendResponseHeaders(200, -1);
                    status = 200;
                }
                else
                {
                    status = reply(ex, 404, "text/plain; charset=utf-8", "not found\n");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                note = e.toString();
                status = 500;
                try
                {
                    reply(ex, 500, "text/plain; charset=utf-8", e + "\n");
                }
                catch (IOException ignored)
                {
                    // headers were already sent
                }
            }
            finally
            {
                ex.close();
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            System.out.println(method + " " + path + (range != null ? " [" + range + "]" : "") + " -> " + status
                    + (note.length() > 0 ? " (" + note + ")" : ""));
        }

        /**
         * 402 for the file of an item not paid for; 206 with Content-Range for any Range,
         * including "bytes *&#47;TOTAL" with no body for a range starting at or after the end;
         * 200 for a plain GET.
         */
        private int content(HttpExchange ex, String name) throws IOException
        {
            Catalog c = catalog();
            Catalog.Entry owner = c.ownerOfFile(name);
            if (owner != null && !downloadAllowed(owner))
            {
                return reply(ex, 402, "text/plain; charset=utf-8", "payment required\n");
            }
            byte[] data = contentBytes(c, owner, name);
            if (data == null)
            {
                return reply(ex, 404, "text/plain; charset=utf-8", "not found\n");
            }
            ex.getResponseHeaders().set("Content-Type", Media.mimeOf(name));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            long[] range = parseRange(ex.getRequestHeaders().getFirst("Range"));
            if (range == null)
            {
                return send(ex, 200, data, 0, data.length);
            }
            if (range[0] >= data.length)
            {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(206, -1);
                return 206;
            }
            int from = (int) range[0];
            int to = (int) Math.min(range[1], data.length - 1L);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            return send(ex, 206, data, from, to + 1 - from);
        }
    }

    /** {first, last} of "bytes=a-b" or "bytes=a-" (last then unbounded); null for none. */
    private static long[] parseRange(String header)
    {
        if (header == null || !header.trim().startsWith("bytes="))
        {
            return null;
        }
        String spec = header.trim().substring(6);
        int dash = spec.indexOf('-');
        if (dash < 0)
        {
            return null;
        }
        try
        {
            long first = Long.parseLong(spec.substring(0, dash).trim());
            String b = spec.substring(dash + 1).trim();
            long last = b.length() == 0 ? Long.MAX_VALUE : Long.parseLong(b);
            return last < first ? null : new long[] {first, last};
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static int reply(HttpExchange ex, int status, String type, String text) throws IOException
    {
        byte[] data = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        return send(ex, status, data, 0, data.length);
    }

    private static int send(HttpExchange ex, int status, byte[] data, int offset, int length) throws IOException
    {
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0)
        {
            OutputStream out = ex.getResponseBody();
            out.write(data, offset, length);
            out.close();
        }
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * java -cp target/catalog-server.jar catalogserver.CatalogServer [port]
     * Port: the argument, else system property catalog.port, else 8123. Data file: system
     * property catalog.data, else stubs/server/catalog.xml. MIDlet JAR: system property
     * catalog.midlet, else target/catalog-tiny.jar. Paths are relative to the working directory.
     * Updates offered in each configuration reply: system property catalog.offer-skin (a skin of the
     * data file's media) and catalog.offer-client ("VERSION URI"); none without them.
     */
    public static void main(String[] args) throws IOException
    {
        System.setProperty("java.awt.headless", "true");
        int port = DEFAULT_PORT;
        if (args.length > 0)
        {
            port = Integer.parseInt(args[0]);
        }
        else if (System.getProperty("catalog.port") != null)
        {
            port = Integer.parseInt(System.getProperty("catalog.port"));
        }
        File data = new File(System.getProperty("catalog.data", DEFAULT_DATA_FILE));
        CatalogServer server = new CatalogServer(port, data);
        server.offerSkin(System.getProperty("catalog.offer-skin"));
        String client = System.getProperty("catalog.offer-client");
        if (client != null)
        {
            String[] parts = client.trim().split("\\s+");
            server.offerClient(parts[0], parts[1]);
        }
        server.start();
        System.out.println("catalog server on " + server.getBaseUrl() + " (configuration " + server.getBaseUrl()
                + "/config), data " + data.getAbsolutePath());
    }
}
