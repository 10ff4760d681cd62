/**
 * Class for connection parameters of any given server.
 */
public final class ConnectionInfo {

    //connection enabled flag
    public boolean enabled;
    //number of retries allowed
    public int retries;
    //connection timeout
    public int timeoutMs;
    //connection address
    public String address;
    // alias for server
    public String alias;
    
    /**
     * Plain holder of values; nothing is checked, and the meaning of timeoutMs depends on how
     * callers use it.
     */
    public ConnectionInfo(boolean enabled, int retries, int timeoutMs,
            String address, String alias) {
        this.enabled = enabled;
        this.retries = retries;
        this.timeoutMs = timeoutMs;
        this.address = address;
        this.alias = alias;
    }
}
