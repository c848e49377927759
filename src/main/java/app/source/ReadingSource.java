package app.source;

/**
 * Where a glucose reading came from; GlucoseReading keeps it as its source.
 */
public interface ReadingSource {
}
