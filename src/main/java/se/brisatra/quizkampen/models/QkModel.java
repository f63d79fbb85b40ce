package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.database.QkDatabaseCompatible;

/**
 * Base of the app's stored models: an object with a numeric id.
 */
public abstract class QkModel implements QkDatabaseCompatible {

    public abstract long getId();

    public String getStringId() {
        return String.valueOf(getId());
    }
}
