package collections.queue;

/**
 * A queue whose poll throws no checked exceptions.
 * @param <T> - items type.
 */
public interface ReadableQueue<T> extends Queue<T>
{
    /**
     * Narrows Queue.poll so callers need not handle UserException or IOException.
     */
    @Override
    T poll();
}
