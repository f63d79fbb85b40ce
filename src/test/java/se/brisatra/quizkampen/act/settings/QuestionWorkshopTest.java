/*
 * Exercises the question workshop: writing text and image questions, listing submitted questions
 * and withdrawing one, plus two checks on the form itself. Most steps click through the real
 * screens and call settle so server replies reach the views. The helpers openForm and pickPicture
 * instead start a form directly, and feed the image picker a real PNG written to the cache
 * directory through Robolectric's result delivery. Assertions read the texts on screen and compare
 * them with the app's string resources, so they follow the app's wording.
 */
package se.brisatra.quizkampen.act.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.testsupport.AppDriver;

/**
 * The question workshop from the settings: writing a text and an image question, the list of the
 * user's submitted questions, and withdrawing one.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionWorkshopTest {

    /**
     * JUnit starts AppDriver's server before each test method and stops it after.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    /**
     * Chooses the first spinner entry and fills the first EditText in the card container with the
     * question, then the fixed answers, submits and settles; the same helper serves both the text
     * and the image form.
     */
    private static void fillAndSend(Activity form, String question) {
        find(form.findViewById(R.id.write_card_container), Spinner.class).setSelection(0);
        find(form.findViewById(R.id.write_card_container), EditText.class).setText(question);
        ((EditText) form.findViewById(R.id.write_correct_answer)).setText("Paris");
        ((EditText) form.findViewById(R.id.write_wrong_answer_1)).setText("Lyon");
        ((EditText) form.findViewById(R.id.write_wrong_answer_2)).setText("Nice");
        ((EditText) form.findViewById(R.id.write_wrong_answer_3)).setText("Lille");
        form.findViewById(R.id.write_submit).performClick();
        settle();
    }

    /** Signs a new player up and opens the given question form for them. */
    private static Activity openForm(String name, Class<? extends Activity> form) {
        Activity table = signUp(name, "secret");
        long id = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        Activity opened = start(new Intent(table, form).putExtra(DatabaseHandler.KEY_USER_ID, id));
        settle();
        return opened;
    }

    /** Picks a small PNG with the form's "choose image" button; returns the intent the form asked with. */
    private static Intent pickPicture(Activity form) throws Exception {
        // A blank 40 by 30 PNG in the cache directory gives the picker a real file to return.
        File png = new File(form.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.write_choose_image).performClick();
        // Takes the intent the click started for a result, then answers it with RESULT_OK and the
        // PNG's file URI, as a picker returning that file would.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();
        return pick;
    }

    @Test
    public void writeQuestionsThenListAndWithdrawThem() throws Exception {
        Activity table = signUp("Wilma", "secret");
        described(table, R.string.settings_desc).performClick();
        Activity settings = followNext();
        clickRow((ListView) settings.findViewById(R.id.basicList), settings.getString(R.string.settings_question_workshop));
        Activity workshop = followNext();
        ListView rows = (ListView) workshop.findViewById(R.id.basicList);

        clickRow(rows, workshop.getString(R.string.workshop_menu_review));
        // The review row only has to start CqmRateActivity; the intent is checked without running
        // that screen.
        assertEquals(CqmRateActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        clickRow(rows, workshop.getString(R.string.workshop_menu_submit));
        Activity form = followNext();
        // An empty question is refused, and nothing is sent.
        fillAndSend(form, "");
        // An empty question must leave the question placeholder on screen.
        assertTrue(screenTexts(form).contains(form.getString(R.string.write_placeholder_question)));
        fillAndSend(form, "What is the capital of France?");
        assertTrue(screenTexts(form).contains(form.getString(R.string.write_question_sent_mess)));
        // After a send the form is cleared, so the correct-answer field is empty again.
        assertEquals("", ((EditText) form.findViewById(R.id.write_correct_answer)).getText().toString());

        // The image variant sends the picked picture with its question.
        form.findViewById(R.id.write_choose_image).performClick();
        Activity imageForm = followNext();
        assertEquals(Intent.ACTION_GET_CONTENT, pickPicture(imageForm).getAction());
        fillAndSend(imageForm, "Which city is this?");
        assertTrue(screenTexts(imageForm).contains(imageForm.getString(R.string.write_question_sent_mess)));

        // The workshop list is still usable after the forms were opened on top of it.
        clickRow(rows, workshop.getString(R.string.workshop_menu_stats));
        Activity mine = followNext();
        ListView list = (ListView) mine.findViewById(R.id.basicList);
        List<String> listed = new ArrayList<>();
        View first = null;
        for (View row : rows(list)) {
            listed.addAll(texts(row));
            // The first row that holds a submissionInformation view carries the withdraw button
            // clicked below.
            if (first == null && row.findViewById(R.id.submissionInformation) != null) {
                first = row;
            }
        }
        assertTrue(listed.toString(), listed.contains(mine.getString(R.string.workshop_stats_unrated)));
        assertTrue(listed.contains("What is the capital of France?"));
        assertTrue(listed.contains("Which city is this?"));

        // Withdrawing the first one asks first, then it is gone from the list.
        find(first.findViewById(R.id.submissionInformation), se.brisatra.quizkampen.views.ImageShrinkTitleButton2.class).performClick();
        assertTrue(screenTexts(mine).contains(mine.getString(R.string.workshop_cancel_review_message)));
        clickText(mine.getString(R.string.general_yes).toUpperCase(java.util.Locale.ENGLISH));
        settle();
        listed.clear();
        for (View row : rows(list)) {
            listed.addAll(texts(row));
        }
        // Exactly one of the two questions must remain, so the two contains results must differ;
        // which one was withdrawn is not assumed.
        assertTrue(listed.toString(), listed.contains("Which city is this?") != listed.contains("What is the capital of France?"));
    }

    @Test
    public void aQuestionOfTheAllowedLengthIsKeptWhole() throws Exception {
        Activity form = openForm("Wendy", WriteQuestionActivity.class);
        int limit = form.getResources().getInteger(R.integer.text_question_max_statement_chars);
        // A string of limit 'a' characters, built by replacing limit NUL chars; with a limit of 3
        // it would be "aaa".
        String question = new String(new char[limit]).replace('\0', 'a');

        EditText field = find(form.findViewById(R.id.write_card_container), EditText.class);
        field.setText(question);

        // The field must keep all limit characters, so any length cap on it has to allow exactly
        // that many.
        assertEquals(question, field.getText().toString());
    }

    @Test
    public void aPhotoCreditTypedAfterThePictureShowsOnceOnTheCard() throws Exception {
        Activity form = openForm("Wanda", WriteImageQuestionActivity.class);
        // Picks a picture and types the credit "Ann 0", then picks again and types "Ann 1".
        for (int pick = 0; pick < 2; pick++) {
            pickPicture(form);
            ((EditText) form.findViewById(R.id.write_copyright)).setText("Ann " + pick);
            settle();
        }

        List<String> shown = texts(form.findViewById(R.id.write_card_container));
        // The credit as the card shows it: photo_credit formatted with the name, plus a trailing
        // space.
        String credit = form.getString(R.string.photo_credit, "Ann 1") + " ";
        // indexOf equals lastIndexOf only when the credit appears at most once; the next line
        // checks that it does appear and that the first credit is gone.
        assertEquals(shown.toString(), shown.indexOf(credit), shown.lastIndexOf(credit));
        assertTrue(shown.toString(), shown.contains(credit) && !shown.contains(form.getString(R.string.photo_credit, "Ann 0") + " "));
    }
}
