/*
 * Shows the chat icon and, while there are unread messages, draws a filled badge circle over its
 * top-right corner. setHaveNewMessages is the only switch: it updates the spoken description and
 * asks for a redraw.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

/**
 * The toolbar's chat button; a badge marks unread messages.
 */
public class ChatButton extends ImageView {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean haveNewMessages;

    public ChatButton(Context context) {
        super(context);
        setImageResource(R.drawable.actionbar_chat_selector);
        badgePaint.setColor(ContextCompat.getColor(context, R.color.chat_badge));
        // Sets the description for the no-messages state so the button has one before
        // setHaveNewMessages is first called.
        updateDescription();
    }

    public void setHaveNewMessages(boolean haveNewMessages) {
        this.haveNewMessages = haveNewMessages;
        updateDescription();
        // Redraw so onDraw adds or drops the badge.
        invalidate();
    }

    private void updateDescription() {
        setContentDescription(getContext().getString(haveNewMessages ? R.string.chat_open_new_messages : R.string.chat_open));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (haveNewMessages) {
            // The badge scales with the shorter side. For a 100 by 80 view the radius is 80 * 0.14
            // = 11.2 and the centre sits at (100 - 16.8, 16.8), which leaves half a radius of gap
            // to the top and right edges.
            float radius = Math.min(getWidth(), getHeight()) * 0.14f;
            canvas.drawCircle(getWidth() - radius * 1.5f, radius * 1.5f, radius, badgePaint);
        }
    }
}
