/*
 * Output channel that discards every item: offers report success, put returns at once without
 * blocking, and no state is kept between calls.
 */
package afrl.phoenix.channel;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

// NOTE: Already threadsafe...
public final class Terminus<E> implements OutputChannel<E> {

    public static final String TERMINUS_ID = "Terminus";

    @Override
    public String getID() { return TERMINUS_ID; }

    @Override
    public boolean offer(E e) { return true; }

    @Override
    public boolean offer(E e, long l, TimeUnit u) { return true; }

    @Override
    public void put(E e) throws InterruptedException { }

    @Override
    public boolean addAll(Collection<E> collection) { return true; }

    @Override
    public boolean isActive() { return true; }

}
