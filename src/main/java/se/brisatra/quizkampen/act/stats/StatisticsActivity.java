/*
 * Shows a user's game statistics screen and fills it once the server answers. onCreate inflates a
 * header and a footer, looks up the stat views in them, adds the header to the list and hides
 * everything, then starts loadStats. When the response arrives, refreshStats stores the stats,
 * hands the per-category rows to StatisticsAdapter, fills the totals, places the ranking meter and
 * arrow, and adds a win/draw/loss pie chart before showing the list. The last non-zero ranking is
 * kept in SharedPreferences so that a zero ranking from the server falls back to it.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsActivity extends QkBackgroundActivity {

	/**
	 * Used both as the name of the preferences file and as the int key inside it.
	 */
	private static final String KEY_CACHED_RANKING = "KEY_CACHED_RANKING";
	private Activity activity;
	private ListView listView;
	StatisticsAdapter statisticsAdapter;
	private TextView usernameTextView;
	private TextView nPlayedGamesTextView;
	private TextView nPerfectGameTextView;
	private TextView nWonGamesTextView;
	private TextView nTiedGamesTextView;
	private TextView nLostGamesTextView;
	private TextView ratingTextView;
	private TextView avgPointsTextView;
	private TextView lifelineRatingTextView;
	private ImageView statsmeterImageView;
	private CustomFontTextView currentPlayerNumber, bottomPlayerNumber, topPlayerNumber;
	private RelativeLayout statsArrowRelativeLayout;
	private QkUserStats stats;
	private DatabaseHandler dbHandler;
	private User user;

	private TextView mEnterpriseSubmittedQuestionsTextView;
	ArrayList<String> categories = new ArrayList<String>();	

	private LinearLayout statHeader, statFooter;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);     

		this.activity = this;
		this.dbHandler = new DatabaseHandler(this);
		// The activity must be started with a KEY_USER_ID extra; the user row is read from the
		// local database, not from the server.
		final long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		this.user = this.dbHandler.getUser(id);

		setContentView(R.layout.qk_list);
		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		statHeader = (LinearLayout)inflater.inflate(R.layout.statistics_header, null, false);
		statFooter = (LinearLayout)inflater.inflate(R.layout.statistics_footer, null, false);

		// findViewWithFallback searches statHeader and statFooter, so both must be inflated before
		// any of these lookups.
		this.usernameTextView = (TextView) findViewWithFallback(R.id.usernameText);
		this.usernameTextView.setText(this.user.getName());


		this.nPlayedGamesTextView = (TextView) findViewWithFallback(R.id.numberOfPlayedGamesValueText);
		this.ratingTextView = (TextView) findViewWithFallback(R.id.ratingValueText);
		this.nWonGamesTextView = (TextView) findViewWithFallback(R.id.winsValueText);
		this.nTiedGamesTextView = (TextView) findViewWithFallback(R.id.drawsValueText);
		this.nLostGamesTextView = (TextView) findViewWithFallback(R.id.lossesValueText);
		this.nPerfectGameTextView = (TextView) findViewWithFallback(R.id.allCorrectValueText);
		// These two views are looked up in the header only.
		this.lifelineRatingTextView = (TextView)statHeader.findViewById(R.id.lifelineRatingCorrectTextValue);
		this.avgPointsTextView = (TextView)statHeader.findViewById(R.id.averageValueText);
		this.statsmeterImageView = (ImageView)findViewWithFallback(R.id.statsMeterImageView);
		this.statsArrowRelativeLayout = (RelativeLayout)findViewWithFallback(R.id.stats_arrow);
		this.currentPlayerNumber = (CustomFontTextView)findViewWithFallback(R.id.typefacedTextView1);
		this.bottomPlayerNumber = (CustomFontTextView)findViewWithFallback(R.id.typefacedTextView2);
		this.topPlayerNumber = (CustomFontTextView)findViewWithFallback(R.id.typefacedTextView3);
		// This id may be in neither layout, leaving the field null; refreshUserStats checks for
		// null before using it.
		this.mEnterpriseSubmittedQuestionsTextView = (TextView)findViewWithFallback(R.id.enterpriseSubmittedQuestionsValue);

		
		this.activity = this;
		
		ImageView avatarImage = (ImageView)statHeader.findViewById(R.id.avatarImage);

		AvatarFactory.setAvatarForUser(this,avatarImage,user, false, null);

		listView = (ListView) findViewById(R.id.basicList);
		// The header is added before setAdapter at the end of onCreate; older platform versions
		// accept headers only before an adapter is set.
		listView.addHeaderView(statHeader);
		// Header, footer and list stay hidden until refreshStats makes them visible.
		statHeader.setVisibility(View.GONE);
		statFooter.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		
		// The response handler calls refreshStats, which uses statisticsAdapter, assigned further
		// down, so the response must not be handled before onCreate has finished.
		loadStats();	

		final QkSettingsHelper qkSettings = dbHandler.getSettings();

		// The lifeline row is hidden when lifeline mode is off or the product is PIXDUEL; for
		// PIXDUEL, refreshUserStats puts the lifeline rating in the main rating field instead.
		if(!qkSettings.isUsingLifeLineMode() || ProductHelper.getProduct(StatisticsActivity.this) == ProductHelper.PRODUCT_PIXDUEL){
			statHeader.findViewById(R.id.lifelineRating).setVisibility(View.GONE);
		}

		// Starts with an empty category list; refreshStats replaces it through
		// refreshCategoryStats.
		this.statisticsAdapter = new StatisticsAdapter(this, new ArrayList<QkCategoryStats>(), user, this.dbHandler);
		ArrayList<BasicListData> items = new ArrayList<BasicListData>();
		// A single list entry with the user's avatar; tapping it plays a sound and opens
		// UserStatisticsActivity for the same user id.
		BasicListData b = new BasicListData(AvatarFactory.getAvatarDrawable(this, this.user), R.string.game_your_stats, R.string.stats_vs_friends, new BasicListData.Action() {
			
			@Override
			public void go() {
				SoundHandler.getInstance(activity).playSound(activity, 2);
				Intent intent = new Intent(activity, UserStatisticsActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
				startActivity(intent);
			}
		}, this);
		items.add(b);

		BasicListAdapter bla = new BasicListAdapter(this, items);
		// The footer layout is handed to the second adapter rather than added to the list as a
		// footer.
		bla.setQkHeaderView(statFooter);
		// Adapters are added in this order: the category rows first, then the single entry.
		MergeListAdapter ml = new MergeListAdapter();
		ml.addAdapter(statisticsAdapter);
		ml.addAdapter(bla);
		// Bind list view with an adapter.
		listView.setAdapter(ml);
		// The only real list footer is a blank padding view sized from qk_top_margin.
		listView.addFooterView(new QkPaddingView(this,0,(int)getResources().getDimension(R.dimen.qk_top_margin),0,0));
	}

	/**
	 * Returns the view from the header if found there, otherwise from the footer, and null if
	 * neither holds the id.
	 */
	private View findViewWithFallback(@IdRes final int viewId)
	{
		View ret = statHeader.findViewById(viewId);
		if( ret == null )
			ret = statFooter.findViewById(viewId);

		return ret;
	}

	/**
	 * Splits the decimal digits into groups of three from the right, joined by spaces: for 1234567
	 * it takes "567", then "234", then "1", giving "1 234 567".
	 */
	private String formatNumber(final int number){

		String intString = ""+number;
		String numberString = "";

		// Strings of up to three characters are returned as they are.
		if(intString.length() > 3){

			boolean first = true;
			boolean continueVar = true;
			int end = intString.length();

			while(continueVar){
				int start = end - 3;
				if(start <= 0){
					start = 0;
					continueVar = false;
				}
				String empty = " ";
				
				// The first chunk taken is the rightmost one, so it gets no trailing space; each
				// chunk after it is prepended with a space.
				if(first){
					empty = "";
					first = false;
				}  
				
				String subString = intString.substring(start, end);
				numberString = String.format(Locale.ENGLISH, "%s%s%s",  subString, empty, numberString);
				end = start;
			}
		}
		else{numberString = intString;}

		return numberString;
	}
	
	/**
	 * Returns 0 when no ranking has been stored yet.
	 */
	private int getCachedRanking(){
		
	    SharedPreferences prefs = getSharedPreferences(
	        KEY_CACHED_RANKING, Context.MODE_PRIVATE);
	    return prefs.getInt(KEY_CACHED_RANKING, 0);
	    
	} 
	
	private void setCachedRanking(final int ranking){
	    // We need an Editor object to make preference changes.
	    SharedPreferences settings = getSharedPreferences(KEY_CACHED_RANKING, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putInt(KEY_CACHED_RANKING, ranking);
	    // commit writes the value synchronously before returning.
	    editor.commit();
	}


	/**
	 * Reads this.stats, so refreshStats must assign it first.
	 */
	private void refreshUserStats(){
		
		final String amountUnit = this.getResources().getString(R.string.general_n_unit);

		this.nPlayedGamesTextView.setText(stats.getnGamesPlayedString(amountUnit));
		this.nPerfectGameTextView.setText(stats.getnPerfectGamesString(amountUnit));
		this.nLostGamesTextView.setText(stats.getLossPercentString());
		this.nWonGamesTextView.setText(stats.getWinPercentString());
		this.nTiedGamesTextView.setText(stats.getDrawPercentString());
		// For PIXDUEL the lifeline rating takes the main rating field and the lifeline field is
		// left unset; onCreate has hidden that row.
		if(ProductHelper.getProduct(StatisticsActivity.this) == ProductHelper.PRODUCT_PIXDUEL){
			this.ratingTextView.setText(String.valueOf(stats.getRatingLifeline()));
		}else{
			this.ratingTextView.setText(String.valueOf(stats.getRating()));
			this.lifelineRatingTextView.setText(String.valueOf(stats.getRatingLifeline()));
		}
		final String scoreUnit = this.getResources().getString(R.string.score_unit);
		this.avgPointsTextView.setText(stats.getMeanPointsString(scoreUnit));
		
	    // Get the screen width dynamically
	    DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
	    final int  screenWidth = displaymetrics.widthPixels;
		
		// The ranking meter, arrow and player numbers are only set up when the product is not
		// enterprise.
		if(ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){

			//Setting the meter
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.statsmeterImageView.getLayoutParams();
			RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) this.bottomPlayerNumber.getLayoutParams();
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.topPlayerNumber.getLayoutParams();
			RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) this.statsArrowRelativeLayout.getLayoutParams();

			final int ranking = stats.getRanking();
			final int nUsers = stats.getnUsers();
			
			int rankingLogic;
			
			// A ranking of 0 counts as unknown and falls back to the cached value; any other
			// ranking replaces the cache.
			if (ranking == 0){
				rankingLogic = getCachedRanking();
			}
			else{
				rankingLogic = ranking;
				setCachedRanking(rankingLogic);
			}

			
			int width;

			// The meter gets 80% of the space inside the side margins and rectangle padding and is
			// centred in it. Example: a 1080 px screen with a 32 px side margin and 16 px padding
			// gives 984 px, a meter width of 787 and a start margin of 98.
			width = screenWidth - (int)(this.getResources().getDimension(R.dimen.qk_side_margin)*2.0f);
			width = width - (int)(this.getResources().getDimension(R.dimen.qk_rectangle_padding)*2.0f);

			final int rectangleWidth = width;
			width = (int)(width*0.8f);
			int startMargin = (int)((rectangleWidth - width)/2.0f);

			layoutParams.width = width;
			// The height follows from the drawable's aspect ratio, so the meter is scaled without
			// distortion.
			layoutParams.height = (int)(width*(1.0f/FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));

			ViewHelper.setMarginCompat(StatisticsActivity.this,layoutParams, startMargin, 0, 0, 0);

			final int  lowerNumberStartMargin = startMargin/2;

			// calculate arrow-position
			final double userPercentilePosition = rankingLogic/(double)nUsers;
			final double statsMeter = (1.0d - userPercentilePosition)*width;
			final double statsMeterPosition = Math.floor(statsMeter);
			final float arrowWidth = layoutParams3.width/2.0f;
			final int statsArrowMargin = (int)(startMargin - arrowWidth + statsMeterPosition);

			ViewHelper.setMarginCompat(StatisticsActivity.this,layoutParams1, lowerNumberStartMargin , 0, lowerNumberStartMargin, 0);
			ViewHelper.setMarginCompat(StatisticsActivity.this,layoutParams2, lowerNumberStartMargin , 0, lowerNumberStartMargin, 0);

			// In right-to-left layouts the same distance becomes an end margin, so it is measured
			// from the other edge.
			if(FeoGraphicsHelper.isRTL(StatisticsActivity.this)){
				ViewHelper.setMarginCompat(StatisticsActivity.this,layoutParams3, 0, 0, statsArrowMargin, 0);
			}
			else{
				ViewHelper.setMarginCompat(StatisticsActivity.this,layoutParams3, statsArrowMargin, 0, 0, 0); //statsarrow
			}

			this.statsmeterImageView.setLayoutParams(layoutParams);

			// For PIXDUEL the meter image is tinted black.
			if(ProductHelper.getProduct(StatisticsActivity.this) == ProductHelper.PRODUCT_PIXDUEL){	
				int color = Color.parseColor("#000000");
				this.statsmeterImageView.setColorFilter(color);
			}

			this.bottomPlayerNumber.setLayoutParams(layoutParams1);
			this.topPlayerNumber.setLayoutParams(layoutParams2);

			// The bottom number shows the total user count and the current number shows the
			// ranking; the top number's text is not changed here.
			final String nUsersString = formatNumber(stats.getnUsers());
			String rankingString = formatNumber(rankingLogic);
			// The left-to-right mark keeps the space-separated digit groups in order inside
			// right-to-left layouts.
			this.bottomPlayerNumber.setText("\u200E" + nUsersString); //forcing ltr
			// If no ranking is known, even from the cache, the number is left blank and the arrow
			// is hidden below.
			if (rankingLogic == 0) {
				rankingString = "";
			}
			this.currentPlayerNumber.setText("\u200E" + rankingString); //forcing ltr

			this.statsArrowRelativeLayout.setLayoutParams(layoutParams3);		
			// The arrow is made visible first so that an arrow hidden by an earlier zero ranking
			// comes back.
			this.statsArrowRelativeLayout.setVisibility(View.VISIBLE);
			
			if (rankingLogic == 0){
				this.statsArrowRelativeLayout.setVisibility(View.GONE);
			}
		}

		if (this.mEnterpriseSubmittedQuestionsTextView != null) {
			this.mEnterpriseSubmittedQuestionsTextView.setText( getString(R.string.stats_submitted_questions_value_pattern, this.stats.getnSubmittedQuestions(), this.stats.getnApprovedQuestions()) );
		}

		Resources res = getResources();
		// Three slices in the order loss, draw and win, each coloured from resources.
		ArrayList<PieItem> pieItems = new ArrayList<PieItem>();
		PieItem p1 = new PieItem(stats.getLossPercentage(), res.getColor(R.color.stats_loss_color));
		PieItem p2 = new PieItem(stats.getDrawPercentage(), res.getColor(R.color.stats_draw_color));
		PieItem p3 = new PieItem(stats.getWinPercentage(), res.getColor(R.color.stats_green_color));
		pieItems.add(p1);
		pieItems.add(p2);
		pieItems.add(p3);

		FrameLayout pLinearLayout = (FrameLayout)findViewById(R.id.PieChart_layout);

		// The last argument tells the chart whether the product is enterprise.
		PieChart pie = new PieChart(this, pieItems,ProductHelper.getProduct(StatisticsActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);
		pie.setVisibility(View.VISIBLE);
		// Add the view to your layout
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		pLinearLayout.addView(pie,lp);
		
	}

	/**
	 * Stores the stats before refreshUserStats reads them, updates the category rows, and shows
	 * the list only after everything is filled.
	 */
	public void refreshStats(QkUserStats stats){
		this.stats = stats;
		statHeader.setVisibility(View.VISIBLE);
		statFooter.setVisibility(View.VISIBLE);
		this.statisticsAdapter.refreshCategoryStats(stats.getCategoryStats());
		this.refreshUserStats();
		listView.setVisibility(View.VISIBLE);
	}
	

	/**
	 * The request is queued and runs in the background; only a successful response reaches
	 * refreshStats, and failures are handled by the callback class.
	 */
	public void loadStats(){
		
		QkApiWrapper.getInstance(this).getUserStats()
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
					@Override
					protected void onApiSuccess(JSONObject responseBody) {
						final QkUserStats stats = QkCommonJsonHelper.userStatsFromJson(responseBody, responseBody);

						refreshStats(stats);
					}
				});
	}
}
