/* Stand-in for the platform (not part of the permission module): a node of a tree control. */
package kd.bos.entity.tree;

public class TreeNode {
    private final String parentId;
    private final String id;
    private final String text;
    private final boolean isParent;

    public TreeNode(String parentId, String id, String text, boolean isParent) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isParent() {
        return isParent;
    }
}
