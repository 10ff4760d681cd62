/**
 * Single callback that receives a Skin once it is ready.
 */
public abstract interface ResultCallback
{

    public abstract void accept(Skin skin);
}
