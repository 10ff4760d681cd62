import com.nokia.mid.appl.prem.Local;

import java.util.Hashtable;

/**
 * {@link XmlHandler} for <code>&lt;actionRequest&gt;</code> elements:
 * skin update, client update and cache clearing requests.
 *
 */
public final class UpdateHandler extends ChainedHandler implements ResultCallback
{
  private ParseContext   context;
  private int            actionDepth = -1;
  private String         actionType, target;
  private boolean        force;
  
  private String         updateId;
  private String         updateVersion;
  private String         updateUri;
  private QueryElementHandler msgHandler = null;
  private DetailParser detailHandler = null;
  
  public UpdateHandler(ParseContext context) {
    this.context = context;
  }
  
  /**
   * force installs the skin at once. Otherwise the user is asked only when no "_preinstalled" skin
   * exists and no prompt is active yet. Skin.active is set before asking.
   */
  private void promptSkinUpdate()
  {
    String key = updateId == null ? "" : updateId;
    boolean needPreinstalled = !Skin.exists("_preinstalled", key);
    if (force) {
      // install immediately
      Skin.open(updateUri, "_preinstalled", key, this);
    } else if (needPreinstalled && !Skin.active) {
      // not marked as installed
      Skin.active = true;
      String msg = Local.getText(270);
      
      if (ProgressAlert.askConfirm(msg, 3)) {
        // download and open the skin
        Skin.open(updateUri, "_preinstalled", key, this);
      }
    }
  }
  
  /**
   * Returns true if this should cause a go immediately.
   */
  private boolean promptClientUpdate() {
    String baseUrl = Settings.getBaseUrl();
    int count = Settings.getInt("client-update", null);
    long lastTime = Settings.getLong("client-update-asked", null);
    // The user is asked only when the URL differs from the last one offered, and at most 3 times
    // in all.
    boolean download = !(baseUrl != null && baseUrl.equals(updateUri)) && 
                        count < 3;
    long curTime = System.currentTimeMillis();
    // 604,800,000 ms, or 7 days, between prompts; the int product still fits without overflow.
    if (curTime - lastTime < (1000 * 60 * 60 * 24 * 7)) {
      // not yet a week - don't download
      download = false;
    }
    
    // updateVersion may be null here, which makes the equals check true.
    if (!"".equals(updateVersion) && download) {
      String clientVer = Settings.getMidlet().getAppProperty("MIDlet-Version");
      if (MidletHelper.isNotNewer(updateVersion, clientVer)) {
        // version check says no upgrade
        download = false;
      }
    }
    
    if (download) {
      // remember the offered client URL
      Settings.setBaseUrl(updateUri);
      // The counter and the time are saved before the user answers, so a refusal still counts
      // toward the limit.
      count++;
      // save counter and timer
      Settings.put("client-update", "", Integer.toString(count));
      long timeVal = System.currentTimeMillis();
      Settings.put("client-update-asked", "", Long.toString(timeVal));
      
      String msg = Local.getText(69);
      if (ProgressAlert.askConfirm(msg, 3)) {
        // download the client update
        BrowserLauncher.openUrl(updateUri);
        return true;
      }
    }
    
    return false;
  }
  
  private boolean promptCacheClear() {
    
    if (!force && !ProgressAlert.askConfirm(Local.getText(49), 
                                    3)) {
      return false;
    }
    
    RecordStoreManager.getInstance().startUpdate(false);
    
    return true;
  }
  
  public final XmlHandler createDelegate(String name, int depth, 
                                         Hashtable attr, String value) {
    // check for vendor requests
    if (name.equals("message")) {
      msgHandler = new QueryElementHandler(context, name);
      return msgHandler;
    } else if (name.equals("detail")) {
      detailHandler = new DetailParser();
      return detailHandler;
    }
    
    // not interested at this level
    return null;
  }
  
  public final void startElement(String name, int depth, 
                           Hashtable attr, String value) 
    throws ServiceException {
    // initialize local data
    if (name.equals("actionRequest")) {
      // update details
      this.actionDepth = depth;
      
      // get update values
      this.actionType = (String)attr.get("type");
      this.target     = (String)attr.get("target");
      this.force      = "true".equals(attr.get("force"));
    } else if (name.equals("updateDetails")) {
      // update details
      updateId = (String)attr.get("id");
      updateVersion = (String)attr.get("version");
      updateUri = (String)attr.get("uri");
    }
    
    // now let superclass handle element
    super.startElement(name, depth, attr, value);
  }
  
  public final void endElement(String name, int depth) 
    throws ServiceException {
    // see if the top element is closing and handle it as well
    if (name.equals("actionRequest")) {
      // check if this is a skin request
      if (target.equals("skin") && actionType.equals("update")) {
        // reserve the skin
        promptSkinUpdate();
      } else if (target.equals("client") && actionType.equals("update")) {
        if (promptClientUpdate()) {
          // abort the current request
          throw new ServiceException(-11);
        }
      } else if (target.equals("cache")) {
        // check if this is the "clear cache" request
        if (promptCacheClear()) {
          // -11 ends the current request silently once the cache clear is running.
          throw new ServiceException(-11);
        }
      }
    } else if (depth == this.actionDepth + 1) {
      // first-level element
      if (name.equals("detail")) {
        // nothing to do here
      }
    }
      
    // let super class handle the element as well
    super.endElement(name, depth);
  }
  
  public final void accept(Skin skin) {
    if (skin.valid) {
      // select the skin
      Skin.select(skin.skinId, skin.version);
    } else {
      // notify user
      String msg = Local.getText(269);
      ProgressAlert.showMessage(msg);
      
      // An invalid skin falls back to the default set up by Skin.init, after the user is told.
      Skin.init();
    }
    
    // pass the skin on to the root offer
    Offer masterCatalog = Offer.fromItem(
        CatalogController.getInstance().rootPage);
    masterCatalog.accept(skin);
  }
}
