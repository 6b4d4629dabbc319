// Stand-in for the host platform: a tree control holding its nodes and focused node; nodeClick()
// plays the user's click on a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addOnce(listeners, listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    /** Stand-in only: the nodes added. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Stand-in only: the user clicks the node. */
    public void nodeClick(String parentNodeId, String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(evt);
        }
    }
}
