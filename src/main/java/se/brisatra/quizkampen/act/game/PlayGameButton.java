package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * The big button of the status screen. Its state is the game's in-game state (one of the
 * state_* attributes) and decides the text and the action: play, sync, rematch or top list.
 */
public class PlayGameButton extends TextView implements View.OnClickListener {

    private final PlayGameButtonListener listener;
    private int state;

    public PlayGameButton(Activity activity, int width, PlayGameButtonListener listener) {
        super(activity);
        this.listener = listener;
        setGravity(Gravity.CENTER);
        setSingleLine();
        setTextColor(Color.WHITE);
        setTypeface(FeoGraphicsHelper.getBoldFont(activity));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.09f);
        setBackgroundResource(R.drawable.green_button_selector);
        setOnClickListener(this);
    }

    public void setState(int inGameState) {
        state = inGameState;
        int text;
        if (state == R.attr.state_play) {
            text = R.string.play_game_play;
        } else if (state == R.attr.state_synch) {
            text = R.string.play_game_synch;
        } else if (state == R.attr.state_rematch) {
            text = R.string.play_game_rematch;
        } else if (state == R.attr.state_top_list) {
            text = R.string.play_game_top_list;
        } else {
            text = R.string.game_playing;
        }
        setText(text);
        setEnabled(state == R.attr.state_play || state == R.attr.state_synch
                || state == R.attr.state_rematch || state == R.attr.state_top_list);
    }

    /**
     * Back from a permission request the button is usable again in its current state.
     */
    public void onPermissionsAccepted() {
        setState(state);
    }

    @Override
    public void onClick(View v) {
        if (state == R.attr.state_play) {
            // Pressed once: the status view animates out.
            setEnabled(false);
            listener.playGamePressed();
        } else if (state == R.attr.state_synch) {
            listener.synchGamePressed();
        } else if (state == R.attr.state_rematch) {
            listener.rematchGamePressed();
        } else if (state == R.attr.state_top_list) {
            listener.topListPressed();
        }
    }
}
