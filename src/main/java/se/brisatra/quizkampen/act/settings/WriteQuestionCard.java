/*
 * Builds an editable question card: a RelativeLayout that stacks the card background, an optional
 * background image clipped to rounded corners, a question EditText and a category Spinner along
 * the top edge. The card is the EditText's own TextWatcher and cuts any text longer than a limit
 * fixed in the constructor, then shows a dialog that states the limit. The spinner's adapter holds
 * a hasSelectionHappened flag. The item listener and setCategoryIndex set it, and getView,
 * getCategory and getCategoryIndex read it, so until a choice is made the card reports no category
 * and shows a placeholder label. setBackgroundBitmap should be called once the card has been laid
 * out, because its clip path uses the card's size at that moment, and getBackgroundImage needs it
 * to have been called first.
 */
package se.brisatra.quizkampen.act.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.views.MultilineNoNewlineTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.RoundedRectDrawable;

/**
 * Displays a question card with an editable question text and a category spinner.
 */
@SuppressLint("ViewConstructor") // No reference to default constructor
public class WriteQuestionCard extends RelativeLayout implements TextWatcher {

    /**
     * Set by each constructor call for this card only, and checked by this card's text watcher.
     */
    private int QUESTION_MAX_LENGTH_CHARS;

    /**
     * The card width passed to the constructor. mScale multiplies it in getCardWidth.
     */
    private int mOriginalWidth;
    /**
     * Derived from the width in initGUI by a fixed aspect ratio. It is also used to size the
     * question field when getProduct returns 1.
     */
    private int mOriginalHeight;
    /**
     * Computed as cardWidth / mOriginalWidth right after mOriginalWidth is set to cardWidth, so
     * for any positive width it is 1.0 (400 / 400).
     */
    private float mScale;
    /**
     * Stays null until setBackgroundBitmap creates it, so getBackgroundImage depends on that call.
     */
    private ImageView mImageDestinationView;
    private EditText mQuestionEditText;
    private Spinner mCategorySpinner;
    /**
     * Owns the hasSelectionHappened flag that decides whether a category counts as chosen.
     */
    private CategorySpinnerAdapter mCategorySpinnerAdapter;

    /**
     * Builds a full card with its question field and spinner attached, by passing false for
     * renderEmptyLayout.
     */
    public WriteQuestionCard(@NonNull Activity context, final int cardWidth, List<QkCategory> categories) {
        this(context, cardWidth, categories, false);
    }

    /**
     * The length limit is set before initGUI, and initGUI attaches the text watcher last. An empty
     * layout must be given an empty category list; otherwise this throws before any view is built.
     */
    public WriteQuestionCard(@NonNull Activity context, final int cardWidth, List<QkCategory> categories, final boolean renderEmptyLayout) {
        super(context);

        if (renderEmptyLayout && !categories.isEmpty()) {
            throw new IllegalStateException("Trying to instantiate an empty card with a non-empty set of categories. Use an empty list of categories (Collections.<QkCategory>emptyList()?) instead.");
        }

        final String langCode = getContext().getString(R.string.lang_code);
        // For these three language codes the limit is fixed at 100. Any other code reads it from
        // integer resources.
        if (langCode.equals("jp") || langCode.equals("kr") || langCode.equals("cn")) {
            // Fixed limit for Japanese, Korean and Chinese.
            QUESTION_MAX_LENGTH_CHARS = 100;
        } else {
            // Cards hosted by WriteImageQuestionActivity take the image-question limit, and all
            // other hosts take the text-question limit.
            setMaxQuestionLength(context instanceof WriteImageQuestionActivity);
        }

        initGUI(context, cardWidth, categories, renderEmptyLayout);
    }

    private void setMaxQuestionLength(final boolean makingImageQuestion) {
        // Picks one of two integer resources by question type and stores its value as the limit
        // that onTextChanged checks.
        final int intRes = makingImageQuestion ? R.integer.image_question_max_statement_chars : R.integer.text_question_max_statement_chars;
        QUESTION_MAX_LENGTH_CHARS = getContext().getResources().getInteger(intRes);
    }

    public int getCardHeight() {
        // Truncates the scaled height to an int. With a 400 px card, 1.0 × 253 gives 253.
        return (int) (mScale * mOriginalHeight);
    }

    public int getCardWidth() {
        return (int) (mScale * mOriginalWidth);
    }

    /**
     * Returns the (non-interpreted), raw entered information.
     */
    public String getQuestionText() {
        // Read straight from the EditText, so the text is already cut to the limit by
        // onTextChanged.
        return mQuestionEditText.getText().toString();
    }

    /**
     * Sets the question text.
     */
    public void setQuestionText(@Nullable final CharSequence text) {
        // Goes through the card's TextWatcher, so text over the limit is cut and the too-long
        // dialog appears just as it does for typed text.
        mQuestionEditText.setText(text);
    }

    /**
     * Sets the selection to the category at the provided adapter position. No error checking is performed.
     *
     * @see #getCategoryIndex()
     */
    public void setCategoryIndex(final int index) {
        // Uses the overridden setSelection, so even reselecting the current index notifies the
        // listener. The flag is then set here directly, so getCategory reports the choice at once.
        mCategorySpinner.setSelection(index);
        mCategorySpinnerAdapter.setHasSelectionHappened(true);
    }

    public QkCategory getCategory() {
        // Returns null until a selection has happened, even though the spinner already sits on
        // position 0 after initGUI.
        return mCategorySpinnerAdapter.hasSelectionHappened ? (QkCategory) mCategorySpinner.getSelectedItem() : null;
    }

    /**
     * The adapter position of the currently selected category. If no selection has yet been done, this method will return -1.
     */
    public int getCategoryIndex() {
        // Gives -1 instead of the spinner's position 0 while nothing has been chosen.
        return mCategorySpinnerAdapter.hasSelectionHappened ? mCategorySpinner.getSelectedItemPosition() : -1;
    }

    private void initGUI(@NonNull final Activity context, final int cardWidth, @NonNull final List<QkCategory> categories, final boolean renderEmptyLayout) {
        // Card root:
        mOriginalWidth = cardWidth;
        // Height is a fixed fraction of the width. For example, 400 × 0.63468015 = 253.87,
        // truncated to 253.
        mOriginalHeight = (int) (0.63468015F * mOriginalWidth);

        // The background is added first, so the views added later are drawn above it.
        QuestionCardFactory.addEmptyFrontCardBackground(getContext(), this, cardWidth);

        // Calculate layout measurements:
        mScale = (float) cardWidth / (float) mOriginalWidth;

        // Category label spinner:
        mCategorySpinner = new Spinner(getContext()) {
            // AdapterView normally calls the listener only when the position changes. This
            // override also calls it when the same position is chosen again, so that choice still
            // sets the selection flag.
            @Override
            public void setSelection(final int position) {
                // Compares against the position held before super.setSelection changes it.
                final boolean shouldTriggerListener = getSelectedItemPosition() == position;
                super.setSelection(position);

                if (shouldTriggerListener) {
                    // Re-selecting the current position still notifies the listener
                    final OnItemSelectedListener listener = getOnItemSelectedListener();
                    if (listener != null) {
                        listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
                    }
                }
            }
        };
        // A transparent spinner background lets the category label drawn by the adapter show on
        // the card directly. The popup colour, when set, matches the activity's background.
        mCategorySpinner.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCategorySpinner.setPopupBackgroundDrawable(new ColorDrawable(QkBackgroundActivity.getBackgroundColorInt(context)));
        }
        mCategorySpinner.setPadding(0, 0, 0, 0);

        // The category row is 9% of the card width. For example, 400 × 0.09 = 36 px.
        final int categoryHeight = (int) (0.09F * cardWidth);

        // The adapter is built on the same category list, and its getCount and getItem read that
        // list.
        mCategorySpinnerAdapter = new CategorySpinnerAdapter(getContext(), cardWidth, categories);
        mCategorySpinner.setAdapter(mCategorySpinnerAdapter);

        // Reset to initial state so that we can detect selections
        mCategorySpinner.setSelection(0, false);
        // The listener receives the adapter through init, which returns the listener itself so it
        // can be passed inline. Every selection redraws the adapter's views and marks that a
        // choice was made, which swaps the placeholder label for the category label.
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private CategorySpinnerAdapter mAdapter;

            private AdapterView.OnItemSelectedListener init(CategorySpinnerAdapter adapter) {
                mAdapter = adapter;
                return this;
            }

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, final long id) {
                mAdapter.notifyDataSetChanged();
                mAdapter.setHasSelectionHappened(true);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        }.init(mCategorySpinnerAdapter));

        // Question text label:
        final double width = mOriginalWidth * mScale;
        // Image questions use a narrower field. With a 400 px card, the image field is 264 px wide
        // and the text field 380 px.
        final int editTextWidth = (int) (getContext() instanceof WriteImageQuestionActivity ? .66 * width : .95 * width);

        // ~~~~~~~ Define layout and set ~~~~~~~~
        final RelativeLayout.LayoutParams categorySpinnerLp = new RelativeLayout.LayoutParams(cardWidth, categoryHeight);
        // Height depends on the getProduct value first and on the host activity second.
        int editTextHeight;
        // When getProduct returns 1, the field is 17% of the card height. For example, 253 × 0.17
        // = 43 px.
        if (ProductHelper.getProduct(getContext()) == 1) {
            // 17% of the card height
            editTextHeight = (int) (mOriginalHeight * 0.17);
        } else if (getContext() instanceof WriteImageQuestionActivity) {
            // An image question's field wraps its content so it can sit at the bottom over the
            // picture.
            editTextHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // A text question's field fills the card height, and its text is centred vertically.
            editTextHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // The same params are changed further below for image questions before the view is added.
        final RelativeLayout.LayoutParams editTextLP = new RelativeLayout.LayoutParams(editTextWidth, editTextHeight);
        // Category and enter text views
        mQuestionEditText = new MultilineNoNewlineTextView(getContext());
        editTextLP.addRule(CENTER_IN_PARENT);
        mQuestionEditText.setGravity(Gravity.CENTER);
        // A plain text class with no multi-line flag, so the keyboard offers no newline key.
        mQuestionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        FeoGraphicsHelper.adaptGravityToRtl(mQuestionEditText);
        QuestionCardFactory.addQuestionTextStyle(getContext(), mQuestionEditText, cardWidth);
        mQuestionEditText.setHint(R.string.write_placeholder_question);
        // Text that does not fit is drawn with an ellipsis at the end.
        mQuestionEditText.setEllipsize(TextUtils.TruncateAt.END);
        // Image questions put the field at the bottom of the card, on a rounded background, with
        // white text so it reads over the picture.
        if (getContext() instanceof WriteImageQuestionActivity) {
            int paddingTB;
            int marginBottom;
            // When getProduct returns 1, the bottom margin equals the field's own height, which
            // lifts the field one field-height above the bottom edge.
            if (ProductHelper.getProduct(getContext()) == 1) {
                paddingTB = 0;
                marginBottom = editTextHeight;
            } else {
                // Otherwise, padding and margin are given in dp and converted to pixels for this
                // screen.
                paddingTB = DpHelper.asIntPixels(100, getContext());
                marginBottom = DpHelper.asIntPixels(30, getContext());
            }
            editTextLP.setMargins(0, 0, 0, marginBottom);
            editTextLP.addRule(ALIGN_PARENT_BOTTOM);
            // The 12 px side padding is in raw pixels, while paddingTB may come from the dp
            // conversion above.
            mQuestionEditText.setPadding(12, paddingTB, 12, paddingTB);
            final Drawable background = new RoundedRectDrawable(0.5F, Color.parseColor("#77000000"), 0, false);
            ViewHelper.setBackgroundCompat(mQuestionEditText, background);
            mQuestionEditText.setHintTextColor(Color.WHITE);
            mQuestionEditText.setTextColor(Color.WHITE);
        } else {
            mQuestionEditText.setBackgroundColor(Color.TRANSPARENT);
            // Text cards stay transparent and colour only the hint, taken from a colour resource.
            mQuestionEditText.setHintTextColor(getContext().getResources().getColor(R.color.miguelQuestionTextColor));
        }

        // Appends "..." to the hint resource set earlier, so this line must come after setHint.
        mQuestionEditText.setHint(mQuestionEditText.getHint() + "...");
        // An empty layout adds neither child and makes the card transparent. The EditText and
        // spinner still exist, so getters and setters do not fail on null views.
        if (!renderEmptyLayout) {
            addView(mQuestionEditText, editTextLP);
            // Added after the EditText, so the spinner is drawn above it where they overlap.
            addView(mCategorySpinner, categorySpinnerLp);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
        // Attached after all setup, so building the card never runs the length check.
        setTextWatcher();
    }

    /**
     * The text size is the question text size divided by 1.3. For example, 26 px becomes 20 px.
     * The label is pinned to the bottom of the card and toward its end side.
     */
    void addCopyrightView(@NonNull String copyright) {
        final TextView copyrightView = new TextView(getContext());

        final RelativeLayout.LayoutParams copyrightViewLP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final Drawable background = new RoundedRectDrawable(0.4F, Color.parseColor("#77000000"), 0, false);

        // getTextSize is in pixels, so the size below is set with COMPLEX_UNIT_PX to avoid scaling
        // it again.
        final float textSize = (float) (mQuestionEditText.getTextSize() / 1.3);
        copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        copyrightView.setGravity(Gravity.CENTER);
        FeoGraphicsHelper.adaptGravityToRtl(copyrightView);
        ViewHelper.setMarginCompat(getContext(), copyrightViewLP, 0, 0, 20, 0);
        int anchorRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        copyrightViewLP.addRule(anchorRule);
        // On API 17 and later, ALIGN_PARENT_END follows the layout direction. Earlier versions
        // choose left or right by checking isRTL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            anchorRule = RelativeLayout.ALIGN_PARENT_END;
            copyrightViewLP.addRule(anchorRule);
        } else {
            copyrightViewLP.addRule(FeoGraphicsHelper.isRTL(getContext()) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }
        ViewHelper.setPaddingCompat(copyrightView, 20, 4, 20, 4);
        copyrightViewLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ViewHelper.setBackgroundCompat(copyrightView, background);
        copyrightView.setPadding(10, 4, 10, 4);
        final Spanned converted = Html.fromHtml(copyright);
        copyrightView.setText(TextUtils.concat(converted, " "));
        copyrightView.setTextColor(Color.WHITE);
        // The label cannot take focus, so it never takes focus away from the question field.
        copyrightView.setFocusable(false);
        copyrightView.setFocusableInTouchMode(false);
        addView(copyrightView, copyrightViewLP);
        // Keeps the label above an image added earlier by setBackgroundBitmap.
        copyrightView.bringToFront();
    }

    /**
     * Enables the drawing cache and builds a Bitmap from it. It reads mImageDestinationView, which
     * only setBackgroundBitmap assigns.
     */
    public Bitmap getBackgroundImage() {
        mImageDestinationView.setDrawingCacheEnabled(true);

        return Bitmap.createBitmap(mImageDestinationView.getDrawingCache());
    }

    /**
     * The provided bitmap will be drawn clipped to the card's rounded corners.
     */
    public void setBackgroundBitmap(@NonNull final Bitmap bitmap) {
        // The subclass builds its clip path once, in its initializer, from the card's current
        // width and height. Later size changes do not update the clip.
        mImageDestinationView = new ImageView(getContext()) {
            private final Path mPath;

            {
                // Both corner radii come from the same helper called with the card width, so the
                // corners are circular.
                mPath = roundedRectPath(0, 0, WriteQuestionCard.this.getWidth(), WriteQuestionCard.this.getHeight(),
                        QuestionCardFactory.getCardCornerRadius(WriteQuestionCard.this.getWidth()),
                        QuestionCardFactory.getCardCornerRadius(WriteQuestionCard.this.getWidth()));
            }

            @Override
            protected void onDraw(@NonNull final Canvas canvas) {
                // Clipping before super.onDraw keeps the bitmap inside the rounded outline.
                canvas.clipPath(mPath);
                super.onDraw(canvas);
            }

            // Radii are first clamped to the range 0 to half the width or height. The path then
            // starts on the right edge below the top-right corner and runs counter-clockwise,
            // joining quadratic corners with straight segments. For example, a 400 × 254 card with
            // radius 20 has straight runs of 360 and 214.
            private Path roundedRectPath(float left, float top, float right, float bottom, float rx, float ry) {
                Path path = new Path();
                if (rx < 0) rx = 0;
                if (ry < 0) ry = 0;
                float width = right - left;
                float height = bottom - top;
                if (rx > width / 2) rx = width / 2;
                if (ry > height / 2) ry = height / 2;
                float widthMinusCorners = (width - (2 * rx));
                float heightMinusCorners = (height - (2 * ry));

                path.moveTo(right, top + ry);
                path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
                path.rLineTo(-widthMinusCorners, 0);
                path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
                path.rLineTo(0, heightMinusCorners);

                path.rQuadTo(0, ry, rx, ry);//bottom-left corner
                path.rLineTo(widthMinusCorners, 0);
                path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner

                path.rLineTo(0, -heightMinusCorners);

                path.close();

                return path;
            }
        };
        // MATRIX scaling draws the bitmap with the view's image matrix instead of fitting it, so
        // the bitmap is not resized to the view.
        mImageDestinationView.setScaleType(ImageView.ScaleType.MATRIX);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT params make the image cover the whole card.
        addView(mImageDestinationView, layoutParams);
        mImageDestinationView.setImageBitmap(bitmap);
        // Keep the question EditText and category spinner above the image.
        mQuestionEditText.bringToFront();
        // The spinner is raised after the EditText, so it stays on top if the two overlap.
        mCategorySpinner.bringToFront();
    }

    public void resetText() {
        // An empty string is under any limit, so the watcher does nothing here.
        mQuestionEditText.setText("");
    }

    private void setTextWatcher() {
        // The card itself is the watcher, so onTextChanged below runs on every edit.
        mQuestionEditText.addTextChangedListener(this);
    }

    public void setSelectionAtEnd() {
        // Puts the cursor after the last character. It is used after a cut and when the dialog is
        // dismissed.
        mQuestionEditText.setSelection(mQuestionEditText.getText().length());
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Going past the limit cuts the text to the limit, so at most QUESTION_MAX_LENGTH_CHARS
        // characters are kept (limit 100: typing the 101st character leaves 100). The setText
        // below calls onTextChanged again with a text at the limit, which is not over it, so it
        // does not loop.
        if (s.length() > QUESTION_MAX_LENGTH_CHARS) {
            mQuestionEditText.setText(s.subSequence(0, QUESTION_MAX_LENGTH_CHARS));
            setSelectionAtEnd();

            String message = getContext().getString(R.string.write_question_too_long_mess);
            // The limit is filled in only when the message contains %d. Locale.ENGLISH keeps the
            // number in ASCII digits.
            if (message.contains("%d"))
                message = String.format(Locale.ENGLISH, message, QUESTION_MAX_LENGTH_CHARS);
            final Context  context = getContext();
            final CustomDialog dialog = new CustomDialog.Builder(context)
                                           .withTitle(R.string.write_too_long_title)
                                           .withText(message)
                                           .addButton(
                                                   0,
                                                   context.getText(R.string.general_ok),
                                                   new OnClickListener() {
                                                       @Override
                                                       public void onClick(@NonNull final View view) {
                                                           // Moves the cursor back to the end of the cut text
                                                           // once OK is pressed.
                                                           setSelectionAtEnd();
                                                       }
                                                   },
                                                   true,
                                                   false
                                           ).build();

            // An Activity shows the dialog through runOnUiThread, which runs the code at once when
            // already on the UI thread. Any other context shows it directly.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            } else dialog.show();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    /**
     * Serves the category list to the spinner. The closed spinner shows a card-sized label, and
     * each popup row shows the category name on a background tinted with that category's colour.
     */
    private static class CategorySpinnerAdapter extends ArrayAdapter<QkCategory> {

        /**
         * True on API 16 and later, where View.setBackground exists. getDropDownView falls back to
         * setBackgroundDrawable on earlier versions.
         */
        private static final boolean CAN_SET_POPUP_BACKGROUND = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

        private final List<QkCategory> mCategories;
        private final String mSpinnerTitle;
        private final int mCardWidth;

        /**
         * Starts false and is set by the item listener and by setCategoryIndex. getView and the
         * card's getters read it.
         */
        private boolean hasSelectionHappened = false;

        CategorySpinnerAdapter(final Context context, final int cardWidth, final List<QkCategory> categoryList) {
            // The layout and text view ids given here are what super.getDropDownView inflates and
            // fills. ViewHolder then looks up its views in that layout.
            super(context, R.layout.qk_basic_list_item, R.id.centerText, categoryList);
            mCategories = categoryList;
            // Placeholder text shown in the closed spinner until a category has been chosen.
            mSpinnerTitle = getContext().getString(R.string.write_missing_category);
            mCardWidth = cardWidth;
        }

        private void setHasSelectionHappened(boolean didItHappen) {
            hasSelectionHappened = didItHappen;
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        /**
         * @return the category at the given position
         */
        @Override
        public QkCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so getSelectedItemId in the spinner override returns
            // the position.
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Create the row:
            final Context context = getContext();
            View imgView;

            if (!hasSelectionHappened) {
                imgView = QuestionCardFactory.getCategoryLabel(context, mCardWidth, Color.parseColor("#cccccc"), mSpinnerTitle);
            } else {
                imgView = QuestionCardFactory.getCategoryLabel(context, mCardWidth, getItem(position));
            }

            // Define layout and set
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imgView.getLayoutParams();
            final RelativeLayout.LayoutParams cornerLP = new RelativeLayout.LayoutParams(lp.width, lp.height);
            cornerLP.addRule(CENTER_HORIZONTAL);
            cornerLP.addRule(ALIGN_PARENT_TOP);

            RelativeLayout l = new RelativeLayout(context);
            l.addView(imgView, cornerLP);

            return l;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            final Context context = getContext();
            final View v = super.getDropDownView(position, convertView, parent);
            final ViewHolder holder = ViewHolder.from(v); // Cache references first
            final View rootView = holder.render(getItem(position), position, context.getResources(), hasSelectionHappened);

            final Drawable mask = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.cell_no_round_alpha, R.drawable.cell_no_round, getItem(position).getColorFromPredefinedDefinition(context));
            if (CAN_SET_POPUP_BACKGROUND) {
                rootView.setBackground(mask);
            } else {
                rootView.setBackgroundDrawable(mask);
            }

            holder.mCenterTextView.setGravity(Gravity.CENTER);
            final LinearLayout centerTextContainer = holder.centerTextContainer;
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) centerTextContainer.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            centerTextContainer.setLayoutParams(lp);
            return rootView;
        }

        private static class ViewHolder {
            public View mRootView;
            public TextView mCenterTextView;
            public LinearLayout centerTextContainer;

            private ViewHolder(final View v) {
                mRootView = v;
                mCenterTextView = (TextView) v.findViewById(R.id.centerText);
                centerTextContainer = (LinearLayout) v.findViewById(R.id.centerTextContainer);
                // The two unused parts of the shared row layout are hidden once, when the holder
                // is created for a new row.
                v.findViewById(R.id.bottomText).setVisibility(GONE);
                v.findViewById(R.id.iconContainer).setVisibility(GONE);
            }

            /**
             * Caches the holder in the view's tag, so recycled rows skip the findViewById lookups.
             */
            private static ViewHolder from(final View view) {
                final Object tag = view.getTag(R.id.TAG_VIEWHOLDER);

                if (tag instanceof ViewHolder) {
                    return (ViewHolder) tag;
                }
                final ViewHolder viewHolder = new ViewHolder(view);
                view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
                return viewHolder;
            }

            private View render(final QkCategory item, final int position, final Resources res, final boolean hasSelectionHappened) {
                if (hasSelectionHappened) {
                    // The row is tagged with its position only after a selection has happened.
                    mRootView.setTag(R.id.TAG_POSITION, position);
                }

                // Sets the category name and a fixed text colour, replacing any text left from an
                // earlier use of the row.
                mCenterTextView.setText(item.getName(null));
                mCenterTextView.setTextColor(res.getColor(R.color.miguelStyle1TextColor));

                return mRootView;
            }
        }
    }
}
