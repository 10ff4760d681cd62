import com.nokia.mid.appl.prem.Local;

/**
 * Exception carrying a numeric error code and a localized message.
 *
 */
public final class ServiceException extends Exception
{
  private String detail;
  public int    code;
  public String message, extra;
  
  public final String getMessage() {
    return this.message;
  }
  
  /**
   * Constructs a <code>serviceException</code> with the specified
   * <code>errorId</code> attribute already set.
   *
   * @param errorId The numeric value of the <code>errorId</code> attribute
   *                for this instance.
   */
  public ServiceException(int errorId) {
    initCode(errorId);
  }
  
  /**
   * Constructs a <code>serviceException</code> with the specified
   * <code>errorId</code> and <code>extraInfoString</code> attributes 
   * already set.
   *
   * @param errorId The numeric value of the <code>errorId</code> attribute
   *                for this instance.
   * @param extraInfoString The <code>extraInfoString</code> attribute value
   *                for this instance.
   */
  public ServiceException(int errorId, String extraInfoString, String detail, String extendedCode) {
    setFields(errorId, extraInfoString, detail, extendedCode);
  }
  
  private void initCode(int code) {
    setFields(code, null, null, null);
  }
  
  /**
   * detail is kept and passed to describe; the extendedCode argument is dropped.
   */
  private void setFields(int code, String extra, String detail, String extendedCode) {
    this.code = code;
    this.extra = extra;
    this.detail = detail;
    this.message = describe(this.code, this.detail);
  }
  
  /**
   * Maps an error code to a display text. For -3, detail holds an HTTP status code; for any
   * unlisted code, detail itself is shown.
   */
  public static String describe(int errorCode, String detail) {
    
    switch (errorCode) {
    case -115:
      return Local.getText(134);
    case -112:
      return Local.getText(170);
    case -108:
      return Local.getText(141);
    case -106:
      return Local.getText(168);
    case -104:
      return Local.getText(171);
    case -102:
      return Local.getText(146);
    case -101:
      return Local.getText(162);
    case -35:
      return Local.getText(281);
    case -33:
      return Local.getText(95);
    case -32:
      return Local.getText(211);
    case -31:
      return Local.getText(136);
    case -30:
      return Local.getText(222);
    case -24:
      return Local.getText(104);
    case -23:
      return Local.getText(96);
    case -22:
      return Local.getText(113);
    case -21:
      return Local.getText(107);
    case -20:
      return Local.getText(126);
    case -19:
      return Local.getText(115);
    case -18:
      return Local.getText(117);
    case -17:
      return Local.getText(110);
    case -16:
      return Local.getText(109);
    case -15:
      return Local.getText(108);
    case -14:
      return Local.getText(138);
    case -13:
      return Local.getText(124);
    case -12:
      return Local.getText(111);
    case -11:
      // -11 is a silent abort and has an empty message; onLoadFailure never shows it.
      return "";
    case -10:
      return Local.getText(97);
    case -9:
      return Local.getText(159);
    case -8:
      return Local.getText(122);
    case -7:
      return Local.getText(118);
    case -6:
      return Local.getText(105);
    case -5:
      return Local.getText(112);
    case -3:
      if (detail == null) {
        return "protocol";
      }
      // map protocol codes
      if (detail.equals("400")) {
        // bad request
        return Local.getText(127);
      } else if (detail.equals("401")) {
        // authentication failure
        return Local.getText(128);
      } else if (detail.equals("402")) {
        return Local.getText(120);
      } else if (detail.equals("404")) {
        // resource not found
        return Local.getText(129);
      } else if (detail.equals("406")) {
        // resource not acceptable
        return Local.getText(130);
      } else if (detail.equals("408")) {
        // timed out
        return Local.getText(131);
      } else if (detail.equals("416")) {
        return Local.getText(132);
      } else if (detail.equals("500")) {
        return Local.getText(133);
      } else if (detail.equals("503")) {
        // service unavailable
        return Local.getText(134);       
      } else {
        // unexpected value here
        return Local.getText(137, new String[] { detail });
      }
    case -2:
      return Local.getText(125);
    case -1:
      return "error";
    default:
      // An unknown code with a null detail gives the text "null".
      return "" + detail;      
    }
  }
}
