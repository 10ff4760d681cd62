/*
 * Keeps an ordered list of catalog item references, plus three sets marking items as selected,
 * expanded or hidden, and gives positions and counts for two views. Expanding an item pulls its
 * children from its cached offer into the list and marks them hidden. Selecting or removing an
 * expanded item applies to those children too. getItem and countItems walk the list with the same
 * skip rules for each view. writeTo and readFrom persist all four collections in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// A list of catalog items with their selected, expanded and hidden states.
public final class ItemSet implements Persistable
{
    // catalog nodes
    public Vector items = new Vector(5);
    /**
     * Each set maps an item to itself, so Hashtable.contains, which searches values, works as a
     * membership test.
     */
    private Hashtable selected = new Hashtable();
    private Hashtable expanded = new Hashtable();
    private Hashtable hidden = new Hashtable();

    
    /**
     * Duplicates are found with equals through Vector.contains.
     */
    public final void addItem(RemoteRef item)
    {
        if (item == null || items.contains(item))
        {
            // do not add empty items or duplicates
            return;
        }
        items.addElement(item);
    }


    /**
     * Copies items missing here and not hidden in other, carrying over their expanded and selected
     * marks; items already present keep their own marks.
     */
    public final void merge(ItemSet other)
    {
        if (other == null || other == this)
        {
            return;
        }
        
        Enumeration en = other.items.elements();
        while (en.hasMoreElements())
        {
            RemoteRef item = (RemoteRef) en.nextElement();
            
            // Hidden items are children pulled in by an expanded parent; the expand call below
            // adds them back under this set.
            if (!items.contains(item) && !other.hidden.contains(item))
            {
                // Copy the item to my list
                items.addElement(item);
                
                if (other.expanded.contains(item))
                {
                    // Expanding first puts the children into this list, so the setSelected call
                    // below can mark them too.
                    expand(item);
                }
                // Copy selection state of the added item
                if (other.selected.contains(item))
                {
                    // Selection is copied only after the item and its children are in the list,
                    // since setSelected ignores items not in this set and selects the children of
                    // an expanded item.
                    setSelected(item, true);
                }
            }
        }
    }
    
    
    private int itemCount()
    {
        return items.size();
    }

    
    /**  @return all items that are neither selected nor expanded
                 (or all non-hidden items if showSelectedAndExpanded)
     */
    public final Vector getVisibleItems(boolean showSelectedAndExpanded)
    {
        // A fresh Vector is returned, so callers can change it without touching this set.
        Vector items = new Vector();
        
        for(Enumeration en = this.items.elements(); en.hasMoreElements();)
        {
            RemoteRef item = (RemoteRef) en.nextElement();
   
            // In the default view, hidden children still appear unless they are themselves
            // selected or expanded.
            if (showSelectedAndExpanded)
            {
                if (!hidden.contains(item))
                {
                    items.addElement(item);
                }
                continue;
            }
            else if (expanded.contains(item) || selected.contains(item))
            {
                continue;
            }

            items.addElement(item);
        }
        
        return items;
    }


    /**
     * When the item is expanded, each child in its offer's item list gets the same mark, whether
     * or not that child is in this list.
     */
    public final void setSelected(RemoteRef item, boolean isSelected)
    {
        if (item == null || !items.contains(item))
        {
            // ignore empty items or items not in this set
            return;
        }
                    
        if (isSelected)
        {
            selected.put(item, item);
        }
        else
        {
            selected.remove(item);
        }

        // If we have a list of children (ie it was expanded), then
        // set selected to all of these children
        if (expanded.contains(item))
        {
            Offer entry = Offer.fromItem(item);
            if (entry == null)
            {
                return;
            }

            ItemSet content = entry.ensureItemList();
            if (content != null)
            {
                for (Enumeration children = content.items.elements();
                     children.hasMoreElements();)
                {
                    RemoteRef child = (RemoteRef) children.nextElement();
                    if (isSelected)
                    {
                        selected.put(child, child);
                    }
                    else
                    {
                        selected.remove(child);
                    }
                }
            }
        }
    }
    

    /**
     * Each child is appended only once but is marked hidden even if it was already present.
     */
    private void expand(RemoteRef item)
    {
        if (item == null || !items.contains(item))
        {
            // ignore empty items or items not in this set
            return;
        }
        
        expanded.put(item, item);
        
        Offer parentEntry = Offer.fromItem(item);
        if (parentEntry == null)
        {
            return;
        }

        ItemSet parentContent = parentEntry.ensureItemList();
        if (parentContent != null)
        {
            for (Enumeration children = parentContent.items.elements();
                    children.hasMoreElements();)
            {
                RemoteRef child = (RemoteRef) children.nextElement();
                addItem(child);
                hidden.put(child, child);
            }
        }
    }
    

    public final void removeItem(RemoteRef item)
    {
        // Hidden children leave only together with their expanded parent.
        if (item == null || hidden.contains(item))
        {
            // do not remove empty items or hidden items
            return;
        }
                    
        items.removeElement(item);
        selected.remove(item);
        
        // Removing an expanded item also drops its children from the list and from the selected
        // and hidden sets.
        if (expanded.contains(item))
        {
            expanded.remove(item);
        
            Offer entry = Offer.fromItem(item);
            if (entry == null)
            {
                return;
            }

            ItemSet content = entry.ensureItemList();
            if (content != null)
            {
                for (Enumeration children = content.items.elements();
                         children.hasMoreElements();)
                {
                    RemoteRef child = (RemoteRef) children.nextElement();
                    items.removeElement(child);
                    selected.remove(child);
                    hidden.remove(child);
                }
            }
        }
    } // removeItem
    
    
    /**
     * Selection marks survive; clearSelection drops them separately.
     */
    public final void clear()
    {
        this.items.removeAllElements();
        this.expanded.clear();
        this.hidden.clear();
    }


    public final void clearSelection()
    {
        this.selected.clear();
    }
    

    /**
     * Return the number of selected items.
     */
    public final int selectedCount()
    {
        return this.selected.size();
    }
    
    
    public final boolean isSelected(RemoteRef forItem)
    {
        return this.selected.contains(forItem);
    }
    

    /**
     * Maps a view position to a list index by adding the skipped items met before the target.
     * Example, default view, list A (expanded), B, C (selected), D with i = 1. A counts as
     * expanded, B makes one visible, C counts as selected, and D makes two visible, which ends the
     * loop. Index 1 + 1 + 1 = 3 gives D.
     */
    public final Offer getItem(int i, boolean showSelectedAndExpanded)
    {
        // A negative index, or one past the end of the view, makes elementAt throw and is answered
        // with null.
        try
        {
            if (showSelectedAndExpanded)
            {
                // Show selected + expanded items
                int hiddenItems = 0, visibleItems = 0;

                // With no hidden items, the view index equals the list index.
                if (hidden.isEmpty())
                {
                    // If there is no hidden items - optimized
                    return Offer.fromItem((RemoteRef) items.elementAt(i));
                }

                // The loop ends just after the (i+1)th visible item, so only skipped items before
                // the target are counted.
                for(Enumeration en = items.elements();
                    (visibleItems <= i) && en.hasMoreElements(); )
                {
                    RemoteRef item = (RemoteRef) en.nextElement();
                    if (hidden.contains(item))
                    {
                        hiddenItems++;
                    }
                    else
                    {
                        visibleItems++;
                    }
                }
                return Offer.fromItem((RemoteRef) items.elementAt(
                                       (i + hiddenItems)));
            }

            // Default - only unique visible items
            int expandedItems = 0, visibleItems = 0, selectedItems = 0;
            for(Enumeration en = items.elements();
                (visibleItems <= i) && en.hasMoreElements(); )
            {
                RemoteRef item = (RemoteRef) en.nextElement();
                // An item that is both expanded and selected is counted once, as expanded.
                if (expanded.contains(item))
                {
                    expandedItems++;
                }
                else if (selected.contains(item))
                {
                    selectedItems++;
                }
                else
                {
                    visibleItems++;
                }
            }
            return Offer.fromItem(
                (RemoteRef) items.elementAt(
                    (i + expandedItems + selectedItems)));

        }
        catch (IndexOutOfBoundsException ex)
        {}

        // Index out of bounds
        return null;
    }

    
    /**
     * Gives the number of positions getItem can answer for the same view.
     */
    public final int countItems(boolean showSelectedAndExpanded)
    {
        if (items.isEmpty())
        {
            return 0;
        }

        if (showSelectedAndExpanded)
        {
            // Hidden items are subtracted only in the full view.
            return itemCount() - hidden.size();
        }

        // Count selected items in expanded folders
        int selectedExpanded = 0;
        for (Enumeration en = expanded.elements(); en.hasMoreElements();)
        {
            RemoteRef ref = (RemoteRef) en.nextElement();
            if (isSelected(ref))
            {
                selectedExpanded++;
            }
        }
        
        // An item both selected and expanded is subtracted twice and added back once; with 5
        // items, A expanded and selected and B selected, 5 - 2 - 1 + 1 = 3.
        return itemCount() - selectedCount() - expanded.size() + selectedExpanded;
    }


    /**
     * Reads the layout from writeTo: a count and the items, then a count and the entries for
     * selected, expanded and hidden; all four collections are replaced.
     */
    public final void readFrom(DataInputStream in) throws IOException
    {
        int total = in.readInt();
        if (total > 0)
        {
            items = new Vector(total);
            for (int i = 0; i < total; i++)
            {
                items.addElement(RemoteRef.read(in));
            }
        }
        else
        {
            items = new Vector();
        }
        
        selected = new Hashtable();
        total = in.readInt();
        if (total > 0)
        {
            for (int i = 0; i < total; i++)
            {
                RemoteRef item = RemoteRef.read(in);
                selected.put(item, item);
            }
        }

        expanded = new Hashtable();
        total = in.readInt();
        if (total > 0)
        {
            for (int i = 0; i < total; i++)
            {
                RemoteRef item = RemoteRef.read(in);
                expanded.put(item, item);
            }
        }

        hidden = new Hashtable();
        total = in.readInt();
        if (total > 0)
        {
            for (int i = 0; i < total; i++)
            {
                RemoteRef item = RemoteRef.read(in);
                hidden.put(item, item);
            }
        }
    }
    

    /**
     * List order is kept for items; the three sets follow Hashtable enumeration order, which
     * readFrom does not rely on.
     */
    public final void writeTo(DataOutputStream out) throws IOException
    {
        int total = items.size();
        out.writeInt(total);
        for (int i = 0; i < total; i++)
        {
            RemoteRef it = (RemoteRef) items.elementAt(i);
            it.write(out);
        }
        
        out.writeInt(selected.size());
        for (Enumeration en = selected.elements(); en.hasMoreElements();)
        {
            ((RemoteRef) en.nextElement()).write(out);
        }

        out.writeInt(expanded.size());
        for (Enumeration en = expanded.elements(); en.hasMoreElements();)
        {
            ((RemoteRef) en.nextElement()).write(out);
        }

        out.writeInt(hidden.size());
        for (Enumeration en = hidden.elements(); en.hasMoreElements();)
        {
            ((RemoteRef) en.nextElement()).write(out);
        }
    }

}
