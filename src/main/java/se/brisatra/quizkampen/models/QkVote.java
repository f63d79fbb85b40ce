package se.brisatra.quizkampen.models;

import com.google.gson.annotations.SerializedName;

/**
 * The server's request to vote on a question ("vote" in a question's JSON). The back-off times
 * are minutes.
 */
public class QkVote {

    @SerializedName("vote_type")
    private String voteType;

    @SerializedName("message")
    private String message;

    @SerializedName("neutral_enabled")
    private boolean neutralEnabled;

    @SerializedName("backoff_min")
    private long backoffMin;

    @SerializedName("backoff_max")
    private long backoffMax;

    public String getVoteType() {
        return voteType;
    }

    public String getMessage() {
        return message;
    }

    public boolean getNeutralEnabled() {
        return neutralEnabled;
    }

    public long getBackoffMin() {
        return backoffMin;
    }

    public long getBackoffMax() {
        return backoffMax;
    }
}
