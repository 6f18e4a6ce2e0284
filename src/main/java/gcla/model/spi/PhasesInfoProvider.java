package gcla.model.spi;

import gclog.model.spi.GCLogRecord;

/**
 * An element whose event has phases that charts can draw.
 */
public interface PhasesInfoProvider {

    public GCLogRecord.PhaseInfoList getPhases();
}
