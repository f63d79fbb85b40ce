package se.brisatra.quizkampen.act.game;

/**
 * A chat message between two players. The id and sent date come from the server; a message
 * written here has neither until the server echoes it back.
 */
public class QkMessage {

    private String id;
    private final String message;
    private final long toId;
    private final long fromId;
    private final String sentDate;
    private boolean read;
    private long rubyId;

    public QkMessage(String id, String message, long toId, long fromId, String sentDate) {
        this.id = id;
        this.message = message;
        this.toId = toId;
        this.fromId = fromId;
        this.sentDate = sentDate;
    }

    public QkMessage(String message, long toId, long fromId, String sentDate) {
        this(null, message, toId, fromId, sentDate);
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public long getToId() {
        return toId;
    }

    public long getFromId() {
        return fromId;
    }

    public String getSentDate() {
        return sentDate;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getRubyId() {
        return rubyId;
    }

    public void setRubyId(long rubyId) {
        this.rubyId = rubyId;
    }
}
