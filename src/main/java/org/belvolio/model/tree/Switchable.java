/*
 * A contract for objects with an on/off state that callers can read and set.
 */
package org.belvolio.model.tree;

public interface Switchable {
	boolean isOn();
	void setOn(boolean on);
}
