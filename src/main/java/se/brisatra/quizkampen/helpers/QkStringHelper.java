package se.brisatra.quizkampen.helpers;

/**
 * Cleans user-entered text before it is shown or sent.
 */
public class QkStringHelper {

    /**
     * Drops control characters (line breaks become spaces) and trims; null stays null.
     */
    public static String filterString(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') {
                sb.append(' ');
            } else if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
