/*
 * Builds a custom modal popup as a full-screen overlay view that is added straight to the
 * WindowManager, with a tinted header, a body view and an optional row of coloured buttons.
 * Callers fill in the nested Builder, whose build() validates the settings and passes the title,
 * body, buttons and per-button dismiss rules to the private constructor, which creates the
 * overlay, animations, header, body and button row in that order. The overlay is attached while
 * hidden during construction; show() later makes it visible with a scale or slide-in animation.
 * dismiss() plays the out animation, whose end removes the overlay, may run the dismiss listener
 * and marks the dialog dismissed. Back presses and taps outside the popup go through cancel(),
 * which either dismisses or, for non-cancelable dialogs, plays a short wobble.
 */
package se.brisatra.quizkampen.dialogs.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CustomDialog
{
	/**
	 * Fraction of the shorter screen side used as popup width, e.g. a 1080x1920 display gives 0.76
	 * * 1080 = 820 pixels.
	 */
	public static final float WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH = 0.76f;
	/**
	 * Upper bound on that width, e.g. a 1440-wide display gives 0.76 * 1440 = 1094, which is cut
	 * to 850.
	 */
	public static final int   MAX_CUSTOM_DIALOG_WIDTH_PIXELS        = 850;
	/**
	 * Dim applied to the activity behind the overlay window, on the 0..1 scale of
	 * WindowManager.LayoutParams.dimAmount.
	 */
	private static final float DIM_AMOUNT_PER_1 = 0.8f;
	/**
	 * Button height is the maximum button width times this, independent of how many buttons there
	 * are.
	 */
	private static final double BUTTON_ASPECT_RATIO = 0.33;
	/**
	 * Share of the popup width one button may take; two buttons at this share fill 82% of the
	 * popup before margins.
	 */
	private static final double MAX_BUTTON_WIDTH_RATIO = 0.41;
	/**
	 * Run either when the out animation ends with isRunDismissListener set, or posted directly
	 * when the context is a finishing Activity.
	 */
	private final Runnable mDismissListener;
	private final boolean  isCancelable;
	private final boolean  isShowClose;
	/**
	 * Passed to dismiss() when the close button is tapped.
	 */
	private final boolean  isCloseRunDismiss;
	/**
	 * Builder passes the inverse of isShowClose here, so the title is centred only when no close
	 * button occupies the header.
	 */
	private final boolean  isCenterTitleInHeader;
	private final Context mContext;
	@SuppressWarnings("FieldCanBeLocal")
	private final CharSequence                     mTitle;
	private final View                             mBody;
	private final List< CustomDialogButton >       mButtons;
	private final List< DismissAction >            mDismissActions;
	private final View.OnClickListener             mCloseListener;
	private ImageView mCloseButton;
	private FeoAutoFitTextView2 mCountdownText;
	private ViewGroup            mContainer;
	/**
	 * Vertical LinearLayout holding header, body and button row; its hit rect decides what counts
	 * as an outside tap.
	 */
	private ViewGroup            mDialog;
	private boolean              mShouldSlideIn;
	private Animation            mInAnimation;
	private Animation            mOutAnimation;
	private Animation            mHighlightAnimation;
	/**
	 * Written by dismiss() and read when the out animation ends, so the value from the most recent
	 * dismiss() call is the one used.
	 */
	private boolean              isRunDismissListener;
	/**
	 * Minimum visible time set by show(long); it stays 0 for the other show methods, and a
	 * negative value makes dismiss() do nothing.
	 */
	private long                 mDismissAfterMillis;
	private long                 mShowTimestamp;
	/**
	 * Computed once in initOverlay() and reused by the header height, title width and button
	 * sizes.
	 */
	private int                  mPopupWidth;
	/**
	 * Set by the highlight animation listener so repeated cancel attempts don't restart a wobble
	 * that is still running.
	 */
	private boolean              isHighlightPlaying;
	/**
	 * Built only by showWithCountDown() with a positive count, and started on a new thread when
	 * the in animation ends.
	 */
	private Runnable mCountDownRunnable;
	private static final long ANIMATION_IN_DURATION_MILLIS = 300;
	private static final long ANIMATION_OUT_DURATION_MILLIS = 150;
	private static final long ANIMATION_HIGHLIGHT_DURATION_MILLIS = 100;
	private static final float ANIMATION_HIGHLIGHT_DEGREES = 0.5f;
	private boolean mIsDismissed;

	/**
	 * Construction already attaches the hidden overlay to the window manager, so each built
	 * instance adds one window even before show().
	 */
	private CustomDialog(@NonNull Context context,
	                     boolean tapOutsideToClose,
	                     boolean isCloseRunDismiss,
	                     boolean isShowClose,
	                     boolean isCenterTitleInHeader,
	                     boolean shouldSlideIn,
	                     @NonNull CharSequence title,
	                     @NonNull View body,
	                     @Nullable View.OnClickListener closeListener,
	                     @Nullable Runnable dismissListener,
	                     @NonNull List< CustomDialogButton > buttons,
	                     @NonNull List< DismissAction > dismissActions)
	{
		mContext = context;
		mDismissListener = dismissListener;
		this.isShowClose = isShowClose;
		isCancelable = tapOutsideToClose;
		this.isCloseRunDismiss = isCloseRunDismiss;
		mShouldSlideIn = shouldSlideIn;
		mCloseListener = closeListener;
		mTitle = title;
		this.isCenterTitleInHeader = isCenterTitleInHeader;
		mBody = body;
		mButtons = buttons;
		mDismissActions = dismissActions;

		init();
	}

	/**
	 * Order matters: initOverlay() creates mDialog and mPopupWidth, which the later steps read,
	 * and the header is added first so it sits on top of the vertical layout.
	 */
	private void init()
	{
		initOverlay();
		initAnimations();

		inflateHeader();
		addBody();
		addButtons();
	}

	private void initOverlay()
	{
		Point size = new Point();

		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// TYPE_APPLICATION with FLAG_DIM_BEHIND and a translucent pixel format lets the activity
		// stay visible but dimmed under the overlay.
		WindowManager.LayoutParams containerLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);

		// The overridden dispatchKeyEvent consumes every key event by returning true; only the
		// back key's release is turned into a cancel.
		mContainer = new FrameLayout(mContext)
		{
			@Override
			public boolean dispatchKeyEvent(@NonNull KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{
					cancel(true);
				}
				return true;
			}
		};
		// The container fills the window, so every touch lands here and is consumed; a release
		// outside mDialog's hit rect, which is in the container's coordinates, cancels the dialog.
		mContainer.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				Rect outRect = new Rect();
				mDialog.getHitRect(outRect);
				if (!outRect.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_UP)
				{
					cancel(true);
				}
				return true;
			}
		});
		mDialog = new LinearLayout(mContext);
		mContainer.setVisibility(View.GONE);

		// Display.getSize exists from API 13; older devices fall back to the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			display.getSize(size);
		}
		else
		{
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		// Uses the shorter side so the width is the same in portrait and landscape, e.g. 1920x1080
		// gives min(0.76 * 1080, 850) = 820.
		mPopupWidth = (int) Math.min(WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH * Math.min(size.x, size.y), MAX_CUSTOM_DIALOG_WIDTH_PIXELS);
		FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(mPopupWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
		dialogLayoutParams.gravity = Gravity.CENTER;

		mContainer.addView(mDialog, dialogLayoutParams);
		containerLayoutParams.dimAmount = DIM_AMOUNT_PER_1;
		((LinearLayout) mDialog).setOrientation(LinearLayout.VERTICAL);

		// Non-Activity contexts always try to attach; for a finishing Activity the overlay is
		// never attached and only the dismiss path runs.
		if (!(mContext instanceof Activity && ((Activity) mContext).isFinishing()))
		{
			// If adding the view fails here, the overlay stays unattached, and later show() calls
			// only change views that are not in any window.
			try
			{
				((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).addView(mContainer, containerLayoutParams);
			}
			catch (WindowManager.BadTokenException ex)
			{
				// It might happen that a dialog should be shown from a background thread while the app is paused
				// The dialog cannot be shown at that point
				Log.e(CustomDialog.class.getCanonicalName(), "A callback in the background has triggered showing a dialog, but the app is not in foreground so it can't be shown.");
			}
		}
		else
		// The activity is already closing
		{
			// We don't want to show the dialog since the activity gets closed,
			// but the dismiss listener still runs.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				// Posted to the main looper so the dismiss listener runs after the constructor has
				// returned to its caller.
				@Override
				public void run()
				{
					if (mDismissListener != null)
					{
						mDismissListener.run();
					}
					mIsDismissed = true;
				}
			});
		}
	}

	private void initAnimations()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// A hardware layer is kept while the dialog is up and is dropped again when the out
			// animation ends.
			mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		if (mShouldSlideIn)
		{
			// Slides in from one own height above its final spot; the out animation moves it back
			// up by the same distance.
			mInAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			mOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		}
		else
		{
			// Scales from and back to the popup's centre point.
			mInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mOutAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}

		mInAnimation.setInterpolator(new OvershootInterpolator());
		mInAnimation.setDuration(ANIMATION_IN_DURATION_MILLIS);
		mInAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The countdown only begins once the dialog has finished appearing, so the first
				// second is not hidden by the entry animation.
				if(mCountDownRunnable != null)
					new Thread(mCountDownRunnable).start();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		mOutAnimation.setInterpolator(new AnticipateInterpolator());
		mOutAnimation.setDuration(ANIMATION_OUT_DURATION_MILLIS);
		mOutAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			// Removes the overlay through mDialog's context, then runs the listener, so the
			// listener already sees the window gone when it runs.
			@Override
			public void onAnimationEnd(@NonNull Animation animation)
			{
				((WindowManager) mDialog.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(mContainer);
				if (isRunDismissListener && mDismissListener != null)
				{
					mDismissListener.run();
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					mContainer.setLayerType(View.LAYER_TYPE_NONE, null);
				}
				mIsDismissed = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		// AnimationSet(false) keeps each child's own interpolator; the two 0.5 degree rotations,
		// each played forward and back over 100 ms, combine into a brief wobble about the centre.
		mHighlightAnimation = new AnimationSet(false);
		mHighlightAnimation.setRepeatCount(1);
		Animation leftHighlightAnimation = new RotateAnimation(ANIMATION_HIGHLIGHT_DEGREES * -1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		Animation rightHighlightAnimation = new RotateAnimation(0.0f, ANIMATION_HIGHLIGHT_DEGREES, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		leftHighlightAnimation.setInterpolator(new AnticipateOvershootInterpolator());
		rightHighlightAnimation.setInterpolator(new AnticipateOvershootInterpolator());

		leftHighlightAnimation.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);
		rightHighlightAnimation.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);

		leftHighlightAnimation.setRepeatCount(1);
		rightHighlightAnimation.setRepeatCount(1);

		leftHighlightAnimation.setRepeatMode(Animation.REVERSE);
		rightHighlightAnimation.setRepeatMode(Animation.REVERSE);

		((AnimationSet) mHighlightAnimation).addAnimation(leftHighlightAnimation);
		((AnimationSet) mHighlightAnimation).addAnimation(rightHighlightAnimation);

		mHighlightAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(@NonNull Animation animation)
			{
				isHighlightPlaying = true;
			}

			@Override
			public void onAnimationEnd(@NonNull Animation animation)
			{
				isHighlightPlaying = false;
			}

			@Override
			public void onAnimationRepeat(@NonNull Animation animation)
			{

			}
		});
	}

	/**
	 * Header is a horizontal row on a masked title drawable tinted with the action bar colour,
	 * holding the title, the optional close button and a 1 pixel white separator pinned to the
	 * bottom.
	 */
	private void inflateHeader()
	{
		ViewGroup container = new LinearLayout(mContext);
		((LinearLayout) container).setOrientation(LinearLayout.HORIZONTAL);
		Drawable drawable = FeoGraphicsHelper.getMaskDrawable(mContext, R.drawable.popup_title_alpha, R.drawable.popup_title, QkBackgroundActivity.getActionbarBackgroundColorInt(mContext));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) container.setBackground(drawable);
		else container.setBackgroundDrawable(drawable);

		View separator = new View(mContext);
		LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);

		addTitle(container);

		if (isShowClose)
		{
			addCloseButton(container);
		}

		separator.setBackgroundColor(0xFFFFFFFF);
		dialogLayoutParams.gravity = Gravity.BOTTOM;
		container.addView(separator, dialogLayoutParams);

		// Header height is the popup width divided by the value getAspectRatio returns for the
		// title drawable, e.g. 820 and 4.0 give 205 pixels.
		mDialog.addView(container, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) ((float) mPopupWidth / FeoGraphicsHelper.getAspectRatio(mContext, R.drawable.popup_title))));
	}

	/**
	 * The close button and countdown text share one LayoutParams object, so the size set after the
	 * first layout applies to both and they occupy the same slot.
	 */
	private void addCloseButton(@NonNull final ViewGroup container)
	{
		mCloseButton = new ImageView(mContext);
		mCountdownText = new FeoAutoFitTextView2(mContext);
		final LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);

		final ViewTreeObserver observer = container.getViewTreeObserver();

		// Height starts at 0 and is set once, on the first global layout, to the header height,
		// making the slot a square as tall as the header.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			private boolean isExecuted = false;

			@Override
			public void onGlobalLayout()
			{
				if (!isExecuted)
				{
					isExecuted = true;
					// The captured observer may no longer be alive after layout, in which case the
					// container's current observer is used to unregister.
					ViewTreeObserver innerObserver = observer.isAlive() ? observer : container.getViewTreeObserver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						innerObserver.removeOnGlobalLayoutListener(this);
					}
					else
					{
						innerObserver.removeGlobalOnLayoutListener(this);
					}

					closeButtonLayoutParams.height = closeButtonLayoutParams.width = container.getLayoutParams().height;
				}
			}
		});
		closeButtonLayoutParams.gravity = Gravity.END;
		Drawable closeButton = ContextCompat.getDrawable(mContext, R.drawable.popup_close_selector);
		// The caller's close listener runs before the dismissal starts.
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(@NonNull View v)
			{
				if (mCloseListener != null)
				{
					mCloseListener.onClick(v);
				}
				dismiss(isCloseRunDismiss);
			}
		});

		mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
		mCloseButton.setImageDrawable(closeButton);
		mCloseButton.setClickable(true);

		int paddingSizeDp = 5;
		int paddingPixels = DpHelper.asIntPixels(paddingSizeDp, mContext);
		FeoGraphicsHelper.addMiguelStyle1(mCountdownText);
		mCountdownText.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
		// Stays hidden until showWithCountDown() swaps it in place of the close button.
		mCountdownText.setVisibility(View.GONE);


		container.addView(mCloseButton, closeButtonLayoutParams);
		container.addView(mCountdownText, closeButtonLayoutParams);
	}

	/**
	 * Title is a single-line auto-fit text view; its width and margins depend on whether it is
	 * centred or start-aligned next to a close button.
	 */
	private void addTitle(@NonNull final ViewGroup container)
	{
		final TextView textView = new FeoAutoFitTextView2(mContext);
		final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		final Resources resources = mContext.getResources();
		TypedValue resolveValue = new TypedValue();

		textView.setText(mTitle);

		if (!isCenterTitleInHeader)
		{
			final ViewTreeObserver observer = container.getViewTreeObserver();

			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				private boolean isExecuted = false;

				@Override
				public void onGlobalLayout()
				{
					if (!isExecuted)
					{
						isExecuted = true;
						ViewTreeObserver innerObserver = observer.isAlive() ? observer : container.getViewTreeObserver();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						{
							innerObserver.removeOnGlobalLayoutListener(this);
						}
						else
						{
							innerObserver.removeGlobalOnLayoutListener(this);
						}

						// Leaves room for the square close button, e.g. 820 popup width, 205
						// header height and a 32 pixel margin give 820 - 205 - 64 = 551.
						textView.getLayoutParams().width = mDialog.getLayoutParams().width - container.getLayoutParams().height - (((LinearLayout.LayoutParams) textView.getLayoutParams()).leftMargin * 2);
					}
				}
			});
		}
		else
		{
			// Centred titles get half the side margin as padding instead of margins and a measured
			// width.
			int padding = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin) / 2;
			textView.setPadding(padding, textView.getPaddingTop(), padding, textView.getPaddingBottom());
		}

		textView.setMaxLines(1);

		if (!isCenterTitleInHeader)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				// Start and end margins exist from API 17; older devices get the same amounts as
				// left and right margins.
				textLayoutParams.setMarginStart((int) resources.getDimension(R.dimen.qk_side_margin) + textLayoutParams.getMarginStart());
				textLayoutParams.setMarginEnd((int) resources.getDimension(R.dimen.qk_side_margin) + textLayoutParams.getMarginEnd());
			}
			else
			{
				textLayoutParams.setMargins((int) resources.getDimension(R.dimen.qk_side_margin) + textLayoutParams.leftMargin, textLayoutParams.topMargin, (int) resources.getDimension(R.dimen.qk_side_margin) + textLayoutParams.rightMargin, textLayoutParams.bottomMargin);
			}
		}

		// Bottom margin is 1.4 times the top, e.g. a top margin of 16 gives (int) 22.4 = 22 below.
		textLayoutParams.topMargin += (int) resources.getDimension(R.dimen.qk_top_margin) / 2;
		textLayoutParams.bottomMargin = (int) (textLayoutParams.topMargin * 1.4); // So the text appears vertically centered.
		textLayoutParams.setMargins(textLayoutParams.leftMargin,
				textLayoutParams.topMargin,
				textLayoutParams.rightMargin,
				textLayoutParams.bottomMargin);
		textView.setTextColor(ContextCompat.getColor(mContext, R.color.popup_title));

		int shadowColor = ContextCompat.getColor(mContext, R.color.popup_title_shadow);

		// The shadow alpha is read as a float dimension and scaled to 0..255, e.g. 0.5 gives 127.
		resources.getValue(R.dimen.on_login_facebook_popup_title_shadow_alpha, resolveValue, true);
		textView.setShadowLayer(1, 2, 2, Color.argb((int) (resolveValue.getFloat() * 255), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));

		textView.setGravity((isCenterTitleInHeader ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);

		//noinspection ConstantConditions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isCenterTitleInHeader)
		{
			textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		}
		FeoGraphicsHelper.adaptGravityToRtl(textView);
		textLayoutParams.gravity = (isCenterTitleInHeader ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);

		container.addView(textView, textLayoutParams);
	}

	private void addBody()
	{
		mDialog.addView(mBody, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Runs only when the body has a background that is a PaintDrawable or buttons exist;
	 * checkConfiguration() ensures the background is a PaintDrawable whenever buttons are present.
	 */
	@SuppressLint("InlinedApi")
	private void addButtons()
	{
		if (mBody.getBackground() != null && (mBody.getBackground() instanceof PaintDrawable || !mButtons.isEmpty()))
		{
			int dialogBackground = ((PaintDrawable) mBody.getBackground()).getPaint().getColor();
			// Radii go in x,y pairs from the top-left corner clockwise, so the top corners get 50
			// and the bottom corners 5.
			float[] borders = new float[]{50, 50, 50, 50, 5, 5, 5, 5};
			Drawable shapeBackground = new ShapeDrawable(new RoundRectShape(borders, null, null));
			((ShapeDrawable) shapeBackground).getPaint().setColor(dialogBackground);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mDialog.setBackground(shapeBackground);
			else mDialog.setBackgroundDrawable(shapeBackground);
			if (mButtons.isEmpty())
			{
				// Without buttons the body turns transparent so the rounded dialog background
				// shows through underneath it.
				mBody.setBackgroundColor(0);
			}
			else
			{
				ViewGroup container = new LinearLayout(mContext);
				// For a 820 pixel popup: max 336, one or two buttons stay 336 wide, three get 672
				// / 3 = 224, and every button is 336 * 0.33 = 110 tall.
				int maxButtonWidth = (int) (mPopupWidth * MAX_BUTTON_WIDTH_RATIO);
				int actualButtonWidth = maxButtonWidth;

				actualButtonWidth = Math.min((maxButtonWidth * 2) / mButtons.size(), actualButtonWidth);

				LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(actualButtonWidth, (int) (maxButtonWidth * BUTTON_ASPECT_RATIO));

				int topPadding = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);
				int sidePadding = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);

				// Each button gets the side margin on both sides; the container params' own
				// margins are still zero here.
				buttonLayoutParams.setMargins(containerLayoutParams.leftMargin + sidePadding,
				                              containerLayoutParams.topMargin,
				                              containerLayoutParams.rightMargin + sidePadding,
				                              containerLayoutParams.bottomMargin);

				final int amount = mButtons.size();
				for (int i = 0; i < amount; i++)
				{
					final View button = mButtons.get(i);
					final int finalI = i;
					// This replaces any listener already on the button; the button's own listener
					// is called first, then the DismissAction at the same index decides the
					// dismissal.
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(@NonNull View v)
						{
							View.OnClickListener onClickListener = ((CustomDialogButton) button).mClickListener;
							if (onClickListener != null)
							{
								onClickListener.onClick(v);
							}

							DismissAction action = mDismissActions.get(finalI);

							// first says whether to dismiss, second whether the dismiss listener
							// runs.
							if (action.first) dismiss(action.second);
						}
					});

					container.addView(button, buttonLayoutParams);
				}
				container.setPadding(container.getPaddingLeft(), container.getPaddingTop() + topPadding, container.getPaddingRight(), container.getPaddingBottom() + topPadding);
				((LinearLayout) container).setGravity(Gravity.CENTER);
				mDialog.addView(container, containerLayoutParams);
			}
		}
	}

	/**
	 * Used by back presses and outside taps; a non-cancelable dialog only wobbles.
	 */
	private void cancel(boolean runsDismissListener)
	{
		if (isCancelable)
		{
			dismiss(runsDismissListener);
		}
		else
		{
			animateHighlight();
		}
	}

	private void animateHighlight()
	{
		if (!isHighlightPlaying)
		{
			mDialog.startAnimation(mHighlightAnimation);
		}
	}

	/**
	 * Delay is the remaining minimum time, e.g. a 2000 ms minimum shown 500 ms ago waits 1500 ms,
	 * and a minimum already passed gives 0; each call posts its own out animation.
	 */
	public void dismiss(boolean runDismissListener)
	{
		if (mDismissAfterMillis >= 0)
		{
			isRunDismissListener = runDismissListener;
			mContainer.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mDialog.startAnimation(mOutAnimation);
				}
			}, Math.max(0, mDismissAfterMillis - (System.currentTimeMillis() - mShowTimestamp)));
		}
	}

	public void show()
	{
		// The dismissed flag is reset before the thread check, so a call from another thread
		// clears it and then throws.
		mIsDismissed = false;
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			throw new IllegalArgumentException("This method must be run on the UI thread");
		}

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before the popup appears.
		imm.hideSoftInputFromWindow(mDialog.getWindowToken(), 0);

		// The popup becomes visible and animates in only after a 300 ms delay.
		mContainer.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{

				mContainer.setVisibility(View.VISIBLE);
				mDialog.startAnimation(mInAnimation);
			}
		}, ANIMATION_IN_DURATION_MILLIS);
	}

	public boolean isDismissed()
	{
		return mIsDismissed;
	}

	/**
	 * Records the start time that dismiss() measures the minimum visible time from.
	 */
	public void show(long minTimeMillis)
	{
		mDismissAfterMillis = minTimeMillis;
		mShowTimestamp = System.currentTimeMillis();
		show();
	}

	/**
	 * The Handler binds to the calling thread's looper, so label updates run there; a count of 0
	 * or less is just a plain show().
	 */
	public void showWithCountDown(final int countdownTimeSeconds)
	{

		final Handler handler = new Handler();

		if(countdownTimeSeconds > 0)
		{
			mCloseButton.setVisibility(View.GONE);
			mCountdownText.setVisibility(View.VISIBLE);
			mCountdownText.setText(String.valueOf(countdownTimeSeconds));
			mCountDownRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// For a count of 3 the label reads 3, then 2 and 1 at one second steps, and
					// after the third second the label is hidden and the close button shown; an
					// interrupt is only printed and the loop keeps going.
					for(int i = countdownTimeSeconds-1; i >= 0; i--)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}

						final int counter = i;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if(counter == 0)
								{
									mCountdownText.setVisibility(View.GONE);
									mCloseButton.setVisibility(View.VISIBLE);
								}
								else
									mCountdownText.setText(String.valueOf(counter));
							}
						});
					}
				}
			};
		}

		show();
	}

	/**
	 * Pair of flags stored per button: whether the tap dismisses, and whether that dismissal runs
	 * the dismiss listener.
	 */
	private static class DismissAction extends Pair< Boolean, Boolean >
	{

		private DismissAction(boolean dismissSelf, boolean runDismissListener)
		{
			super(dismissSelf, runDismissListener);
		}
	}

	/**
	 * Button label view whose background colour is chosen by its action and whose click listener
	 * is kept for addButtons() to call.
	 */
	@SuppressLint("ViewConstructor")
	private static class CustomDialogButton extends FeoAutoFitTextView2 implements Comparable< CustomDialogButton >
	{
		@Builder.ButtonAction
		private final int                   mButtonAction;
		@Nullable
		private final View.OnClickListener mClickListener;

		private CustomDialogButton(@NonNull Context context, @NonNull CharSequence text, @Nullable View.OnClickListener onClickListener, @Builder.ButtonAction int buttonAction)
		{
			super(context);
			mButtonAction = buttonAction;
			mClickListener = onClickListener;

			initText(text);

			initBackground(mButtonAction);
			setMaxLines(1);
		}

		private void initText(@NonNull CharSequence text)
		{
			Context context = getContext();
			Resources resources = context.getResources();
			TypedValue resolveValue = new TypedValue();

			// Padding is two thirds of the shared side and top margins.
			int sidePadding = (int) (context.getResources().getDimension(R.dimen.qk_side_margin) * 2f / 3f);
			int verticalPadding = (int) (context.getResources().getDimension(R.dimen.qk_top_margin) * 2f / 3f);
			int shadowColor = ContextCompat.getColor(getContext(), R.color.popup_title_shadow);

			// Text is upper-cased using the locale from the current resource configuration.
			setText(text.toString().toUpperCase(context.getResources().getConfiguration().locale));
			setTextColor(Color.WHITE);
			setGravity(Gravity.CENTER);
			setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);

			resources.getValue(R.dimen.popup_button_text_shadow_alpha, resolveValue, true);
			setShadowLayer(1, 2, 2, Color.argb((int) (resolveValue.getFloat() * 255), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
		}

		private void initBackground(@Builder.ButtonAction int buttonAction)
		{
			Context context = getContext();
			Drawable drawable;
			// Positive maps to green, negative to red and neutral to blue selectors; any other
			// value throws.
			switch (buttonAction)
			{
				case Builder.ACTION_POSITIVE:
				{
					drawable = ContextCompat.getDrawable(context, R.drawable.popup_green_button_selector);
				}
				break;
				case Builder.ACTION_NEGATIVE:
				{
					drawable = ContextCompat.getDrawable(context, R.drawable.popup_red_button_selector);
				}
				break;
				case Builder.ACTION_NEUTRAL:
				{
					drawable = ContextCompat.getDrawable(context, R.drawable.popup_blue_button_selector);
				}
				break;
				default:
					throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", buttonAction));
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) setBackground(drawable);
			else setBackgroundDrawable(drawable);
		}

		/**
		 * Returns -1 for a null argument and for most pairs; it returns 1 only when this is
		 * positive or neutral and the other is negative.
		 */
		@SuppressWarnings("UnnecessaryLocalVariable")
		@Override
		public int compareTo(@Nullable CustomDialogButton another)
		{
			if (another != null)
			{
				switch (mButtonAction)
				{
					case Builder.ACTION_POSITIVE:
					{
						switch (another.mButtonAction)
						{
							case Builder.ACTION_POSITIVE:
							case Builder.ACTION_NEUTRAL:
							{
								return -1;
							}
							case Builder.ACTION_NEGATIVE:
							{
								return 1;
							}
							default:
								throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", another.mButtonAction));
						}
					}
					case Builder.ACTION_NEGATIVE:
					{
						switch (another.mButtonAction)
						{
							case Builder.ACTION_POSITIVE:
							{
								return -1;
							}
							case Builder.ACTION_NEGATIVE:
							{
								return -1;
							}
							case Builder.ACTION_NEUTRAL:
							{
								return -1;
							}
							default:
								throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", another.mButtonAction));
						}
					}
					case Builder.ACTION_NEUTRAL:
					{
						switch (another.mButtonAction)
						{
							case Builder.ACTION_POSITIVE:
							{
								return -1;
							}
							case Builder.ACTION_NEUTRAL:
							{
								return -1;
							}
							case Builder.ACTION_NEGATIVE:
							{
								return 1;
							}
							default:
								throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", another.mButtonAction));
						}
					}
					default:
						throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", mButtonAction));
				}
			}
			else return -1;
		}
	}

	/**
	 * Collects dialog settings; build() checks them and creates the dialog, whose constructor
	 * attaches its hidden window at once.
	 */
	public static class Builder
	{
		public static final int ACTION_POSITIVE = 0;
		public static final int ACTION_NEGATIVE = 1;
		public static final int ACTION_NEUTRAL  = 2;
		private final Context                         mContext;
		/**
		 * Kept parallel to mDismissActions: the button at index i uses the DismissAction at index
		 * i.
		 */
		private final List< CustomDialogButton >      mButtons          = new ArrayList<>(2);
		private final List< DismissAction >           mDismissActions   = new ArrayList<>(2);
		private       boolean                         shouldSlideIn;
		private       CharSequence                    mTitle;
		private       boolean                         isCancelable;
		private       View                            mBody;
		private       View.OnClickListener            mCloseListener;
		private       boolean                         isShowClose;
		private       boolean                         isCloseRunDismiss = true;
		@Nullable
		private       Runnable                        mDismissListener;

		public Builder(@NonNull Context context)
		{
			mContext = context;
		}

		public Builder setCancelable(boolean cancelable)
		{
			isCancelable = cancelable;
			return this;
		}

		/**
		 * Also sets cancelable to the opposite value, so setCancelable() must come after this call
		 * to override it.
		 */
		public Builder setShowClose(boolean show)
		{
			isShowClose = show;
			isCancelable = !isShowClose;
			return this;
		}

		public Builder setCloseListener(@NonNull View.OnClickListener closeListener, boolean runsDismissListener)
		{
			mCloseListener = closeListener;
			isCloseRunDismiss = runsDismissListener;
			return this;
		}

		public Builder setDismissListener(@NonNull Runnable dismissListener)
		{
			mDismissListener = dismissListener;
			return this;
		}

		public Builder withText(@StringRes int bodyStringResId)
		{
			return withText(mContext.getString(bodyStringResId));
		}

		/**
		 * Wraps the text in a padded, centred TextView with a PaintDrawable background, which
		 * meets the background requirement checked when buttons are added.
		 */
		public Builder withText(@NonNull CharSequence bodyText)
		{
			TextView body = new TextView(mContext);
			PaintDrawable background = new PaintDrawable(ContextCompat.getColor(mContext, R.color.custom_popup_default_background));

			int sidePadding = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);
			int topPadding = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);

			body.setPadding(sidePadding, topPadding, sidePadding, topPadding);
			body.setText(bodyText);
			body.setTypeface(FeoGraphicsHelper.getDefaultFont(mContext));
			body.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.qk_small_text_size));
			body.setTextColor(ContextCompat.getColor(mContext, R.color.game_finished_dialog_dark_text));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) body.setBackground(background);
			else body.setBackgroundDrawable(background);
			body.setGravity(Gravity.CENTER);

			return withBody(body);
		}

		/**
		 * The FrameLayout root only supplies layout params for inflation; the inflated view is not
		 * attached to it.
		 */
		public Builder withBody(@LayoutRes int bodyLayoutResId)
		{
			ViewGroup root = new FrameLayout(mContext);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			root.setLayoutParams(layoutParams);
			return withBody(((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(bodyLayoutResId, root, false));
		}

		public Builder withBody(@NonNull View body)
		{
			mBody = body;
			return this;
		}

		public Builder withTitle(@NonNull CharSequence title)
		{
			mTitle = title;
			return this;
		}

		public Builder withTitle(@StringRes int titleStringResId)
		{
			return withTitle(mContext.getResources().getString(titleStringResId));
		}

		/**
		 * A button that does not dismiss yet asks to run the dismiss listener is rejected at once
		 * with an IllegalStateException.
		 */
		public Builder addButton(@ButtonAction int buttonAction, @NonNull CharSequence buttonText, @Nullable View.OnClickListener onClickListener, boolean dismisses, boolean runsDismissListener)
		{
			if (!dismisses && runsDismissListener)
			{
				configurationError();
			}
			int index = mButtons.size();
			mButtons.add(index, new CustomDialogButton(mContext, buttonText, onClickListener, buttonAction));
			mDismissActions.add(index, new DismissAction(dismisses, runsDismissListener));
			return this;
		}

		public Builder shouldSlideIn()
		{
			shouldSlideIn = true;
			return this;
		}

		/**
		 * Title and body are required, and when buttons exist the body background must be a
		 * PaintDrawable because addButtons() reads its colour.
		 */
		private void checkConfiguration()
		{
			if (mTitle == null) configurationError();
			if (mBody == null) configurationError();
			if (mButtons.size() != mDismissActions.size()) configurationError();
			if (!(mBody.getBackground() instanceof PaintDrawable) && !mButtons.isEmpty()) configurationError();
		}

		@Contract("->fail")
		private void configurationError()
		{
			throw new IllegalStateException("Illegal dialog configuration");
		}

		@NonNull
		@SuppressWarnings( {"MagicConstant", "SuspiciousNameCombination"})
		public CustomDialog build()
		{
			checkConfiguration();
			return new CustomDialog(mContext, isCancelable, isCloseRunDismiss, isShowClose, !isShowClose, shouldSlideIn, mTitle, mBody, mCloseListener, mDismissListener, mButtons, mDismissActions);
		}

		/**
		 * Marker annotation for the ACTION_POSITIVE, ACTION_NEGATIVE and ACTION_NEUTRAL integers.
		 */
		public @interface ButtonAction
		{

		}
	}
}
