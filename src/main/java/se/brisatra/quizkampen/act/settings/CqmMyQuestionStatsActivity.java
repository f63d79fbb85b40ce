/*
 * Shows the player's submitted workshop questions as four lists, one per Section, merged into one
 * ListView. Sections are indexed by their enum ordinal: mData and mAdapters are filled in
 * Section.values() order, so position i in each belongs to the section with ordinal i. All four
 * first pages are requested at once in onCreate, and each section then fetches its later pages one
 * at a time, parsing every entry into a QkCqmQuestion. Withdrawing a question asks first, calls
 * the server, and only then drops it from the under-review list.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import retrofit.Call;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkCqmHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.models.QkStats;

/**
 * The questions the player has sent to the question workshop, in four sections: still being
 * reviewed (with the review progress and a button to withdraw the question), approved by the
 * editors, approved by the crowd, and declined. Each section is fetched page by page from its own
 * server call (crowdquestions/my_*_questions); a section with no questions shows nothing, not even
 * its header. Tapping a question shows its answers and how the reviewers answered it.
 */
public class CqmMyQuestionStatsActivity extends QkBackgroundActivity implements CqmQuestionListAdapter.OnQuestionListClickListener {

    /** The adapter's row types: under review, approved (stamp), declined (no panel). */
    private static final int TYPE_APPROVED = 1;
    private static final int TYPE_UNDER_REVIEW = 2;
    private static final int TYPE_DECLINED = 3;

    /**
     * Page numbers start at zero; each later request asks for page + 1.
     */
    private static final int FIRST_PAGE = 0;

    /**
     * Each section carries its header title and icon, the row type its questions get, and whether
     * they count as crowd approved. Only CROWD_APPROVED sets that flag, which is what tells its
     * rows apart from EDITOR_APPROVED, since both share TYPE_APPROVED and the same icon.
     */
    private enum Section {
        UNRATED(R.string.workshop_stats_unrated, R.drawable.questions_review_icon, TYPE_UNDER_REVIEW, false),
        EDITOR_APPROVED(R.string.workshop_stats_editor_approved, R.drawable.questions_stats_icon, TYPE_APPROVED, false),
        CROWD_APPROVED(R.string.workshop_stats_crowd_approved, R.drawable.questions_stats_icon, TYPE_APPROVED, true),
        DECLINED(R.string.workshop_stats_declined, R.drawable.questions_show_question_icon, TYPE_DECLINED, false);

        final int titleRes;
        final int iconRes;
        final int type;
        final boolean crowdApproved;

        Section(int titleRes, int iconRes, int type, boolean crowdApproved) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.type = type;
            this.crowdApproved = crowdApproved;
        }
    }

    /**
     * One question list per section, at the section's ordinal. Each list is shown by the adapter
     * at the same index in mAdapters, so every change to a list must be followed by that adapter's
     * notifyDataSetChanged.
     */
    private final ArrayList<ArrayList<QkCqmQuestion>> mData = new ArrayList<>();
    private final ArrayList<CqmQuestionListAdapter> mAdapters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        ListView list = (ListView) findViewById(R.id.basicList);
        int topMargin = (int) getResources().getDimension(R.dimen.qk_top_margin);
        list.addHeaderView(new QkPaddingView(this, 0, topMargin, 0, 0));
        list.addFooterView(new QkPaddingView(this, 0, topMargin, 0, 0));

        // The merged adapter shows the sections in enum order: under review, editor approved,
        // crowd approved, declined.
        MergeListAdapter merged = new MergeListAdapter();
        int headerPadding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
        for (Section section : Section.values()) {
            ArrayList<QkCqmQuestion> data = new ArrayList<>();
            CqmQuestionListAdapter adapter = new CqmQuestionListAdapter(this, data, this, screenWidth);
            adapter.setQkHeaderView(new QkCqmHeaderView(this, getString(section.titleRes), section.iconRes, headerPadding));
            mData.add(data);
            mAdapters.add(adapter);
            merged.addAdapter(adapter);
        }
        list.setAdapter(merged);

        // Loading starts only after every list and adapter exists, because each reply looks them
        // up by ordinal.
        for (Section section : Section.values()) {
            loadPage(section, FIRST_PAGE);
        }
    }

    /**
     * Maps a section to its server call; DECLINED is the default branch.
     */
    private Call<JSONObject> requestPage(Section section, int page) {
        QkApiWrapper api = QkApiWrapper.getInstance(this);
        switch (section) {
            case UNRATED:
                return api.getUnratedQuestions(page);
            case EDITOR_APPROVED:
                return api.getEditorApprovedQuestions(page);
            case CROWD_APPROVED:
                return api.getCrowdApprovedQuestions(page);
            default:
                return api.getDeclinedQuestions(page);
        }
    }

    /**
     * Appends a page to its section and asks for the next one while the server says there are
     * more.
     */
    private void loadPage(final Section section, final int page) {
        requestPage(section, page).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // Stops when a page brings no questions, even if has_more is set, so a server that
                // keeps reporting more cannot make this loop forever; a missing has_more counts as
                // false. Within one section the next page is requested only after the previous one
                // arrives.
                int added = addQuestions(section, responseBody);
                if (added > 0 && responseBody.optBoolean("has_more", false)) {
                    loadPage(section, page + 1);
                }
            }
        });
    }

    /**
     * Returns the length of the questions array, which also counts entries that are not objects
     * and were skipped; a missing array returns 0, which ends the paging in loadPage.
     */
    private int addQuestions(Section section, @NonNull JSONObject response) {
        JSONArray questions = response.optJSONArray("questions");
        if (questions == null) {
            return 0;
        }
        // Appends to the list, so the pages add up in the order they arrive.
        ArrayList<QkCqmQuestion> data = mData.get(section.ordinal());
        for (int i = 0; i < questions.length(); i++) {
            JSONObject obj = questions.optJSONObject(i);
            if (obj != null) {
                data.add(questionFromJson(obj, section));
            }
        }
        mAdapters.get(section.ordinal()).notifyDataSetChanged();
        return questions.length();
    }

    /**
     * Missing fields fall back to defaults: empty strings for text, and 0 for the id, category id
     * and progress. The type and crowd flag come from the section, not the JSON. For rating, 4.5
     * gives 4.5, while null or absent gives NaN.
     */
    private static QkCqmQuestion questionFromJson(@NonNull JSONObject obj, Section section) {
        QkCqmQuestion question = new QkCqmQuestion();
        question.questionId = obj.optLong("q_id");
        question.question = obj.optString("question", "");
        question.correct = obj.optString("correct", "");
        question.wrong1 = obj.optString("wrong1", "");
        question.wrong2 = obj.optString("wrong2", "");
        question.wrong3 = obj.optString("wrong3", "");
        question.catId = obj.optInt("cat_id");
        question.categoryName = obj.optString("cat_name", "");
        question.type = section.type;
        question.crowdApproved = section.crowdApproved;
        question.progress = obj.optDouble("progress", 0);
        // No rating yet reads as NaN, which the list shows as "no rating".
        question.stars = obj.isNull("rating") ? Double.NaN : obj.optDouble("rating", Double.NaN);
        // Stats are optional; without them question.stats is not set here. Each percentage missing
        // from the stats object reads as 0.
        JSONObject stats = obj.optJSONObject("stats");
        if (stats != null) {
            QkStats s = new QkStats();
            s.correctAnswerPercent = stats.optInt("correct_answer_percent");
            s.wrong1AnswerPercent = stats.optInt("wrong1_answer_percent");
            s.wrong2AnswerPercent = stats.optInt("wrong2_answer_percent");
            s.wrong3AnswerPercent = stats.optInt("wrong3_answer_percent");
            question.stats = s;
        }
        return question;
    }

    @Override
    public void onQuestionListClick(QkCqmQuestion item) {
        // The adapter expands or collapses the row itself.
    }

    /**
     * Asks before withdrawing a question from review; the server removes it, then the list does.
     */
    @Override
    public void onCancelQuestionListClick(final QkCqmQuestion item) {
        new CustomDialog.Builder(this)
                .withTitle(R.string.workshop_cancel_review)
                .withText(R.string.workshop_cancel_review_message)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getText(R.string.general_no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getText(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelQuestion(item);
                    }
                }, true, false)
                .build()
                .show();
    }

    /**
     * Runs only after the Yes button; the row stays in the list until the server reports success.
     */
    private void cancelQuestion(final QkCqmQuestion item) {
        QkApiWrapper.getInstance(this).cancelSubmittedQuestion(item.questionId)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // Only questions under review can be withdrawn, so the item is removed
                        // from the UNRATED list alone; remove(Object) drops the first equal
                        // element and leaves the list unchanged if it is not there.
                        int unrated = Section.UNRATED.ordinal();
                        mData.get(unrated).remove(item);
                        mAdapters.get(unrated).notifyDataSetChanged();
                    }
                });
    }
}
