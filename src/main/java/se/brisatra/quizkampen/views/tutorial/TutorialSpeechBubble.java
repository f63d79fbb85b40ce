package se.brisatra.quizkampen.views.tutorial;

/**
 * One speech bubble of a tutorial.
 */
public class TutorialSpeechBubble {

    public enum Alignment {
        TOP,
        BOTTOM
    }

    public CharSequence text;
    /** Title image resource; 0 for none. */
    public int titleId;
    /** Distance from the top or bottom edge as a fraction of the tutorial view's height. */
    public float bottomMargin;
    public Alignment alignment = Alignment.BOTTOM;

    public TutorialSpeechBubble(CharSequence text, int titleId, float bottomMargin, Alignment alignment) {
        this.text = text;
        this.titleId = titleId;
        this.bottomMargin = bottomMargin;
        this.alignment = alignment;
    }
}
