/**
 * The installed applications and saved files of the phone, looked up by an application entry or
 * a file path.
 */
public interface Registry {

    /**
     * Create a new Registry instance
     * 
     * @return  Registry instance
     */
    public Registry newInstance() throws ClassNotFoundException;

    public boolean hasUpdate(String entry);

    public int launch(String entry);

    public boolean isInstalled(String entry);

    public boolean fileExists(String path);

    public void openContent(String path);
}
