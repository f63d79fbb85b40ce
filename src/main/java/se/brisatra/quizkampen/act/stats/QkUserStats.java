/*
 * Holds one user's statistics as plain values. They are filled either all at once by the full
 * constructor or left at defaults with empty lists by the no-argument one. Besides plain getters,
 * a few methods format values for display.
 */
package se.brisatra.quizkampen.act.stats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QkUserStats {
	/**
	 * Stored as whole percentages; the string getters append "%", so 42 becomes "42%".
	 */
	private int winPercentage;
	private int lossPercentage;
	private int drawPercentage;

	/**
	 * Ranking position out of nUsers; getRankingString joins them as "12/3400".
	 */
	private int ranking;
	private int nUsers;

	private int nApprovedQuestions;
	private int nGamesLost;
	private int nGamesWon;
	private int nGamesTied;
	private int nGamesPlayed;
	private int nPerfectGames;
	private int nQuestionsAnswered;
	private int nQuestionsCorrect;

	private int rating;
	private int ratingLifeline;
	private double meanPoints;
	private int nSubmittedQuestions;

	/**
	 * Never reassigned after construction. The full constructor keeps the given lists themselves,
	 * and getCategoryStats returns that same list.
	 */
	private final List<QkCategoryStats> categoryStats;
	private final List<QkUserModeStats> modes;

	public QkUserStats() {
		categoryStats = new ArrayList<>();
		modes = new ArrayList<>();
	}

	/**
	 * The nQuestionsSubmittedByMe argument is stored in nSubmittedQuestions.
	 */
	public QkUserStats(int ranking, int nUsers, ArrayList<QkCategoryStats> categoryStats, int nApprovedQuestions, int nGamesLost, int nGamesWon, int nGamesTied, int nGamesPlayed, int nPerfectGames, int nQuestionsAnswered, int nQuestionsCorrect, int rating, int ratingLifeline, double meanPoints, int winPercentage, int lossPercentage, int drawPercentage, int nQuestionsSubmittedByMe, ArrayList<QkUserModeStats> modes) {
		this.ranking = ranking;
		this.nUsers = nUsers;

		this.categoryStats = categoryStats;

		this.nApprovedQuestions = nApprovedQuestions;
		this.nGamesLost = nGamesLost;
		this.nGamesWon = nGamesWon;
		this.nGamesTied = nGamesTied;
		this.nGamesPlayed = nGamesPlayed;
		this.nPerfectGames = nPerfectGames;
		this.nQuestionsAnswered = nQuestionsAnswered;
		this.nQuestionsCorrect = nQuestionsCorrect;

		this.rating = rating;
		this.ratingLifeline = ratingLifeline;
		this.meanPoints = meanPoints;

		this.winPercentage = winPercentage;
		this.lossPercentage = lossPercentage;
		this.drawPercentage = drawPercentage;
		this.modes = modes;
		this.nSubmittedQuestions = nQuestionsSubmittedByMe;
	}

	public int getWinPercentage() {
		return winPercentage;
	}

	public int getLossPercentage() {
		return lossPercentage;
	}

	public int getDrawPercentage() {
		return drawPercentage;
	}

	public String getWinPercentString() {
		return winPercentage + "%";
	}

	public String getLossPercentString() {
		return lossPercentage + "%";
	}

	public String getDrawPercentString() {
		return drawPercentage + "%";
	}

	public int getRanking() {
		return ranking;
	}

	public String getRankingString() {
		return ranking + "/" + nUsers;
	}

	public int getnUsers() {
		return nUsers;
	}

	public List<QkCategoryStats> getCategoryStats() {
		return categoryStats;
	}

	public int getnApprovedQuestions() {
		return nApprovedQuestions;
	}

	public int getnGamesLost() {
		return nGamesLost;
	}

	public int getnGamesWon() {
		return nGamesWon;
	}

	public int getnGamesTied() {
		return nGamesTied;
	}

	public int getnGamesPlayed() {
		return nGamesPlayed;
	}

	/**
	 * The unit follows after a space: 15 and "games" give "15 games".
	 */
	public String getnGamesPlayedString(String amountUnit) {
		return nGamesPlayed + " " + amountUnit;
	}

	public int getnPerfectGames() {
		return nPerfectGames;
	}

	public int getnQuestionsAnswered() {
		return nQuestionsAnswered;
	}

	public String getnPerfectGamesString(String amountUnit) {
		return nPerfectGames + " " + amountUnit;
	}

	public int getnQuestionsCorrect() {
		return nQuestionsCorrect;
	}

	public int getRating() {
		return rating;
	}

	public int getRatingLifeline() {
		return ratingLifeline;
	}

	/**
	 * Always two decimals. Outside Arabic, DecimalFormat uses the default locale's separators and
	 * appends the unit, so 7.456 gives "7.46 points". For the Arabic language, the English locale
	 * is used and the unit is left off, giving "7.46".
	 */
	public String getMeanPointsString(String scoreUnit) {
		String s;
		if (!Locale.getDefault().getLanguage().equals("ar")) {
			DecimalFormat twoDec = new DecimalFormat("0.00");
			s = twoDec.format(meanPoints) + " " + scoreUnit;
		} else {
			s = String.format(Locale.ENGLISH, "%.2f", meanPoints);
		}
		return s;
	}

	public double getMeanPoints() {
		return meanPoints;
	}

	public int getnSubmittedQuestions() {
		return nSubmittedQuestions;
	}
}
