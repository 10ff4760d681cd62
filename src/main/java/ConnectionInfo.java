/**
 * Outcome of a download or an install.
 */
public final class ConnectionInfo {

    //true when the step succeeded
    public boolean success;
    //install status code sent to the install-notify URL, e.g. 900
    public int statusCode;
    //result code: positive on success, else a ServiceException code
    public int resultCode;
    //message, or the entry of an installed suite
    public String message;
    // error number sent by the server
    public String errorNumber;
    
    /**
     * Plain holder of values; nothing is checked, and the meaning of resultCode depends on how
     * callers use it.
     */
    public ConnectionInfo(boolean success, int statusCode, int resultCode,
            String message, String errorNumber) {
        this.success = success;
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.message = message;
        this.errorNumber = errorNumber;
    }
}
