/*
 * Contract for adding, checking and removing listeners under an event-type string, and for
 * dispatching events.
 */
package com.telrolor.dispatcher.events;

public interface Dispatcher {
	public void addListener(String eventType, EventListener listener);

	public void dispatchEvent(Event event);

	public boolean hasListener(String eventType, EventListener listener);

	public void removeListener(String eventType, EventListener listener);
}
