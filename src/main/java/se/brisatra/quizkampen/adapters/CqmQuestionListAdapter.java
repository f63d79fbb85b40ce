/*
 * Displays a list of submitted questions, each row a card with a category label, question text,
 * four answer tiles with percentage bars, a star rating and a status block. The adapter wraps the
 * question rows with an optional header and footer row and shifts positions by one for the header
 * before passing them to the getQk* and renderQk* methods. Each data row is inflated once, and a
 * ViewHolder cached on it under a tag is re-rendered on every bind. A row click flips the expanded
 * flag on the items of the shared data list and then calls notifyDataSetChanged, so the model
 * holds the expanded state and render syncs the views to it. Both click handlers find their item
 * through the position tag that render writes on each bind.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.brisatra.quizkampen.act.game.AlternativeButtons.StatsHolder;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.StarsView;

public class CqmQuestionListAdapter extends QkListAdapter<QkCqmQuestion> {

	/**
	 * The same list reference is given to the superclass and indexed by both click handlers with
	 * the position tag, so its indices must match the rendered row positions.
	 */
	private ArrayList<QkCqmQuestion> data;
	/**
	 * Height in pixels for the stars view, set once in the constructor to 65% of the approved
	 * stamp's intrinsic height.
	 */
	private int starsHeight;
	/**
	 * Screen width as a pixel count, from which the card corner radius, margins, button width and
	 * text sizes are derived.
	 */
	private int screenWidth;

    /**
     * May be null; both click handlers check it before forwarding.
     */
    private OnQuestionListClickListener onListClickListener;

	/**
	 * A non-null value turns on the footer row, which is always counted as the last adapter
	 * position.
	 */
	private View qkFooterView;

	/**
	 * Header id is Long.MAX_VALUE - 1, footer id is Long.MAX_VALUE - 2, and other rows use the
	 * question id; e.g. with a header, a footer and 3 questions (count 5), position 4 becomes 3, 3
	 * + 1 is last, so the footer id is returned, while position 2 becomes data index 1.
	 */
	@Override
	public long getItemId(int position) {
		// Reserved ids for the header and footer rows
		if (isUsingHeaderView()) {
			if (position == 0) {
				return Long.MAX_VALUE - 1;
			} else {
				// Turns the adapter position into a data index.
				position--;
			}
		}
		// isLastPosition works in adapter positions that include the header, so the header offset
		// removed above is added back for this test.
		if (isUsingFooterView() && isLastPosition(isUsingHeaderView() ? position + 1 : position)) {
			return Long.MAX_VALUE - 2;
		}
		return getQkItemId(position);
	}

	/**
	 * One extra view type each for the header and footer, numbered after the data types so
	 * getItemViewType can hand them getQkViewTypeCount() and the value after it.
	 */
	public int getViewTypeCount() {	
		int t = getQkViewTypeCount();
		if (isUsingHeaderView()) t++;
		if (isUsingFooterView()) t++;
		return t;
	}

	/**
	 * The header and footer are counted only when there is at least one question; with an empty
	 * list the count is 0 and neither row appears.
	 */
	public int getCount() {
		int count = getQkCount();
		if (count != 0) {
			if (isUsingHeaderView()) count++;
			if (isUsingFooterView()) count++;
		}
		return count;
	}
	
	/**
	 * Takes an adapter position, header included.
	 */
	private boolean isLastPosition(int position) {
		return position == getCount()-1;
	}

	public boolean isUsingFooterView() {
		return qkFooterView != null;
	}

	public void setQkFooterView(View footerView) {
		this.qkFooterView = footerView;
	}

	/**
	 * With both header and footer, the header is type 1, the footer type 2 and every question row
	 * type 0; with only a footer it is type 1.
	 */
	@Override
	public int getItemViewType(int position) {
		if (isUsingHeaderView() || isUsingFooterView()) {
			if (isUsingHeaderView() && position == 0) {
				return getQkViewTypeCount();
			} else if (isUsingFooterView() && isLastPosition(position)) {
				return getQkViewTypeCount() + (isUsingHeaderView() ? 1 : 0);
			} else {
				if (isUsingHeaderView()) position--;
			}
		}
		return getQkItemViewType(position);
	}

	/**
	 * The header and footer are returned as the same single view instances and ignore convertView;
	 * their separate view types keep them from being recycled into question rows.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isUsingHeaderView() || isUsingFooterView()) {
			if (isUsingHeaderView() && position == 0) {
				return qkHeaderView;
			} else if (isUsingFooterView() && isLastPosition(position)) {
				return qkFooterView;
			} else {
				if (isUsingHeaderView()) position--;
			}
		}
		// A recycled row already carries its ViewHolder, so only a fresh row is inflated, but
		// every row is rendered again for the new position.
		if (convertView == null) {
			convertView = inflateQkListView(position, layoutInflater, parent);
		}
		renderQkListView(position, convertView, parent);
		return convertView;
	}

	/**
	 * Row click: the position comes from the tag set in ViewHolder.render, which must run before
	 * any click so the tag matches the current item.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag(R.id.TAG_POSITION);
			QkCqmQuestion item = data.get(position);
			
			// Only one question is expanded at a time
			boolean newExpandedState = !item.expanded;
			// The new state is computed before every flag is cleared, so clicking the already
			// expanded row collapses it and leaves no row expanded.
			for (QkCqmQuestion cell : data) {
				cell.expanded = false;
			}

			item.expanded = newExpandedState;
			// Re-rendering the visible rows lets each holder's collapseOrExpand apply the new
			// flags.
			notifyDataSetChanged();
			
			// The listener runs after the state change and receives the clicked item.
			if (onListClickListener != null) {
				onListClickListener.onQuestionListClick(item);
			}
		}
	};

    /**
     * Cancel button click: it only forwards the item and leaves the expanded state alone.
     */
    private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag(R.id.TAG_POSITION);
            QkCqmQuestion item = data.get(position);
            if (onListClickListener != null) {
                onListClickListener.onCancelQuestionListClick(item);
            }
        }
    };
	
	/**
	 * Keeps the caller's list itself, so later changes to that list are seen through data as well.
	 */
	public CqmQuestionListAdapter(Context context, ArrayList<QkCqmQuestion> data, OnQuestionListClickListener onListClickListener, int screenWidth) {
		super(context, 0, data);
		this.data = data;
		this.screenWidth = screenWidth;
		
		// The stamp drawable is loaded here only to read its intrinsic height.
		Drawable d = context.getResources().getDrawable(R.drawable.questions_approved_stamp);
		// e.g. an intrinsic height of 100 gives starsHeight 65.
		starsHeight = (int) (d.getIntrinsicHeight()*0.65f);

        this.onListClickListener = onListClickListener;
	}

	@Override
	public int getQkViewTypeCount() {
		// A single row layout is used, so getQkItemViewType always answers 0.
		return 1;
	}

	@Override
	public int getQkCount() {
		return data.size();
	}

	@Override
	public long getQkItemId(int position) {
		// The position is clamped to the last index, e.g. with 3 questions position 5 reads index
		// 2; this expects at least one question in the list.
		QkCqmQuestion cell = data.get(Math.min(position, data.size()-1));
		return cell.questionId;
	}

	@Override
	public int getQkItemViewType(int position) {
		return 0;
	}

	@Override
	public View inflateQkListView(int position, LayoutInflater inflater, ViewGroup parent) {
		// attachToRoot is false because the ListView attaches the row itself.
		return inflater.inflate(R.layout.your_question_stats_list_item, parent, false);
	}

	@Override
	public void renderQkListView(int position, View view, ViewGroup parent) {
		// The holder built on first render is reused through the view tag, and render refreshes
		// all of its content for this item.
		QkCqmQuestion item = data.get(position);
		ViewHolder.from(view, item, onClickListener, onCancelClickListener, screenWidth, starsHeight).render(item, position);
	}
	
	// -- CLASSES ----------------------------------------------------------------------

	private static class QuestionCardStatsDrawable extends Drawable {
		/**
		 * rect covers the drawable bounds; pRect is the filled part, anchored at 0,0 with a width
		 * of percent times the bounds width.
		 */
		private RectF rect;
		private RectF pRect;
		private Paint bgPaint;
		private Paint fgPaint;
		/**
		 * A fraction from setPercent, e.g. 0.42 for 42%.
		 */
		private float percent;
		private int r;

		/**
		 * Both paints start with the same color; setPercent later replaces only the fill color, so
		 * the background keeps the constructor color.
		 */
		public QuestionCardStatsDrawable(int color) {
			fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fgPaint.setColor(color);

			bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bgPaint.setColor(color);
		}
		
		/**
		 * Takes a fraction and a fill color, rebuilds the filled rectangle and asks for a redraw.
		 */
		public void setPercent(float percent, int color) {
			this.percent = percent;
			fgPaint.setColor(color);
			updatePercentRect();
			invalidateSelf();
		}

		/**
		 * Before the first bounds change rect is null and nothing is built; onBoundsChange runs
		 * this again once the size is known, e.g. width 200 and percent 0.35 give a fill 70 wide.
		 */
		private void updatePercentRect() {
			if (rect != null) {
				if (pRect == null) {
					pRect = new RectF();
				}
				pRect.set(0, 0, (rect.width()*percent), rect.height());
			}
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			rect = new RectF(bounds);
			updatePercentRect();
		}

		@Override
		public void draw(Canvas canvas) {
			// The full background is drawn first and the filled part second, so the fill sits on
			// top at the left.
			canvas.drawRect(rect, bgPaint);
			canvas.drawRect(pRect, fgPaint);
		}

		@Override public void setAlpha(int i) { /* Don't implement */ }
		@Override public void setColorFilter(ColorFilter colorFilter) { /* Don't implement */ }
		@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; /* Return translucent */ }
	}

	/**
	 * A horizontal bar whose fill length and color show one alternative's answer share, with the
	 * percentage text on top of it.
	 */
	public static class QuestionAlternativeStats extends FrameLayout {
		private TextView stats;

		private QuestionCardStatsDrawable bg;

		public QuestionAlternativeStats(Context context) {
			super(context);
			bg = new QuestionCardStatsDrawable(Color.parseColor("#20000000"));
			setBackgroundDrawable(bg);

			// The tiny font size is reduced by a factor of 1.25, e.g. 20 px becomes 16 px, and is
			// set in pixel units.
			float t = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_tiny);
			t = t/1.25f;

			stats = new TextView(context);
			stats.setTextSize(TypedValue.COMPLEX_UNIT_PX, t);
			FeoGraphicsHelper.addMiguelStyle3(stats);
			
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// The percentage text sits at the right end of the bar, centered vertically.
			lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			addView(stats, lp);
		}

		/**
		 * text is a whole percent and position is the alternative's rank among the four; ranks 1
		 * to 3 use stats2 to stats4, and rank 0 or any other value falls to stats1.
		 */
		public void setText(Integer text, int position) {
			// %% writes a literal percent sign, e.g. 42 gives "42%".
			stats.setText(String.format("%d%%", text));
			int color = 0;
			switch (position) {
			default:
				color = getResources().getColor(R.color.stats1);
				break;
			case 1:
				color = getResources().getColor(R.color.stats2);
				break;
			case 2:
				color = getResources().getColor(R.color.stats3);
				break;
			case 3:
				color = getResources().getColor(R.color.stats4);
				break;
			}
			// Converts the percent to a fraction for the bar, e.g. 42 becomes 0.42.
			bg.setPercent(text/100f, color);
		}
	}

	/**
	 * One answer tile: the alternative text fills the tile, a small "your answer" label sits
	 * top-left and a flag or opponent name bottom-right, and the tile's height follows its width
	 * by aspectRatio.
	 */
	public static class QuestionsAlternative extends FrameLayout {

		private ImageView flagView;
		private TextView opponentAnswerText;
		private TextView yourAnswerText;
		private TextView alternativeText;

		private float aspectRatio;

		public QuestionsAlternative(Context context, float aspectRatio, boolean correct) {
			super(context);
			this.aspectRatio = aspectRatio;

			alternativeText = new TextView(context);
			alternativeText.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(alternativeText);

			// Only when ProductHelper reports product 1 is the alternative text white.
			int p = ProductHelper.getProduct(context);
			if(p == 1) {
				alternativeText.setTextColor(Color.WHITE);
			}
			
			LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			addView(alternativeText, lp);	
			
			yourAnswerText = new TextView(context);
			yourAnswerText.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(yourAnswerText);
			
			
			lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// No gravity is set, so the label takes FrameLayout's default top-left spot with a 3
			// dp inset.
			lp.leftMargin = DpHelper.asIntPixels(3f, getContext());
			
			yourAnswerText.setTextColor(0xAAffffff);
			yourAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			yourAnswerText.setText(R.string.monthly_quiz_your_answer);
			yourAnswerText.setShadowLayer(0, 0, 0, 0);
			yourAnswerText.setVisibility(View.GONE);
			
			addView(yourAnswerText, lp);
			
			flagView = new ImageView(getContext());
			// The flag bitmap is scaled to 20 dp wide with its aspect kept; e.g. a 40x30 bitmap
			// with 20 dp at 60 px gives q 0.75 and a 60x45 bitmap.
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.flag_small);
			int w = DpHelper.asIntPixels(20, context);
			double q = b.getHeight()/(double) b.getWidth();
			b = Bitmap.createScaledBitmap(b, w, (int)(w*q), false);
			
			flagView.setImageBitmap(b);

			flagView.setVisibility(View.GONE);
			lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = DpHelper.asIntPixels(4f, getContext());
			lp.bottomMargin = DpHelper.asIntPixels(4f, getContext());
			lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			addView(flagView, lp);

			opponentAnswerText = new TextView(context);
			FeoGraphicsHelper.addMiguelStyle1(opponentAnswerText);
			
			opponentAnswerText.setTextColor(0xAAffffff); 
			opponentAnswerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11); 
			opponentAnswerText.setShadowLayer(0, 0, 0, 0); 
			opponentAnswerText.setVisibility(View.GONE); 
			// Shares the flag's position; only one of them is shown at a time
			addView(opponentAnswerText, lp); 
			
			// The correct tile and the wrong tiles get different fixed background colors with the
			// configured corner radius.
			QuestionCardDrawable bg;
			int radius = (int)context.getResources().getDimension(R.dimen.qk_rectangle_radius);
			if (correct) {
				bg = new QuestionCardDrawable(radius, -8404678, -8404678);
			} else {
				bg = new QuestionCardDrawable(radius, -12369085, -12369085);
			}
			setBackgroundDrawable(bg);
		}

		public void showYourAnswer() {
			yourAnswerText.setVisibility(View.VISIBLE);
		}
		
		/**
		 * The opponent name and the flag share one corner, so showing either one hides the other.
		 */
		public void showOpponentAnswer(String opponentName) {
			opponentAnswerText.setText(opponentName);
			opponentAnswerText.setVisibility(View.VISIBLE);
			flagView.setVisibility(View.GONE);
		}

		public void showFlag() {
			flagView.setVisibility(View.VISIBLE);
			opponentAnswerText.setVisibility(View.GONE);
		}

		public void setText(String text) {
			alternativeText.setText(text);
		}

		/**
		 * The height comes from the width, e.g. a width of 300 and a ratio of 0.55263156 give 165,
		 * and both are forced as EXACTLY whatever the parent asked for.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = (int)(w*aspectRatio);

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Stacks an answer tile above its percentage bar and forwards the display calls to them.
	 */
	public static class QuestionsAlternativeWrapper extends LinearLayout {
		public QuestionAlternativeStats questionStats; 
		public QuestionsAlternative questionsAlternative;

		public QuestionsAlternativeWrapper(Context context, boolean correct) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);

			float btnRatio = 0.55263156f;

			questionsAlternative = new QuestionsAlternative(context, btnRatio, correct);
			questionStats = new QuestionAlternativeStats(context);
			
			addView(questionsAlternative);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The gap between tile and bar is a quarter of the list top margin dimension.
			int margin = (int)(getContext().getResources().getDimension(R.dimen.qk_list_top_margin)/4f);
			lp.setMargins(0, margin, 0, 0);
			addView(questionStats, lp);
		}

		/**
		 * A null value hides the bar; otherwise the bar is shown with the percentage and its rank
		 * color.
		 */
		public void setQuestionStats(Integer stats, int position) {
			if (stats == null) {
				questionStats.setVisibility(View.GONE);
			} else {
				questionStats.setVisibility(View.VISIBLE);
				questionStats.setText(stats, position);
			}
		}
		
		public void setShowYourAnswer() {
			questionsAlternative.showYourAnswer();
		}
		
		public void setShowOpponentAnswer(String opponentName) {
			questionsAlternative.showOpponentAnswer(opponentName);
		}
		
		public void showFlag() {
			questionsAlternative.showFlag();
		}

		public void setText(String text) {
			questionsAlternative.setText(text);
		}
	}
	
	/**
	 * Built once per inflated row: it looks up the layout's views, adds the created children
	 * (stars, category label, cancel button, four tiles) and keeps references so render only
	 * updates content.
	 */
	public static class ViewHolder {

		public View root;

		private ViewGroup collapsable;
		public TextView questionText;

		private ImageView collapsableIndicator;
		private ImageShrinkTitleButton2 cancelSubmission;
		private ProgressBar reviewProgress;
		private ImageView approvedImage;
		private ViewGroup approvedInformation;
		private ViewGroup submittedInformation;
		private TextView labelWrapper;
		private ViewGroup ratingContainer;
		private StarsView starsView;

		public List<QuestionsAlternativeWrapper> questionAlternatives;
		private TextView noRating;

		/**
		 * The item and listeners count only when the holder is first created; a reused holder
		 * ignores them, and render updates the category label for later items.
		 */
		public static ViewHolder from(View view, QkCqmQuestion item, View.OnClickListener onClickListener,
				View.OnClickListener onCancelClickListener, int screenWidth, int starsHeight) {
			Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
			if (tag instanceof ViewHolder) {
				return (ViewHolder)tag;
			} else {
				ViewHolder viewHolder = new ViewHolder(view, item, onClickListener, onCancelClickListener, screenWidth, starsHeight);
				view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
				return viewHolder;
			}
		}

		@SuppressWarnings("deprecation")
		public ViewHolder(View view, QkCqmQuestion item, View.OnClickListener onClickListener,
				View.OnClickListener onCancelClickListener, int screenWidth, int starsHeight) {
			root = view;

			// The card gets a rounded background whose radius follows the screen width.
			ViewGroup qc = (ViewGroup)view.findViewById(R.id.questionCard);
			int radius = (int)(QuestionCardFactory.getCardCornerRadius(screenWidth));
			QuestionCardDrawable bg = new QuestionCardDrawable(radius, 0xfff6f6f6, 0xffc8c8c8);
			qc.setBackgroundDrawable(bg);

			approvedInformation = (LinearLayout)view.findViewById(R.id.approvedInformation);
			submittedInformation = (LinearLayout)view.findViewById(R.id.submissionInformation);

			ratingContainer = (ViewGroup)view.findViewById(R.id.ratingContainer);
			noRating = (TextView)view.findViewById(R.id.noRatingText);
			
			noRating.setText(R.string.workshop_no_rating_available);
			Typeface class_font_style = FeoGraphicsHelper.getDefaultFont(view.getContext());
			noRating.setTypeface(class_font_style);
			
			float t = FeoGraphicsHelper.getStyledAttributePixelSize(root.getContext(), R.attr.font_size_nickname);
			noRating.setTextSize(TypedValue.COMPLEX_UNIT_PX, t);
			FeoGraphicsHelper.addMiguelStyle3(noRating);

			// The stars view is starsHeight tall with a right margin of 5% of the screen width,
			// e.g. 54 px on a 1080 px screen.
			starsView = new StarsView(root.getContext(), null);
			starsView.setCenter(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, starsHeight);
			lp.gravity = Gravity.CENTER_VERTICAL;
			int paddingRight = (int)(screenWidth*0.05f);
			lp.setMargins(0, 0, paddingRight, 0);
			ratingContainer.addView(starsView, lp);

			FrameLayout catWrapper = (FrameLayout)view.findViewById(R.id.categoryWrapper);

            // The category comes from the id, with its name replaced by the item's category name.
            QkCategory category = QkQuestion.categoryFromId(root.getContext(), item.catId);
            category.setName(item.categoryName);

			labelWrapper = QuestionCardFactory.getCategoryLabel(root.getContext(), screenWidth, category);
			// The tag holds the current category id so render can skip rebuilding the label when
			// the category is unchanged.
			labelWrapper.setTag(R.id.TAG_CELL_TYPE, item.catId);

			catWrapper.addView(labelWrapper);

			int categoryHeight = (int)(screenWidth*0.09f);

			questionText = (TextView)view.findViewById(R.id.questionText);
			approvedImage = (ImageView)view.findViewById(R.id.approvedImage);

			ViewGroup.MarginLayoutParams qlp = (ViewGroup.MarginLayoutParams) questionText.getLayoutParams();
			// The question text starts 1.5 times the category height below the top, e.g. 1080 px
			// width gives 97, then a 145 px top margin.
			qlp.setMargins(0, (int)(categoryHeight*1.5f), 0, 0);
			
			QuestionCardFactory.addQuestionTextStyle(root.getContext(), questionText, screenWidth);

			// Fixed order that render relies on: index 0 is the correct answer tile, indices 1 to
			// 3 are the wrong ones.
			questionAlternatives = new ArrayList<QuestionsAlternativeWrapper>();
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), true));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));
			questionAlternatives.add(new QuestionsAlternativeWrapper(root.getContext(), false));

			collapsable = (ViewGroup)view.findViewById(R.id.collapsable);

			collapsableIndicator = (ImageView)view.findViewById(R.id.collapsableIndicator);

			reviewProgress = (ProgressBar)view.findViewById(R.id.reviewProgress);
			int bgColor = root.getContext().getResources().getColor(R.color.questions_review_progress_bg);
			int fgColor = root.getContext().getResources().getColor(R.color.questions_review_progress_fg);

			// Both bar drawables are rounded rectangles; the progress one is wrapped in a
			// ClipDrawable so the bar's level reveals it from the left.
			reviewProgress.setBackgroundDrawable(getBarBg(bgColor));
			reviewProgress.setProgressDrawable(getProgressBar(fgColor));

			// The cancel button is half the screen width and its text is capped at a ninth of
			// that, e.g. 540 px wide gives 60.
			int buttonWidth = (int)(screenWidth*0.5f);
			cancelSubmission = new ImageShrinkTitleButton2(root.getContext(),
					root.getContext().getString(R.string.workshop_cancel_submission), null,
					buttonWidth, R.drawable.questions_cancel_button_selector, R.drawable.questions_cancel_button_down, false);
			cancelSubmission.setOnClickListener(onCancelClickListener);

			int cancelTextSize = buttonWidth/9;
			cancelSubmission.setMaxSizeOfText(cancelTextSize);
			
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL;

			submittedInformation.addView(cancelSubmission, lp);

			// Half the corner radius, used as the margin on every side of each tile and below the
			// first row.
			int m = (int)(root.getContext().getResources().getDimension(R.dimen.qk_rectangle_radius)/2f);

			LinearLayout row1 = new LinearLayout(view.getContext());
			row1.setOrientation(LinearLayout.HORIZONTAL);
			// Each row holds two tiles with equal weight, so each tile gets half the row width and
			// derives its height in onMeasure.
			for (int i = 0; i < 2; i++) {
				LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				lll.setMargins(m, m, m, m);
				row1.addView(questionAlternatives.get(i), lll);
			}

			LinearLayout row2 = new LinearLayout(view.getContext());
			row2.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 2; i < 4; i++) {
				LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
				lll.setMargins(m, m, m, m);
				row2.addView(questionAlternatives.get(i), lll);
			}

			LinearLayout qa = (LinearLayout)view.findViewById(R.id.questionAlternatives);
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, m);
			qa.addView(row1, lp);
			qa.addView(row2);

			// Row clicks are handled by the adapter's toggle listener, which reads the position
			// tag render sets on root.
			root.setOnClickListener(onClickListener);
		}

		/**
		 * Eight values give x and y radii for all four corners, 2 px each.
		 */
		private Drawable getBarBg(int color) {
			int r = 2;
			float[] roundedCorners = new float[] { r, r, r, r, r, r, r, r };
			ShapeDrawable pgBg = new ShapeDrawable(new RoundRectShape(roundedCorners, null,null));
			pgBg.getPaint().setColor(color);
			return pgBg;
		}

		/**
		 * Horizontal clip from the left, so the ProgressBar's level sets how much of the bar
		 * shows.
		 */
		private ClipDrawable getProgressBar(int color) {
			return new ClipDrawable(getBarBg(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		}

		public void collapseOrExpand(QkCqmQuestion item) {
			// viewCollapsed is true while the section is visible, so shouldChange is true only
			// when the model's expanded flag and the visibility disagree; e.g. expanded false
			// while visible leads to collapse.
			boolean viewCollapsed = (collapsable.getVisibility() == View.VISIBLE);
			boolean shouldChange = (item.expanded != viewCollapsed);
			if (shouldChange) {
				if (item.expanded) {
					expand();
				} else {
					collapse();
				}
			}
		}

		public void expand() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_collapse);
			collapsable.setVisibility(View.VISIBLE);
		}

		public void collapse() {
			collapsableIndicator.setImageResource(R.drawable.questions_arrow_expand);
			collapsable.setVisibility(View.GONE);
		}

		public View render(QkCqmQuestion item, int position) {
			// Both tags are rewritten on every bind because recycled views move to new positions,
			// and the click handlers index data with them.
			cancelSubmission.setTag(R.id.TAG_POSITION, position);
			root.setTag(R.id.TAG_POSITION, position);
			questionText.setText(item.question);
			// Cleared up front; the type switch below sets it again for type 2.
			submittedInformation.setVisibility(View.GONE);
			
			collapseOrExpand(item);

			// The mask drawable is rebuilt only when the category id differs from the one stored
			// on the label.
			if ((Integer)labelWrapper.getTag(R.id.TAG_CELL_TYPE) != item.catId) {
				labelWrapper.setTag(R.id.TAG_CELL_TYPE, item.catId);
                QkCategory category = QkQuestion.categoryFromId(root.getContext(), item.catId);
                category.setName(item.categoryName);
				int color = category.getColorFromPredefinedDefinition(root.getContext());
				Drawable coloredLabel = FeoGraphicsHelper.getMaskDrawable(root.getContext(), R.drawable.card_banner_mask, R.drawable.card_banner, color);
				labelWrapper.setText(item.categoryName);
				labelWrapper.setBackgroundDrawable(coloredLabel);
			}

			// Type 2 shows review progress with the cancel button, type 3 hides both blocks, and
			// any other type shows the approval stamp tinted for crowd or editor approval.
			switch (item.type) {
			case 2:
				approvedInformation.setVisibility(View.GONE);
				submittedInformation.setVisibility(View.VISIBLE);

				final int max = 1000;

				// The progress fraction is scaled to 1000 steps, e.g. 0.37 becomes 370.
				int p = (int)(item.progress*max);

				reviewProgress.setMax(max);
				reviewProgress.setProgress(p);
				break;
			case 3:
				approvedInformation.setVisibility(View.GONE);
				submittedInformation.setVisibility(View.GONE);
				break;
			default:
				submittedInformation.setVisibility(View.GONE);
				approvedInformation.setVisibility(View.VISIBLE);
				int color;
				if (item.crowdApproved) {
					color = root.getContext().getResources().getColor(R.color.questions_crowd_approved);
				} else {
					color = root.getContext().getResources().getColor(R.color.questions_editor_approved);
				}
				final Drawable pd = FeoGraphicsHelper.getMaskDrawable(root.getContext(), R.drawable.questions_approved_stamp_alpha, R.drawable.questions_approved_stamp, color);
				approvedImage.setImageDrawable(pd);
				break;
			}

			questionAlternatives.get(0).setText(item.correct);
			questionAlternatives.get(1).setText(item.wrong1);
			questionAlternatives.get(2).setText(item.wrong2);
			questionAlternatives.get(3).setText(item.wrong3);

			// Without stats every bar is hidden; the rank passed along is unused in that case.
			if (item.stats == null) {
				questionAlternatives.get(0).setQuestionStats(null, 0);
				questionAlternatives.get(1).setQuestionStats(null, 0);
				questionAlternatives.get(2).setQuestionStats(null, 0);
				questionAlternatives.get(3).setQuestionStats(null, 0);
			} else {
				QkStats stats = item.stats;

				// Alternatives are sorted by percentage, highest first, and each one's rank picks
				// its bar color; e.g. correct 50, wrong1 10, wrong2 30, wrong3 10 sort to 0, 2, 1,
				// 3, since Collections.sort is stable and keeps equal values in their original
				// order.
				ArrayList<StatsHolder> values = new ArrayList<StatsHolder>();
				
				values.add(new StatsHolder(0, stats.correctAnswerPercent));
				values.add(new StatsHolder(1, stats.wrong1AnswerPercent));
				values.add(new StatsHolder(2, stats.wrong2AnswerPercent));
				values.add(new StatsHolder(3, stats.wrong3AnswerPercent));
				
				Collections.sort(values, new Comparator<StatsHolder>() {

					@Override
					public int compare(StatsHolder lhs, StatsHolder rhs) {
						return rhs.value - lhs.value;
					} 
					
				});
				
				// The defaults are all overwritten, because each of the four alt indices appears
				// once in values.
				int correctPos = 0;
				int wrong1 = 1;
				int wrong2 = 2;
				int wrong3 = 3;
				
				for (int i=0;i<values.size();i++) {
					int v = values.get(i).altIndex;
					switch (v) {
					case 0:
						correctPos = i; break;
					case 1:
						wrong1 = i; break;
					case 2:
						wrong2 = i; break;
					case 3:
						wrong3 = i; break;
					}
				}
				
				questionAlternatives.get(0).setQuestionStats(item.stats.correctAnswerPercent, correctPos);
				questionAlternatives.get(1).setQuestionStats(item.stats.wrong1AnswerPercent, wrong1);
				questionAlternatives.get(2).setQuestionStats(item.stats.wrong2AnswerPercent, wrong2);
				questionAlternatives.get(3).setQuestionStats(item.stats.wrong3AnswerPercent, wrong3);
			}

			// A NaN star value means no rating, and the "no rating" text is shown in place of the
			// stars.
			if (!Double.isNaN(item.stars.doubleValue())) {
				noRating.setVisibility(View.GONE);
				starsView.setStars(item.stars.floatValue());
				ratingContainer.setVisibility(View.VISIBLE);
			} else {
				ratingContainer.setVisibility(View.GONE);
				noRating.setVisibility(View.VISIBLE);
			}

			return root;
		}
	}

	/**
	 * Callbacks for a row tap and for the cancel button; both get the item found through the
	 * position tag.
	 */
	public interface OnQuestionListClickListener {
		void onQuestionListClick(QkCqmQuestion item);
		void onCancelQuestionListClick(QkCqmQuestion item);
	}
	
}
