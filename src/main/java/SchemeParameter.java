import com.nokia.mid.appl.prem.Local;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Wrapper for URL parameters produced by a scheme-URL
 */
public final class SchemeParameter implements LoadListener, CommandListener
{
    private CatalogController view = null;

    public String url = null;
    public String namespace = null;
    String entityId = null;
    private int itemType = -1;

    /* Scheme prefix of the form
       ncd://<namespace>?server=<url>&entity=<entityId>&folder=[true|false]
       where
        namespace is the string between the prefix and '?'
        url is the full URL to contact the server
        entity is the ID of the item to open
    */
    private final static String SCHEME_ID = "ncd://";
    
    /**
     * Parse an ncd:// scheme URL into its parameters.
     */
    public static SchemeParameter parse(String fullArgsString)
        throws ServiceException
    {
        // Called on a null argument this throws before the null check below, which is then never
        // reached.
        if (!fullArgsString.startsWith(SCHEME_ID))
        {
            throw new ServiceException(-1);
        }

        if (fullArgsString == null || fullArgsString.equals(""))
        {
            throw new ServiceException(-1);
        }

        if (fullArgsString.length() < SCHEME_ID.length() || fullArgsString.indexOf('?') == -1)
        {
            throw new ServiceException(-1);
        }

        // Read namespace
        String namespace = MidletHelper.urlDecode(
                              fullArgsString.substring(
                                  SCHEME_ID.length(),
                                  fullArgsString.indexOf('?')),
                              "UTF-8");
        if (namespace == null || namespace.equals(""))
        {
            throw new ServiceException(-1);
        }
                
        // Read server
        String serverUrl = MidletHelper.urlDecode(
                            extractParam("server", fullArgsString),
                            "UTF-8");
        if (serverUrl == null || serverUrl.equals(""))
        {
            throw new ServiceException(-1);
        }

        // Read entity ID
        String entityId = MidletHelper.urlDecode(
                            extractParam("entity", fullArgsString),
                            "UTF-8");
        if (entityId == null || entityId.equals(""))
        {
            throw new ServiceException(-1);
        }

        // Read client type
        int itemType = -1;
        // A missing or unrecognised folder value leaves the type at -1.
        String folderValue = extractParam("folder", fullArgsString);
        if (folderValue != null)
        {
            if (folderValue.toLowerCase().trim().equals("true"))
            {
                itemType = 1;
            }
            else if (folderValue.toLowerCase().trim().equals("false"))
            {
                itemType = 0;
            }
        }

        return new SchemeParameter(
                            namespace, serverUrl, entityId, itemType);
    }    
    
    private SchemeParameter(String namespace, String url,
                    String entityId, int itemType)
    {
        this.namespace = namespace;
        this.url = url;
        this.entityId = entityId;
        this.itemType = itemType;
    }

    
    /**
     * Every type except folder (1), including the unknown -1, counts as a catalog.
     */
    private boolean isCatalog()
    {
        if (itemType != 1)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * @return the entry of the requested item, or null if there is none yet
     */
    public final Offer toEntry()
    {
        return Offer.fromItem(toContentItem(true));
    }

    
    private RemoteRef toContentItem(boolean asFolder)
    {
        // true yields type 2 for the reference; the item type from the URL is passed on
        // separately.
        int type = asFolder? 2 : 0;
        return new RemoteRef(itemType, entityId,
                                 url, (short) type, "", namespace);
    }

    
    private static String extractParam(String paramName, String fullString)
    {
        if (paramName == null || paramName.equals(""))
        {
            return null;
        }
        if (fullString == null || fullString.equals(""))
        {
            return null;
        }
        String pattern = paramName + "=";
        int i, j;
        // A plain substring search, so a name inside a longer parameter name also matches; the
        // value runs up to the next '&' or the end.
        if ((i = fullString.indexOf(pattern)) == -1)
        {
            return null;
        }
        i += pattern.length();
        j = fullString.indexOf('&', i);
        if (j == -1)
        {
            return fullString.substring(i);
        }
        return fullString.substring(i, j);
    }

    
    public final void open()
    {
        Offer rootEntry = toEntry();

        // With a cached, loaded entry the catalog screen is shown at once; otherwise a new entry is
        // registered first so that toEntry() finds it when loading ends.
        if (rootEntry != null && rootEntry.isAvailable())
        {
            // root entry exists
            boolean okNow = AlertDialog.showAndWait(Local.getText(209),
                                                    Local.getText(234),
                                                    0);
            if (okNow)
            {
                view = new CatalogController(rootEntry, this);
                ScreenStack.getInstance().push(view.canvas);
                openRequest(rootEntry);
            }
            else
            {
                // Declining the prompt quits the application.
                MidletHelper.shutdown();
            }
        }
        else
        {
            // Content request
            Offer it = new Offer(toContentItem(true));
            it.registerInCache();
            boolean okNow = AlertDialog.showAndWait(Local.getText(209),
                                                    Local.getText(234),
                                                    0);
            if (okNow)
            {
                openRequest(it);
            }
            else
            {
                MidletHelper.shutdown();
            }
        }
    }

    
    private SearchController openRequest(Offer rootEntry)
    {
        SearchController request = SearchController.create(rootEntry.item, this);
        return request;
    }

    
    public final void onLoadFailure(ServiceException ex, TaskNode req)
    {
        // Alert the user that loading failed
        Displayable alert = AlertDialog.createDisplayable(Local.getText(250),
                                                          Local.getText(235),
                                                          4,
                                                          this);
        ScreenStack.getInstance().push(alert);
    }

    
    /**
     * Complete opening of a catalog. 
     */
    public final void onLoaded(TaskNode request, boolean cached)
    {
        Offer rootEntry = toEntry();
        if (rootEntry != null)
        {
            // The screen is built here only when open() did not build it; for a catalog the entry
            // form is shown on top and the catalog screen goes beneath it. A form that came with
            // the reply stays on top, and the entry form follows the load that its answer starts.
            // The look and the pushes hold the stack, so a form pushed by another thread comes
            // before or after them, not between.
            if (view == null)
            {
                view = new CatalogController(rootEntry, this);
                
                synchronized (ScreenStack.getInstance())
                {
                    if (ScreenStack.getInstance().peekScreen() instanceof FeedForm)
                    {
                        ScreenStack.getInstance().insertBelowTop(view.canvas);
                    }
                    else if (isCatalog())
                    {
                        view.openEntryForm(rootEntry, true);
                        ScreenStack.getInstance().insertBelowTop(view.canvas);
                    }
                    else
                    {
                        ScreenStack.getInstance().push(view.canvas);
                    }
                }
            }
            else
            {
                if (isCatalog())
                {
                    view.openEntryForm(rootEntry, true);
                }
            }
        }
    }

    
    public String toString()
    {
        String s = "SCHEME PARAMETER\n";
        s = s + "  URL: " + url + "\n";
        s = s + "  namespace: " + namespace + "\n";
        s = s + "  entityID: " + entityId + "\n";
        s = s + "  Itemtype: " + itemType + "\n";
        return s;
    }

    
    public final void commandAction(Command c, Displayable d)
    {
        // Browse
        if (c == CommandRegistry.browseCommand)
        {
            Offer rootEntry = toEntry();
            if (rootEntry != null)
            {
                openRequest(rootEntry);
            }
            else
            {
                Offer it = new Offer(toContentItem(true));
                it.registerInCache();
                openRequest(it);
            }
        }
        // Exit
        else if (c == CommandRegistry.cancelCommand)
        {
            MidletHelper.shutdown();
        }
    }
}
