package org.belvolio.model.tree;

public class TreeNode extends Node {

	private Node child;
	
	public TreeNode() {
		type = 4;
	}
	
	public TreeNode(int x) {
		super(x);
		// Assigned after super, so 4 overrides any type the Node constructor set.
		type = 4;
	}
	
	public TreeNode(int x, int y, Node child) {
		super(x, y);
		type = 4;
		// Goes through setChild so the child also gets its parent link.
		setChild(child);
	}
	public void setChild(Node child) {
		this.child = child;
		if (child != null) {
			// the child keeps a link back to this node
			child.setParent(this);
		}
	}
	
	public Node getChild() {
		return child;
	}
	
}
