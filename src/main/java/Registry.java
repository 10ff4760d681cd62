/**
 * Lookup of per-namespace entries by namespace name.
 */
public interface Registry {

    /**
     * Create a new Registry instance
     * 
     * @return  Registry instance
     */
    public Registry newInstance() throws ClassNotFoundException;

    public boolean containsKey(String namespace);

    public int indexOf(String namespace);

    public boolean isEnabled(String namespace);

    public boolean isAllowed(String namespace);

    public void remove(String namespace);
}
