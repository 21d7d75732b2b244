/*
 * An event with a type string fixed at construction and a source that can be set, and reset,
 * afterwards.
 */
package com.telrolor.dispatcher.events;

public class SimpleEvent implements Event {
	private final String mType;
	private Object mSource;

	public SimpleEvent(String type) {
		mType = type;
	}

	@Override
	public String getType() {
		return mType;
	}

	@Override
	public Object getSource() {
		return mSource;
	}

	@Override
	public void setSource(Object source) {
		mSource = source;
	}
}
