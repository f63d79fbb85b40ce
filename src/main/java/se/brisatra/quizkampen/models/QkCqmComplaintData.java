package se.brisatra.quizkampen.models;

/**
 * One complaint type the player can pick when reporting a crowd question.
 */
public class QkCqmComplaintData {

    public final String complaintType;
    public final String complaintText;

    public QkCqmComplaintData(String complaintType, String complaintText) {
        this.complaintType = complaintType;
        this.complaintText = complaintText;
    }
}
