/*
 * A Node whose constructors both set the inherited type field to 128.
 */
package org.belvolio.model.tree;

public class Leaf extends Node {

	public Leaf() {
		type = 128;
	}
	
	public Leaf(int x, int y) {
		super(x, y);
		type = 128;
	}
}
