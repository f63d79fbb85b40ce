/*
 * A clickable auto-fitting text button. Each time it is attached to a window it restyles itself
 * with white bold text, the blue style, and either a themed rounded cell background or the generic
 * selector, and it widens its padding only once, by the side-margin and top-padding dimensions.
 * While pressed, the text is scaled to 90% of its size. The size is restored on release, on
 * cancel, or when a move leaves the view's on-screen rectangle. On API 11 and up, disabled buttons
 * are drawn at half opacity.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class AutoFitButton extends FeoAutoFitTextView2
{
	private boolean isThemed;
	/**
	 * Text size in pixels, saved on ACTION_DOWN and put back by setTextSizeIdle; it stays -1 until
	 * the first press.
	 */
	private float mRegularTextSize = -1;
	private boolean mPaddingAdded;
	private static final float PRESSED_PADDING_FACTOR = 0.9f;

	public AutoFitButton(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AutoFitButton(@NonNull Context context)
	{
		this(context, null);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		init(getContext());
	}

	/**
	 * Only init reads this, and init runs on attach, so it must be set before the view is attached
	 * to take effect.
	 */
	public void setThemed(boolean isThemed)
	{
		this.isThemed = isThemed;
	}

	private void init(@NonNull  Context context)
	{
		setTextColor(Color.WHITE);
		FeoGraphicsHelper.addBlueStyle(this);
		setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));

		if (isThemed)
			QkCellHelper.setBg(this, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
		else
			setBackgroundResource(R.drawable.generic_button_selector);

		setGravity(Gravity.CENTER);
		setClickable(true);
		final Resources res = context.getResources();
		initTextSize((int)res.getDimension(R.dimen.qk_side_margin),(int)res.getDimension(R.dimen.qk_autofitbutton_top_padding));
	}

	private boolean isHit(int rx, int ry)
	{
		int location[] = new int[2];
		getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int w = getWidth();
		int h = getHeight();
		return rx >= x && rx <= x + w && ry >= y && ry <= y + h;
	}

	/**
	 * The mPaddingAdded guard is needed because init runs on every attach; without it, each
	 * re-attach would add the margins again.
	 */
	private void initTextSize(int hPadding, int vPadding)
	{
		if (mPaddingAdded)
			return;
		mPaddingAdded = true;
		setPadding(getPaddingLeft()+hPadding, getPaddingTop()+vPadding, getPaddingRight()+hPadding, getPaddingBottom()+vPadding);
	}

	/**
	 * Saves the current size before shrinking it. For example, 20px is stored and 18px is shown.
	 */
	private void setTextSizePressed()
	{
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mRegularTextSize = getTextSize())*PRESSED_PADDING_FACTOR);
	}

	private void setTextSizeIdle()
	{
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRegularTextSize);
	}

	@Override
	public boolean onTouchEvent(@NonNull MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN)
			setTextSizePressed();
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || (action == MotionEvent.ACTION_MOVE && !this.isHit((int) event.getRawX(), (int) event.getRawY())))
			setTextSizeIdle();

		return super.onTouchEvent(event);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		float opacity = enabled ? 1f : 0.5f;
		if(Build.VERSION.SDK_INT >= 11) setAlpha(opacity);
	}
}
