package se.brisatra.quizkampen.act.stats;

/**
 * One slice of a PieChart: its share in percent and its colour.
 */
public class PieItem {

    public final int percentage;
    public final int color;

    public PieItem(int percentage, int color) {
        this.percentage = percentage;
        this.color = color;
    }
}
