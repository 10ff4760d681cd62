/**
 * Task node whose subclasses supply a title string through getTitle.
 */
public abstract class TitledListener extends TaskNode
{
    public abstract String getTitle();
}
