package com.lanvino.common.util.statecharts;

/**
 * A trigger dispatched to a statechart. Two events are the same trigger when their names are equal,
 * so a transition built with one instance fires for another instance of the same name.
 */
public class Event {
	private final String name;

	public Event(String name) {
		if (name == null)
			throw new IllegalArgumentException("an event needs a name");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Event && name.equals(((Event) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
