package gcla.model.api;

import gcla.api.GCLAConfig;
import gcla.model.DisplayTimeModel;
import gcla.model.GCLog;

/**
 * A display time model whose units and zone are kept in the configuration, so the next log opens
 * with the same choice.
 */
public final class PersistentDisplayTimeModel extends DisplayTimeModel {

    private static final String UNITS_PROPERTY = "DisplayTimeUnits";
    private static final String ZONE_PROPERTY = "DisplayTimeZone";

    public PersistentDisplayTimeModel(GCLog gcLog) {
        super(gcLog);
        super.setUnits(GCLAConfig.loadEnum(UNITS_PROPERTY, getUnits()));
        super.setTZone(GCLAConfig.loadEnum(ZONE_PROPERTY, getTZone()));
    }

    @Override
    public void setUnits(Units units) {
        super.setUnits(units);
        GCLAConfig.storeEnum(UNITS_PROPERTY, units);
    }

    @Override
    public void setTZone(TZone tzone) {
        super.setTZone(tzone);
        GCLAConfig.storeEnum(ZONE_PROPERTY, tzone);
    }
}
