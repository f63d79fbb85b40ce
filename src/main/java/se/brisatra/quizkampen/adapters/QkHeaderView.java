/*
 * Draws a list section header: a title TextView inside a FrameLayout, plus optional controls the
 * caller adds afterwards on the end side. These controls are a clear button, a skip label, an
 * edit/cancel toggle and previous/next arrows. The title background is a masked drawable tinted
 * with the active or inactive cell color, and checkBg repaints it only when the saved background
 * setting changes. The edit toggle keeps its mode, 0 or 1, in the TAG_MODE tag of its TextView and
 * reports every change to a ToggleEditModeClick listener. Colors and settings are read by casting
 * the context to Activity, so the view must be built with an Activity context.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;

public class QkHeaderView extends FrameLayout {

    public final TextView textView;
    private String toggleEditUntoggledText;
    private String toggleEditToggledText;
    private TextView skipTextView;
    private ImageView previousArrow;
    private ImageView nextArrow;
    private TextView editTextView;
    private boolean inactive;
    private ToggleEditModeClick toggleEditModeClickListener;
    /**
     * Flips the stored mode: 0 becomes 1, and any other value becomes 0.
     */
    private final OnClickListener editClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int mode = (Integer) editTextView.getTag(R.id.TAG_MODE);
            if (mode == 0) mode = 1;
            else mode = 0;
            setToggleEditMode(mode);
        }
    };
    /**
     * Starts at -1 so the first checkBg repaints, unless the setting itself returns -1.
     */
    private int oldBgColor = -1;

    public QkHeaderView(Context context, int textRes, int topPadding) {
        this(context, context.getResources().getString(textRes), topPadding, false);
    }
    public QkHeaderView(Context context, int textRes, int topPadding, boolean inactive) {
        this(context, context.getResources().getString(textRes), topPadding, inactive);
    }
    public QkHeaderView(Context context, String text, int topPadding){
        this(context, text, topPadding, false);
    }

    /**
     * The constructor paints no background; checkBg or setBg must be called before the title gets
     * one.
     */
    public QkHeaderView(Context context, String text, int topPadding, boolean inactive) {
        super(context);

        setPadding(0, topPadding, 0, 0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);
        textView.setGravity(Gravity.CENTER);

        toggleEditUntoggledText = context.getString(R.string.general_edit);
        toggleEditToggledText = context.getString(R.string.general_cancel);

        int padding = (int) getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setPadding(padding, padding, padding, padding);
        float textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
        textView.setText(text);

        this.inactive = inactive;

        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Repaints only when the background setting differs from the value seen on the previous call,
     * then remembers it, so it can be called on every bind.
     */
    public void checkBg() {
        int newBgColor = QkSettingsHelper.getBackgroundInt((Activity) getContext());
        if (oldBgColor != newBgColor) {
            setBg();
        }
        oldBgColor = newBgColor;
    }

    public void setBg() {
        int color;
        if (inactive)
            color = QkBackgroundActivity.getInactiveCellColor((Activity) getContext());
        else
            color = QkBackgroundActivity.getActiveCellColor((Activity) getContext());

        // Passes the alpha drawable first and the plain header drawable second, the same order
        // QkCellHelper uses for cells.
        Drawable bg = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.cell_header_generic_alpha, R.drawable.cell_header_generic, color);
        textView.setBackgroundDrawable(bg);
    }

    /**
     * Each call adds another button; earlier ones stay in place.
     */
    public void setClearButton(OnClickListener clickListener) {
        ImageView clearButton = new ImageView(getContext());
        clearButton.setImageResource(R.drawable.gametable_empty_finished_games);
        int padding = DpHelper.dipsToIntPixels(4.0f, getContext());
        clearButton.setPadding(padding, padding, padding, padding);

        String clearFinishedGamesDesc = getContext().getResources().getString(R.string.clear_finished_games_desc);

        clearButton.setContentDescription(clearFinishedGamesDesc);
        clearButton.setOnClickListener(clickListener);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        addView(clearButton, lp);
    }

    public void setSkipButton(View.OnClickListener onClickListener) {
        skipTextView = new TextView(getContext());
        skipTextView.setText(R.string.general_next);
        int padding = DpHelper.dipsToIntPixels(10.0f, getContext());
        int paddingTop = DpHelper.dipsToIntPixels(8.0f, getContext());
        skipTextView.setPadding(padding, paddingTop, padding, paddingTop);
        skipTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        float textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
        skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
        FeoGraphicsHelper.addMiguelStyle1(skipTextView);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        skipTextView.setOnClickListener(onClickListener);
        addView(skipTextView, lp);
    }

    /**
     * Stores the listener before building the view, because setToggleEditMode below calls it at
     * once. A previous edit view is removed first, so calling this again replaces the toggle
     * rather than stacking a second one.
     */
    public void setEditMode(ToggleEditModeClick toggleEditModeClickListener) {
        this.toggleEditModeClickListener = toggleEditModeClickListener;

        if (editTextView != null)
            ViewHelper.removeFromParent(editTextView);

        editTextView = new TextView(getContext());

        int padding = DpHelper.dipsToIntPixels(10.0f, getContext());
        int paddingTop = DpHelper.dipsToIntPixels(8.0f, getContext());
        editTextView.setPadding(padding, paddingTop, padding, paddingTop);

        editTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));

        float textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
        editTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);

        FeoGraphicsHelper.addMiguelStyle1(editTextView);

        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        editTextView.setOnClickListener(editClickListener);
        // Sets the initial edit text and the TAG_MODE tag before any click reads it, and notifies
        // the listener with mode 0 during this call.
        setToggleEditMode(0);

        addView(editTextView, lp);
    }

    /**
     * Loads the arrow image, turns it 270 degrees and doubles its size without filtering. It then
     * sets a right margin of half the scaled width and a bottom margin of a fifth of the height.
     * setPreviousButton turns it 90 degrees and uses a right margin of three widths, so a
     * 40-pixel-wide scaled arrow gives right margins of 20 and 120. When multiPageWrapper is
     * given, the arrow goes there instead of into this header.
     */
    public void setNextButton(OnClickListener onClickListener, LinearLayout multiPageWrapper) {
        nextArrow = new ImageView(getContext());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stats_meter_arrow);
        bitmap = FeoGraphicsHelper.rotateBitmap(getContext(), bitmap, 270.0f);
        bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 2), (bitmap.getHeight() * 2), false);

        nextArrow.setImageBitmap(bitmap);

        nextArrow.setOnClickListener(onClickListener);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.2));

        if (multiPageWrapper != null)
            multiPageWrapper.addView(nextArrow, lp);
        else
            addView(nextArrow, lp);
    }

    public void setPreviousButton(OnClickListener onClickListener, LinearLayout multiPageWrapper) {
        previousArrow = new ImageView(getContext());

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stats_meter_arrow);
        bitmap = FeoGraphicsHelper.rotateBitmap(getContext(), bitmap, 90.0f);
        bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.getWidth() * 2), (bitmap.getHeight() * 2), false);

        previousArrow.setImageBitmap(bitmap);

        previousArrow.setOnClickListener(onClickListener);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, (bitmap.getWidth() * 3), (int) (bitmap.getHeight() * 0.2));

        if (multiPageWrapper != null)
            multiPageWrapper.addView(previousArrow, lp);
        else
            addView(previousArrow, lp);
    }

    /**
     * Writes the mode into the tag that editClickListener reads, then shows the untoggled text for
     * 0 and the toggled text otherwise. It always calls the listener, so setEditMode must have
     * supplied one.
     */
    private void setToggleEditMode(int mode) {
        editTextView.setTag(R.id.TAG_MODE, mode);
        if (mode == 0)
            editTextView.setText(toggleEditUntoggledText);
        else
            editTextView.setText(toggleEditToggledText);

        toggleEditModeClickListener.onToggleButtonClick(mode);
    }

    /**
     * Affects only text shown by later mode changes; the text currently displayed is not
     * refreshed.
     */
    public void setToggleEditUntoggledText(String toggleEditUntoggledText) {
        this.toggleEditUntoggledText = toggleEditUntoggledText;
    }

    public void setToggleEditToggledText(String toggleEditToggledText) {
        this.toggleEditToggledText = toggleEditToggledText;
    }
}
