package gcla.ui;

import gcla.graphs.GraphDefinition;
import gcla.model.FavoriteGraphsModel;
import gcla.model.GCLog;
import gcla.model.GraphsSelectorModel;
import gcla.model.api.PlotDataProvider;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The graphs of the open log by category, or only the favorite ones as View > Graphs says. The
 * first graph is selected when a log is opened.
 */
public final class GraphSelectionPanel extends SelectionTreePanel {
    private GCLog gcLog;
    private PlotDataProvider plotDataProvider;

    //--------------------------------------------------------------------------

    public GraphSelectionPanel() {
        super("Graphs");
        ChangeListener listener = new ChangeListener() {
            @Override public void stateChanged(ChangeEvent e) {
                rebuild();
            }
        };
        GraphsSelectorModel.getModel().addChangeListener(listener);
        FavoriteGraphsModel.getModel().addChangeListener(listener);
    }

    //--------------------------------------------------------------------------

    @Override protected void addNodes(DefaultMutableTreeNode root, GCLog gcLog) {
        // The graphs are made once per log; favorites only filter them.
        if (gcLog != this.gcLog) {
            this.gcLog = gcLog;
            plotDataProvider = new PlotDataProvider(gcLog);
        }
        boolean favoritesOnly = GraphsSelectorModel.getModel().isFavoritesOnly();
        for (int i = 0; i < plotDataProvider.getGraphsCount(); i++) {
            GraphDefinition gd = plotDataProvider.getGraphDefinition(i);
            if (!favoritesOnly || FavoriteGraphsModel.getModel().contains(gd.getID())) {
                getCategory(root, gd.getCategoryName()).add(new DefaultMutableTreeNode(new Node(gd.getTitle(), gd)));
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override protected void selectDefault() {
        DefaultMutableTreeNode leaf = ((DefaultMutableTreeNode) tree.getModel().getRoot()).getFirstLeaf();
        if (leaf.getUserObject() instanceof Node) {
            tree.setSelectionPath(new TreePath(leaf.getPath()));
        } else if (MainFrame.get().getLookup().lookup(ContentPanel.class) instanceof GraphPanel) {
            // No graph is listed any more, so none is shown.
            MainFrame.get().setContentPanel(null);
        }
    }
}
