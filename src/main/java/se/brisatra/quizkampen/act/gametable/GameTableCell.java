/*
 * Holds the data for one row of the game table. Which constructor is used decides the kind of row:
 * a group of games waiting for acceptance, a recommended opponent, the play button, or a single
 * game. Each constructor sets the cell type and fills only the fields that kind needs, leaving the
 * rest null or zero. Callers should therefore read only the fields that match
 * getGameTableCellType.
 */
package se.brisatra.quizkampen.act.gametable;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

public class GameTableCell {

    private GameTableCellType gameTableCellType;
    private ArrayList<User> users;


    private int nWaitingGames;

    public int getnWaitingGames() {
        return nWaitingGames;
    }

    /**
     * Joins the users' names with a newline between them and none at the end, e.g. users named A
     * and B give "A\nB", and an empty list gives "". Only call this on cells from the
     * waiting-games constructor, since users stays null for every other kind.
     */
    public String getWaitingPlayersString() {
        StringBuilder builder = new StringBuilder();
        int i=0;
        for (User user: users) {
            if(i>0) builder.append("\n");
            builder.append(user.getName());
            i++;

        }
        return builder.toString();
    }

    public void setnWaitingGames(int nWaitingGames) {
        this.nWaitingGames = nWaitingGames;
    }



    public GameTableCell(int nWaitingGames, ArrayList<User> users) {
        gameTableCellType = GameTableCellType.WAITING_ACCEPT;
        this.users = users;
        this.nWaitingGames = nWaitingGames;
    }


    private Game qkGame;

    private User user;
    private int nOpponentsInCommon;

    public GameTableCell(User user) {
        gameTableCellType = GameTableCellType.RECOMMENDED_OPPONENT;
        this.user = user;
        nOpponentsInCommon = user.getnMutualOpponents();
    }


    public GameTableCell() {
        gameTableCellType = GameTableCellType.PLAY_BUTTON;
    }


    /**
     * Maps the game's state onto the matching cell type. qkGame must be non-null, and a state
     * outside these four cases leaves gameTableCellType null.
     */
    public GameTableCell(Game qkGame) {


        switch (qkGame.getGameState()) {
            case WAITING_ACCEPT:
                gameTableCellType = GameTableCellType.WAITING_ACCEPT;
                break;
            case MY_TURN:
                gameTableCellType = GameTableCellType.MY_TURN;
                break;
            case FINISHED:
                gameTableCellType = GameTableCellType.FINISHED;
                break;
            case OPPONENT_TURN:
                gameTableCellType = GameTableCellType.OPPONENT_TURN;
                break;
        }
        this.qkGame = qkGame;

    }

    public GameTableCellType getGameTableCellType() {
        return gameTableCellType; }

    public void setGameTableCellType(GameTableCellType gameTableCellType) {
        this.gameTableCellType = gameTableCellType;
    }

    public Game getQkGame() {
        return qkGame;
    }

    public void setQkGame(Game qkGame) {
        this.qkGame = qkGame;
    }

    /**
     * Falls back to OPPONENT_TURN when the cell holds no game, as with play-button or
     * recommended-opponent cells.
     */
    public GameState getGameState() {
        GameState gameState = GameState.OPPONENT_TURN;
        if (qkGame != null) {
            gameState = qkGame.getGameState();
        }

        return gameState;
    }

    public User getUser() {
        return  user;
    }

    public ArrayList<User> getUsers() {
        return users;

    }

}
