package collections.queue;

import com.brinetro.eds.android.errors.UserException;

import java.io.IOException;

/**
 * Interface for queue.
 * @param <T> - items type.
 */
public interface Queue<T>
{
    /**
     * Checks whether queue is empty or not.
     * @return true in case queue is empty, otherwise false.
     */
    boolean isEmpty();

    /**
     * Pull an element from the queue.
     * @return item instance.
     * @throws UserException in case of a user error.
     * @throws IOException in case of IO errors.
     */
    T poll() throws UserException, IOException;

    /**
     * Offers (inserts) an new element to the queue
     * @param buffer - item instance.
     * @return true in case of item is successfully inserted.
     */
    boolean offer(T buffer);

    /**
     * Clear the queue.
     */
    void clear();
}
