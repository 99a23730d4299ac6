/*
 * Declares an abstract handler that is both observable and an event listener, with subclasses
 * defining how to handle a given consumer.
 */
package app.events;

import n4.BaseObservable;
import n4.EventListener;

import q4.Consumer;

public abstract class BaseEventHandler extends BaseObservable implements EventListener {

    public abstract void handle(final Consumer consumer);

}
