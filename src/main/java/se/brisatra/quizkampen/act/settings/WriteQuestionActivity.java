/*
 * Collects a question, its category and four answers, checks them and posts them. onCreate loads
 * the user by the id from the intent, shows a card with no categories and asks the server for
 * them. The reply replaces the card with one that has them, keeping any question text already
 * typed, and then calls onCardReady. submit validates the fields and gets its request from
 * createPostCall; on success it clears the form and calls onQuestionSent. A subclass changes
 * behaviour through onChooseImageClick, createPostCall, onCardReady and onQuestionSent, and shares
 * mCard, mUser and mCategories.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Call;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.User;

/**
 * Lets the player write a question for the crowd to review (question workshop). The card
 * (WriteQuestionCard) holds the question and its category; below it go the correct answer and the
 * three wrong ones. The categories come from the server (web/categories); until they arrive an
 * empty card is shown. Sending posts the question (web/write_question) and clears the form.
 * "Add an image" opens the image variant, WriteImageQuestionActivity.
 */
public class WriteQuestionActivity extends QkBackgroundActivity {

    /**
     * Keys of the categories reply, read only by categoriesFromJson.
     */
    private static final String KEY_CATEGORIES = "categories";
    private static final String KEY_CAT_ID = "cat_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_COLOR = "color";

    protected User mUser;
    protected WriteQuestionCard mCard;
    protected FrameLayout mCardContainer;
    /**
     * Stays empty until the categories reply arrives; a subclass that builds a new card passes it
     * along.
     */
    protected List<QkCategory> mCategories = Collections.emptyList();
    private EditText mCorrect;
    private EditText mWrong1;
    private EditText mWrong2;
    private EditText mWrong3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_question);

        DatabaseHandler dbHandler = new DatabaseHandler(this);
        // The id defaults to 0 when the intent has none; mUser supplies the id and name sent with
        // each question.
        mUser = dbHandler.getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        dbHandler.close();

        mCardContainer = (FrameLayout) findViewById(R.id.write_card_container);
        mCorrect = (EditText) findViewById(R.id.write_correct_answer);
        mWrong1 = (EditText) findViewById(R.id.write_wrong_answer_1);
        mWrong2 = (EditText) findViewById(R.id.write_wrong_answer_2);
        mWrong3 = (EditText) findViewById(R.id.write_wrong_answer_3);

        // A first card without categories, so the screen has a card while the request is pending.
        setCard(new WriteQuestionCard(this, getCardWidth(), Collections.<QkCategory>emptyList(), true));

        View chooseImage = findViewById(R.id.write_choose_image);
        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChooseImageClick();
            }
        });
        findViewById(R.id.write_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Requested last, because the reply reads the text of mCard, which must exist by then.
        loadCategories();
    }

    /**
     * The text screen opens the image screen for the same user.
     */
    protected void onChooseImageClick() {
        Intent intent = new Intent(this, WriteImageQuestionActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
        startActivity(intent);
    }

    protected int getCardWidth() {
        // Screen width minus the side margin on both sides; for example 1080 with a 16 px margin
        // gives 1048. The margin is truncated to whole pixels before doubling.
        return screenWidth - 2 * (int) getResources().getDimension(R.dimen.qk_side_margin);
    }

    protected void setCard(WriteQuestionCard card) {
        // The container holds one card at a time, laid out at the card's own width and height.
        mCardContainer.removeAllViews();
        mCard = card;
        mCardContainer.addView(card, new FrameLayout.LayoutParams(card.getCardWidth(), card.getCardHeight()));
    }

    private void loadCategories() {
        QkApiWrapper.getInstance(this).getCategories().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // Saved before the card is replaced, so a question typed while loading is not
                // lost.
                String text = mCard.getQuestionText();
                mCategories = categoriesFromJson(responseBody);
                setCard(new WriteQuestionCard(WriteQuestionActivity.this, getCardWidth(), mCategories));
                mCard.setQuestionText(text);
                onCardReady();
            }
        });
    }

    /**
     * Called once the card with the categories is shown.
     */
    protected void onCardReady() {
    }

    /**
     * A missing array gives an empty list and entries that are not objects are skipped. Missing
     * fields default to id 0, an empty name and the grey "#808080".
     */
    static List<QkCategory> categoriesFromJson(@NonNull JSONObject response) {
        List<QkCategory> categories = new ArrayList<>();
        JSONArray array = response.optJSONArray(KEY_CATEGORIES);
        if (array == null) {
            return categories;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                categories.add(new QkCategory(obj.optLong(KEY_CAT_ID), obj.optString(KEY_NAME, ""), obj.optString(KEY_COLOR, "#808080")));
            }
        }
        return categories;
    }

    /**
     * Checks, in order, the category, the question, the correct answer and then the wrong ones,
     * showing the message for the first gap and stopping. All fields are trimmed, so text of only
     * spaces counts as empty.
     */
    private void submit() {
        final String question = mCard.getQuestionText().trim();
        final QkCategory category = mCard.getCategory();
        final String correct = mCorrect.getText().toString().trim();
        final String wrong1 = mWrong1.getText().toString().trim();
        final String wrong2 = mWrong2.getText().toString().trim();
        final String wrong3 = mWrong3.getText().toString().trim();

        if (category == null) {
            showMessage(R.string.write_missing_category);
            return;
        }
        if (TextUtils.isEmpty(question)) {
            showMessage(R.string.write_placeholder_question);
            return;
        }
        if (TextUtils.isEmpty(correct)) {
            showMessage(R.string.write_missing_correct);
            return;
        }
        if (TextUtils.isEmpty(wrong1) || TextUtils.isEmpty(wrong2) || TextUtils.isEmpty(wrong3)) {
            showMessage(R.string.write_missing_wrong);
            return;
        }
        Call<JSONObject> call = createPostCall(question, correct, wrong1, wrong2, wrong3, category.getId());
        // A null call means the subclass has already told the player what is missing.
        if (call == null) {
            return;
        }
        call.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // The form is cleared only in the success callback, so after a failed send it
                // keeps what was typed.
                mCard.resetText();
                mCorrect.setText("");
                mWrong1.setText("");
                mWrong2.setText("");
                mWrong3.setText("");
                // The subclass hook runs after the base fields are cleared and before the
                // confirmation is shown.
                onQuestionSent();
                showMessage(R.string.write_question_sent_mess);
            }
        });
    }

    /**
     * The request that sends the question; null when the form is not complete.
     */
    protected Call<JSONObject> createPostCall(String question, String correct, String wrong1, String wrong2, String wrong3, long categoryId) {
        // The user's id goes as text, together with their name.
        return QkApiWrapper.getInstance(this).postQuestion(question, correct, wrong1, wrong2, wrong3, categoryId,
                String.valueOf(mUser.getId()), mUser.getName());
    }

    /**
     * Called after a question was sent and the form cleared.
     */
    protected void onQuestionSent() {
    }

    /**
     * Every form message uses the same dialog, titled with the submit label and closed by a single
     * OK button.
     */
    protected void showMessage(int messageRes) {
        new CustomDialog.Builder(this)
                .withTitle(R.string.workshop_menu_submit)
                .withText(messageRes)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getText(R.string.general_ok), null, true, false)
                .build()
                .show();
    }
}
