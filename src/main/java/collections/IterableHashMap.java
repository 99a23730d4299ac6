/*
 * Subclass of IterableMap that adds a public HashMap field named entries.
 */
package collections;

import java.util.HashMap;

public class IterableHashMap<K, V>
		extends IterableMap<K, V> {
	public HashMap<K, Object> entries = new HashMap<>();
}
