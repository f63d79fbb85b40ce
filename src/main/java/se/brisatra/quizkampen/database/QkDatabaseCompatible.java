package se.brisatra.quizkampen.database;

/**
 * An object stored under an id.
 */
public interface QkDatabaseCompatible {

    long getId();

    String getStringId();
}
