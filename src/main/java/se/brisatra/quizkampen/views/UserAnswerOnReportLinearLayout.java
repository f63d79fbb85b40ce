/*
 * Shows a centred, full-width, white bold label with the player's timed-out text inside a vertical
 * LinearLayout sized to the width and height the caller passes.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * Stands in the place of a player's answer on the question report when the player ran out of
 * time: "<player> timed out".
 */
public class UserAnswerOnReportLinearLayout extends LinearLayout {

    private final TextView textView;

    public UserAnswerOnReportLinearLayout(Context context, QkUserAnswer answer, int width, User user, int height) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setLayoutParams(new LayoutParams(width, height));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        // The player's name fills the placeholder of the report_x_timed_out string resource.
        textView.setText(context.getString(R.string.report_x_timed_out, user.getName()));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextSize(int px) {
        // The size is taken as raw pixels and is not scaled by density or font settings: 24 stays
        // 24 px on every screen.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
