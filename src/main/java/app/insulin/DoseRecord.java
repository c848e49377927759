package app.insulin;

/**
 * A dose record read from a pen; InsulinDose is one and keeps the record it was made from.
 */
public interface DoseRecord {
}
