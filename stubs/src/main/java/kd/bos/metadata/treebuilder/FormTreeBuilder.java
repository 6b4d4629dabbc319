// Stand-in for the host platform: builds the tree of an entity's properties (head fields under
// "billhead", one node per entry and sub-entry, basedata fields with their basedata's fields).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/** Node ids: the entity name, "billhead", head field names, entry names, "entry.field", and
 * "field.subfield" under a basedata field. */
public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        PropTreeBuildOption opt = option != null ? option : new PropTreeBuildOption();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().toString());
        TreeNode head = new TreeNode(root.getId(), "billhead",
                ResManager.loadKDString("单据头", "FormTreeBuilder_0", "bos-metadata"));
        root.addChild(head);
        addFields(head, type, null, opt);
        addEntries(root, type, opt);
        return root;
    }

    private static void addEntries(TreeNode root, DynamicObjectType type, PropTreeBuildOption opt) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (isEntry(p)) {
                TreeNode node = new TreeNode(root.getId(), p.getName(), p.getDisplayName().toString());
                root.addChild(node);
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (itemType != null) {
                    addFields(node, itemType, p.getName(), opt);
                    addEntries(root, itemType, opt);
                }
            }
        }
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption opt) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || isEntry(p) || !shown(p, opt)) {
                continue;
            }
            String id = prefix == null ? p.getName() : prefix + "." + p.getName();
            TreeNode node = new TreeNode(parent.getId(), id, p.getDisplayName().toString());
            parent.addChild(node);
            DynamicObjectType refType = referencedType(p);
            if (refType != null) {
                for (IDataEntityProperty ref : refType.getProperties()) {
                    if (!(ref instanceof DynamicCollectionProperty) && shown(ref, opt)) {
                        node.addChild(new TreeNode(id, id + "." + ref.getName(), ref.getDisplayName().toString()));
                    }
                }
            }
        }
    }

    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp);
    }

    private static boolean shown(IDataEntityProperty p, PropTreeBuildOption opt) {
        return !opt.isOnlyPhysicsField() || (p.getAlias() != null && !p.getAlias().trim().isEmpty());
    }

    private static DynamicObjectType referencedType(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectType rowType = ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
            DynamicProperty ref = rowType == null ? null : rowType.getProperty("fbasedataid");
            return ref instanceof DynamicComplexProperty ? ((DynamicComplexProperty) ref).getComplexType() : null;
        }
        return p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
    }
}
