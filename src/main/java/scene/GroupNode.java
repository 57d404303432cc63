/*
 * Composite scene node that keeps an ordered list of children and passes resize, tree update and
 * draw down to them in list order, after doing its own part through the superclass. addChild takes
 * a child away from its previous group, so each child appears in just one group's list at a time.
 * updateTree sizes each child to this node's client area and recurses into every child that is not
 * a LeafNode.
 */
package scene;

import java.util.ArrayList;

import graphics.Canvas2;

public class GroupNode extends SceneNode {

    protected ArrayList<SceneNode> children = new ArrayList();

    public GroupNode() {
    }

    @Override
    public void clear() {
        children.clear();
        super.clear();
    }

    /**
     * The child is added before it is removed from its old parent. When the old parent is this
     * same group, remove drops the earlier entry, so the child moves to the end. The parent is set
     * last because removeChild clears it.
     */
    public final void addChild(SceneNode childNode) {
        children.add(childNode);
        if (childNode.parent != null) {
            ((GroupNode) childNode.parent).removeChild(childNode);
        }

        childNode.parent = this;
    }

    public final void removeChild(SceneNode childNode) {
        children.remove(childNode);
        childNode.parent = null;
    }

    /**
     * Children receive the inner size here, whereas updateTree gives them the client size.
     */
    @Override
    public final void resize(int width, int height) {
        super.resize(width, height);
        int size = children.size();

        for (int i = 0; i < size; ++i) {
            children.get(i).resize(getInnerWidth(), getInnerHeight());
        }

    }

    @Override
    public final void updateTree() {
        super.updateTree();
        if (children != null) {
            int size = children.size();

            for (int i = 0; i < size; ++i) {
                SceneNode childNode = children.get(i);
                childNode.resize(getClientWidth(), getClientHeight());
                if (!(childNode instanceof LeafNode)) {
                    childNode.updateTree();
                }
            }
        }

    }

    /**
     * Nested groups are reached twice: once through this node's updateTree recursion and again
     * through their own updateAll.
     */
    public void updateAll() {
        this.updateTree();
        if (children != null) {
            int size = children.size();

            for (int i = 0; i < size; ++i) {
                SceneNode childNode = children.get(i);
                if (childNode instanceof GroupNode) {
                    ((GroupNode) childNode).updateAll();
                }
            }
        }

    }

    @Override
    public final void draw(Canvas2 g) {
        super.draw(g);
        int size = children.size();

        for (int i = 0; i < size; ++i) {
            SceneNode node = children.get(i);
            node.draw(g);
        }

    }


    /**
     * Unlike removeChild, this leaves each child's parent field pointing at this group.
     */
    public final void clearChildren() {
        children.clear();
    }
}
