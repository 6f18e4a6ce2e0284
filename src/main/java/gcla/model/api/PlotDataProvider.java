package gcla.model.api;

import gcla.graphs.GraphDefinition;
import gcla.graphs.GraphsDefinitionProvider;
import gcla.model.GCLAContext;
import gcla.model.GCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The graphs of a log, from every graph provider in the context, ordered by the position of their
 * category and then by their own position.
 */
public final class PlotDataProvider {

    private final List<GraphDefinition> graphs = new ArrayList<>();

    public PlotDataProvider(GCLog gcLog) {
        // A plugin's lookup also finds the application's providers, so each class is taken once.
        Set<Class<?>> seen = new HashSet<>();
        for (GraphsDefinitionProvider provider : GCLAContext.getLookup().lookupAll(GraphsDefinitionProvider.class)) {
            if (seen.add(provider.getClass()))
                graphs.addAll(provider.getGraphsDefinition(gcLog));
        }
        Collections.sort(graphs);
    }

    public int getGraphsCount() {
        return graphs.size();
    }

    public GraphDefinition getGraphDefinition(int idx) {
        return graphs.get(idx);
    }

    public String getGraphCategory(int idx) {
        return graphs.get(idx).getCategoryName();
    }

    public String getGraphName(int idx) {
        return graphs.get(idx).getTitle();
    }
}
