package se.brisatra.quizkampen.connection.common;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;

/**
 * What a login or refresh response yields: the user's games and the user's id.
 */
public class QkGameIdTuple {

    private final ArrayList<Game> games;
    private final long uid;

    public QkGameIdTuple(ArrayList<Game> games, long uid) {
        this.games = games;
        this.uid = uid;
    }

    public ArrayList<Game> getGames() {
        return games;
    }

    public long getUid() {
        return uid;
    }
}
