// Stand-in for the ad service: no adverts are fetched or shown.

/**
 * Ad service stand-in. The catalog asks it to show the advert of a placement; this version shows
 * nothing.
 */
public final class AdManager
{
    private static AdManager instance = null;

    private AdManager()
    {
    }

    public static synchronized AdManager getInstance()
    {
        if (instance == null)
        {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Shows the advert for the given placement (for example "pre"); does nothing here.
     */
    public void show(String placement)
    {
    }
}
