/*
 * Runs a UrlTask against the configured master-server uri and, once it loads, turns the collected
 * session items into catalog searches. The constructor shows a progress gauge and queues the task;
 * callers record items per session through addSubscription before the load completes. onLoaded
 * sends every entry as a RemoteRef through one shared SearchController, while a failure or the
 * cancel command ends the flow, and both load outcomes remove the progress screen.
 */
import com.nokia.mid.appl.prem.Local;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SubscriptionManager implements LoadListener, CommandListener
{
   private static final String TITLE = Local.getText(92);
   private ProgressAlert progress = null;
   private UrlTask connection;
   /**
    * Maps each ServerSession to a Vector of item strings; an empty Vector stands for the whole
    * session.
    */
   private Hashtable subscriptions = new Hashtable();
   
   public SubscriptionManager()
   {
      String uri;
      uri = Settings.get("master-server", "uri");
      this.progress = ProgressAlert.createGauge(TITLE, this, 0);
      ScreenStack.getInstance().push(this.progress);
      this.connection = new UrlTask(uri, this, this.progress);
      RequestQueue.getInstance().enqueue(this.connection);
   }
   
   private void cancel()
   {
      RequestQueue.getInstance().cancel(this.connection);
   }
   
   /**
    * Appends to the session's existing list; a null item only registers the session, leaving its
    * list empty if nothing else was added.
    */
   public void addSubscription(ServerSession session, String item)
   {
      Vector items = null;
      if (this.subscriptions.get(session) != null)
      {
         items = (Vector)this.subscriptions.get(session);
         this.subscriptions.remove(session);
      }
      if (items == null)
      {
         items = new Vector();
      }
      if (item != null)
      {
         items.addElement(item);
      }
      this.subscriptions.put(session, items);
   }
   
   /**
    * Replaces the task that cancel targets and shows the same progress screen again before queuing
    * it.
    */
   public void setConnection(UrlTask newConnection)
   {
      this.connection = newConnection;
      ScreenStack.getInstance().push(this.progress);
      RequestQueue.getInstance().enqueue(this.connection);
   }
   
   private void sendSubscriptions()
   {
      RemoteRef ref;
      SearchController controller;
      Vector items;
      Enumeration sessions;
      Enumeration entries;
      ServerSession session;
      String item;
      Offer offer;
      // Clears the master catalog offer's items, when that offer exists, before any reference is
      // sent.
      if ((offer = Offer.fromItem(CatalogController.masterCatalogId())) != null)
      {
         offer.clearItems();
      }
      controller = null;
      sessions = this.subscriptions.keys();
      while (sessions.hasMoreElements())
      {
         session = (ServerSession)sessions.nextElement();
         if ((items = (Vector)this.subscriptions.get(session)).isEmpty())
         {
            // no explicit items: subscribe to everything of this session
            ref = new RemoteRef(2, "*", session.url, "", session.namespace.name);
            // Only the first reference creates the SearchController and later ones reuse it
            // through reload; Hashtable enumeration order is unspecified, so which session comes
            // first is not fixed.
            if (controller == null)
            {
               controller = new SearchController(ref, CatalogController.getInstance(), (short)0);
               continue;
            }
            controller.reload(ref, false);
            continue;
         }
         entries = items.elements();
         while (entries.hasMoreElements())
         {
            item = (String)entries.nextElement();
            System.out.println("    " + item);
            ref = new RemoteRef(2, item, session.url, "", session.namespace.name);
            if (controller == null)
            {
               controller = new SearchController(ref, CatalogController.getInstance(), (short)0);
               continue;
            }
            controller.reload(ref, false);
         }
      }
   }
   
   private void removeProgress()
   {
      ScreenStack.getInstance().remove(this.progress);
   }
   
   public void onLoadFailure(ServiceException error, TaskNode node)
   {
      // Error code -11 closes the progress screen without showing an error.
      if (error.code != -11)
      {
         ProgressAlert.showError(error);
      }
      removeProgress();
   }
   
   public void onLoaded(TaskNode node, boolean ok)
   {
      sendSubscriptions();
      removeProgress();
   }
   
   public void commandAction(Command command, Displayable displayable)
   {
      if (command == CommandRegistry.cancelCommand)
      {
         cancel();
      }
   }
}
