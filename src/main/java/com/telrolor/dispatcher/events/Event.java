/*
 * Carries a type string and a source object that can be read and replaced.
 */
package com.telrolor.dispatcher.events;

public interface Event {
	public String getType();

	public Object getSource();

	public void setSource(Object source);
}
