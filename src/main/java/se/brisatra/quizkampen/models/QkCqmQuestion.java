package se.brisatra.quizkampen.models;

/**
 * A question the player wrote or rated in the crowd question manager, as shown in its list.
 * type: 2 = still under review (progress 0 to 1), 3 = neither reviewed nor approved, any other
 * value = reviewed, with crowdApproved telling the verdict. stars is NaN when unrated.
 */
public class QkCqmQuestion {

    public long questionId;
    public int type;
    public String question;
    public String correct;
    public String wrong1;
    public String wrong2;
    public String wrong3;
    public int catId;
    public String categoryName;
    public QkStats stats;
    public Double stars = Double.NaN;
    public double progress;
    public boolean crowdApproved;
    public boolean expanded;
}
