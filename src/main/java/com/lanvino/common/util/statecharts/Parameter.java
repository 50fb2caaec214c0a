package com.lanvino.common.util.statecharts;

/**
 * The value that travels with a dispatched event to guards and actions (may be null).
 */
public class Parameter {
	private final Object value;

	public Parameter(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
