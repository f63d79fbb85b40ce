/*
 * Builds the views for quiz question cards: a card back showing category artwork or a company
 * logo, and a card front holding either a text question or an image question, plus a watermark and
 * a category banner. Every size comes from the total card width the caller passes in, so a single
 * number drives borders, corner radii, heights, fonts and margins. Image questions load their
 * bitmap asynchronously; the empty image view is added at once and only sized and rounded when
 * loading completes. Child views get fixed IDs so later code can find them, and FrameLayout
 * stacking follows the order in which children are added.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.QkRoundedDrawable;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;

public class QuestionCardFactory {
	public static final float CARD_WIDTH = 594.0f;
    public static final float CARD_HEIGHT = 377.0f;
    /**
     * Equals CARD_HEIGHT / CARD_WIDTH (377 / 594); multiply a card width by it to get the matching
     * card height.
     */
    public static final float CARD_WIDTH_HEIGHT_RATIO = 0.63468015f;
    public static final float ANDERS_CARD_WIDTH = 300.0f;
    public static final float ANDERS_CARD_HEIGHT = 195.0f;
    public static final float IMAGE_WIDTH = 600.0f;
    public static final float IMAGE_HEIGHT = 390.0f;
    public static final float CATEGORY_LABEL_HEIGHT_RATIO = 0.09f; 
    public static final int CATEGORY_LABEL_VIEW_ID = 52523;
    public static final int QUESTION_TEXT_VIEW_ID = 52521;
    public static final int IMAGE_QUESTION_VIEW_ID = 52522;
    public static final int DISCLAIMER_VIEW_ID = 52555;
    
	public static final float ImageQuestionRatio = 0.65f;

	/**
	 * The white rounded background of cardBack shows only as a frame, because paddingFrame insets
	 * the artwork by the border size on every side. For a width of 1000 the border is about 21 px
	 * and the corner radius about 31 px.
	 */
	public static FrameLayout getCardBackView(@NonNull final QkBackgroundActivity context, Category category, int totalCardWidth, final String cardImageUrl) {
		final float cornerRadius = getCardCornerRadius(totalCardWidth);
		final int borderSize = (int) getCardBorderSize(totalCardWidth);
		
		final FrameLayout cardBack = new FrameLayout(context);
        final RoundRectShape shapeDrawable = new RoundRectShape(new float[]{cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius}, null, null);
        final ShapeDrawable sd = new ShapeDrawable(shapeDrawable);
        sd.getPaint().setColor(Color.WHITE);
        cardBack.setBackgroundDrawable(sd);
        
        FrameLayout paddingFrame = new FrameLayout(context);
        paddingFrame.setPadding(borderSize, borderSize, borderSize, borderSize);
        
        final ImageView cardDrawingView = new ImageView(context);
        final boolean isEnterprise = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
	    if(isEnterprise){
	        // The enterprise variant shows the company logo letterboxed on a fixed background
	        // colour instead of category artwork stretched to fill.
	        QkEnterpriseConfigurationHelper.getInstance(context).loadCompanyLogo(context, cardDrawingView, false);
	        cardDrawingView.setScaleType(ScaleType.FIT_CENTER);
	        cardDrawingView.setPadding(30, 10, 30, 10);
	        cardDrawingView.setBackgroundColor(context.getResources().getColor(R.color.question_cardback_background));
	    }
	    else {
	        category.setQuestionCardBack(context, cardDrawingView, cardImageUrl);
	        cardDrawingView.setScaleType(ScaleType.FIT_XY);
	    }
        final LayoutParams innerLogoFl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    cardBack.addView(paddingFrame, innerLogoFl);
        paddingFrame.addView(cardDrawingView, innerLogoFl);
        
        // Every product except PIXDUEL gets a category banner across the top of the back.
        if(ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL){
            int padding = addCategoryLabel(context, cardBack, totalCardWidth, category);
            
            // The banner overlaps the artwork, so the enterprise logo is pushed down by the banner
            // height to stay visible below it.
            if(isEnterprise){
                cardDrawingView.setPadding(cardDrawingView.getPaddingLeft(), cardDrawingView.getPaddingTop() +padding,
                   cardDrawingView.getPaddingRight(), cardDrawingView.getPaddingBottom());
            }
        }
        // The small card logo is added to paddingFrame after the artwork, so it draws on top of
        // it.
        if(!isEnterprise){
        	ImageView infoViewLogo = new ImageView(context);
            infoViewLogo.setImageResource(R.drawable.card_logo_0_2);  
            paddingFrame.addView(infoViewLogo);
        }
        return cardBack;
	}

	public static TextView getCategoryLabel(final Context context, float cardWidth, final Category category) {
		return getCategoryLabel(context, cardWidth, category.getColor(), category.getName(context));
	}
	
	/**
	 * Banner width is 47% and height 9% of the card width, with padding of 2.5% of the banner
	 * width; a 1000 px card gets a 470 x 90 banner with 11 px padding. PIXDUEL ignores the given
	 * colour and uses a fixed colour with white text.
	 */
	public static TextView getCategoryLabel(final Context context, float cardWidth, int color, final String name) {
		boolean isPersonalProduct = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL;
		Drawable bannerBackground = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.card_banner_mask, R.drawable.card_banner,
				isPersonalProduct ? context.getResources().getColor(R.color.imageQuestionSubmissionCategoryBackground) : color);
		
		final int labelWidth = (int) (cardWidth * 0.47f);
        final int labelHeight = (int) (cardWidth * 0.09f);
        final int padding = (int) (labelWidth * 0.025f);
        FeoAutoFitTextView2 divider = new FeoAutoFitTextView2(context);
        divider.setPadding(padding, padding, padding, padding);
        divider.setBackgroundDrawable(bannerBackground);
        FeoGraphicsHelper.addMiguelStyle1(divider);
        if(isPersonalProduct) divider.setTextColor(Color.WHITE);
        divider.setText(name);
        divider.setGravity(Gravity.CENTER);
        
        LayoutParams lp = new LayoutParams(labelWidth, labelHeight);
        // These are FrameLayout params, so the top-centre gravity only takes effect when the
        // parent is a FrameLayout.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        divider.setLayoutParams(lp);
        return divider;
	}

	public static TextView getCategoryLabel(final Context context, int totalCardWidth, final QkCategory category) {
		return getCategoryLabel(context, totalCardWidth, category.getColorFromPredefinedDefinition(context), category.getName(context));
	}
	public static int addCategoryLabel(Context context,	ViewGroup card, float totalCardWidth, Category category) {
		return addCategoryLabel(context, card, totalCardWidth, category, false);
	}

	/**
	 * Returns the banner height in pixels so callers can offset content below it. Image-question
	 * banners are drawn at 60% opacity so the picture shows through.
	 */
	public static int addCategoryLabel(Context context,	ViewGroup card, float totalCardWidth, Category category, boolean isImageSubmission) {
		TextView divider = getCategoryLabel(context, totalCardWidth, category);
		divider.setId(CATEGORY_LABEL_VIEW_ID);
		
        card.addView(divider);
        ViewHelper.setAlpha(divider, isImageSubmission ? 0.6f :1f);
        return divider.getLayoutParams().height;
	}
	
	/**
	 * Width left inside the border on both sides; with a total of 1000 and a border of 21 the
	 * result is 958.
	 */
	public static int getCardWidth(int totalCardWidth, int borderSize) {
		return totalCardWidth - borderSize * 2;
	}

	public static void addEmptyFrontCardBackground(Context context, ViewGroup cardFront, int totalCardWidth) {
		final float cornerRadius = getCardCornerRadius(totalCardWidth);
		
		// Height uses the same ratio as CARD_WIDTH_HEIGHT_RATIO; 1000 wide gives 634 high.
		int totalCardHeight = (int) (totalCardWidth * 0.63468015f);
		addEmptyFrontCardBackground(context, cardFront, totalCardWidth, totalCardHeight, cornerRadius);
    }
	
	public static void addEmptyFrontCardBackground(Context context, ViewGroup cardFront, int totalCardWidth, int totalCardHeight, float cornerRadius) {
        // Diagonal grey gradient from the top-left corner to the bottom-right corner; CLAMP keeps
        // the end colours beyond the gradient line.
        Shader shader = new LinearGradient(0, 0, totalCardWidth, totalCardHeight, 0xFFF6F6F6, 0XFFC8C8C8, TileMode.CLAMP); 

        float[] roundedCorner = new float[]{cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius,cornerRadius};
        ShapeDrawable gradient = new ShapeDrawable(new RoundRectShape(roundedCorner, null, null));
        gradient.getPaint().setShader(shader);

        cardFront.setBackgroundDrawable(gradient);
	}

	public static FrameLayout createCardFront(Context context, int totalCardWidth, Question question, boolean questionForPublishing) {
		return createCardFront(context, totalCardWidth, question, 0, questionForPublishing);
	}
	/**
	 * side 0 insets the question area by 9% of the width on each side, any other value by 2%. For
	 * a 1000 px card with side 0: height 634, topMargin 38, question area 820 wide and 634 - 38 -
	 * 90 = 506 high, where 90 is the banner height that getCategoryLabel derives from the same 9%
	 * factor.
	 */
	public static FrameLayout createCardFront(Context context, int totalCardWidth, Question question, int side, boolean questionForPublishing) {
	    FrameLayout cardFront = new FrameLayout(context);
	    
	    int totalCardHeight = (int) (totalCardWidth * 0.63468015f);
		float cornerRadius = getCardCornerRadius(totalCardWidth);

		int width = (int) (totalCardWidth * 0.02);
		if(side == 0) width = (int) (totalCardWidth * 0.09);
		
		int questionViewWidth = totalCardWidth - width*2;
		int topMargin = (int) (totalCardHeight * 0.06);
		
		int questionViewHeight = totalCardHeight - topMargin - (int) (totalCardWidth * 0.09f);
        addEmptyFrontCardBackground(context, cardFront, totalCardWidth, totalCardHeight, cornerRadius);
        
        // Type 1 is handled as an image question; the cast relies on every type-1 question
        // implementing ImageQuestion.
        if(question.getType() == 1){
        	ImageQuestion imageQuestion = (ImageQuestion) question;
        	String url = imageQuestion.getUrl();
    		
        	createURLImageQuestion(context, cardFront, totalCardWidth, totalCardHeight, url, imageQuestion, false);
        	
        	// Show logo images without any copyright info.
        	String copyrightTextString = null;
        	
        	if (imageQuestion.isLogoImage()) {
        		copyrightTextString = imageQuestion.getCopyright();
        	} else {
        		String notExpandedCopyrightText = imageQuestion.getCopyright();
        		if (notExpandedCopyrightText != null && !notExpandedCopyrightText.isEmpty()) {
	            	String photoCredit = context.getString(R.string.photo_credit);
	            	
	            	copyrightTextString = String.format("%s %s", photoCredit, notExpandedCopyrightText);
        		}
        	}
        	
        	createImageQuestionCopyright(context, cardFront, questionViewHeight, copyrightTextString);
        	
        	createImageQuestionLabel(context, cardFront, questionViewWidth, questionViewHeight, totalCardWidth, cornerRadius, imageQuestion, DISCLAIMER_VIEW_ID, side);

        	if (imageQuestion.isLogoImage()) {
        		View copyRightext = cardFront.findViewById(DISCLAIMER_VIEW_ID);
        		if (copyRightext != null)
        			copyRightext.setVisibility(View.INVISIBLE);
           	}
        }
        else {
        	createTextQuestion(context, cardFront, questionViewWidth, questionViewHeight, totalCardWidth, topMargin, question);
        }
        
        // The watermark and the banner are added last so they draw above the question content; the
        // banner goes on top of everything.
        if(ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL){
        	if(!questionForPublishing)
        		addQkWatermark(context, cardFront, totalCardWidth);
        addCategoryLabel(context, cardFront, totalCardWidth, question.getCategory(), question.getType() == 1);
        }
        return cardFront;
	}
	

    /**
     * The watermark is set as the background of a full-size view, so it is stretched over the
     * whole card.
     */
    public static void addQkWatermark(Context context, ViewGroup cardFront, float totalCardWidth) {
        Drawable qkDrawable =  context.getResources().getDrawable(R.drawable.card_watermark_0_3);      
        ImageView infoViewWatermark = new ImageView(context);
        LayoutParams infoWatermarkFl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        infoViewWatermark.setBackgroundDrawable(qkDrawable);
        cardFront.addView(infoViewWatermark, infoWatermarkFl);
    }

    /**
     * The margin is 3% of the screen width, or 8% on wide screens that are less than 1.34 times as
     * tall as wide; 1200 x 1600 gives 96, while 1080 x 1920 gives 32.
     */
    public static int getCardHorizontalMargin(float screenWidth,	float screenHeight) {
		int cardMarginHorizontal = (int) ((0.03f)*screenWidth);
        if(screenHeight / screenWidth < 1.34f && screenWidth > 800){
            cardMarginHorizontal = (int) ((0.08f)*screenWidth);
        }
		return cardMarginHorizontal;
	}

	/**
	 * Only the screen height matters here: 1% of it.
	 */
	public static int getCardVerticalMargin(float screenWidth, float screenHeight) {
		return (int) ((0.01f)*screenHeight);
	}

	/**
	 * Inner width times the card ratio, plus both borders; a width of 1000 gives about 958 x
	 * 0.6347 + 2 x 21 = 650.
	 */
	public static int getCardHeight(float screenWidth) {
		float cardWidth = getInnerCardWidth(screenWidth);
        float cardBorderSize = getCardBorderSize(screenWidth);
        float cardHeight =  cardWidth * CARD_WIDTH_HEIGHT_RATIO + 2*cardBorderSize;
        return (int)cardHeight;
	}

	/**
	 * The corner radius is 1.5 times the border, so it grows with the card width.
	 */
	public static float getCardCornerRadius(float screenWidth) {
		return getCardBorderSize(screenWidth) * 1.5f;
	}

	public static float getCardBorderSize(float screenWidth) {
		float cardWidth = getInnerCardWidth(screenWidth);
        return (screenWidth - cardWidth) / 2;
	}

	/**
	 * The two negative signs cancel, leaving about 0.958 of the width; a width of 1000 gives about
	 * 958.
	 */
	public static float getInnerCardWidth(float screenWidth) {
		return -0.35000002f * screenWidth / -0.36531985f;
	}

	/**
	 * The image view is added right away with default params so it holds its place in the stacking
	 * order. Sizing and rounding happen only in onLoadingComplete, so if loading fails or is
	 * cancelled the view stays as it was added.
	 */
	public static void createURLImageQuestion(final Context context, final ViewGroup cardFront, final int totalCardWidth, final int totalCardHeight, final String url, 
			final ImageQuestion question, final boolean fullWidth) {
		
		final ImageView questionImage = new ImageView(context);
		ImageLoader loader = ImageCacheHelper.getImageLoader(context);
		loader.displayImage(url, questionImage, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// view is the questionImage passed to displayImage, which is why the cast to
				// ImageView holds.
				positionImageView(context, cardFront, totalCardWidth, totalCardHeight, (ImageView) view, question, loadedImage, fullWidth);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		
		cardFront.addView(questionImage);
	}

	/**
	 * Replaces the bitmap with a rounded drawable sized for the card. Centred images keep their
	 * aspect ratio inside a box, and all other images fill the whole card.
	 */
	public static void positionImageView(Context context, ViewGroup cardFront, final int totalCardWidth, final int totalCardHeight, 
			ImageView questionImage, final ImageQuestion question, Bitmap loadedImage, boolean fullWidth) {
		questionImage.setImageBitmap(loadedImage);
		
		int realWidth = loadedImage.getWidth();
		int realHeight = loadedImage.getHeight();
		
		final float roundQuestionImageRadius = getCardCornerRadius(totalCardWidth);
		final float ratio = (float) realHeight / realWidth;
		
		ImageView.ScaleType imageViewScaleType = ScaleType.CENTER_CROP;
		
		LayoutParams lp = new FrameLayout.LayoutParams(realWidth, realHeight);
		lp.gravity = Gravity.CENTER;
		
		int width;
		int height;
		float imageViewCornerRadius;

		// Centered images are scaled to a part of the card, keeping their aspect ratio
		if (question.isCenterImage()) {
			float newWidth;
			float newHeight;

			// Profile images may use up to 70% of the card width and about 95% of its height;
			// other centred images up to 50% and about 53%. Wide or square images start from the
			// width limit and shrink if too tall, while tall images start from the height limit.
			if (question.isProfileImage()) {
				if (realWidth >= realHeight) {
					newWidth = totalCardWidth * 0.7f;
					newHeight = newWidth * ratio;

					if (newHeight > totalCardHeight * 0.94871795f) {
						newHeight = totalCardHeight * 0.94871795f;
						newWidth = newHeight / ratio;
					}
				} else {
					newHeight = totalCardHeight * 0.94871795f;
					newWidth = newHeight / ratio;
				}
			} else {
				if (realWidth >= realHeight) {
					newWidth = totalCardWidth * 0.5f;
					newHeight = newWidth * ratio;

					// Example on a 1000 x 634 card: an 800 x 600 non-profile image gives 500 x
					// 375, which is too tall, so the height becomes 338 and the width 338 / 0.75 =
					// 450.
					if (newHeight > totalCardHeight * 0.53333336f) {
						newHeight = totalCardHeight * 0.53333336f;
						newWidth = newHeight / ratio;
					}
				} else {
					newHeight = totalCardHeight * 0.53333336f;
					newWidth = newHeight / ratio;
				}
			}


			height = (int) newHeight;
			width = (int) newWidth;

			// Logo images keep square corners; other centred images get half the card's corner
			// radius.
			if (question.isLogoImage()) {
				imageViewCornerRadius = 0;
			} else {
				imageViewCornerRadius = roundQuestionImageRadius / 2;
			}
		} else {
			int newImageHeight;
			int newImageWidth;
			
			newImageWidth = totalCardWidth;
			newImageHeight = totalCardHeight;
			
			// A full-card image replaces the gradient background, so nothing shows behind its
			// rounded corners.
			cardFront.setBackgroundDrawable(null);
			lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			width = newImageWidth;
			height = newImageHeight;
			imageViewCornerRadius = roundQuestionImageRadius;
		}
		
		// These lines overwrite the size in both branches, so the initial realWidth x realHeight
		// size never reaches layout, though the CENTER gravity stays for centred images.
		lp.width = width;
		lp.height = height;

		questionImage.setId(IMAGE_QUESTION_VIEW_ID);
		questionImage.setScaleType(imageViewScaleType);

		QkRoundedDrawable d = new QkRoundedDrawable(loadedImage, (int) imageViewCornerRadius, 0, fullWidth);
		questionImage.setImageDrawable(d);
		questionImage.setLayoutParams(lp);
	}

	/**
	 * The text fills a centred box of the question-area size; the content description repeats the
	 * question so screen readers announce it.
	 */
	public static void createTextQuestion(Context context, ViewGroup cardFront, int questionViewWidth, int questionViewHeight,	int totalCardWidth,	int topMargin,	Question question) {

		LayoutParams lp = new FrameLayout.LayoutParams(questionViewWidth, questionViewHeight);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.CENTER;
		
		TextView questionText = new TextView(context);		
		questionText.setId(QUESTION_TEXT_VIEW_ID);

		questionText.setText(question.getQuestion());
		questionText.setGravity(Gravity.CENTER);
		questionText.setContentDescription(question.getQuestion());
		
		addQuestionTextStyle(context, questionText, totalCardWidth);
        
        cardFront.addView(questionText, lp);
	}

	public static float getQuestionFontSize(float totalCardWidth) {
		// Font size is 5% of the card width below 500 px and 4.6% above; 400 gives 20 px and 1000
		// gives 46 px.
		return totalCardWidth < 500 ? totalCardWidth * 0.05f : totalCardWidth * 0.046f;
	}

	public static void addQuestionTextStyle(Context context, TextView questionText, float totalCardWidth) {
		FeoGraphicsHelper.addQuestionTextStyle(questionText);
        // The size is given in raw pixels so the text scales with the card instead of the user's
        // font scale setting.
        questionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getQuestionFontSize(totalCardWidth));
        
      // The typeface is set after the helper's style, so it replaces any typeface that style
      // applied.
      if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ) {
          questionText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
      }
      else {
    	  questionText.setTypeface(FeoGraphicsHelper.getRegularFont(context));
      }
	}
	
	/**
	 * The label sits at the bottom with a bottom margin of 11.5% of the question-area height; side
	 * margins are 3% for side 0 and 15% otherwise. For a height of 506 that gives a margin of 58
	 * at the bottom and 15 or 75 at the sides.
	 */
	public static void createImageQuestionLabel(Context context, ViewGroup cardFront, int questionViewWidth,	int questionViewHeight, int totalCardWidth,	float cornerRadius,	Question question, int viewIdBelow, int side) {

		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
		
		final int bottomMargin = (int) (questionViewHeight * 0.115f);
		int x = (int) (questionViewHeight * 0.15f);
		if(side == 0) x = (int) (questionViewHeight * 0.03f);		
        lp.setMargins(x, 0, x, bottomMargin);
        createImageQuestionLabel(context, cardFront, questionViewWidth, questionViewHeight, totalCardWidth, cornerRadius, question, lp);
	}

	public static void createImageQuestionLabel(Context context, ViewGroup cardFront, int questionViewWidth, int questionViewHeight,
			int totalCardWidth, float cornerRadius, Question question, LayoutParams lp) {
		// Horizontal padding always works out to 0; top and bottom padding are 2.8% and 3.8% of
		// the question-area height.
		final int paddingHorizontal = (int) (questionViewHeight * 0.0f);
		final int paddingTop = (int) (questionViewHeight * 0.028f);
		final int paddingBottom = (int) (questionViewHeight * 0.038f);
		
		TextView questionText = new TextView(context);
		// Uses the same ID as the text-question view, so a lookup by QUESTION_TEXT_VIEW_ID finds
		// the question text for either kind of card.
		questionText.setId(QUESTION_TEXT_VIEW_ID);
        questionText.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);
        
        questionText.setText(question.getQuestion());
        // A half-transparent black rounded box behind the text, with half the card corner radius,
        // keeps the text readable over the picture.
        questionText.setBackgroundDrawable(new RoundCornerDrawable((int) (cornerRadius / 2), Color.argb(127, 0, 0, 0)));
        questionText.setGravity(Gravity.CENTER_HORIZONTAL);
        
        addQuestionTextStyle(context, questionText, totalCardWidth);
        // The image-question style is applied after the shared text style, so it overrides
        // anything the two set alike.
        FeoGraphicsHelper.addImageQuestionTextStyle(questionText);
        
        cardFront.addView(questionText, lp);
	}
	
	/**
	 * fontSize is in pixels. The DISCLAIMER_VIEW_ID lets createCardFront find this view and hide
	 * it for logo images.
	 */
	private static TextView createCopyrightTextView(final Context context, String copyrightTextString, final float fontSize) {
		TextView textView = new TextView(context);
        textView.setText(copyrightTextString);
        
        int shadowColor = Color.argb(200, 255, 255, 255);
		FeoGraphicsHelper.setShadow(textView, shadowColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        textView.setId(DISCLAIMER_VIEW_ID);
        
        return textView;
	}

	public static void createImageQuestionCopyright(Context context, ViewGroup cardFront, int questionViewHeight, String copyrightTextString) {
		// Null or empty text becomes an empty string, so the view is always added and the lookup
		// by DISCLAIMER_VIEW_ID finds it.
		if (copyrightTextString == null || copyrightTextString.isEmpty()) {
			copyrightTextString = "";
		}
		
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Vertical margins are a fixed 12 dp, while horizontal margins scale with the question
		// area (5% of its height).
		final int verticalMargin = DpHelper.asIntPixels(12f, context);
		final int horizontalMargin = (int)(questionViewHeight * 0.05f);
		
		lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
		
		float fontSize =  14;
		TextView textView = createCopyrightTextView(context, copyrightTextString, fontSize);


		lp.gravity = Gravity.BOTTOM | Gravity.END;

        textView.setTypeface(null, Typeface.BOLD);
        
        cardFront.addView(textView, lp);
	}
	
	/**
	 * Fills its bounds with a single rounded rectangle in one colour; used behind image-question
	 * text.
	 */
	public static class RoundCornerDrawable extends Drawable
	{

		private Paint paint;
		private int color;
		private int borderRadius;

		public RoundCornerDrawable(int borderRadius, int color) {
			this.borderRadius = borderRadius;
			this.color = color;
			paint = new Paint();
			paint.setAntiAlias(true);
		}

		@Override
		public void draw(Canvas canvas) {
			// The rectangle uses only the width and height of the bounds and starts at the canvas
			// origin.
			final int height = getBounds().height();
			final int width = getBounds().width();

		  final RectF outerRect = new RectF(0, 0, width, height);
		  paint.setColor(color);
		  paint.setStyle(Paint.Style.FILL);
		  canvas.drawRoundRect(outerRect, borderRadius, borderRadius, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			paint.setColorFilter(filter);
		}

		@Override
		public int getOpacity() {
			// Always reported as translucent, since the corners are left transparent and the
			// colour may carry alpha.
			return PixelFormat.TRANSLUCENT;
		}

	}
}
