/**
 * Pairs a Persistable screen with formatting any code object into a String.
 */
public interface ScreenFormatter {
	
	public Persistable getScreen();
	
	public String format(Object code);
}
