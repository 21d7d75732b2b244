/*
 * Keeps, per event type string, an ordered list of listeners and calls them synchronously on
 * whichever thread dispatches. Every map and list access happens under the dispatcher's own lock.
 * Listener callbacks run outside that lock on a snapshot, so a listener may add or remove
 * listeners while an event is being delivered.
 */
package com.telrolor.dispatcher.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each event at once on the dispatching thread to the listeners of its type; safe to use
 * from any thread.
 */
public class EventDispatcher implements Dispatcher {
	private final Map<String, List<EventListener>> mListeners = new HashMap<String, List<EventListener>>();

	@Override
	public synchronized void addListener(String eventType, EventListener listener) {
		// The type's list is created even when the listener is null. A listener already present by
		// equals is skipped, so adding it twice still delivers each event once.
		List<EventListener> list = mListeners.get(eventType);
		if (list == null) {
			list = new ArrayList<EventListener>();
			mListeners.put(eventType, list);
		}
		if (listener != null && !list.contains(listener))
			list.add(listener);
	}

	@Override
	public void dispatchEvent(Event event) {
		List<EventListener> list;
		synchronized (this) {
			list = mListeners.get(event.getType());
			if (list == null)
				return;
			// Copying under the lock lets the loop run without it; listeners added or removed
			// meanwhile take effect from the next dispatch.
			list = new ArrayList<EventListener>(list);
		}
		for (EventListener listener : list)
			listener.onEvent(event);
	}

	@Override
	public synchronized boolean hasListener(String eventType, EventListener listener) {
		List<EventListener> list = mListeners.get(eventType);
		return list != null && list.contains(listener);
	}

	@Override
	public synchronized void removeListener(String eventType, EventListener listener) {
		List<EventListener> list = mListeners.get(eventType);
		if (list != null)
			list.remove(listener);
	}
}
