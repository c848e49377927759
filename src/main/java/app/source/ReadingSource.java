package app.source;

/**
 * Where a glucose reading came from; GlucoseReading keeps it as its source, and the pen data
 * serializer writes its ordinal. Nothing in the app sets one yet.
 */
public enum ReadingSource {
}
