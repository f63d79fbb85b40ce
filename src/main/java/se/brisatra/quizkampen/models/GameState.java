package se.brisatra.quizkampen.models;

/**
 * Where a game stands for the player. WAITING_ACCEPT: my invitation waits for the opponent;
 * INVITE: the opponent's invitation waits for me. QkGame maps the server's state numbers onto
 * these (see QkGame.setGameStateFromServerFormat).
 */
public enum GameState {
    WAITING_ACCEPT,
    INVITE,
    MY_TURN,
    OPPONENT_TURN,
    FINISHED
}
