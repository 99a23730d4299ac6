/*
 * A map-like type whose entries are reached only through iterators. Equality walks two iterators
 * in step, and hashing sums the entry hashes. Every iterator() call, including the one toString
 * makes, records the new iterator in a weak registry. MapIterator inherits a hasNext that returns
 * false, so iteration yields no entries.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public class IterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
	/**
	 * Keys are held weakly, so a registered iterator drops out once nothing else references it.
	 */
	public WeakHashMap<Object, Boolean> registry = new WeakHashMap<>();

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof IterableMap<?, ?>)) {
			return false;
		}
		IterableMap<?, ?> other = (IterableMap<?, ?>) o;
		Iterator<Map.Entry<K, V>> it = iterator();
		Iterator<?> otherIt = other.iterator();
		while (it.hasNext() && otherIt.hasNext()) {
			if (!Objects.equals(it.next(), otherIt.next())) {
				return false;
			}
		}
		// Both sides must run out together, so entries that are only a prefix of the other's do
		// not compare equal.
		return !it.hasNext() && !otherIt.hasNext();
	}

	@Override
	public int hashCode() {
		int hash = 0;
		for (Map.Entry<K, V> e : this) {
			// Summing makes the result independent of entry order, and int overflow simply wraps.
			hash += Objects.hashCode(e);
		}
		return hash;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		IterableMap.MapIterator<K, V> it = new IterableMap.MapIterator<>();
		registry.put(it, false);
		return it;
	}

	@Override
	public String toString() {
		iterator();
		return "[]";
	}

	public static class MapIterator<K, V>
			extends IterableMap.BaseIterator<K, V> {
	}

	public static abstract class BaseIterator<K, V> implements Iterator {

		@Override
		public boolean hasNext() {

			return false;
		}

		@Override
		public Object next() {

			return null;
		}
	}
}
