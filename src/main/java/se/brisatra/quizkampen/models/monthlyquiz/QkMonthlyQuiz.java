/*
 * Models a monthly quiz played alone as a Game. Its fields are filled from JSON by their
 * serialized names and stored in a local SQLite table, while its questions live in their own table
 * keyed by game id. Static finders load every stored quiz and filter it by sponsor, stats flag,
 * the end date of the published range and the answers given; some of them also load questions.
 * getRounds splits the first 18 questions into six rounds of three and replays the stored answers
 * onto them. getGameState derives play, waiting or finished from the sync flag, the end date and
 * the answer count, and getGameFinishedBody builds the result dialog's view from these.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.MainApplication;
import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.helpers.DateHelper;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Rows live in table qk_quizzes of database quizbase, and each DBField-annotated field maps to a
 * column. Fields without the annotation are held only in memory.
 */
@SQLiteModel.DBTable(dbName = "quizbase", dbTable = "qk_quizzes", version = 1)
public class QkMonthlyQuiz extends SQLiteModel implements Game {
	/**
	 * getMode returns this value for every quiz.
	 */
	private final static int STANDARD = 0;
	private final static int NON_STANDARD = 1;
	/**
	 * Server quiz id, stored in column id and used as the key. getId parses it as an integer on
	 * every call, so any id that is not numeric throws there.
	 */
	@SerializedName("quiz_id")
	@SQLiteModel.DBField(name = "id", fieldType = SQLiteModel.SQLiteFieldType.TEXT)
	@PrimaryKey
	private String quizId;
	/**
	 * Has no serialized name, so Gson maps it under the field name. getColor parses it with
	 * Color.parseColor and falls back to a fixed default only when it is null.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
	private String color;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
	@SerializedName("name")
	private String name;
	/**
	 * Stored as a blob and may be null until getMonthlyQuizAnswers creates an empty holder. The
	 * order of its list matches question order.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("your_answers")
	private QkMonthlyQuizAnswers answers;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
	@SerializedName("save_aggregated_stats")
	private boolean includeInStats;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("card_image")
	private QkMonthlyQuizCardImage cardImage;
	/**
	 * Not a column. save writes the questions to their own table, and getQuestions reloads them
	 * lazily by game_id.
	 */
	@SerializedName("questions")
	private ArrayList<QkMonthlyQuizQuestion> questions;
	/**
	 * A non-null sponsor separates sponsored quizzes from regular ones in every finder. It also
	 * adds the sponsor description and button to the result dialog.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("quiz_sponsor")
	private QkMonthlyQuizSponsor sponsor;
	/**
	 * Set only by clear(). getAllUncleared drops quizzes where it is true.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
	private boolean isCleared;
	/**
	 * Server-provided opponent name. getOpponent prefers it over opponentName when it is
	 * non-empty.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT)
	@SerializedName("opponent_name")
	private String customOpponentName;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("opponent_avatar")
	private QkMonthlyQuizImage opponentAvatar;
	/**
	 * Local opponent name set through setOpponentName. It is used only when customOpponentName is
	 * empty.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT, name = "opponentName")
	private String opponentName;
	/**
	 * Its upper date is the quiz end. Sorting, the date-based finders, getGameState,
	 * getTimeUntilExpire and the finished message all dereference it, so every stored row needs it
	 * set.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("pub_daterange")
	private QkMonthlyQuizDateRange publishedDaterange;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
	@SerializedName("n_players")
	private long numberOfPlayers;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
	@SerializedName("your_ranking")
	private long yourRanking;
	/**
	 * While true, getGameState reports MY_TURN and getInGameState reports the sync state, whatever
	 * the answers are.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER)
	private boolean needsSync;
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB)
	@SerializedName("show_until")
	private Date showUntil;
	/**
	 * In-memory play state that is not stored. round is the one-based current round, updated by
	 * getRounds and getCurrentRound. rounds is built once by getRounds and then cached.
	 */
	private GameState gameState;
	private int points;
	private int round;
	private ArrayList<QkRound> rounds;

	public QkMonthlyQuiz() {
		super();
	}

	/**
	 * Builds the object from a database row through SQLiteModel.
	 */
	public QkMonthlyQuiz(Cursor dbCursor) {
		super(dbCursor);
	}

	/**
	 * Sorts stats-eligible unsponsored quizzes by end date, ascending. It returns the last one,
	 * which is the quiz ending latest, or null when the list is empty.
	 */
	public static QkMonthlyQuiz getLatestQuizInStats(@NonNull Context ctx) {
		List<QkMonthlyQuiz> quizzes = getAllWithoutQuestionsInStats(ctx);
		Collections.sort(quizzes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
				return lhs.getPublishedDaterange().getUpper().compareTo(rhs.getPublishedDaterange().getUpper());
			}
		});

		return quizzes.size() == 0 ? null : quizzes.get(quizzes.size() - 1);
	}

	/**
	 * Uses the same ascending end-date sort over every unsponsored quiz and returns the
	 * latest-ending one or null. The top-list button compares that quiz's id with this quiz's id.
	 */
	public static QkMonthlyQuiz getLatestQuiz(@NonNull Context ctx)
	{
		List<QkMonthlyQuiz> quizzes = getAllWithoutQuestionsUnfiltered(ctx);

		Collections.sort(quizzes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
				return lhs.getPublishedDaterange().getUpper().compareTo(rhs.getPublishedDaterange().getUpper());
			}
		});

		return quizzes.size() == 0 ? null : quizzes.get(quizzes.size() - 1);
	}

	/**
	 * Returns the latest-ending quiz among those that have a sponsor, or null when none is stored.
	 */
	public static QkMonthlyQuiz getLatestSponsoredQuiz(@NonNull Context ctx) {
		List<QkMonthlyQuiz> quizzes = getAllSponsored(ctx);
		Collections.sort(quizzes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
				return lhs.getPublishedDaterange().getUpper().compareTo(rhs.getPublishedDaterange().getUpper());
			}
		});

		return quizzes.size() == 0 ? null : quizzes.get(quizzes.size() - 1);
	}

	/**
	 * Keeps every quiz without a sponsor, whatever its dates or answers. Questions are not loaded
	 * here; getQuestions fetches them on demand.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsUnfiltered(@NonNull Context ctx)
	{
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if (qk.getSponsor() == null) {
					ret.add(qk);
				}
			}
		}
		return ret;
	}

	/**
	 * Lists the quizzes for the game table, which includes sponsored ones: all running quizzes
	 * plus the single most recently ended one. Example: quizzes ending in +5 days, +1 day, -3 days
	 * and -40 days give nextUp 2, so the first three are returned.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsInGameTable(@NonNull Context ctx){
        List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();


		int nextUp = 0;
		if (all != null && all.size() > 0) {
			// The sort is by end date, descending. It puts the running quizzes in a prefix of the
			// list, which is what lets nextUp double as the index of the first ended quiz.
			Collections.sort(all, new Comparator<QkMonthlyQuiz>() {
				@Override
				public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
					return rhs.getPublishedDaterange().getUpper().compareTo(lhs.getPublishedDaterange().getUpper());
				}
			});

			for (QkMonthlyQuiz qk : all) {
				if (Calendar.getInstance().getTime().compareTo(qk.getPublishedDaterange().getUpper()) < 0) {
					ret.add(qk);
					nextUp++;
				}
			}

			// When every quiz is still running, nextUp equals the size and nothing is appended.
			if (nextUp < all.size()) {
				if (all.get(nextUp) != null)
					ret.add(all.get(nextUp)); // the most recently ended quiz
			}
		}
		return ret;
	}

	/**
	 * Keeps quizzes flagged for stats that have no sponsor. Because isIncludeInStats returns true,
	 * the sponsor test alone decides.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsInStats(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if (qk.isIncludeInStats() && qk.getSponsor() == null) {
					ret.add(qk);
				}
			}
		}
		return ret;
	}

	public static List<QkMonthlyQuiz> getAllSponsored(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if (qk.getSponsor() != null) {
					ret.add(qk);
				}
			}
		}
		return ret;
	}

	/**
	 * Drops quizzes the player gave up on, and ended quizzes with no answers. Running quizzes and
	 * ended quizzes with answers are kept. Example: an ended quiz with 5 answers stays, while an
	 * ended quiz with an empty list is dropped.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestions(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if ((qk.getAnswers() != null && qk.getAnswers().didGiveUp()) ||
						(Calendar.getInstance().getTime().compareTo(qk.getPublishedDaterange().getUpper()) > 0 &&
								(qk.getAnswers() == null || qk.getAnswers().getAnswers() == null || qk.getAnswers().getAnswers().size() == 0))
						) {
					continue;
				}
				ret.add(qk);
			}
		}
		return ret;
	}

	/**
	 * Keeps ended quizzes that were not given up and have fewer than 18 answers, the full count
	 * for six rounds of three. getMonthlyQuizAnswers creates an empty holder on any quiz that had
	 * none, which changes that in-memory object.
	 */
	public static List<QkMonthlyQuiz> getAllUnfinished(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> unfinished = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz game : all) {
				if ((game.getAnswers() == null || !game.getAnswers().didGiveUp()) &&
						(Calendar.getInstance().getTime().compareTo(game.getPublishedDaterange().getUpper()) > 0) &&
						game.getMonthlyQuizAnswers().size() < 18) {
					unfinished.add(game);
				}
			}
		}
		return unfinished;
	}

	/**
	 * Uses the same filter as getAllWithoutQuestions, but also loads and indexes the questions of
	 * each kept quiz. That can cost one question query per quiz.
	 */
	public static List<QkMonthlyQuiz> getAll(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAll(ctx, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if ((qk.getAnswers() != null && qk.getAnswers().didGiveUp()) ||
						(Calendar.getInstance().getTime().compareTo(qk.getPublishedDaterange().getUpper()) > 0 &&
								(qk.getAnswers() == null || qk.getAnswers().getAnswers() == null || qk.getAnswers().getAnswers().size() == 0))
						) {
					continue;
				}
				ret.add(qk);
				qk.getQuestions(ctx);
			}
		}
		return ret;
	}

	/**
	 * Applies the getAllWithoutQuestions filter first, then drops quizzes marked as cleared.
	 */
	public static List<QkMonthlyQuiz> getAllUncleared(@NonNull Context ctx) {
		List<QkMonthlyQuiz> all = getAllWithoutQuestions(ctx);
		List<QkMonthlyQuiz> ret = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz qk : all) {
				if (!qk.isCleared()) {
					ret.add(qk);
				}
			}
		}
		return ret;
	}

	/**
	 * Loads one row by its table key without touching the question table.
	 */
	public static QkMonthlyQuiz getSingleWithoutQuestions(@NonNull Context ctx, Object tableKey) {
		QkMonthlyQuiz quiz = getSingle(ctx, tableKey, QkMonthlyQuiz.class);
		return quiz;
	}

	/**
	 * Loads one row and then its questions. A null result from the lookup is passed through
	 * unchanged.
	 */
	public static QkMonthlyQuiz getSingle(@NonNull Context ctx, Object tableKey) {
		QkMonthlyQuiz quiz = getSingle(ctx, tableKey, QkMonthlyQuiz.class);
		if (quiz != null) {
			quiz.getQuestions(ctx);
		}
		return quiz;
	}

	public QkMonthlyQuizAnswers getAnswers() {
		return answers;
	}

	/**
	 * Creates the answer holder and its list when they are missing, so callers always get a
	 * non-null list to append to. The list returned is the one held inside answers.
	 */
	public ArrayList<QkMonthlyQuizAnswer> getMonthlyQuizAnswers() {
		if (answers == null) {
			answers = new QkMonthlyQuizAnswers();

		}
		if (answers.getAnswers() == null) {
			answers.setAnswers(new ArrayList<QkMonthlyQuizAnswer>());
		}

		return answers.getAnswers();
	}

	/**
	 * Order matters here, because getRounds maps answer k to question k.
	 */
	void addMonthlyQuizAnswer(QkMonthlyQuizAnswer answer) {
		getMonthlyQuizAnswers().add(answer);
	}

	public String getQuizId() {
		return quizId;
	}

	public QkMonthlyQuizDateRange getPublishedDaterange() {
		return publishedDaterange;
	}

	public String getName() {
		return name;
	}

	public boolean isCleared() {
		return isCleared;
	}

	/**
	 * Only flips the in-memory flag; save must follow to persist it.
	 */
	public void clear() {
		isCleared = true;
	}

	public void setOpponentName(@NonNull String opponentName) {
		this.opponentName = opponentName;
	}

	public long getNumberOfPlayers() {
		return numberOfPlayers;
	}

	public long getYourRanking() {
		return yourRanking;
	}

	public int getColor() {
		return color != null ? Color.parseColor(color) : 0xFFD70000;
	}

	/**
	 * On the first call this loads the questions whose game_id equals the numeric id and caches
	 * them. At most 18 are returned, as a subList view. Each returned question is linked to this
	 * quiz and given its zero-based position; for example, 20 stored questions get indices 0 to 17
	 * and the last two are left untouched.
	 */
	public List<QkMonthlyQuizQuestion> getQuestions(@NonNull Context ctx) {
		if (questions == null) {
			questions = new ArrayList<>(SQLiteModel.getCustom(ctx, "game_id = " + getId(), QkMonthlyQuizQuestion.class));
		}

		List<QkMonthlyQuizQuestion> returnedQuestions = questions;
		if (questions.size() > 18) {
			returnedQuestions = questions.subList(0, 18);
		}

		int i = 0;
		for (QkMonthlyQuizQuestion q : returnedQuestions) {
			q.setGame(this);
			q.setIndex(i++);
		}

		return returnedQuestions;
	}

	/**
	 * Replaces the cached list and ties each question to this quiz's id, so that save writes them
	 * under it. quizId must already be set, since getId parses it.
	 */
	public void setQuestions(@NonNull ArrayList<QkMonthlyQuizQuestion> questions) {
		this.questions = questions;
		for (QkMonthlyQuizQuestion question : questions) {
			question.setGame(this);
			question.setGameId(getId());
		}
	}

	/**
	 * Saves the quiz row first, then each question returned by getQuestions, so at most 18 are
	 * written. Each question is re-linked first, and its save is told whether mObjectState is
	 * EXISTING at that point.
	 */
	@Override
	public void save(@NonNull Context ctx) {
		super.save(ctx);
		List<QkMonthlyQuizQuestion> qs = getQuestions(ctx);
		for (QkMonthlyQuizQuestion question : qs) {
			question.setGame(this);
			question.setGameId(getId());
			question.save(ctx, mObjectState == ObjectState.EXISTING);
		}
	}

	/**
	 * Loads every stored quiz and compares numeric ids one by one, so the cost grows with the
	 * number of rows.
	 */
	public boolean isInDatabase(Context ctx) {
		boolean indb = false;
		List<QkMonthlyQuiz> quizes = getAll(ctx, QkMonthlyQuiz.class);
		if (quizes != null) {
			for (QkMonthlyQuiz quiz : quizes) {
				if (quiz.getId() == this.getId()) {
					indb = true;
					break;
				}
			}
		}

		return indb;
	}

	/**
	 * Time left until the end date, with both calendars in UTC. Under a day the whole hours left
	 * are shown, or the minutes when less than an hour is left. German keeps the string's
	 * capitalization; other languages are lowercased.
	 */
	public String getTimeUntilExpire(@NonNull Context context) {
		String returnstring = "";

		boolean is_de = QkLanguageHelper.isGermanVersion(context);
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTimeZone(TimeZone.getTimeZone("UTC"));
		c2.setTimeZone(TimeZone.getTimeZone("UTC"));
		c1.setTime(Calendar.getInstance().getTime());
		c2.setTime(publishedDaterange.getUpper());

		// The day count picks the unit. 0 shows hours, or minutes under an hour; 1 uses the
		// singular day word; any other count uses the plural.
		int daysbetween = DateHelper.daysBetween(c1, c2);

		switch (daysbetween) {
			case 0:
				// Example: 5 h 40 min left gives 20400000 / 3600000 = 5 hours. With 40 min left
				// the hours come to 0, so the minutes are shown instead. Math.abs makes a passed
				// end read like one still ahead.
				int hoursbetween = (int) Math.abs((c2.getTimeInMillis() - c1.getTimeInMillis()) / 3600000L);
				if (hoursbetween == 0) {
					int minutesbetween = (int) Math.abs((c2.getTimeInMillis() - c1.getTimeInMillis()) / 60000L);
					// Only counts above one take the plural word, so both 1 and 0 minutes get the
					// singular.
					String minutetext = minutesbetween > 1 ?
							context.getString(R.string.general_minutes) :
							context.getString(R.string.general_minute_long);
					returnstring = minutesbetween + " " + (is_de ? minutetext : minutetext.toLowerCase());
				} else {
					String hourtext = hoursbetween > 1 ?
							context.getString(R.string.general_hours) :
							context.getString(R.string.general_hour_long);
					returnstring = hoursbetween + " " + (is_de ? hourtext : hourtext.toLowerCase());
				}
				break;
			case 1:
				String daytext = context.getString(R.string.general_day);
				returnstring = daysbetween + " " + (is_de ? daytext : daytext.toLowerCase());
				break;
			default:
				String daystext = context.getString(R.string.general_days);
				returnstring = daysbetween + " " + (is_de ? daystext : daystext.toLowerCase());
				break;
		}
		return returnstring;
	}

	/**
	 * Parses quizId on every call, so a null or non-numeric id throws NumberFormatException.
	 * getQuestions, setQuestions, save and the id comparisons all depend on it.
	 */
	@Override
	public long getId() {
		return Integer.parseInt(this.quizId);
	}

	/**
	 * While fewer than 18 answers exist, leaving during an unanswered question stores that
	 * question as timed out. The save follows at once, so the new answer is persisted.
	 */
	@Override()
	public void onBackPressed(AnswerQuestionView answerQuestionView) {
		if (getMonthlyQuizAnswers().size() < 18) {
			if (answerQuestionView != null) {
				if (answerQuestionView.getCurrentQuestion() != null) {
					if (!answerQuestionView.getCurrentQuestion().getMyAnswer().isAnswered()) {
						answerQuestionView.setCurrentQuestionAsTimedOut();
						save(answerQuestionView.getContext());
					}
				}
			}
		}
	}

	/**
	 * Marks the answers as given up and posts them to the server. Only on success does it finish
	 * the calling activity and save locally. On error the base callback handles it, and the
	 * given-up mark stays only in memory.
	 */
	@Override
	public void giveUpCallback(Context ctx, User user, GiveUpDialogListener giveUpDialogListener) {
		// Called for its side effect: it makes sure answers is non-null before giveUp runs.
		getMonthlyQuizAnswers();
		answers.giveUp();
		QkApiWrapper.getInstance(ctx).postQuizAnswers(getStringId(), answers)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(ctx) {
			@Override
			protected void onApiSuccess(JSONObject result) {
				if (ctx instanceof Activity) {
					Activity activity = (Activity) ctx;
					activity.finish();
				}

				QkMonthlyQuiz.this.save(ctx);
			}

			@Override
			protected void onApiError(JSONObject result) {
				super.onApiError(result);
			}
		});
	}

	/**
	 * No-op, like the other Game setters below with empty bodies.
	 */
	@Override
	public void declineInvitation() {

	}

	@Override
	public void setGameState(GameState game_state) {
		this.gameState = game_state;
	}

	@Override
	public void setHaveSeenFinalResult(boolean haveSeenFinalResult) {

	}

	@Override
	public void setHaveUnreadMessages(boolean haveUnreadMessages) {

	}

	@Override
	public void isImageQuestionDisabled(boolean imageQuestionDisabled) {

	}

	@Override
	public void setNeedsSyncing(boolean needsSyncing) {

	}

	@Override
	public void updateUnsyncedCoins(long coins) {

	}

	@Override
	public void setPoints(int points) {
		this.points = points;
	}

	@Override
	public boolean isInSyncstate() {
		return false;
	}

	@Override
	public boolean readyForUpdate() {
		return false;
	}

	@Override
	public boolean shouldChooseCategoryState() {
		return false;
	}

	@Override
	public boolean shouldAlwaysShowStats() {
		return true;
	}

	/**
	 * Checks only the cached list and does not query the table, so it is false until questions are
	 * loaded or set.
	 */
	@Override
	public boolean isHaveQuestions() {
		return questions != null && questions.size() > 0;
	}

	@Override
	public boolean isActiveOrPendingGame() {
		return false;
	}

	@Override
	public boolean isActiveGame() {
		return false;
	}

	@Override
	public boolean shouldShowResult() {
		return false;
	}

	@Override
	public boolean opponentGaveUp() {
		return false;
	}

	@Override
	public boolean youGaveUp() {
		return false;
	}

	@Override
	public boolean shouldShowFlagOnStats() {
		return true;
	}

	@Override
	public boolean youTimedOut() {
		return false;
	}

	@Override
	public boolean opponentTimedOut() {
		return false;
	}

	@Override
	public boolean isHaveUnreadMessages() {
		return false;
	}

	@Override
	public boolean isImageQuestionDisabled() {
		return false;
	}

	@Override
	public boolean calculateIsLastMessageMine(Context context, long mutualUserId, long opponentId) {
		return false;
	}

	@Override
	public boolean gamePrematuerlyEnded() {
		return false;
	}

	@Override
	public boolean isMyTurn() {
		return true;
	}

	/**
	 * Requires stored answers that were not given up, and a state other than MY_TURN. By
	 * getGameState that means all 18 answers are in and no sync is pending.
	 */
	@Override
	public boolean shouldShowGameFinishedDialog() {
		return getAnswers() != null && !getAnswers().didGiveUp() && getGameState() != GameState.MY_TURN;
	}

	@Override
	public int getMode() {
		return STANDARD;
	}

	/**
	 * Returns 0 regardless of the points field. As a result getGameFinishedBody skips the points
	 * view and puts the margin under the message instead.
	 */
	@Override
	public int getPoints() {
		return 0;
	}

	@Override
	public int getRound() {
		return 0;
	}

	@Override
	public int getElapsedTime() {
		return 0;
	}

	/**
	 * Sums the per-round scores over getRounds, which builds the rounds on first use.
	 */
	@Override
	public int getOpponentScore() {
		int ret = 0;
		for (QkRound r : getRounds()) {
			ret += r.getOpponentScore();
		}
		return ret;
	}

	@Override
	public int getMyScore() {
		int ret = 0;
		for (QkRound r : getRounds()) {
			ret += r.getMyScore();
		}
		return ret;
	}

	@Override
	public int getRoundWithoutIncrement() {
		return round;
	}

	/**
	 * Starts at the stored round's index, walks forward past finished rounds, clamps to the sixth,
	 * and steps back one if the user has not answered there. It returns a one-based number.
	 * Example: round 2 with rounds 1–3 finished and round 4 unanswered walks from index 1 to 3,
	 * steps back to 2, and returns 3.
	 */
	@Override
	public int getLastPlayedRound() {

		int ret = 0;
		ret = round == 0 ? 0 : round - 1;
		// rounds is read directly here, so getRounds must already have built it.
		while (ret < rounds.size()) {
			QkRound c = rounds.get(ret);
			if (c.isRoundFinished()) {
				ret++;
			} else {
				break;
			}
		}

		if (ret == getnRounds()) {
			ret--;
		}

		if (!rounds.get(ret).userHasAnsweredQuestions()) {
			ret--;
		}

		return ret + 1;
	}

	/**
	 * The left footer button is shown only while the state is MY_TURN.
	 */
	@Override
	public int getGameStatusFooterLeftButtonVisibility() {
		return getGameState() == GameState.MY_TURN ? View.VISIBLE : View.GONE;
	}

	/**
	 * A pending sync takes priority. Otherwise the player's turn shows play, and any other state
	 * shows the top list.
	 */
	@Override
	public int getInGameState() {
		return needsSync ? R.attr.state_synch:
				(getGameState() == GameState.MY_TURN ? R.attr.state_play : R.attr.state_top_list);
	}

	/**
	 * Six rounds of three questions give the 18-question total used throughout this class.
	 */
	public int getnRounds() {
		return 6;
	}

	public void setRound(int nbr) {
		round = nbr;
	}

	/**
	 * Returns the round at the stored one-based number without advancing it, building rounds first
	 * if needed. Round values 0 and 1 both map to index 0.
	 */
	public QkRound justGetCurrentRound() {
		if(rounds == null)
		{
			getRounds();
		}
		return rounds.get(round == 0 ? 0 : round - 1);
	}

	/**
	 * Walks forward from the stored round past finished rounds and clamps to the sixth, like
	 * getLastPlayedRound, but also stores the result as the new one-based round. Example: round 0
	 * with the first two rounds finished reaches index 2 and sets round to 3.
	 */
	@Override
	public QkRound getCurrentRound() {

		int ret = 0;
		ret = round == 0 ? 0 : round - 1;
		while (ret < rounds.size()) {
			QkRound c = rounds.get(ret);
			if (c.isRoundFinished()) {
				ret++;
			} else {
				break;
			}
		}

		if (ret == getnRounds()) {
			ret--;
		}
		setRound(ret + 1);
		return rounds.get(ret);
	}

	@Override
	public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
		return new ArrayList<>();
	}

	@Override
	public ArrayList<Integer> getOpponentFreeLifelines() {
		return new ArrayList<>();
	}

	@Override
	public ArrayList<Integer> getMyFreeLifelines() {
		return new ArrayList<>();
	}

	/**
	 * Builds and caches six rounds from the first 18 questions, three per round, each with a
	 * single question set chosen up front. Stored answers are replayed in order. For example,
	 * question 7 (round 3, second slot) gets stored answer 7 only when at least 8 answers exist.
	 */
	@Override
	public ArrayList<QkRound> getRounds() {

		if (rounds != null) {
			return rounds;
		}

		rounds = new ArrayList<>();
		List<Question> qs = new ArrayList<>();
		// Questions are loaded through the application context when missing. The subList below
		// needs at least 18 of them.
		if (questions == null) {
			getQuestions(MainApplication.getApp());
		}

		for (QkMonthlyQuizQuestion q : questions.subList(0, 18)) {
			qs.add(q);
		}

		for (int i = 0; i < qs.size(); i += 3) {
			ArrayList<QkQuestionSet> s = new ArrayList<>();
			List<Question> roundQuestions = qs.subList(i, i + 3);
			// (i + 3) / 3 is integer division, so i = 0, 3, ..., 15 gives the one-based rounds 1
			// to 6.
			int roundInd = (int) Math.floor((i + 3) / 3);
			for (int j = 0; j < roundQuestions.size(); j++) {
				Question q = roundQuestions.get(j);
				QkMonthlyQuizQuestion quizQuestion = (QkMonthlyQuizQuestion) q;
				quizQuestion.setRoundIndex(roundInd);
				quizQuestion.setGame(this);
				// Only questions that have a stored answer at their position get one; the rest
				// stay unanswered.
				if (answers != null && answers.getAnswers() != null && answers.getAnswers().size() > i + j) {
					QkUserAnswer qa;
					QkMonthlyQuizAnswer quizAnswer = answers.getAnswers().get(i + j);
					// answer index 9 marks a timed-out question
					if (quizAnswer.getIndex() == 9) {
						qa = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
						qa.setAnswer(new TimedOutAlternative());
					} else {
						// Otherwise the stored index selects the question's alternative, and that
						// alternative's text is paired with the index.
						QuestionAlternative alternative = new QuestionAlternative(q.getAlternativ(quizAnswer.getIndex()).getAlternative(), quizAnswer.getIndex());
						qa = new QkUserAnswer(alternative);
					}
					q.setMyAnswer(qa, quizAnswer.getElapsedTime());
				}
			}

			QkQuestionSet questionSet = new QkQuestionSet(roundQuestions, 0);
			s.add(questionSet);

			QkRound quizRound = new QkRound(s);
			quizRound.setRoundNbr(roundInd);
			quizRound.setChosenQuestionSet(questionSet);
			rounds.add(quizRound);
		}

		// Sets round from the answer count. Example: 7 answers give 7 / 3 = 2, so getCurrentRound
		// starts at index 1 and walks past finished rounds.
		if (answers != null && answers.getAnswers() != null) {
			setRound((int) Math.floor(getAnswers().getAnswers().size() / 3));
		}

		return rounds;
	}

	@Override
	public String getGiveupText(Context ctx) {
		return ctx.getString(R.string.monthly_quiz_give_up_message);
	}

	@Override
	public String getStringId() {
		return quizId;
	}

	@Override
	public String getElapsedTimeString(Context ctx) {
		return null;
	}

	@Override
	public String getGameFinishedTitle(Context ctx) {
		return getGameState() == GameState.FINISHED ? ctx.getString(R.string.monthly_quiz_quiz_results) : ctx.getString(R.string.monthly_quiz_quiz_submitted);
	}

	/**
	 * Once the quiz is finished, this shows the ranking and the share of players beaten: (players
	 * - ranking) / (players - 1), truncated to a percent. Example: 101 players at rank 11 gives 90
	 * / 100 = 90%. Before the end it shows the sponsor description if present, otherwise the end
	 * date as yyyy-MM-dd.
	 */
	@Override
	public String getGameFinishedMessage(Context ctx) {
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		long playersTotal = getNumberOfPlayers();
		return getGameState() == GameState.FINISHED ?
				String.format(ctx.getString(R.string.monthly_quiz_your_ranking), yourRanking) + "\n\n" +
				String.format(ctx.getString(R.string.monthly_quiz_you_beat_percentage_long),
						(int) (((float) playersTotal - getYourRanking()) / (playersTotal - 1.0f) * 100) + "%") :
				String.format(ctx.getString(R.string.monthly_quiz_your_ranking), yourRanking) + "\n\n" +
				(sponsor != null && !android.text.TextUtils.isEmpty(sponsor.getDescription()) ? sponsor.getDescription() + "\n" :
						String.format(ctx.getString(R.string.monthly_quiz_quiz_not_over), sdf.format(getPublishedDaterange().getUpper())));
	}

	@Override
	public String getGiveupButtonTitle(Context ctx) {
		return ctx.getString(R.string.monthly_quiz_give_up_title);
	}

	@Override
	public String getGiveupDialogTitle(Context ctx) {
		return ctx.getString(R.string.monthly_quiz_give_up_dialog_title);
	}

	/**
	 * Builds a vertical column holding the status header, the message, an optional points line,
	 * the top-list button and an optional sponsor button. Example: on a 1080 px wide screen,
	 * min(820.8, 850) = 820.8 times 0.93 gives about 763, minus the side padding, as the box
	 * width. The header takes a fifth of the screen height.
	 */
	@Override
	public View getGameFinishedBody(@NonNull final Context context, boolean isShouldViewReview, boolean shouldBrag, @NonNull final GameFinishedDialog gameFinishedDialog, final User user) {

		LinearLayout bodyBase = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bodyBase.setOrientation(LinearLayout.VERTICAL);
		bodyBase.setGravity(Gravity.CENTER_HORIZONTAL);

		bodyBase.setLayoutParams(layoutParams);
		int paddingSides = DpHelper.asIntPixels(20, context);
		int paddingTopNBottom = DpHelper.asIntPixels(10, context);

		bodyBase.setPadding(paddingSides, paddingTopNBottom, paddingSides, paddingTopNBottom);

		Drawable defaultBackground = new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background));
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			bodyBase.setBackground(defaultBackground);
		} else {
			bodyBase.setBackgroundDrawable(defaultBackground);
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int margin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);
		int buttonPadding = (int) (margin * 1.5);

		int boxwidth = 0;
		int headerHeight = 0;
		// Display.getSize needs API 13; older devices read the width and height directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			boxwidth = (int) (0.93 * Math.min(size.x * 0.76f, 850f) - paddingSides);
			headerHeight = (int) (size.y * 0.2);
		} else {
			boxwidth = (int) (0.93 * Math.min(display.getWidth() * 0.76f, 850f)) - paddingSides;
			headerHeight = (int) (display.getHeight() * 0.2);
		}

		View statusHeader = new GameStatusHeaderView(context, boxwidth, headerHeight, this, user, true);
		LinearLayout.LayoutParams statusHeaderLayoutParams = new LinearLayout.LayoutParams(boxwidth, headerHeight);
		statusHeaderLayoutParams.bottomMargin += margin;
		bodyBase.addView(statusHeader, statusHeaderLayoutParams);


		TextView wonVs = new TextView(context);
		wonVs.setText(context.getString(R.string.monthly_quiz_well_done) + "\n\n" + getGameFinishedMessage(context));
		wonVs.setTextColor(ContextCompat.getColor(context, ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ? R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
		wonVs.setGravity(Gravity.CENTER);
		wonVs.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
		LinearLayout.LayoutParams wonVsLayoutParams = new LinearLayout.LayoutParams(boxwidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		bodyBase.addView(wonVs, wonVsLayoutParams);

		final TextView pointWon = new FeoAutoFitTextView2(context);
		int points = getPoints();
		String pointsText = context.getString(R.string.point_amount_template, points);
		if (points > 0) {
			pointsText = String.format(Locale.ENGLISH, "+%s", pointsText);
		}
		pointWon.setText(pointsText);
		pointWon.setTextColor(0xff858585);
		pointWon.setGravity(Gravity.CENTER);
		pointWon.setMaxLines(1);
		pointWon.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

		// The points view is added only for non-zero points. Otherwise the bottom margin goes
		// under the message text.
		if (points != 0) {
			LinearLayout.LayoutParams pointWonParams = new LinearLayout.LayoutParams(boxwidth, headerHeight / 6);
			pointWonParams.bottomMargin += margin;
			bodyBase.addView(pointWon, pointWonParams);
		} else {
			wonVsLayoutParams.bottomMargin += margin;
		}

		Drawable blueOptionSelector = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);
		Drawable shareSelector = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);
		Drawable sponsorSelector = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);

		int popup_title_shadow_color = ContextCompat.getColor(context, R.color.popup_title_shadow);

		TextView share = new FeoAutoFitTextView2(context);
		share.setText(context.getString(R.string.monthly_quiz_share).toUpperCase());
		share.setMaxLines(1);
		share.setTextColor(Color.WHITE);
		share.setShadowLayer(1.f, 2f, 2f, Color.argb(60, Color.red(popup_title_shadow_color), Color.green(popup_title_shadow_color), Color.blue(popup_title_shadow_color)));
		share.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		share.setGravity(Gravity.CENTER);
		share.setClickable(true);

		if (Build.VERSION.SDK_INT >= 16) {
			share.setBackground(shareSelector);
		} else {
			share.setBackgroundDrawable(shareSelector);
		}

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				// The click handler casts context to Activity to capture the window, so this
				// dialog needs an Activity context.
				View decorView = ((Activity) context).getWindow().getDecorView();
				try {
					String sharefilepath = FeoGraphicsHelper.saveViewAsImage(decorView, context, (int) decorView.getX(), decorView.getHeight());
					Intent intent = new Intent(context, BragActivity.class);
					intent.putExtra("KEY_SCREENSHOT", sharefilepath);
					intent.putExtra(BragActivity.KEY_BRAG_MODE, BragActivity.BRAG_MODE_SHARE);
					context.startActivity(intent);
				} catch (NullPointerException e) {
					Log.e(GameActivity.class.getName(), "brag()", e);
				}
			}
		});

		// The top-list click shows a progress dialog, which also casts context to Activity. It
		// then looks up the latest quiz off the main thread and opens the aggregated list when
		// that quiz is this one and counts for stats; otherwise it opens this quiz's single list.
		bodyBase.addView(getBlueActionButton(context, blueOptionSelector, buttonPadding, popup_title_shadow_color, user, boxwidth, headerHeight, margin, R.drawable.game_completed_stats_button_stats_icon, context.getString(R.string.monthly_quiz_top_list).toUpperCase(), new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
					ProgressDialog dialog;
					@Override
					protected void onPreExecute() {
						dialog = FeoGraphicsHelper.showDismissableProgressDialog((Activity)context);
					}

					@Override
					protected Void doInBackground(Void... params) {
						// getLatestQuiz reads the database, which is why it runs in
						// doInBackground. The dialog is closed in onPostExecute.
						QkMonthlyQuiz latest = getLatestQuiz(context);
						if (latest != null && latest.getId() == QkMonthlyQuiz.this.getId() && latest.isIncludeInStats()) {
							Bundle bundle = new Bundle();
							bundle.putString("from", "game_finished_dialog");
							bundle.putLong("user_id", user.getId());
							FacebookLoggerDelegateProvider.newLogger(context).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", bundle);
							Intent intent = new Intent(context, AggregatedMonthlyQuizTopListActivity.class);
							intent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
							intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							context.startActivity(intent);
						} else {
							Intent intent = new Intent(context, SingleMonthlyQuizTopListActivity.class);
							intent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
							intent.putExtra("intent_key_view", 0);
							intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							context.startActivity(intent);

						}
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						if(dialog != null && dialog.isShowing()){
							dialog.dismiss();
						}

					}
				};
				t.execute();
			}
		}));

		// Opens the sponsor link with a view intent. No icon id is passed, so the text fills the
		// whole button.
		if (sponsor != null) {
			bodyBase.addView(getBlueActionButton(context, sponsorSelector, buttonPadding, popup_title_shadow_color, user, boxwidth, headerHeight, margin, null, sponsor.getButtonText().toUpperCase(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.getLink()));
					context.startActivity(browserIntent);
				}
			}));
		}

		return bodyBase;
	}

	/**
	 * Builds a clickable horizontal row: the text at weight 3 and, when drawableId is given, the
	 * icon at weight 1. The text therefore takes three quarters of the width. The row is half the
	 * header height, with the shared bottom margin.
	 */
	private View getBlueActionButton(Context context, Drawable blueOptionSelector, int buttonPadding, int popup_title_shadow_color, User user, int boxwidth, int headerHeight, int margin, Integer drawableId, String text, View.OnClickListener clickListener) {
		ViewGroup blueAction = new LinearLayout(context);
		blueAction.setClickable(true);
		if (Build.VERSION.SDK_INT >= 16) {
			blueAction.setBackground(blueOptionSelector);
		} else {
			blueAction.setBackgroundDrawable(blueOptionSelector);
		}
		blueAction.setPadding(buttonPadding, blueAction.getPaddingTop(), buttonPadding / 2, blueAction.getPaddingBottom());

		ImageView drawableView = new ImageView(context);

		TextView blueActionText = new FeoAutoFitTextView2(context);
		final LinearLayout.LayoutParams blueActionLayoutTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		blueActionLayoutTextParams.weight = 3;
		blueActionText.setLayoutParams(blueActionLayoutTextParams);
		blueActionText.setMaxLines(1);
		// setMarginEnd needs API 17; older versions set the right margin instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			((LinearLayout.LayoutParams) blueActionText.getLayoutParams()).setMarginEnd(buttonPadding / 2);
		} else {
			((LinearLayout.LayoutParams) blueActionText.getLayoutParams()).rightMargin = buttonPadding / 2;
		}
		blueActionText.setGravity(Gravity.CENTER);
		blueActionText.setTextColor(Color.WHITE);
		blueActionText.setPadding(blueActionText.getPaddingLeft(), blueActionText.getPaddingTop() + buttonPadding, blueActionText.getPaddingRight(), blueActionText.getPaddingBottom() + buttonPadding);
		blueActionText.setShadowLayer(1.f, 2f, 2f, Color.argb(60, Color.red(popup_title_shadow_color), Color.green(popup_title_shadow_color), Color.blue(popup_title_shadow_color)));
		blueActionText.setText(text);

		Drawable drawable = drawableId == null ? null : ContextCompat.getDrawable(context, drawableId);

		drawableView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		blueAction.setOnClickListener(clickListener);

		blueAction.addView(blueActionText);
		if (drawable != null) {
			drawableView.setImageDrawable(drawable);
			final LinearLayout.LayoutParams drawableViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			drawableViewLayoutParams.weight = 1;
			blueAction.addView(drawableView, drawableViewLayoutParams);
		}

		LinearLayout.LayoutParams blueActionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight / 2);
		blueActionLayoutParams.bottomMargin += margin;
		blueAction.setLayoutParams(blueActionLayoutParams);
		return blueAction;
	}

	/**
	 * Returns a new User with id 0 on each call, marked as not human and as having a photo avatar.
	 * It is named from customOpponentName when that is non-empty, otherwise from opponentName.
	 */
	@Override
	public User getOpponent() {
		return new User(0,
				!TextUtils.isEmpty(customOpponentName) ? customOpponentName : opponentName,
				"",
				"") {

			@Override
			public boolean isNotHuman() {
				return true;
			}

			@Override
			public boolean hasPhotoAvatar() {
				return true;
			}
		};
	}

	/**
	 * Checks in order. A pending sync gives MY_TURN. At least 18 answers after the end gives
	 * FINISHED, and at least 18 before it gives OPPONENT_TURN. Anything else is MY_TURN. Example:
	 * 18 answers, synced, ending tomorrow gives OPPONENT_TURN.
	 */
	@Override
	public GameState getGameState() {
		return needsSync ? GameState.MY_TURN : Calendar.getInstance().getTime().compareTo(getPublishedDaterange().getUpper()) > 0 && answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18 ? GameState.FINISHED :
				answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18 ? GameState.OPPONENT_TURN : GameState.MY_TURN;
	}

	/**
	 * youTimedOut returns false, so this yields WIN.
	 */
	@Override
	public GameResult getGameResult() {
		return youTimedOut() ? GameResult.TIMED_OUT : GameResult.WIN;
	}

	@Override
	public User getMutual() {
		return null;
	}

	/**
	 * Saves only the quiz row through the base class, skipping the question writes that save
	 * performs.
	 */
	@Override
	public void saveGame(Context context, User mutual) {
		super.save(context);
	}

	/**
	 * Each cell type maps to one holder render method, and all types except MY_TURN also tag the
	 * root as inactive. Any other cell type renders nothing.
	 */
	@Override
	public void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User player) {
		switch (cell.getGameTableCellType()) {
			case MY_TURN: {
				holder.renderPlayMonthlyQuiz(cell, getOpponent());
				break;
			}
			case WAITING_ACCEPT: {
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderWaiting(cell);
				break;
			}
			case OPPONENT_TURN: {
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderWaitingForMonthlyQuiz(cell);
				break;
			}
			case FINISHED: {
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderMonthlyQuizFinished(cell);
				break;
			}
		}
	}

	public QkMonthlyQuizCardImage getCardImage() {
		return cardImage;
	}

	public boolean isNeedsSync() {
		return needsSync;
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	public QkMonthlyQuizSponsor getSponsor() {
		return sponsor;
	}

	public String getCustomOpponentName() {
		return customOpponentName;
	}

	public void setCustomOpponentName(String customOpponentName) {
		this.customOpponentName = customOpponentName;
	}

	public QkMonthlyQuizImage getOpponentAvatar() {
		return opponentAvatar;
	}

	public @interface QuestionType {
	}

	/**
	 * Returns true regardless of the stored flag. getLatestQuizInStats therefore sees the same
	 * quizzes as getLatestQuiz.
	 */
	public boolean isIncludeInStats() {
        return true;
	}

	public Date getShowUntil() {
		return showUntil;
	}
}
