package gcla.model.spi;

/**
 * Statistics of the values of a data series. Values more than 1.5 interquartile ranges beyond
 * the quartiles are outliers; the regular values are the others.
 */
public final class DataSeriesStatistics {

    public final double min;
    public final double max;
    public final double q1;
    public final double mean;
    public final double median;
    public final double q3;
    public final int numberOfElements;
    public final int numberOfOutliers;
    public final double minRegularValue;
    public final double maxRegularValue;

    public DataSeriesStatistics(double min, double max, double q1, double mean, double median, double q3,
            int numberOfElements, int numberOfOutliers, double minRegularValue, double maxRegularValue) {
        this.min = min;
        this.max = max;
        this.q1 = q1;
        this.mean = mean;
        this.median = median;
        this.q3 = q3;
        this.numberOfElements = numberOfElements;
        this.numberOfOutliers = numberOfOutliers;
        this.minRegularValue = minRegularValue;
        this.maxRegularValue = maxRegularValue;
    }
}
