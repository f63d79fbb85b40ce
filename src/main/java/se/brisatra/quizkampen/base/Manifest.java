/*
 * Holds custom permission name strings as constants, grouped in a nested permission class so code
 * can refer to them by field.
 */
package se.brisatra.quizkampen.base;

public final class Manifest {
  public static final class permission {
    public static final String ACTION_LOG_OUT = "se.brisatra.quizkampen.nl.lite.permission.ACTION_LOG_OUT";
    public static final String C2D_MESSAGE = "se.brisatra.quizkampen.nl.lite.permission.C2D_MESSAGE";
    public static final String READ = "se.brisatra.quizkampen.nl.permission.READ";
  }
}
