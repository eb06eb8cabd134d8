package com.talveno.mobilize.jte.utils;

/**
 * True marks an element as matching and selects it.
 */
public interface Predicate<T> {
	//this is used to filter collection objects
	public boolean evaluate(T subscription);
}
