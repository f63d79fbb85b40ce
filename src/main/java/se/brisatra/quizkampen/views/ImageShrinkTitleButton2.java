/*
 * A FrameLayout button that shows a background image with an auto-fitting single-line title and an
 * optional one-line subtitle. Its height follows from the given width and an aspect ratio, and the
 * text boxes are sized as fractions of that box. A press plays sound 1. Every touch event is
 * passed to a FeoShrinkTextOnTouchHelper, with a pressed size of 85% of each text view's fitted
 * size.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

public class ImageShrinkTitleButton2 extends FrameLayout {
	public FeoAutoFitTextView2 titleTextView;
	public FeoAutoFitTextView2 subTitleTextView;
	private FeoShrinkTextOnTouchHelper helper;
	/**
	 * Shared by all instances. The pressed size is the fitted size times this ratio, truncated;
	 * for example, 20px gives 17px.
	 */
	static float shrinkRatio = 0.85f;

	public int width;
	public int height;

	public ImageShrinkTitleButton2(Context context, String title, String subTitle, int width, int imageResource, int ratioId, boolean bold) {
		super(context);

		this.width = width;
		// Height is width divided by the aspect ratio, so width 300 with ratio 1.5 gives 200.
		this.height = (int) (width * (1f / FeoGraphicsHelper.getAspectRatio(context, ratioId)));

		//title textView
		titleTextView = new FeoAutoFitTextView2(context);
		if(bold) titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		titleTextView.setText(title);
		titleTextView.setSingleLine();
		titleTextView.setGravity(Gravity.CENTER);
		FeoGraphicsHelper.addMiguelStyle1(titleTextView);
		if(!bold) titleTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));

		// On a 300x200 button with a subtitle, the title box is 255x80 with a 40px top margin.
		// Without a subtitle it is 255x135 and centered.
		int titleHeight = (int) (height * 0.4f);
		int titleWidth = (int) (width * 0.85f);
		if (subTitle == null) titleHeight = (int) (height * 0.675f);
		// Layout params for adding a View to a FrameLayout, with a margin
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(titleWidth, titleHeight);
		if (subTitle == null)
		{
			//For a single title, make it .675 of the height, and center it
			lp1.gravity = Gravity.CENTER;
		}
		else
		{
			lp1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			lp1.setMargins(0, titleHeight / 2, 0, 0);
		}

		addView(titleTextView, lp1);

		//optional subtitle textView
		if (subTitle != null)
		{
			subTitleTextView = new FeoAutoFitTextView2(context);
			subTitleTextView.setText(subTitle);
			subTitleTextView.setMaxLines(1);
			subTitleTextView.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(subTitleTextView);
			subTitleTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));

			// Continuing the 300x200 example, the subtitle is 200 - 80 - 40 = 80px tall and placed
			// at 40 + 80 = 120, so it ends at the bottom edge.
			int subTitleHeight = height - titleHeight - (int)(height*0.2f);
			int subTitleWidth = titleWidth;
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(subTitleWidth, subTitleHeight);
			lp2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

			//Place the subtitle directly below the title
			int subtitleMargin = lp1.topMargin + titleHeight;
			lp2.setMargins(0, subtitleMargin, 0, 0);

			addView(subTitleTextView, lp2);
		}

		helper = new FeoShrinkTextOnTouchHelper();

		setClickable(true);
		setOnTouchListener(onTouchListener);
		setBackgroundResource(imageResource);
	}

	private final View.OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {

			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SoundHandler.getInstance(v.getContext()).playSound(v.getContext(), 1);
					break;

			}

			//Also shrinks the subtitle, if there is one
			if (subTitleTextView != null) {

				// Read on every event, so the pressed and normal sizes follow whatever fit last
				// computed.
				int fontSizeNormalSubtitle = subTitleTextView.calculatedTextSize;
				int fontSizePressedSubtitle = (int)((float)fontSizeNormalSubtitle*shrinkRatio);

				helper.handleTouch(ImageShrinkTitleButton2.this, subTitleTextView, e, fontSizePressedSubtitle, fontSizeNormalSubtitle, 0, 0);
			}

			int fontSizeNormal = titleTextView.calculatedTextSize;
			int fontSizePressed= (int)((float)fontSizeNormal*shrinkRatio);

			// The subtitle's handleTouch result is ignored; only the title's result decides
			// whether the event is consumed.
			return helper.handleTouch(ImageShrinkTitleButton2.this, titleTextView, e, fontSizePressed, fontSizeNormal, 0, 0);
		}

	};

	/**
	 * Setting the text refits the title at once, through FeoAutoFitTextView2.setText.
	 */
	public void setTitleText(String titleText) {
		titleTextView.setText(titleText);
	}

	public void setSubtitleText(String subtitleText) {
		if (subTitleTextView != null) subTitleTextView.setText(subtitleText);
	}

	public void addRedStyle() {
		FeoGraphicsHelper.addRedStyle(titleTextView);
		if (subTitleTextView != null) FeoGraphicsHelper.addRedStyle(subTitleTextView);
	}

	public void addBlueStyle() {
		FeoGraphicsHelper.addBlueStyle(titleTextView);
		if (subTitleTextView != null) FeoGraphicsHelper.addBlueStyle(subTitleTextView);
	}

	public void addGreenStyle() {
		FeoGraphicsHelper.addGreenStyle(titleTextView);
		if (subTitleTextView != null) FeoGraphicsHelper.addGreenStyle(subTitleTextView);
	}

	/**
	 * Caps only the title; the subtitle keeps its height-based limit.
	 */
	public void setMaxSizeOfText(int max) {
		titleTextView.setMaxSize(max);
	}

	public void setTitleSingleLine(boolean singleLine)
	{
		titleTextView.setSingleLine(singleLine);
	}

}
