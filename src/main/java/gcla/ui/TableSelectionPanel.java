/*
 * Fills a tree titled Tables with one node per table definition of the given log, skipping those
 * whose hasData is false; each node carries the definition's name and the definition itself.
 */
package gcla.ui;

import gcla.model.GCLog;
import gcla.tables.TableDefinition;
import gcla.tables.TablesDefinitionProvider;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tables of the open log that have rows.
 */
public final class TableSelectionPanel extends SelectionTreePanel {

    //--------------------------------------------------------------------------

    public TableSelectionPanel() {
        super("Tables");
    }

    //--------------------------------------------------------------------------

    @Override protected void addNodes(DefaultMutableTreeNode root, GCLog gcLog) {
        for (TableDefinition td : TablesDefinitionProvider.getTableDefinitions(gcLog)) {
            if (td.hasData()) {
                root.add(new DefaultMutableTreeNode(new Node(td.getName(), td)));
            }
        }
    }
}
