/*
 * Checks that statistics over a time series use only the items whose time falls in a given range,
 * and that a range holding no items yields null rather than empty statistics.
 */
package gcla.util;

import gcla.model.spi.DataSeriesStatistics;

import gclog.model.api.TimeRange;

import java.util.concurrent.TimeUnit;

import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.junit.Test;

import static org.junit.Assert.*;

public class UtilitiesTest {

    @Test
    public void statisticsCoverTheValuesInTheVisibleRange() {
        TimeSeries series = new TimeSeries("s");
        double[] values = {50, 1, 2, 3, 4, 5, 6, 7, 8, 100, 9};
        for (int i = 0; i < values.length; i++) {
            // x values are nanoseconds: item i is at i seconds
            series.add(new FixedMillisecond(TimeUnit.SECONDS.toNanos(i)), values[i]);
        }
        // Items sit at 0..10 s, so the range 1..9 s takes items 1 through 9 with both ends
        // included: values 1 to 8 and 100, nine elements summing to 136, median 5.
        DataSeriesStatistics s = Utilities.calculateStatistics(series, new TimeRange(1, 9, TimeUnit.SECONDS));
        assertEquals(9, s.numberOfElements);
        assertEquals(1.0, s.min, 0.0);
        assertEquals(100.0, s.max, 0.0);
        assertEquals(5.0, s.median, 0.0);
        assertEquals(136.0 / 9, s.mean, 1e-9);
        // 100 is the single outlier, so the largest regular value drops to 8.
        assertEquals(1, s.numberOfOutliers);
        assertEquals(8.0, s.maxRegularValue, 0.0);
        assertTrue(s.q1 < s.median && s.median < s.q3);

        assertNull(Utilities.calculateStatistics(series, new TimeRange(20, 30, TimeUnit.SECONDS)));
    }
}
