package afrl.phoenix.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Helpers for the size-bounded caches of the brokers and dissemination logics.
 *
 */
public final class MapUtils
{
	private MapUtils()
	{
	}

	/**
	 * Removes one entry, picked at random, from a cache map.
	 *
	 * @param map the map to remove from.
	 * @param maxSize the map's maximum size; the entry is picked among the
	 *            first maxSize entries.
	 * @return the removed entry's value, or null if the map is empty.
	 */
	public static <K, V> V removeRandomMapEntry(final Map<K, V> map, final int maxSize)
	{
		// Only the first maxSize entries in iteration order can be picked. With maxSize 3 and 10
		// entries, one of the first 3 is removed.
		final int size = Math.min(map.size(), maxSize);
		if (size <= 0)
		{
			return null;
		}
		final Iterator<Map.Entry<K, V>> entries = map.entrySet().iterator();
		// entry always holds the last entry returned, so entries.remove() removes exactly that
		// one.
		Map.Entry<K, V> entry = entries.next();
		for (int skip = ThreadLocalRandom.current().nextInt(size); skip > 0 && entries.hasNext(); skip--)
		{
			entry = entries.next();
		}
		entries.remove();
		return entry.getValue();
	}
}
