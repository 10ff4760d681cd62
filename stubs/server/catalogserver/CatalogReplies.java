// Stand-in catalog server: computes each XML reply (configuration, browse, search, purchase, subscriptions), the RSS feed and the JADs from the request and the catalog data, in the element order the app's parsers need.
package catalogserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

final class CatalogReplies
{
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /** Minutes the configuration stays valid. */
    private static final String CONFIG_EXPIRY = "1440";
    /** Minutes the saved news feed address stays valid. */
    private static final String FEED_COOKIE_EXPIRY = "525600";
    private static final int FEED_ITEMS = 5;
    private static final int DEFAULT_PAGE_SIZE = 10;

    /** One way to get an entry: free download, purchase, subscription or part of a subscription. */
    private static final class Option
    {
        final String id;
        final String purchase;
        final String label;
        final String price;
        final boolean free;

        Option(String id, String purchase, String label, String price, boolean free)
        {
            this.id = id;
            this.purchase = purchase;
            this.label = label;
            this.price = price;
            this.free = free;
        }
    }

    private final CatalogServer server;
    private final AtomicInteger sessions = new AtomicInteger();
    private final AtomicInteger transactions = new AtomicInteger();

    CatalogReplies(CatalogServer server)
    {
        this.server = server;
    }

    // ---- configuration -------------------------------------------------------------------

    /** The namespace with its endpoint, and the news feed address as a saved cookie. */
    String configuration(Catalog c, String base)
    {
        XmlOut x = new XmlOut();
        x.start("configurationResponse").attr("version", "1.0").attr("expirationDelta", CONFIG_EXPIRY)
                .attr("xmlns:xsi", XSI);
        x.start("clientConfiguration");
        x.start("details").start("detail").attr("id", "contentSources");
        x.start("detail").attr("id", "namespace").attr("value", c.namespace);
        if (c.provider != null)
        {
            x.start("content").attr("key", "provider").attr("value", c.provider).end();
        }
        x.start("detail").attr("id", "uri").attr("value", base + "/ncd").end();
        x.end().end().end();
        x.start("cookies").start("cookie").attr("key", "rss-feed-uri").attr("type", "save")
                .attr("expirationDelta", FEED_COOKIE_EXPIRY);
        x.element("value", base + "/rss.xml");
        x.end().end();
        x.end();
        return x.toString();
    }

    // ---- the namespace endpoint -----------------------------------------------------------

    /** Answers a preminetRequest; the returned text's second part names the request for the log. */
    String[] endpoint(Catalog c, String base, RequestXml.Node request)
    {
        String namespace = request.attr("namespace");
        if (namespace == null || namespace.length() == 0)
        {
            namespace = c.namespace;
        }
        String session = request.attr("session");
        if (session == null || session.length() == 0)
        {
            session = "s" + sessions.incrementAndGet();
        }
        XmlOut x = new XmlOut();
        x.start("preminetResponse").attr("version", "2.0").attr("namespace", namespace).attr("session", session)
                .attr("xmlns:xsi", XSI);
        String what;
        RequestXml.Node payload;
        if ((payload = request.child("browse")) != null)
        {
            what = browse(x, c, base, payload);
        }
        else if ((payload = request.child("search")) != null)
        {
            what = search(x, c, base, payload);
        }
        else if ((payload = request.child("purchase")) != null)
        {
            what = purchase(x, c, base, payload);
        }
        else if ((payload = request.child("manageSubscriptions")) != null)
        {
            what = subscriptions(x, c, payload);
        }
        else
        {
            error(x, 400, "Unsupported request");
            what = "unsupported " + (request.children.isEmpty() ? "" : request.children.get(request.children.size() - 1).name);
        }
        return new String[] {x.toString(), what};
    }

    /**
     * Without an entity: the top level, each entry alone. With one: the entry, and unless
     * structureDepth is 0 its children (one page when pageStart/pageSize are given).
     */
    private String browse(XmlOut x, Catalog c, String base, RequestXml.Node browse)
    {
        RequestXml.Node filter = browse.child("responseFilter");
        List<RequestXml.Node> asked = browse.children("entity");
        List<Catalog.Entry> parents = new ArrayList<Catalog.Entry>();
        List<List<Catalog.Entry>> kids = new ArrayList<List<Catalog.Entry>>();
        List<Integer> counts = new ArrayList<Integer>();
        if (asked.isEmpty())
        {
            for (Catalog.Entry top : c.root.children)
            {
                parents.add(top);
                kids.add(Collections.<Catalog.Entry>emptyList());
                counts.add(top.isFolder() ? Integer.valueOf(top.children.size()) : null);
            }
            writeEntities(x, c, base, parents, kids, counts);
            return "browse top level";
        }
        int depth = intAttr(filter, "structureDepth", 1);
        int start = intAttr(filter, "pageStart", 0);
        int size = intAttr(filter, "pageSize", -1);
        StringBuilder what = new StringBuilder("browse");
        for (RequestXml.Node n : asked)
        {
            Catalog.Entry e = c.find(n.attr("id"));
            if (e == null)
            {
                error(x, 404, "Not in the catalog: " + n.attr("id"));
                return "browse unknown " + n.attr("id");
            }
            parents.add(e);
            kids.add(e.isFolder() && depth > 0 ? page(e.children, start, size) : Collections.<Catalog.Entry>emptyList());
            counts.add(e.isFolder() ? Integer.valueOf(e.children.size()) : null);
            what.append(' ').append(e.id);
        }
        if (depth > 0 && size >= 0)
        {
            what.append(" page ").append(start).append('+').append(size);
        }
        writeEntities(x, c, base, parents, kids, counts);
        return what.toString();
    }

    /**
     * Per scope: the items at or below it whose name, description and keywords hold every
     * keyword; the scope's count is the number of hits, and with structureDepth 1 one page of
     * hits is listed inside it.
     */
    private String search(XmlOut x, Catalog c, String base, RequestXml.Node search)
    {
        RequestXml.Node filter = search.child("responseFilter");
        int depth = intAttr(filter, "structureDepth", 1);
        int start = intAttr(filter, "pageStart", 0);
        int size = intAttr(filter, "pageSize", DEFAULT_PAGE_SIZE);
        List<String> words = new ArrayList<String>();
        RequestXml.Node keywords = search.find("keywords");
        if (keywords != null)
        {
            for (RequestXml.Node k : keywords.children("keyword"))
            {
                String word = Catalog.nonNull(k.text).trim().toLowerCase();
                if (word.length() > 0)
                {
                    words.add(word);
                }
            }
        }
        List<Catalog.Entry> parents = new ArrayList<Catalog.Entry>();
        List<List<Catalog.Entry>> kids = new ArrayList<List<Catalog.Entry>>();
        List<Integer> counts = new ArrayList<Integer>();
        StringBuilder what = new StringBuilder("search ").append(words);
        for (RequestXml.Node n : search.children("entity"))
        {
            Catalog.Entry scope = c.find(n.attr("id"));
            if (scope == null)
            {
                continue;
            }
            List<Catalog.Entry> hits = new ArrayList<Catalog.Entry>();
            for (Catalog.Entry item : c.items(scope))
            {
                if (matches(item, words))
                {
                    hits.add(item);
                }
            }
            parents.add(scope);
            counts.add(Integer.valueOf(hits.size()));
            kids.add(depth > 0 && scope.isFolder() ? page(hits, start, size) : Collections.<Catalog.Entry>emptyList());
            what.append(' ').append(scope.id).append('=').append(hits.size());
        }
        if (parents.isEmpty())
        {
            error(x, 404, "No such search scope");
            return what.append(" no scope").toString();
        }
        writeEntities(x, c, base, parents, kids, counts);
        return what.toString();
    }

    private static boolean matches(Catalog.Entry item, List<String> words)
    {
        if (words.isEmpty())
        {
            return false;
        }
        String text = item.searchText();
        for (String w : words)
        {
            if (text.indexOf(w) < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The structure first (each parent entity with its listed children nested), then
     * embeddedData: per parent its dataEntity followed by one per listed child.
     */
    private void writeEntities(XmlOut x, Catalog c, String base, List<Catalog.Entry> parents,
            List<List<Catalog.Entry>> kids, List<Integer> counts)
    {
        for (int i = 0; i < parents.size(); i++)
        {
            entityRef(x, c, parents.get(i), counts.get(i));
            for (Catalog.Entry kid : kids.get(i))
            {
                entityRef(x, c, kid, kid.isFolder() ? Integer.valueOf(kid.children.size()) : null);
                x.end();
            }
            x.end();
        }
        x.start("embeddedData").start("entities");
        for (int i = 0; i < parents.size(); i++)
        {
            dataEntity(x, c, base, parents.get(i));
            for (Catalog.Entry kid : kids.get(i))
            {
                dataEntity(x, c, base, kid);
            }
        }
        x.end().end();
    }

    /** Opens an entity element; the caller closes it. */
    private static void entityRef(XmlOut x, Catalog c, Catalog.Entry e, Integer count)
    {
        x.start("entity").attr("xsi:type", e.isFolder() ? "FolderRef" : "ItemRef").attr("id", e.id)
                .attr("count", count == null ? null : count.toString()).attr("timeStamp", c.version);
    }

    private void dataEntity(XmlOut x, Catalog c, String base, Catalog.Entry e)
    {
        x.start("dataEntity").attr("xsi:type", e.isFolder() ? "FolderData" : "ItemData").attr("id", e.id)
                .attr("timeStamp", c.version);
        x.element("name", e.get("name"));
        x.element("description", e.get("description"));
        String icon = e.get("icon");
        if (icon != null)
        {
            x.start("icon").attr("id", icon).attr("uri", base + "/content/" + icon).end();
        }
        if (e.get("screenshot") != null)
        {
            x.start("screenshot").attr("uri", base + "/content/" + e.get("screenshot")).end();
        }
        String preview = e.get("preview");
        if (preview != null)
        {
            String mime = e.get("previewMime") != null ? e.get("previewMime") : Media.mimeOf(preview);
            x.start("preview").attr("uri", base + "/content/" + preview).attr("mime", mime).end();
        }
        Catalog.MediaSpec skin = e.get("skin") == null ? null : c.media.get(e.get("skin"));
        if (skin != null)
        {
            x.start("skin").attr("id", skin.attrs.get("id")).attr("uri", base + "/content/" + e.get("skin"))
                    .attr("timeStamp", Catalog.nonNull(skin.attrs.get("version"))).end();
        }
        if (!e.isFolder())
        {
            itemContent(x, c, e);
        }
        if (e.isPackage())
        {
            boolean separately = false;
            for (Catalog.Entry kid : e.children)
            {
                separately |= kid.isFree() || kid.get("price") != null;
            }
            x.start("subscribableContent").attr("type", "package");
            x.start("childAccesibility").attr("viewable", "true").attr("separatelyPurchasable", String.valueOf(separately))
                    .end();
            x.end();
        }
        List<Option> options = options(e);
        if (!options.isEmpty())
        {
            x.start("purchaseOptions");
            for (Option o : options)
            {
                purchaseOption(x, base, e, o);
            }
            x.end();
        }
        x.end();
    }

    private void itemContent(XmlOut x, Catalog c, Catalog.Entry e)
    {
        String file = e.get("file");
        byte[] content = server.contentBytes(c, e, contentFileOf(e));
        int size = content == null ? 0 : content.length;
        String version = e.get("version");
        String author = e.get("author");
        Manifest manifest = file.endsWith(".jad") ? manifest(content) : null;
        if (manifest != null)
        {
            Attributes main = manifest.getMainAttributes();
            version = version != null ? version : main.getValue("MIDlet-Version");
            author = author != null ? author : main.getValue("MIDlet-Vendor");
        }
        x.start("downloadableContent").attr("size", String.valueOf(size)).attr("mime", mimeOf(e)).attr("id", e.id)
                .attr("version", version).end();
        x.start("details");
        detail(x, "version", version);
        detail(x, "size", ((size + 1023) / 1024) + " KB");
        detail(x, "author", author);
        Catalog.MediaSpec media = c.media.get(file);
        if (media != null && media.kind.equals("image"))
        {
            detail(x, "resolution", Media.resolution(media));
        }
        else if (media != null && media.kind.equals("tune"))
        {
            detail(x, "length", Media.length(media));
        }
        x.end();
    }

    private static void detail(XmlOut x, String identifier, String value)
    {
        if (value != null)
        {
            x.start("detail").attr("identifier", identifier).attr("value", value).end();
        }
    }

    private void purchaseOption(XmlOut x, String base, Catalog.Entry e, Option o)
    {
        x.start("purchaseOption").attr("id", o.id).attr("name", o.label).attr("purchase", o.purchase)
                .attr("free", o.free ? "true" : null);
        x.element("priceText", o.price);
        if (o.purchase.equals("partOfSubscription"))
        {
            x.start("parentSubscription").attr("entityId", e.parent.id).attr("purchaseOptionId", "sub-" + e.parent.id)
                    .end();
        }
        if (o.free)
        {
            downloadDetails(x, base, e, false);
        }
        if (o.purchase.equals("subscription"))
        {
            x.start("subscriptionDetails").start("validity").attr("delta", e.get("validity")).end().end();
        }
        x.end();
    }

    private static void downloadDetails(XmlOut x, String base, Catalog.Entry e, boolean withNotify)
    {
        x.start("downloadDetails").attr("uri", base + "/content/" + e.get("file"));
        if (withNotify)
        {
            x.attr("installNotificationUri", base + "/notify/" + e.id).attr("delayDelta", "0");
        }
        x.attr("launchable", String.valueOf(e.get("file").endsWith(".jad"))).attr("target", "downloadable").end();
    }

    private static List<Option> options(Catalog.Entry e)
    {
        List<Option> list = new ArrayList<Option>();
        if (e.isPackage())
        {
            list.add(new Option("sub-" + e.id, "subscription", "Subscribe", e.get("price"), false));
        }
        else if (!e.isFolder())
        {
            if (e.isFree())
            {
                list.add(new Option("free-" + e.id, "content", "Download", null, true));
            }
            else if (e.get("price") != null)
            {
                list.add(new Option("buy-" + e.id, "content", "Buy", e.get("price"), false));
            }
            if (e.parent.isPackage())
            {
                list.add(new Option("part-" + e.id, "partOfSubscription", "With " + e.parent.get("name"), null, false));
            }
        }
        return list;
    }

    private boolean granted(Catalog.Entry e, Option o)
    {
        return o.free || server.isPaid(e.id) || o.purchase.equals("partOfSubscription") && server.isPaid(e.parent.id);
    }

    // ---- purchase -------------------------------------------------------------------------

    /**
     * entityDetails: the payment information for what may be had, else the unpaid error.
     * confirmation: the processed result with the download, else the unpaid error. cancel: an
     * empty purchase.
     */
    private String purchase(XmlOut x, Catalog c, String base, RequestXml.Node p)
    {
        String transaction = p.attr("transactionId");
        if ("true".equals(p.attr("cancel")))
        {
            x.start("purchase").attr("transactionId", transaction).end();
            return "purchase cancel " + transaction;
        }
        RequestXml.Node details = p.child("entityDetails");
        RequestXml.Node confirmation = p.child("confirmation");
        RequestXml.Node asked = details != null ? details : confirmation != null ? confirmation.find("entity") : null;
        if (asked == null)
        {
            error(x, 400, "Unsupported purchase request");
            return "purchase unsupported";
        }
        String step = details != null ? "purchase " : "purchase confirmation ";
        Catalog.Entry e = c.find(asked.attr("id"));
        Option o = null;
        if (e != null)
        {
            for (Option each : options(e))
            {
                if (each.id.equals(asked.attr("purchaseOptionId")))
                {
                    o = each;
                }
            }
        }
        if (o == null)
        {
            error(x, 404, "Not for sale: " + asked.attr("id"));
            return step + asked.attr("id") + " " + asked.attr("purchaseOptionId") + " unknown";
        }
        if (!granted(e, o))
        {
            unpaid(x);
            return step + e.id + " " + o.id + " unpaid";
        }
        if (details != null)
        {
            String id = "tx" + transactions.incrementAndGet();
            x.start("purchase").attr("transactionId", id).start("information");
            x.start("entity").attr("id", e.id).attr("ticket", "tk-" + id).attr("purchaseOptionId", o.id).end();
            x.element("priceText", o.price);
            x.start("payment").attr("method", "direct").element("name", "Account").end();
            x.end().end();
            return step + e.id + " " + o.id + " " + id;
        }
        x.start("purchase").attr("transactionId", transaction).start("processed").attr("resultCode", "0");
        x.start("entity").attr("ticket", asked.attr("ticket")).end();
        if (!e.isFolder())
        {
            downloadDetails(x, base, e, true);
        }
        x.end().end();
        return step + e.id + " " + o.id + " processed";
    }

    // ---- subscriptions --------------------------------------------------------------------

    /**
     * status: the paid packages asked for (all when none is named) as valid subscriptions;
     * unsubscribe: ends them and answers an empty report; renew: the status of a paid package,
     * else an unpaid error carrying an id.
     */
    private String subscriptions(XmlOut x, Catalog c, RequestXml.Node manage)
    {
        List<RequestXml.Node> asked = manage.children("subscription");
        String operation = asked.isEmpty() ? "status" : Catalog.nonNull(asked.get(0).attr("operation"));
        List<Catalog.Entry> valid = new ArrayList<Catalog.Entry>();
        boolean named = false;
        if (operation.equals("unsubscribe"))
        {
            for (RequestXml.Node s : asked)
            {
                server.unmarkPaid(s.attr("entityId"));
            }
            x.start("subscriptionReport").end();
            return "subscriptions unsubscribe";
        }
        for (RequestXml.Node s : asked)
        {
            named |= s.attr("entityId") != null;
            Catalog.Entry e = c.find(s.attr("entityId"));
            if (e != null && e.isPackage() && server.isPaid(e.id))
            {
                valid.add(e);
            }
            else if (operation.equals("renew"))
            {
                // The subscription handler ends quietly only on an error that has an id, the
                // purchase handler only on one without.
                x.start("error").attr("code", "402").attr("id", "unpaid").start("message")
                        .element("bodyText", "Payment not completed").end().end();
                return "subscriptions renew " + s.attr("entityId") + " unpaid";
            }
        }
        if (!named)
        {
            for (Catalog.Entry e : packages(c.root))
            {
                if (server.isPaid(e.id))
                {
                    valid.add(e);
                }
            }
        }
        x.start("subscriptionReport").start("validSubscriptions");
        for (Catalog.Entry e : valid)
        {
            long minutesLeft = Long.parseLong(e.get("validity"))
                    - (System.currentTimeMillis() - server.paidSince(e.id)) / 60000L;
            x.start("subscription").attr("entityId", e.id).attr("purchaseOptionId", "sub-" + e.id)
                    .attr("timestamp", c.version).attr("type", "package");
            x.start("totalUsageRights").start("validity").attr("delta", e.get("validity")).end().end();
            x.start("remainingUsageRights").start("validity").attr("delta", String.valueOf(Math.max(0L, minutesLeft)))
                    .end().end();
            x.end();
        }
        x.end().start("oldSubscriptions").end().end();
        return "subscriptions " + operation + " " + valid.size() + " valid";
    }

    private static List<Catalog.Entry> packages(Catalog.Entry folder)
    {
        List<Catalog.Entry> found = new ArrayList<Catalog.Entry>();
        for (Catalog.Entry e : folder.children)
        {
            if (e.isPackage())
            {
                found.add(e);
            }
            else if (e.isFolder())
            {
                found.addAll(packages(e));
            }
        }
        return found;
    }

    // ---- errors ---------------------------------------------------------------------------

    /** The unpaid answer to a purchase: an error with a message and no id, which the app ends quietly. */
    private static void unpaid(XmlOut x)
    {
        error(x, 402, "Payment not completed");
    }

    private static void error(XmlOut x, int code, String text)
    {
        x.start("error").attr("code", String.valueOf(code)).start("message").element("bodyText", text).end().end();
    }

    // ---- news feed and descriptors --------------------------------------------------------

    /** RSS 2.0 of the newest items; the channel description carries the feed version. */
    String rss(Catalog c, String base)
    {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        XmlOut x = new XmlOut();
        x.start("rss").attr("version", "2.0").start("channel");
        x.element("title", c.name);
        x.element("link", base + "/rss.xml");
        x.element("description", "feed_" + c.version);
        for (Catalog.Entry e : c.newestItems(FEED_ITEMS))
        {
            x.start("item");
            x.element("title", e.get("name"));
            x.element("description", e.get("description"));
            x.element("guid", c.namespace + "-" + e.id);
            if (e.get("added") != null)
            {
                try
                {
                    Date added = in.parse(e.get("added"));
                    x.element("pubDate", out.format(added));
                }
                catch (ParseException ignored)
                {
                    // an unreadable date is left out
                }
            }
            x.end();
        }
        x.end().end();
        return x.toString();
    }

    /**
     * A JAD made from the MIDlet JAR's manifest and size, with CRLF line ends, an absolute
     * MIDlet-Jar-URL and an install-notify URL back to this server; null without the JAR.
     */
    String jad(Catalog.Entry e, String base, byte[] jar)
    {
        Manifest manifest = manifest(jar);
        if (manifest == null)
        {
            return null;
        }
        Attributes main = manifest.getMainAttributes();
        Map<String, String> lines = new TreeMap<String, String>();
        for (Object key : main.keySet())
        {
            String name = key.toString();
            if (name.startsWith("MIDlet-") || name.startsWith("MicroEdition-"))
            {
                lines.put(name, main.getValue(name));
            }
        }
        String file = e.get("file");
        lines.put("MIDlet-Jar-URL", base + "/content/" + file.substring(0, file.length() - 4) + ".jar");
        lines.put("MIDlet-Jar-Size", String.valueOf(jar.length));
        lines.put("MIDlet-Install-Notify", base + "/notify/" + e.id);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> line : lines.entrySet())
        {
            b.append(line.getKey()).append(": ").append(line.getValue()).append("\r\n");
        }
        return b.toString();
    }

    /** The file the app downloads for an item: the JAR behind a JAD, else the item's file. */
    static String contentFileOf(Catalog.Entry e)
    {
        String file = e.get("file");
        return file.endsWith(".jad") ? file.substring(0, file.length() - 4) + ".jar" : file;
    }

    private static String mimeOf(Catalog.Entry e)
    {
        if (e.get("mime") != null)
        {
            return e.get("mime");
        }
        return e.get("file").endsWith(".jad") ? "application/java-archive" : Media.mimeOf(e.get("file"));
    }

    private static Manifest manifest(byte[] jar)
    {
        if (jar == null)
        {
            return null;
        }
        try
        {
            JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
            try
            {
                return in.getManifest();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    private static List<Catalog.Entry> page(List<Catalog.Entry> all, int start, int size)
    {
        if (size < 0)
        {
            return all;
        }
        int from = Math.max(0, Math.min(start, all.size()));
        int to = Math.min(all.size(), from + size);
        return all.subList(from, to);
    }

    private static int intAttr(RequestXml.Node n, String key, int fallback)
    {
        if (n == null || n.attr(key) == null)
        {
            return fallback;
        }
        try
        {
            return Integer.parseInt(n.attr(key).trim());
        }
        catch (NumberFormatException ex)
        {
            return fallback;
        }
    }
}
