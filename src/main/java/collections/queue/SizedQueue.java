package collections.queue;

import io.reactivex.disposables.Disposable;

/**
 * An indexed queue that can be disposed.
 * @param <T> - items type.
 */
public interface SizedQueue<T> extends IndexedQueue<T>, Disposable {}
