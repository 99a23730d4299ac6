package collections.queue;

/**
 * A queue that maps an index to a slot.
 * @param <T> - items type.
 */
public interface IndexedQueue<T> extends Queue<T>
{
    /**
     * Gets the slot for an index.
     * @param index - the index.
     * @return the slot.
     */
    int slotOf(int index);
}
