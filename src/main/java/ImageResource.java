/*
 * Fetches, stores and decodes item images. loadImage first tries the record store, then reuses an
 * in-flight loader for the same name and owner, gives up on keys already in failedKeys, and
 * otherwise queues a ContentFetcher with a new resource as its callback. When the download
 * arrives, onData and onLoaded write the bytes to the record store through writeTo and notify the
 * Offer, while any failure adds the key to failedKeys. getScaledImage reads stored bytes back,
 * decodes and scales them, and keeps results in a nine-slot ring cache shared by every caller
 * through static fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageResource implements DownloadCallback, Persistable
{
	/**
	 * Ring cache: imageKeys[i] labels imageCache[i], and cacheNext is the slot the next cacheImage
	 * writes, wrapping to 0, so the tenth distinct image overwrites the first.
	 */
	private static final int MAX_CACHED_IMGS = 9;
	private static Image[] imageCache = new Image[MAX_CACHED_IMGS];
	private static String[] imageKeys = new String[MAX_CACHED_IMGS];
	private static int cacheNext = 0;

	// Tracks in-flight icon downloads to prevent duplicate requests for the same image.
	// removeElement after onLoaded prevents unbounded growth.
	private static Vector pendingLoaders = null;
	
	// Hashtable to track failed image loads to avoid retrying them
	// Created lazily on the first failure
	private static Hashtable failedKeys = null;
	
	/**
	 * The failure key is the image name followed by the owner, which matches the lookup in
	 * loadImage. Clears the first pending loader with that name and owner.
	 */
	private static void markFailed(String key, String owner) {
		// Lazy initialize failed keys hashtable when first needed
		if (failedKeys == null) {
			failedKeys = new Hashtable(5); // Initial capacity of 5
		}
		failedKeys.put(key + owner, new Object());
		// Also remove from pending loaders so we don't keep waiting for a failed one
		if (pendingLoaders != null)
		{
			for (int i = 0; i < pendingLoaders.size(); i++)
			{
				ImageResource resource = (ImageResource)pendingLoaders.elementAt(i);
				if (resource.name.equals(key) && resource.owner.equals(owner))
				{
					pendingLoaders.removeElementAt(i);
					break;
				}
			}
			// Setting the emptied vector back to null matches the null checks in loadImage and
			// onLoaded, which treat null as no downloads in flight.
			if (pendingLoaders.size() == 0)
			{
				pendingLoaders = null;
			}
		}
	}
	
	/// Clears the in-memory scaled image cache.
	public static void clearCache()
	{
		// New arrays drop every cached image and key at once, and cacheNext restarts at slot 0.
		imageCache = new Image[MAX_CACHED_IMGS];
		imageKeys = new String[MAX_CACHED_IMGS];
		cacheNext = 0;
	}
	private static Image findCachedImage(final String key)
    {
		// Scans all nine slots; empty slots hold null keys, which never equal the non-null key, so
		// they can't match.
		for (int i = 0; i < MAX_CACHED_IMGS; i++)
        {
			if (key.equals(imageKeys[i]))
            {
				return imageCache[i];
			}
		}
		return null;
	}
	private static void cacheImage(final Image image, final String key)
    {
		// A failed decode is not cached, so a later getScaledImage call tries decoding the stored
		// bytes again.
		if (image == null) {
			return;
		}
		imageCache[cacheNext] = image;
		imageKeys[cacheNext] = key;
		cacheNext++;
		if (cacheNext >= MAX_CACHED_IMGS) {
			cacheNext = 0;
		}
	}

	/**
	 * Returns, in order: a resource restored from the store; an in-flight one for the same name
	 * and owner; null if that pair failed before; or a new resource whose download is queued and
	 * tracked in pendingLoaders. A null or empty imageKey skips the store lookup and takes the
	 * download path.
	 */
	public static ImageResource loadImage(final String ownerLabel, final String imageKey, final String imageUrl, final Offer item)
    {
		final ImageResource persisted = restoreFromStore(ownerLabel, imageKey);
		if (persisted != null) {
			return persisted;
		}
		if (pendingLoaders != null)
        {
			for (int i = 0; i < pendingLoaders.size(); i++)
            {
				final ImageResource existing = (ImageResource) pendingLoaders.elementAt(i);
				// Pending loaders match on the image name and owner, the key it is stored under.
				// The latest item replaces the earlier callback, so only that item is notified.
				if (existing.name.equals(imageKey) && existing.owner.equals(ownerLabel))
                {
					existing.callback = item;
					return existing;
				}
			}
		}
		// Check if this image has already failed to avoid retrying
		if (failedKeys != null && failedKeys.get(imageKey + ownerLabel) != null) {
			return null; // Don't retry failed images
		}
		final ImageResource resource = new ImageResource(ownerLabel, imageKey, item);
		final ContentFetcher task = new ContentFetcher(imageUrl, resource);
		RequestQueue.getInstance().enqueue(task);
		if (pendingLoaders == null) {
			pendingLoaders = new Vector(3);
		}
		pendingLoaders.addElement(resource);
		return resource;
	}
	public static ImageResource create(final Offer callback)
    {
		// Builds a resource that is neither queued nor added to pendingLoaders; the owner comes
		// from the offer's namespace.
		return new ImageResource(callback.getNamespace(), callback.imageKey, callback);
	}

	/**
	 * Record key built from the two hash codes, e.g. owner "a" (hash 97) and image "b" (hash 98)
	 * give "ICO97n98".
	 */
	private static String buildKey(final String ownerLabel, final String imageKey)
    {
		return new StringBuffer()
            .append("ICO")
            .append(ownerLabel.hashCode())
            .append('n')
            .append(imageKey.hashCode())
            .toString();
	}
	private static ImageResource restoreFromStore(final String ownerLabel, final String imageKey)
    {
		if ((imageKey == null) || ("".equals(imageKey))) {
			return null;
		}
		final String storeKey = buildKey(ownerLabel, imageKey);
		// Only a true result from load returns this resource; otherwise the caller sees null.
		final ImageResource resource = new ImageResource(ownerLabel, imageKey);
		if (RecordStoreManager.getInstance().load(storeKey, resource)) {
			return resource;
		}
		return null;
	}
	private ImageResource(final String ownerLabel, final String imageKey)
    {
		data = null;
		name = null;
		owner = null;
		owner = ownerLabel;
		name = imageKey;
	}
	/**
	 * Download constructor; callback is the Offer notified after the bytes are stored.
	 */
	private ImageResource(final String ownerLabel, final String imageKey, final Offer callback)
    {
		data = null;
		name = null;
		owner = null;
		owner = ownerLabel;
		name = imageKey;
		this.callback = callback;
	}
	/**
	 * No data means false without marking a failure. A refused save or an OutOfMemoryError marks
	 * the key failed, so later loadImage calls return null for it; on memory exhaustion
	 * MidletHelper.releaseResources runs first.
	 */
	private boolean tryStore()
    {
		try
        {
			if (data == null) {
				return false;
			}
			final String storeKey = buildKey(owner, name);
			if (!RecordStoreManager.getInstance().save(storeKey, this))
            {
				markFailed(name, owner);
				return false;
			}
			return true;
		}
		catch (OutOfMemoryError e) {
			MidletHelper.releaseResources();
			markFailed(name, owner);
			return false;
		}
	}

    /**
     * A null argument keeps the bytes onData already set. The callback is notified only when
     * storing succeeds, but it is cleared and the resource leaves pendingLoaders either way. An
     * exception marks the key failed.
     */
    public final void onLoaded(byte[] imageData)
    {
		try
        {
			if (imageData != null) {
				data = imageData;
			}
			final boolean success = tryStore();
			if (success && callback != null) {
				callback.notifyController();
			}
			callback = null;
			if (pendingLoaders != null)
            {
				pendingLoaders.removeElement(this);
				if (pendingLoaders.size() == 0) {
					pendingLoaders = null;
				}
			}
		}
		catch (Exception ignore)
        {
			markFailed(name, owner);
        }
	}

	public final void onStart(final Object callbackSource)
    {
	}
	public final boolean handleStream(final InputStream is)
    {
		return false;
	}
	public final void onProgress(final int progress, final int maxValue)
    {
	}
	public final void onData(final Object callbackSource, final byte[] responseData)
    {
		// The whole response body becomes the image data; onLoaded is passed null so it keeps
		// these bytes.
		data = responseData;
		onLoaded((byte[]) null);
	}
	public final boolean onError(final Object callbackSource, final ServiceException error)
  {
    // Only error code -24 also pushes an error alert; every error marks the key failed and returns
    // false.
    if (error.code == -24) {
      ScreenStack.getInstance().push(ProgressAlert.createError(error));
    }
    markFailed(name, owner);
    return false;
	}

    /**
     * Record layout: UTF name, int byte count, raw bytes, with a count of 0 when there is no data.
     * The owner is not written; a restored resource gets it from its constructor.
     */
    public final void writeTo(final DataOutputStream ds) throws IOException
    {
		ds.writeUTF(name);
		if (data == null) {
			ds.writeInt(0);
		} else {
			ds.writeInt(data.length);
			ds.write(data);
		}
	}
	public final void readFrom(final DataInputStream ds) throws IOException
    {
		name = ds.readUTF();
		final int storedAt = ds.readInt();
		// A zero count leaves data unchanged, which is null for a resource just built by
		// restoreFromStore.
		if (storedAt > 0)  {
      data = new byte[storedAt];
      ds.readFully(data);
    }
	}

	/**
	 * Cache key example: 40x30 for image "b" of owner "a" gives "40x30b97". On a miss the stored
	 * bytes are decoded and scaled, and the result is cached.
	 */
	public static Image getScaledImage(final String ownerLabel, final String imageKey, final int maxWidth, final int maxHeight)
    {
		final String key = new StringBuffer()
            .append(maxWidth)
            .append("x")
            .append(maxHeight)
            .append(imageKey)
            .append(ownerLabel.hashCode())
            .toString()
        ;

		Image image = findCachedImage(key);
		if (image == null)
        {
			final ImageResource resource = restoreFromStore(ownerLabel, imageKey);
			if (resource != null)
            {
				image = resource.decodeImage(maxWidth, maxHeight);
				cacheImage(image, key);
			}
		}
		return image;
	}

	/**
	 * Returns null when there is no data, when the bytes are not a decodable image
	 * (IllegalArgumentException), or when memory runs out.
	 */
	private Image decodeImage(final int maxWidth, final int maxHeight)
    {
		try
        {
			Image image = null;
			if (data != null)
            {
				final Image source = Image.createImage(data, 0, data.length);
				image = scaleToFit(source, maxWidth, maxHeight);
			}
			return image;
		}
		catch (IllegalArgumentException ex)
        {
			return null;
		}
		catch (OutOfMemoryError ex)
        {
			return null;
		}
	}



	/**
	 * A zero limit leaves that axis unbounded, and integer division truncates. Example: 100x200
	 * into 50x50 becomes 50x100 after the width step, then 25x50 after the height step.
	 */
	public static Image scaleToFit(final Image img, final int maxWidth, final int maxHeight)
    {
		if (img == null) {
			return null;
		}
		int imgHeight = img.getHeight();
		int imgWidth = img.getWidth();
		boolean needsResize = false;
		if (imgWidth > maxWidth && maxWidth != 0) {
			imgHeight = (imgHeight * maxWidth) / imgWidth;
			imgWidth = maxWidth;
			needsResize = true;
		}
		if (imgHeight > maxHeight && maxHeight != 0) {
			imgWidth = (imgWidth * maxHeight) / imgHeight;
			imgHeight = maxHeight;
			needsResize = true;
		}
		if (needsResize) {
			return resizeImage(img, imgWidth, imgHeight);
		}
		return img;
	}

	/**
	 * Nearest-neighbour scaling in 16.16 fixed point. Each sample starts half a step in, so
	 * shrinking 100 columns to 50 gives xRatio 131072 and reads source columns 1, 3, 5, …, 99.
	 * Alpha is kept, and the method returns null on OutOfMemoryError.
	 */
	public static Image resizeImage(Image original, int newWidth, int newHeight) {
		if (original == null) return null;

		try {
			int originalWidth = original.getWidth();
			int originalHeight = original.getHeight();

			int[] resultRgbData = new int[newWidth * newHeight];
			int[] originalRgbData = new int[originalWidth * originalHeight];
			original.getRGB(originalRgbData, 0, originalWidth, 0, 0, originalWidth, originalHeight);

			int xRatio = (originalWidth << 16) / newWidth;
			int yRatio = (originalHeight << 16) / newHeight;

			int yPos = yRatio / 2;
			for (int i = 0; i < newHeight; i++) {
				int xPos = xRatio / 2;
				for (int j = 0; j < newWidth; j++) {
					// Calculate original pixel position
					int origX = xPos >> 16;
					int origY = yPos >> 16;
					resultRgbData[i * newWidth + j] = originalRgbData[origY * originalWidth + origX];
					xPos += xRatio;
				}
				yPos += yRatio;
			}

			return Image.createRGBImage(resultRgbData, newWidth, newHeight, true);
		} catch (OutOfMemoryError e) {
			// If out of memory, return null
			return null;
		}
	}

	private byte[] data;
	private String name;
	private String owner;
	private Offer callback;
}
