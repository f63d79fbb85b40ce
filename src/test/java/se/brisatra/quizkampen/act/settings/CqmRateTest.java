/*
 * Walks the crowd-question review screen card by card, advancing Robolectric's main looper by hand
 * with idle so timed animations and delayed posts run between clicks. Cards are found by walking
 * the whole view tree, since the screen stacks several QuestionCard views and only the visible one
 * counts. On the first card the test also goes through the search flow and starts the web activity
 * it launches, checking the loaded URL. After five ratings it checks the completion prompt and
 * that asking for more shows no card.
 */
package se.brisatra.quizkampen.act.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.AlternativeButton;
import se.brisatra.quizkampen.act.game.QuestionCard;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.testsupport.AppDriver;

/**
 * Reviewing crowd questions: each card is answered, then rated up or down; the search opens the
 * web search with the chosen words and a picture of the card; at the end the screen asks to review
 * more.
 */
@RunWith(RobolectricTestRunner.class)
public class CqmRateTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    /**
     * Advances the main looper's clock, running every task posted to run within that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The question card on top, the one the user sees. */
    private static QuestionCard topCard(Activity rate) {
        // The pre-order walk keeps the last visible QuestionCard, the one laid out after the
        // others; the result is null when none is visible.
        QuestionCard top = null;
        for (View view : all(rate.getWindow().getDecorView())) {
            if (view instanceof QuestionCard && view.getVisibility() == View.VISIBLE) {
                top = (QuestionCard) view;
            }
        }
        return top;
    }

    /**
     * Depth-first list of the root and all its descendants, each parent before its children.
     */
    static java.util.List<View> all(View root) {
        java.util.List<View> out = new java.util.ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void rateEachCardUpOrDownThenAskToReviewMore() throws Exception {
        Activity table = signUp("Rita", "secret");
        // Falls back to 0 if the table's intent lacks the extra.
        long id = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        // As the question workshop opens it.
        Activity rate = start(new Intent(table, CqmRateActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, id));
        idle(3);
        for (int card = 0; card < 5; card++) {
            topCard(rate).performClick();
            idle(2);
            // The view with id 10 is cast to AlternativeButton; the click goes to its first
            // child's first child.
            AlternativeButton first = (AlternativeButton) rate.getWindow().getDecorView().findViewById(10);
            ((ViewGroup) first.getChildAt(0)).getChildAt(0).performClick();
            idle(2);
            if (card == 0) {
                searchTheQuestion(rate);
            }
            // Even cards are rated up and odd ones down: cards 0, 2 and 4 up, cards 1 and 3 down.
            rate.findViewById(card % 2 == 0 ? R.id.rate_question_positive : R.id.rate_question_negative).performClick();
            settle();
            idle(3);
            // The counter expected after card c is min(c + 1, 4) over 5: card 0 gives 1/5, card 3
            // gives 4/5, and card 4 still gives 4/5.
            assertTrue(texts(rate.getWindow().getDecorView()).contains(Math.min(card + 1, 4) + "/5"));
        }
        List<String> end = screenTexts(rate);
        assertTrue(end.toString(), end.contains(rate.getString(R.string.workshop_review_complete_title)));

        // Reviewing more asks the server again; the five rated questions don't come back.
        clickText(rate.getString(R.string.general_yes).toUpperCase(Locale.ENGLISH));
        idle(3);
        // No card is visible after asking for more, because the rated questions are not served
        // again.
        assertEquals(null, topCard(rate));
    }

    /** The tutorial's OK, then search: the chosen words and a picture of the card go to the web search. */
    private static void searchTheQuestion(Activity rate) {
        for (View view : all(rate.getWindow().getDecorView())) {
            if (view instanceof TextView && "OK".contentEquals(((TextView) view).getText()) && view.isShown()) {
                View button = view;
                // Climbs from the text to the nearest ancestor with a click listener, and stops at
                // the root, whose parent is not a View.
                while (!button.hasOnClickListeners() && button.getParent() instanceof View) {
                    button = (View) button.getParent();
                }
                button.performClick();
            }
        }
        idle(1);
        // The ImageButton that AppDriver.find returns opens the word-choice dialog checked on the
        // next line.
        find(rate.getWindow().getDecorView(), ImageButton.class).performClick();
        assertTrue(screenTexts(rate).contains(rate.getString(R.string.google_search_choose_words)));
        clickText(rate.getString(R.string.general_search).toUpperCase(Locale.getDefault()));
        idle(2);
        settle();
        Intent web = nextStartedIntent();
        assertEquals(CqmWebActivity.class.getName(), web.getComponent().getClassName());
        String query = web.getStringExtra(CqmWebActivity.KEY_QUERY);
        assertTrue(query, query.trim().length() > 0);
        byte[] screenshot = web.getByteArrayExtra(CqmRateActivity.INTENT_SCREENSHOT);
        assertTrue(screenshot != null && screenshot.length > 0);

        Activity search = start(web);
        WebView page = (WebView) search.findViewById(R.id.cqm_web_view);
        // The loaded page is the cqm_search_url string with the trimmed query appended after
        // Uri.encode, so a space becomes %20.
        assertEquals(search.getString(R.string.cqm_search_url) + Uri.encode(query.trim()), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, search.findViewById(R.id.cqm_web_screenshot).getVisibility());
        search.finish();
    }
}
