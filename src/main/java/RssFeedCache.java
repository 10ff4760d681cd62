/*
 * Lazily created singleton that keeps a Ticker filled with text from an RSS feed. scheduleRefresh
 * picks the feed URI from cookies or the application property, skipping expired ones, appends the
 * stored version and queues a fetch. handleStream parses the response, updates the ticker and
 * saves the items and version, or falls back to the saved text when the feed is empty. The enabled
 * flag is persisted, and the listener is told through updateTicker.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Ticker;

public final class RssFeedCache implements DownloadCallback {

    public Ticker ticker;
    public CatalogController listener;
    /**
     * Defaults to true when no setting has been stored.
     */
    public boolean enabled;
    private ContentFetcher loader;
    /**
     * Becomes true once the ticker holds feed text, either downloaded or restored from storage.
     */
    public boolean loaded = false;
    private static RssFeedCache instance;

    public static RssFeedCache getInstance() {
        if (instance == null) {
            instance = new RssFeedCache();
        }
        return instance;
    }

    private RssFeedCache() {
        String setting = Settings.get("stored-rss-feed", "enabled");
        enabled = (setting != null) ? setting.equals("true") : true;
        ticker = new Ticker("");
    }

    public final void onStart(Object tag) {
    }

    public final boolean handleStream(InputStream bs) {
        try {
            FeedParser feed = new FeedParser();
            // The stream is decoded as UTF-8, and finish runs before the parsed text is read.
            XmlParser parser = XmlSupport.createParser(new InputStreamReader(bs, "UTF-8"), feed, null);
            parser.finish();
            String text = feed.getText();
            String vers = feed.feedId;
            if (text != null && !"".equals(text)) {
                text = text.trim();
                // Both branches set the same text, so the ticker changes only when it is empty or
                // the text differs.
                if ("".equals(ticker.getString())) {
                    ticker.setString(text);
                } else if (!ticker.getString().equals(text)) {
                    ticker.setString(text);
                }
                // The saved items allow restoreFromStore to show them later, and the saved version
                // is added to the next request URL by appendVersion.
                Settings.put("stored-rss-feed", "items", text);
                Settings.put("stored-rss-feed", "version", vers);
                Settings.saveSettings();
                loaded = true;
            } else {
                // An empty feed falls back to the previously saved items.
                restoreFromStore();
            }
            if (loaded && (listener != null)) {
                listener.updateTicker();
            }
        } catch (Exception ex) {
        }
        // Exceptions from parsing or saving are swallowed, and true is returned either way.
        return true;
    }

    public final void onProgress(int cnt, int total) {
    }

    public final void onData(Object tag, byte[] block) {
    }

    public final boolean onError(Object tag, ServiceException ex) {
        return true;
    }

    public final void enable() {
        enabled = true;
        Settings.put("stored-rss-feed", "enabled", "true");
        Settings.saveSettings();
        if (listener != null) {
            listener.updateTicker();
        }
    }

    public final void disable() {
        enabled = false;
        Settings.put("stored-rss-feed", "enabled", "false");
        Settings.saveSettings();
        if (listener != null) {
            listener.updateTicker();
        }
    }

    /**
     * Stored text is shown only while an unexpired feed URI exists, and the listener is notified
     * only when the feed is enabled. When there is no listener, loaded is reset to false even
     * though the ticker text was set.
     */
    public final void restoreFromStore() {
        String text = Settings.get("stored-rss-feed", "items");
        String url = findFeedUri();
        if ((text != null) && !(text.equals("")) && (url != null)) {
            loaded = true;
            if ("".equals(ticker.getString())) {
                ticker.setString(text);
            } else if (!ticker.getString().equals(text)) {
                ticker.setString(text);
            }
            if (listener != null) {
                if (enabled) {
                    listener.updateTicker();
                }
            } else {
                loaded = false;
            }
        }
    }

    public final void scheduleRefresh() {
        if (enabled) {
            String url = findFeedUri();
            if (url != null) {
                // Any earlier fetch is cancelled before the new one is queued, so loader always
                // tracks the latest request.
                ContentFetcher task = new ContentFetcher(appendVersion(url), this);
                if (loader != null) {
                    RequestQueue.getInstance().cancel(loader);
                }
                RequestQueue.getInstance().enqueue(task);
                loader = task;
            } else {
                // With no usable URI the cache is marked not loaded, and the ticker text stays as
                // it is.
                loaded = false;
            }
        }
    }

    /**
     * Drops everything from the character before "validity" onward, then appends the stored
     * version using ? or &. For example, "feed?a=1&validity=X" becomes "feed?a=1", and with
     * version 7 it becomes "feed?a=1&version=7".
     */
    private static String appendVersion(String url) {
        int pos = url.indexOf("validity");
        // A "validity" at index 0 is not stripped, because only a position greater than 0 counts.
        if (pos > 0) {
            url = url.substring(0, pos - 1);
        }
        String vers = Settings.get("stored-rss-feed", "version");
        if ((vers != null) && !("".equals(vers))) {
            char sep = '?';
            if (url.indexOf("?") != -1) {
                sep = '&';
            }
            url = url + sep + "version=" + vers;
        }
        return url;
    }

    /**
     * Cookies named rss-feed-uri are checked first, and the first unexpired value wins. After that
     * comes the application property, and finally null.
     */
    private String findFeedUri() {
        Vector cookies = Settings.getCookies();
        for (int i = 0; (cookies != null) && (i < cookies.size()); ++i) {
            Cookie cookie = (Cookie) cookies.elementAt(i);
            if ((cookie != null) && (cookie.name != null) && cookie.name.equals("rss-feed-uri")) {
                Vector values = cookie.values;
                for (int va = 0; (values != null) && (va < values.size()); ++va) {
                    String val = (String) values.elementAt(va);
                    if ((val != null) && isUnexpired(val)) {
                        return val;
                    }
                }
            }
        }
        String url = Settings.getMidlet().getAppProperty("rss-feed-uri");
        if ((url != null) && isUnexpired(url)) {
            return url;
        }
        return null;
    }

    /**
     * The text after the first '=' that follows "validity" is parsed as the expiry date. A URI
     * without validity, or one whose date parses to null, counts as unexpired; otherwise it is
     * expired once the current time is not before the expiry.
     */
    private static boolean isUnexpired(String url) {
        Date today = new Date();
        Date expires = null;
        String exp = null;
        int pos = url.indexOf("validity");
        if (pos > 0) {
            pos = url.indexOf("=", pos);
            exp = url.substring(pos + 1);
        }
        if ((pos > 0) || ((exp != null) && !exp.equals(""))) {
            expires = MidletHelper.parseDate(exp);
        }
        if (expires != null) {
            if (today.getTime() < expires.getTime()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }
}
