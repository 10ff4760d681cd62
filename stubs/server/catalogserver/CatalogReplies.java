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
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Subscriptions, renewal offers and registrations live only in these maps, so each new instance
 * starts with none.
 */
final class CatalogReplies
{
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /** Minutes the configuration stays valid. */
    private static final String CONFIG_EXPIRY = "1440";
    /** Minutes the saved news feed address stays valid. */
    private static final String FEED_COOKIE_EXPIRY = "525600";
    private static final int FEED_ITEMS = 5;
    /**
     * Search's page size when none is asked; browse lists all children instead.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;
    /** Minutes a renewal offered in a status report stays open. */
    private static final String RENEWAL_OFFER_MINUTES = "60";
    private static final String[] CARD_TYPES = {"Visa", "MasterCard"};

    /** One way to get an entry: free download, purchase, subscription or part of a subscription. */
    private static final class Option
    {
        /**
         * The kind's prefix plus the entity id, as "sub-", "upgrade-", "free-", "buy-" or "part-";
         * purchase requests name an option by this id.
         */
        final String id;
        /**
         * One of content, subscription, upgrade or partOfSubscription.
         */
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

    /** What the server knows of one subscribed package. */
    private static final class Subscription
    {
        /** When the current period began (subscribed or renewed). */
        long start;
        /** When a payment was last used (subscribe, renew, upgrade); a later one pays the next. */
        long charged;
        /** Downloads taken in this period. */
        int used;
        /** Minutes added by upgrades. */
        long extraMinutes;
        /** Auto-renewal stopped. */
        boolean cancelled;
    }

    private final CatalogServer server;
    /**
     * New sessions are s1, s2 and so on; transactions below are tx1, tx2 alike.
     */
    private final AtomicInteger sessions = new AtomicInteger();
    private final AtomicInteger transactions = new AtomicInteger();
    private final Map<String, Subscription> subscribed = new ConcurrentHashMap<String, Subscription>();
    /** Transaction id of each renewal offered in a status report, to its package id. */
    private final Map<String, String> renewals = new ConcurrentHashMap<String, String>();
    /** Recorded answers to the registration form, by the token the client keeps in its cookie. */
    private final Map<String, String> registrations = new ConcurrentHashMap<String, String>();
    /** Sessions of clients with a recorded registration, and sessions already asked for one. */
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Set<String> askedToRegister = ConcurrentHashMap.newKeySet();

    CatalogReplies(CatalogServer server)
    {
        this.server = server;
    }

    // ---- configuration -------------------------------------------------------------------

    /**
     * The catalog's message first (accepted or declined before the rest is used), the namespace
     * with its endpoint, the news feed address as a saved cookie, and the skin and client updates
     * the server offers (CatalogServer.offerSkin, offerClient).
     */
    String configuration(Catalog c, String base)
    {
        XmlOut x = new XmlOut();
        x.start("configurationResponse").attr("version", "1.0").attr("expirationDelta", CONFIG_EXPIRY)
                .attr("xmlns:xsi", XSI);
        if (c.message != null)
        {
            x.start("message").attr("semantics", "disclaimer");
            x.element("title", c.name);
            x.element("bodyText", c.message);
            x.end();
        }
        x.start("clientConfiguration");
        // The uri detail goes inside the namespace detail: the three ends after it close
        // namespace, contentSources and details.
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
        // Closes clientConfiguration.
        x.end();
        // skinOffered names a media entry; a name not in the catalog offers no skin.
        Catalog.MediaSpec skin = server.skinOffered == null ? null : c.media.get(server.skinOffered);
        if (skin != null)
        {
            x.start("actionRequest").attr("type", "update").attr("target", "skin");
            x.start("updateDetails").attr("id", skin.attrs.get("id")).attr("version", Catalog.nonNull(skin.attrs.get("version")))
                    .attr("uri", base + "/content/" + server.skinOffered).end();
            x.end();
        }
        String[] client = server.clientOffered;
        if (client != null)
        {
            x.start("actionRequest").attr("type", "update").attr("target", "client");
            // The client's version and address are sent as given, not under base.
            x.start("updateDetails").attr("id", "client").attr("version", client[0]).attr("uri", client[1]).end();
            x.end();
        }
        return x.toString();
    }

    // ---- the namespace endpoint -----------------------------------------------------------

    /** Answers a preminetRequest; the returned text's second part names the request for the log. */
    String[] endpoint(Catalog c, String base, RequestXml.Node request)
    {
        String namespace = request.attr("namespace");
        // An empty namespace counts as none and falls back to the catalog's.
        if (namespace == null || namespace.length() == 0)
        {
            namespace = c.namespace;
        }
        String session = request.attr("session");
        // Each request without a session starts a new one; a registration cookie known to this
        // instance marks it registered, so the form is not asked again.
        if (session == null || session.length() == 0)
        {
            session = "s" + sessions.incrementAndGet();
            String kept = cookie(request, "registration");
            if (kept != null && registrations.containsKey(kept))
            {
                registered.add(session);
            }
        }
        // Run before the payload, so a browse sent with the answer already counts the session as
        // registered.
        String token = register(request, session);
        XmlOut x = new XmlOut();
        x.start("preminetResponse").attr("version", "2.0").attr("namespace", namespace).attr("session", session)
                .attr("xmlns:xsi", XSI);
        if (token != null)
        {
            x.start("information").start("cookies").start("cookie").attr("key", "registration").attr("type", "saveAndSend")
                    .attr("expirationDelta", FEED_COOKIE_EXPIRY);
            x.element("value", token);
            x.end().end().end();
        }
        String what;
        RequestXml.Node payload;
        // A request holding several payloads is answered for the first of browse, search, purchase
        // and manageSubscriptions only.
        if ((payload = request.child("browse")) != null)
        {
            // askedToRegister.add is true only the first time, so the form is offered at most once
            // per session and only with a browse.
            boolean ask = c.registration != null && !registered.contains(session) && askedToRegister.add(session);
            what = browse(x, c, base, payload, ask ? c.registration : null);
        }
        else if ((payload = request.child("search")) != null)
        {
            what = search(x, c, base, payload);
        }
        else if ((payload = request.child("purchase")) != null)
        {
            what = purchase(x, c, base, payload, request);
        }
        else if ((payload = request.child("manageSubscriptions")) != null)
        {
            what = subscriptions(x, c, payload);
        }
        else
        {
            error(x, 400, "Unsupported request");
            // The log names the last child of the request, or nothing when it has none.
            what = "unsupported " + (request.children.isEmpty() ? "" : request.children.get(request.children.size() - 1).name);
        }
        return new String[] {x.toString(), what};
    }

    /**
     * Without an entity: the top level, each entry alone. With one: the entry, and unless
     * structureDepth is 0 its children (one page when pageStart/pageSize are given). With
     * registration, the registration form of those fields goes with the entities.
     */
    private String browse(XmlOut x, Catalog c, String base, RequestXml.Node browse, String registration)
    {
        RequestXml.Node filter = browse.child("responseFilter");
        List<RequestXml.Node> asked = browse.children("entity");
        List<Catalog.Entry> parents = new ArrayList<Catalog.Entry>();
        List<List<Catalog.Entry>> kids = new ArrayList<List<Catalog.Entry>>();
        List<Integer> counts = new ArrayList<Integer>();
        if (asked.isEmpty())
        {
            // The top level lists each entry without its children, but a folder still gets its
            // child count.
            for (Catalog.Entry top : c.root.children)
            {
                parents.add(top);
                kids.add(Collections.<Catalog.Entry>emptyList());
                counts.add(top.isFolder() ? Integer.valueOf(top.children.size()) : null);
            }
            writeEntities(x, c, base, parents, kids, counts, registration);
            return "browse top level";
        }
        int depth = intAttr(filter, "structureDepth", 1);
        int start = intAttr(filter, "pageStart", 0);
        // -1 means every child; page returns the whole list for a negative size.
        int size = intAttr(filter, "pageSize", -1);
        StringBuilder what = new StringBuilder("browse");
        for (RequestXml.Node n : asked)
        {
            Catalog.Entry e = c.find(n.attr("id"));
            // Nothing is written before this point, so one unknown id makes the whole reply an
            // error.
            if (e == null)
            {
                error(x, 404, "Not in the catalog: " + n.attr("id"));
                return "browse unknown " + n.attr("id");
            }
            parents.add(e);
            kids.add(e.isFolder() && depth > 0 ? page(e.children, start, size) : Collections.<Catalog.Entry>emptyList());
            // The count is all children, not just the listed page.
            counts.add(e.isFolder() ? Integer.valueOf(e.children.size()) : null);
            what.append(' ').append(e.id);
        }
        if (depth > 0 && size >= 0)
        {
            what.append(" page ").append(start).append('+').append(size);
        }
        writeEntities(x, c, base, parents, kids, counts, registration);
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
                // Keywords are lower-cased and matched as substrings of searchText; blank ones are
                // dropped.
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
                // Unknown scopes are skipped; the error comes only when none is known.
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
            // An item scope counts itself when it matches but lists nothing.
            kids.add(depth > 0 && scope.isFolder() ? page(hits, start, size) : Collections.<Catalog.Entry>emptyList());
            what.append(' ').append(scope.id).append('=').append(hits.size());
        }
        if (parents.isEmpty())
        {
            error(x, 404, "No such search scope");
            return what.append(" no scope").toString();
        }
        writeEntities(x, c, base, parents, kids, counts, null);
        return what.toString();
    }

    private static boolean matches(Catalog.Entry item, List<String> words)
    {
        // No keywords match nothing rather than everything.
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
     * embeddedData: per parent its dataEntity followed by one per listed child, then the
     * registration form when its fields are given.
     */
    private void writeEntities(XmlOut x, Catalog c, String base, List<Catalog.Entry> parents,
            List<List<Catalog.Entry>> kids, List<Integer> counts, String registration)
    {
        for (int i = 0; i < parents.size(); i++)
        {
            // The parent's entity stays open until its listed children are written inside it.
            entityRef(x, c, parents.get(i), counts.get(i));
            for (Catalog.Entry kid : kids.get(i))
            {
                entityRef(x, c, kid, kid.isFolder() ? Integer.valueOf(kid.children.size()) : null);
                x.end();
            }
            x.end();
        }
        // embeddedData holds the entities first and the registration form after them.
        x.start("embeddedData").start("entities");
        for (int i = 0; i < parents.size(); i++)
        {
            dataEntity(x, c, base, parents.get(i));
            for (Catalog.Entry kid : kids.get(i))
            {
                dataEntity(x, c, base, kid);
            }
        }
        // Closes entities; the last end below closes embeddedData.
        x.end();
        if (registration != null)
        {
            registrationQuery(x, registration);
        }
        x.end();
    }

    /** Opens an entity element; the caller closes it. */
    private static void entityRef(XmlOut x, Catalog c, Catalog.Entry e, Integer count)
    {
        x.start("entity").attr("xsi:type", e.isFolder() ? "FolderRef" : e.isAction() ? "ActionRef" : "ItemRef").attr("id", e.id)
                .attr("count", count == null ? null : count.toString()).attr("timeStamp", c.version);
    }

    private void dataEntity(XmlOut x, Catalog c, String base, Catalog.Entry e)
    {
        x.start("dataEntity").attr("xsi:type", e.isFolder() ? "FolderData" : e.isAction() ? "ActionData" : "ItemData")
                .attr("id", e.id).attr("timeStamp", c.version);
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
            // previewMime wins over the type guessed from the file name.
            String mime = e.get("previewMime") != null ? e.get("previewMime") : Media.mimeOf(preview);
            x.start("preview").attr("uri", base + "/content/" + preview).attr("mime", mime).end();
        }
        if (e.get("link") != null || e.get("info") != null || e.get("phone") != null)
        {
            x.start("moreInfo").attr("uri", e.get("link"));
            x.element("bodyText", e.get("info"));
            x.element("phoneNumber", e.get("phone"));
            x.end();
        }
        Catalog.MediaSpec skin = e.get("skin") == null ? null : c.media.get(e.get("skin"));
        if (skin != null)
        {
            x.start("skin").attr("id", skin.attrs.get("id")).attr("uri", base + "/content/" + e.get("skin"))
                    .attr("timeStamp", Catalog.nonNull(skin.attrs.get("version"))).end();
        }
        // A home tile takes the app up a level; an sms tile carries its address and text for the
        // app to send.
        if (e.isAction() && e.kind.equals("home"))
        {
            x.start("upLevel").end();
        }
        else if (e.isAction())
        {
            x.start("clientAction").attr("type", "sms");
            x.start("actionName").attr("key", "send").end();
            x.start("parameter").attr("key", "smsAddress").text(e.get("address")).end();
            x.start("parameter").attr("key", "smsMessage").text(e.get("message")).end();
            x.end();
        }
        else if (!e.isFolder())
        {
            itemContent(x, c, e);
        }
        if (e.isPackage())
        {
            // True when any child has its own price or is free.
            boolean separately = false;
            for (Catalog.Entry kid : e.children)
            {
                separately |= kid.isFree() || kid.get("price") != null;
            }
            x.start("subscribableContent").attr("type", subscriptionType(e));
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
        // The size is of the file downloaded, the JAR for a JAD item; missing content reports 0.
        byte[] content = server.contentBytes(c, e, contentFileOf(e));
        int size = content == null ? 0 : content.length;
        String version = e.get("version");
        String author = e.get("author");
        // Only a JAD item reads its JAR's manifest, and catalog attributes win over it.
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
        // Rounded up: 1 byte and 1024 bytes are 1 KB, 1025 bytes 2 KB, 0 bytes 0 KB.
        detail(x, "size", ((size + 1023) / 1024) + " KB");
        detail(x, "author", author);
        // Media are looked up by the item's file name.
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
                .attr("free", o.free ? "true" : null).attr("dependencyId", o.purchase.equals("upgrade") ? "sub-" + e.id : null);
        x.element("priceText", o.price);
        if (o.purchase.equals("partOfSubscription"))
        {
            x.start("parentSubscription").attr("entityId", e.parent.id).attr("purchaseOptionId", "sub-" + e.parent.id)
                    .end();
        }
        // A free option carries its download at once, without install notification; others get
        // theirs on confirmation.
        if (o.free)
        {
            downloadDetails(x, base, e, false);
        }
        if (o.purchase.equals("subscription"))
        {
            x.start("subscriptionDetails").start("validity").attr("delta", e.get("validity")).end();
            x.element("numberOfDownloads", e.get("downloads"));
            x.end();
        }
        else if (o.purchase.equals("upgrade"))
        {
            x.start("subscriptionDetails").start("validity").attr("delta", e.get("upgradeValidity")).end().end();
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
        // Only a JAD item is launchable.
        x.attr("launchable", String.valueOf(e.get("file").endsWith(".jad"))).attr("target", "downloadable").end();
    }

    private static List<Option> options(Catalog.Entry e)
    {
        List<Option> list = new ArrayList<Option>();
        if (e.isPackage())
        {
            list.add(new Option("sub-" + e.id, "subscription", e.get("name"), e.get("price"), false));
            if (e.get("upgradePrice") != null)
            {
                list.add(new Option("upgrade-" + e.id, "upgrade", "Upgrade", e.get("upgradePrice"), false));
            }
        }
        else if (!e.isFolder() && !e.isAction())
        {
            if (e.isFree())
            {
                list.add(new Option("free-" + e.id, "content", "Download", null, true));
            }
            else if (e.get("price") != null)
            {
                list.add(new Option("buy-" + e.id, "content", "Buy", e.get("price"), false));
            }
            // An item in a package may also be had through the package's subscription; with
            // neither price nor free this is its only option.
            if (e.parent.isPackage())
            {
                list.add(new Option("part-" + e.id, "partOfSubscription", "With " + e.parent.get("name"), null, false));
            }
        }
        return list;
    }

    /**
     * Free options always; an upgrade only on a payment made since the subscription last took one;
     * a part of a package also while its subscription has downloads and time left; others once
     * paid.
     */
    private boolean granted(Catalog.Entry e, Option o)
    {
        if (o.purchase.equals("upgrade"))
        {
            return freshlyPaid(e);
        }
        // An item already paid for falls through to the last line and does not use up a
        // subscription download.
        if (o.purchase.equals("partOfSubscription") && !server.isPaid(e.id))
        {
            Subscription s = subscribed.get(e.parent.id);
            // The package must be subscribed, paid and have both time and downloads left.
            return s != null && server.isPaid(e.parent.id) && !exhausted(e.parent, s);
        }
        return o.free || server.isPaid(e.id);
    }

    /** A payment for the package made after its subscription last used one. */
    private boolean freshlyPaid(Catalog.Entry pkg)
    {
        Subscription s = subscribed.get(pkg.id);
        // Every subscribe, renew and upgrade sets charged to now, so one payment funds only one of
        // them.
        return s != null && server.paidSince(pkg.id) > s.charged;
    }

    /** Minutes left in the subscription's current period. */
    private static long minutesLeft(Catalog.Entry pkg, Subscription s)
    {
        // For example validity 1440 with 60 extra minutes, 90 minutes after start, leaves 1410.
        // Whole elapsed minutes only; the result can be negative.
        return Long.parseLong(pkg.get("validity")) + s.extraMinutes - (System.currentTimeMillis() - s.start) / 60000L;
    }

    /** The period is over or its downloads are used up. */
    private static boolean exhausted(Catalog.Entry pkg, Subscription s)
    {
        // Without a downloads limit only time runs out; 3 used of 3 is exhausted.
        return minutesLeft(pkg, s) <= 0 || pkg.get("downloads") != null && s.used >= Integer.parseInt(pkg.get("downloads"));
    }

    // ---- purchase -------------------------------------------------------------------------

    /**
     * entityDetails: the payment information for what may be had, else the unpaid error; an item
     * paid by card asks for the card in a form (a query). confirmation: the processed result with
     * the download, else the unpaid error, or an error when the card answers are missing or
     * wrong. cancel: an empty purchase.
     */
    private String purchase(XmlOut x, Catalog c, String base, RequestXml.Node p, RequestXml.Node request)
    {
        String transaction = p.attr("transactionId");
        // A cancel is answered before anything else, echoing the request's transaction id.
        if ("true".equals(p.attr("cancel")))
        {
            x.start("purchase").attr("transactionId", transaction).end();
            return "purchase cancel " + transaction;
        }
        RequestXml.Node details = p.child("entityDetails");
        RequestXml.Node confirmation = p.child("confirmation");
        // entityDetails wins when both are sent; a confirmation's entity may sit anywhere below
        // it.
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
        // A confirmation of a renewal offered in a status report needs a payment of its own.
        String renewed = details != null || transaction == null ? null : renewals.get(transaction);
        // A renewal must be for the package it was offered for and is not judged by granted.
        if (renewed != null ? !renewed.equals(e.id) || !freshlyPaid(e) : !granted(e, o))
        {
            unpaid(x);
            return step + e.id + " " + o.id + (renewed != null ? " renewal" : "") + " unpaid";
        }
        // payment is a space-separated list; padding with spaces lets the first and last words
        // match too, as in " card sms ".
        String payments = " " + Catalog.nonNull(e.get("payment")) + " ";
        boolean byCard = payments.contains(" card ");
        boolean bySms = payments.contains(" sms ");
        if (details != null)
        {
            // Each entityDetails makes a new transaction; its ticket is "tk-" and its card form
            // "card-" plus that id.
            String id = "tx" + transactions.incrementAndGet();
            x.start("purchase").attr("transactionId", id).start("information");
            x.start("entity").attr("id", e.id).attr("ticket", "tk-" + id).attr("purchaseOptionId", o.id).end();
            x.element("priceText", o.price);
            x.element("bodyText", e.get("disclaimer"));
            // Direct payment is offered when cards are listed or SMS is not, so an item without
            // payment gets one direct Account method.
            if (byCard || !bySms)
            {
                x.start("payment").attr("method", "direct").attr("queryId", byCard ? "card-" + id : null)
                        .element("name", byCard ? "Card" : "Account").end();
            }
            if (bySms)
            {
                x.start("payment").attr("method", "SMS").element("name", "SMS");
                x.start("smsDetail").attr("address", e.get("smsAddress")).attr("message", "BUY " + e.id).end();
                x.end();
            }
            // Last, as the app reads the information flat: the delivery method is the last method given.
            x.start("delivery").attr("method", "direct").end();
            x.end().end();
            // The card form follows the purchase element, outside it.
            if (byCard)
            {
                cardQuery(x, "card-" + id);
            }
            return step + e.id + " " + o.id + " " + id;
        }
        RequestXml.Node paid = confirmation.child("payment");
        // The card is checked only when the item takes cards and the confirmation pays direct; an
        // SMS payment, or none named, skips it.
        String refused = byCard && paid != null && "direct".equals(paid.attr("method"))
                ? cardRefusal(request, confirmation.attr("queryResponseId")) : null;
        if (refused != null)
        {
            error(x, 400, refused);
            return step + e.id + " " + o.id + " card refused";
        }
        // Recorded only after the card check, so a refused card changes no subscription.
        record(e, o, renewed != null ? transaction : null);
        x.start("purchase").attr("transactionId", transaction).start("processed").attr("resultCode", "0");
        x.start("entity").attr("ticket", asked.attr("ticket")).end();
        // A package bought has no download.
        if (!e.isFolder())
        {
            downloadDetails(x, base, e, true);
        }
        x.end().end();
        return step + e.id + " " + o.id + " processed";
    }

    // ---- subscriptions --------------------------------------------------------------------

    /** Notes what a processed purchase changes in the package subscriptions. */
    private void record(Catalog.Entry e, Option o, String renewalTransaction)
    {
        long now = System.currentTimeMillis();
        // The package is the entity or its parent. s is non-null on every branch that uses it:
        // granted or freshlyPaid already required a subscription there.
        Subscription s = subscribed.get(e.isPackage() ? e.id : e.parent.id);
        if (renewalTransaction != null)
        {
            renewals.remove(renewalTransaction);
            s.start = now;
            s.charged = now;
            s.used = 0;
        }
        else if (o.purchase.equals("subscription"))
        {
            // A new subscription replaces any earlier one, resetting downloads, upgrade minutes
            // and cancellation.
            s = new Subscription();
            s.start = now;
            s.charged = now;
            subscribed.put(e.id, s);
        }
        else if (o.purchase.equals("upgrade"))
        {
            s.extraMinutes += Long.parseLong(e.get("upgradeValidity"));
            s.charged = now;
        }
        else if (o.purchase.equals("partOfSubscription") && !server.isPaid(e.id))
        {
            s.used++;
        }
    }

    /** The subscription type the app reads: renewed automatically, renewed by the user, or neither. */
    private static String subscriptionType(Catalog.Entry pkg)
    {
        String renewal = Catalog.nonNull(pkg.get("renewal"));
        // No renewal attribute, or another value, gives a plain package.
        return renewal.equals("automatic") ? "autoContinous" : renewal.equals("manual") ? "manualContinous" : "package";
    }

    /**
     * status: the subscribed paid packages asked for (all when none is named), each with its time
     * and downloads left, and a renewal offer once a manually renewed one is used up;
     * unsubscribe: stops their auto-renewal (they stay valid to the end of the period) and
     * answers an empty report; renew: starts a new period of each one asked for on a payment made
     * since the last one used, else an unpaid error carrying an id.
     */
    private String subscriptions(XmlOut x, Catalog c, RequestXml.Node manage)
    {
        List<RequestXml.Node> asked = manage.children("subscription");
        // The first element's operation applies to all; with none the request is a status report.
        String operation = asked.isEmpty() ? "status" : Catalog.nonNull(asked.get(0).attr("operation"));
        List<Catalog.Entry> valid = new ArrayList<Catalog.Entry>();
        boolean named = false;
        for (RequestXml.Node n : asked)
        {
            named |= n.attr("entityId") != null;
            Catalog.Entry e = c.find(n.attr("entityId"));
            Subscription s = e == null ? null : subscribed.get(e.id);
            // The first package that fails stops the reply, though those before it are already
            // renewed; an unknown id fails too.
            if (operation.equals("renew") && (s == null || !freshlyPaid(e)))
            {
                // The subscription handler ends quietly only on an error that has an id, the
                // purchase handler only on one without.
                x.start("error").attr("code", "402").attr("id", "unpaid").start("message")
                        .element("bodyText", "Payment not completed").end().end();
                return "subscriptions renew " + n.attr("entityId") + " unpaid";
            }
            // Unknown or unpaid packages are left out of a status report without an error.
            if (s != null && server.isPaid(e.id))
            {
                valid.add(e);
                if (operation.equals("unsubscribe"))
                {
                    s.cancelled = true;
                }
                else if (operation.equals("renew"))
                {
                    s.start = System.currentTimeMillis();
                    s.charged = s.start;
                    s.used = 0;
                }
            }
        }
        if (operation.equals("unsubscribe"))
        {
            x.start("subscriptionReport").end();
            return "subscriptions unsubscribe " + valid.size();
        }
        // When no id is named, every subscribed paid package is reported, in catalog order.
        if (!named)
        {
            for (Catalog.Entry e : packages(c.root))
            {
                if (subscribed.containsKey(e.id) && server.isPaid(e.id))
                {
                    valid.add(e);
                }
            }
        }
        x.start("subscriptionReport").start("validSubscriptions");
        for (Catalog.Entry e : valid)
        {
            Subscription s = subscribed.get(e.id);
            String downloads = e.get("downloads");
            x.start("subscription").attr("entityId", e.id).attr("purchaseOptionId", "sub-" + e.id)
                    .attr("timestamp", c.version).attr("type", subscriptionType(e))
                    .attr("cancelled", s.cancelled ? "true" : null);
            x.start("totalUsageRights").start("validity")
                    .attr("delta", String.valueOf(Long.parseLong(e.get("validity")) + s.extraMinutes)).end();
            x.element("numberOfDownloads", downloads);
            x.end();
            x.start("remainingUsageRights").start("validity")
                    .attr("delta", String.valueOf(Math.max(0L, minutesLeft(e, s)))).end();
            x.element("numberOfDownloads", downloads == null ? null
                    : String.valueOf(Math.max(0, Integer.parseInt(downloads) - s.used)));
            x.end();
            // Each such status report makes a new offer id; offers leave renewals only when a
            // renewal is processed.
            if (subscriptionType(e).equals("manualContinous") && !s.cancelled && exhausted(e, s))
            {
                String id = "tx" + transactions.incrementAndGet();
                renewals.put(id, e.id);
                x.start("renewalDetails").attr("transactionId", id).attr("renewalDelta", RENEWAL_OFFER_MINUTES);
                x.element("priceText", e.get("price"));
                x.start("payment").attr("method", "direct").element("name", "Account").end();
                x.end();
            }
            x.end();
        }
        // Closes validSubscriptions, adds an empty oldSubscriptions and closes the report.
        x.end().start("oldSubscriptions").end().end();
        return "subscriptions " + operation + " " + valid.size() + " valid";
    }

    /**
     * The card form: a first page choosing the card type, whose options each lead to a second page
     * asking for the number, expiry year, verification code and owner.
     */
    private static void cardQuery(XmlOut x, String id)
    {
        x.start("embeddedData").start("query").attr("id", id);
        x.element("title", "Card payment");
        x.start("queryElement").attr("type", "singleselect").attr("id", "cardType").attr("semantics", "cardType");
        x.element("label", "Card type");
        for (String card : CARD_TYPES)
        {
            // Option values are lower-cased with Locale.ROOT: visa and mastercard. Each option
            // repeats the same four fields.
            x.start("option").attr("value", card.toLowerCase(Locale.ROOT)).attr("name", card);
            cardField(x, "cardNumber", "Card number");
            cardField(x, "cardExpYear", "Expiry year");
            cardField(x, "cardVerificationCode", "Verification code");
            cardField(x, "cardOwner", "Card owner");
            x.end();
        }
        // Closes the card type element, the query and embeddedData.
        x.end().end().end();
    }

    /**
     * The registration form: a text field for each semantics, labelled by the app's own text for
     * it; the answer names the form by its responseUri. It has no id, as the app shows a
     * registration query at once.
     */
    private static void registrationQuery(XmlOut x, String fields)
    {
        x.start("query").attr("semantics", "registrationQuery").attr("responseUri", "registration");
        // Trimmed first so surrounding spaces make no empty field.
        for (String field : fields.trim().split("\\s+"))
        {
            x.start("queryElement").attr("type", "text").attr("id", field).attr("semantics", field);
            x.start("label").attr("key", field).text(field).end();
            x.end();
        }
        x.end();
    }

    /**
     * Records the request's answer to the registration form for this session's client and
     * returns the token the client keeps for it; null without an answer or when it was cancelled.
     */
    private String register(RequestXml.Node request, String session)
    {
        RequestXml.Node answer = request.find("queryResponse");
        if (answer == null || !"registration".equals(answer.attr("responseUri")) || "true".equals(answer.attr("cancel")))
        {
            return null;
        }
        StringBuilder fields = new StringBuilder();
        for (RequestXml.Node r : answer.children("response"))
        {
            RequestXml.Node value = r.child("value");
            // Recorded as "id=value" pairs separated by spaces; a response without a value records
            // an empty value.
            fields.append(r.attr("id")).append('=').append(value == null ? "" : Catalog.nonNull(value.text).trim()).append(' ');
        }
        // Tokens run r1, r2 and so on, from the number already recorded.
        String token = "r" + (registrations.size() + 1);
        registrations.put(token, fields.toString().trim());
        registered.add(session);
        System.out.println("registration " + token + ": " + registrations.get(token));
        return token;
    }

    /** The value of the request's cookie of that key, or null. */
    private static String cookie(RequestXml.Node request, String key)
    {
        RequestXml.Node cookies = request.child("cookies");
        if (cookies == null)
        {
            return null;
        }
        for (RequestXml.Node k : cookies.children("cookie"))
        {
            // The first cookie of that key with a value wins.
            if (key.equals(k.attr("key")) && k.child("value") != null)
            {
                return k.child("value").text;
            }
        }
        return null;
    }

    private static void cardField(XmlOut x, String semantics, String label)
    {
        x.start("queryElement").attr("type", "text").attr("id", semantics).attr("semantics", semantics);
        x.element("label", label);
        x.end();
    }

    /** Null when the request answers the card form with a number passing the Luhn check, else why not. */
    private static String cardRefusal(RequestXml.Node request, String queryId)
    {
        RequestXml.Node answer = request.find("queryResponse");
        // The answer must carry the id of the card form this purchase issued and not be cancelled.
        if (answer == null || queryId == null || !queryId.equals(answer.attr("id")) || "true".equals(answer.attr("cancel")))
        {
            return "Card details missing";
        }
        String number = null;
        for (RequestXml.Node r : answer.children("response"))
        {
            if ("cardNumber".equals(r.attr("id")) && r.child("value") != null)
            {
                // Only the number is checked; when it is given twice the last wins.
                number = Catalog.nonNull(r.child("value").text).trim();
            }
        }
        return number != null && luhn(number) ? null : "Card number refused";
    }

    private static boolean luhn(String number)
    {
        int sum = 0;
        for (int i = 0; i < number.length(); i++)
        {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            // Spaces, dashes and other non-digits fail the check.
            if (digit < 0 || digit > 9)
            {
                return false;
            }
            // Every second digit from the right is doubled, less 9 when over 9; for example
            // "79927398713" sums to 70 and passes.
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        // An empty number fails even though its sum is 0.
        return number.length() > 0 && sum % 10 == 0;
    }

    private static List<Catalog.Entry> packages(Catalog.Entry folder)
    {
        List<Catalog.Entry> found = new ArrayList<Catalog.Entry>();
        for (Catalog.Entry e : folder.children)
        {
            // Packages hold items only, so the search does not go inside them.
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
        // Parsing is lenient by default, so an out-of-range month rolls over rather than failing.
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
            // Unique in the feed since entry ids are unique in the catalog.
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
        // A TreeMap writes the lines sorted by name; the three puts below replace any manifest
        // line of the same name.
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
        // The JAD's name with its four-character extension swapped: "game.jad" gives
        // ".../content/game.jar".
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
        // An explicit mime wins; a JAD item is announced with the JAR's type.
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
            // An unreadable JAR gives null like a missing one; so does a JAR without a manifest.
            return null;
        }
    }

    private static List<Catalog.Entry> page(List<Catalog.Entry> all, int start, int size)
    {
        if (size < 0)
        {
            return all;
        }
        // For 25 entries, start 20 and size 10 give entries 20 to 24; a start past the end gives
        // none and a negative start counts as 0.
        int from = Math.max(0, Math.min(start, all.size()));
        int to = Math.min(all.size(), from + size);
        return all.subList(from, to);
    }

    private static int intAttr(RequestXml.Node n, String key, int fallback)
    {
        // A missing or non-numeric value, after trimming, gives the fallback.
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
