package range;

/**
 * A closed range of doubles: contains(v) holds for lower <= v <= upper.
 */
public class Interval {
    private final double lower;
    private final double upper;

    public Interval(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public boolean contains(double value) {
        return value >= lower && value <= upper;
    }
}
