/*
 * Wraps a RemoteRef in a tree node with a parent, children, an optional uri and namespace, and a
 * date that children inherit. addChild links both ways and refuses null, duplicate or cyclic
 * links, and equality compares the wrapped entities.
 */
import java.util.Date;
import java.util.Vector;

public final class EntityStub {

    public RemoteRef entity;
    public EntityStub parent = null;
    public int index = -1;
    public Vector children = new Vector();
    public String uri = null;
    public String namespace = null;
    public Date date = null;

    public EntityStub(RemoteRef item) {
        if (item == null) {
            throw new IllegalArgumentException("EntityStub.EntityStub");
        }
        entity = item;
        Offer offer = Offer.fromItem(item);
        if (offer == null) {
            return;
        }
        offer.hasActiveSubscription();
    }

    public final void addChild(EntityStub childStub) {
        // contains uses equals, so a stub wrapping an equal entity counts as a duplicate;
        // isAncestor refuses this stub and its ancestors, which would close a cycle.
        if (childStub != null && !children.contains(childStub) && !isAncestor(childStub)) {
            children.addElement(childStub);
            childStub.parent = this;
        }
    }

    public final Date getDate() {
        // A missing date is looked up through the parents, so the nearest set date wins, or null
        // if none is set.
        if (date == null && parent != null) {
            return parent.getDate();
        }
        return date;
    }

    public final void setUri(String uri, String namespace) {
        this.uri = uri;
        // The namespace falls back to the entity's namespace, and is null whenever uri is null.
        this.namespace = uri == null ? null : (namespace == null ? entity.namespace : namespace);
    }

    private boolean isAncestor(EntityStub stub) {
        if (stub == this) {
            return true;
        }
        if (parent != null) {
            return parent.isAncestor(stub);
        }
        return false;
    }

    /**
     * A null or non-stub argument ends in the catch and gives false.
     */
    public final boolean equals(Object o) {
        try {
            EntityStub stub = (EntityStub) o;
            return entity.equals(stub.entity);
        } catch (Exception e) {
            return false;
        }
    }
}
