/*
 * Callback interface with one method, which takes an Event.
 */
package com.telrolor.dispatcher.events;

public interface EventListener {
	public void onEvent(Event event);
}
