/*
 * Base for side panels that show the open log's objects as a tree of category folders with Node
 * leaves. When the log in the context changes, rebuild asks the subclass to add nodes under a new
 * root, swaps it in, expands every row and selects the leaf of the previously selected object
 * again, or calls selectDefault. The selected leaf's object is published in the panel's own
 * lookup. Panels linked by setPeerPanel share one selection: selecting a leaf here clears the
 * peer's tree.
 */
package gcla.ui;

import gcla.model.GCLAContext;
import gcla.model.GCLog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * A tree of the open log's objects with type-to-search. The lookup holds the object of the
 * selected leaf. Selecting a leaf clears the selection of the peer panel.
 */
abstract class SelectionTreePanel extends JPanel implements Lookup.Provider {
    /**
     * The model starts with a null root, so the tree is empty until a log is in the context.
     */
    protected final JTree tree = new JTree(new DefaultTreeModel(null));
    private final InstanceContent ic = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(ic);
    /**
     * Kept in a field so the lookup result and its listener stay alive.
     */
    private final Lookup.Result<GCLog> gcLogResult = GCLAContext.lookupResult(GCLog.class);
    private SelectionTreePanel peer;

    //--------------------------------------------------------------------------

    SelectionTreePanel(String title) {
        super(new BorderLayout());
        JLabel label = new JLabel(title);
        label.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        add(label, BorderLayout.NORTH);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Single selection, so the lookup holds at most one object.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(240, 200));
        add(scrollPane, BorderLayout.CENTER);
        add(new QuickSearchPanel(tree), BorderLayout.SOUTH);

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override public void valueChanged(TreeSelectionEvent e) {
                Object object = getSelectedObject();
                // Replaces the whole lookup content; selecting a folder or clearing the selection
                // leaves it empty.
                ic.set(object == null ? Collections.emptySet() : Collections.singleton(object), null);
                // The peer is cleared only when this panel selects a leaf. The peer's listener
                // then sees no object and leaves this tree alone, so the two panels do not clear
                // each other back and forth.
                if (object != null && peer != null) {
                    peer.tree.clearSelection();
                }
            }
        });
        gcLogResult.addLookupListener(new LookupListener() {
            @Override public void resultChanged(LookupEvent ev) {
                rebuild();
            }
        });
        // Queried once so the result starts reporting changes; NetBeans lookup results may not
        // fire events until they have been asked for their instances. No tree is built here.
        gcLogResult.allInstances();
    }

    //--------------------------------------------------------------------------

    public void setPeerPanel(SelectionTreePanel peer) {
        // The link is one-way; each panel needs the other set as peer for both directions to
        // clear.
        this.peer = peer;
    }

    //--------------------------------------------------------------------------

    @Override public Lookup getLookup() {
        return lookup;
    }

    //--------------------------------------------------------------------------

    /**
     * Adds the leaves for the log under the root.
     */
    protected abstract void addNodes(DefaultMutableTreeNode root, GCLog gcLog);

    //--------------------------------------------------------------------------

    /**
     * Called when the object selected before the tree was built again is no longer in it.
     */
    protected void selectDefault() {
    }

    //--------------------------------------------------------------------------

    /**
     * Builds the tree again for the log in the context, keeping the leaf of the selected object
     * selected when it is still there.
     */
    protected final void rebuild() {
        // Taken before the tree is cleared below, which would lose it.
        Object selected = getSelectedObject();
        GCLog gcLog = GCLAContext.lookup(GCLog.class);
        DefaultMutableTreeNode root = null;
        if (gcLog != null) {
            root = new DefaultMutableTreeNode();
            addNodes(root, gcLog);
        }
        // Clearing the selection fires the listener above, so the lookup is empty while the tree
        // is rebuilt.
        tree.clearSelection();
        ((DefaultTreeModel) tree.getModel()).setRoot(root);
        // Without a log the tree stays empty and selectDefault is not called.
        if (root == null) {
            return;
        }
        // getRowCount grows as rows expand, because children appear right after their parent, so
        // nested folders are expanded too.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        Enumeration<?> e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            // Compares by identity: only the same object instance is selected again, not an equal
            // copy.
            if (node.getUserObject() instanceof Node && ((Node) node.getUserObject()).getObject() == selected) {
                tree.setSelectionPath(new TreePath(node.getPath()));
                return;
            }
        }
        // Reached when no leaf holds the previously selected object.
        selectDefault();
    }

    //--------------------------------------------------------------------------

    /**
     * The node for a '/' separated category path under the root, created when missing.
     */
    protected static DefaultMutableTreeNode getCategory(DefaultMutableTreeNode root, String path) {
        // Example: for "GC/Pauses" under an empty root, a folder "GC" and then "Pauses" below it
        // are created and "Pauses" is returned; a later call with "GC/Heap" finds the existing
        // "GC" and adds only "Heap".
        DefaultMutableTreeNode node = root;
        for (String name : path.split("/")) {
            DefaultMutableTreeNode child = null;
            for (int i = 0; i < node.getChildCount() && child == null; i++) {
                DefaultMutableTreeNode c = (DefaultMutableTreeNode) node.getChildAt(i);
                // Folders are matched by equal names among the direct children of the current
                // node.
                if (name.equals(c.getUserObject())) {
                    child = c;
                }
            }
            if (child == null) {
                child = new DefaultMutableTreeNode(name);
                node.add(child);
            }
            node = child;
        }
        return node;
    }

    //--------------------------------------------------------------------------

    private Object getSelectedObject() {
        TreePath path = tree.getSelectionPath();
        // Folders hold plain strings and the hidden root holds null, so only Node leaves yield an
        // object.
        Object userObject = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return userObject instanceof Node ? ((Node) userObject).getObject() : null;
    }
}
