/*
 * Copies the node's position and size, plus each item's parent, depth, flags and state, into plain
 * fields at construction time. A reference to each item is kept as its source.
 */
package scene;

import java.util.ArrayList;

/**
 * Captures the bounds of a scene node and a snapshot of each of its items.
 */

public final class SceneSnapshot {

	ArrayList<NodeSnapshot> children = new ArrayList<>();

	int left;
	int top;
	int width;
	int height;

	public SceneSnapshot (SceneNode node) {
		left = node.getLeft();
		top = node.getTop();
		width  = node.getWidth();
		height = node.getHeight();

		final ArrayList<SceneItem> childList = node.getItems();
		for (int i = 0, n = childList.size(); i < n; i++) {
			final SceneItem child = childList.get(i);
			children.add(new NodeSnapshot(child));
		}
	}

	static final class NodeSnapshot {

		SceneItem source;

		SceneItem     parent;
		int depth;
		int flags;
		int state;

		/**
		 * The values are read once, so later changes to the item show only through the kept source
		 * reference.
		 */
		public NodeSnapshot (final SceneItem source) {
			this.source = source;
			this.parent = source.parent;
			this.depth  = source.getDepth();
			this.flags  = source.flags;
			this.state  = source.state;
		}

	}

}
