/*
 * A TextView that picks the largest text size its search finds at which the text fits the padded
 * content area within the line limit. Any change to text, typeface, line limits, maximum size or
 * view size reruns fit. fit copies the paint and binary-searches sizes from 2px up to the max
 * size, or up to the area height. Each candidate size is tested by laying the text out in a
 * StaticLayout. The result is then applied, and an optional listener is told when the rounded size
 * changed.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class FeoAutoFitTextView2 extends TextView
{
	private RectF bounds;
	private TextPaint paint;
	private RectF tmpLayoutBounds;
	private int maxLines;
	private float mSpacingMult = 1f;
	private float mSpacingAdd = 0f;
	private static final int minSize = 2;
	private int maxSize = -1;
	public int calculatedTextSize;

	private TextSizeListener textSizeListener;

	public FeoAutoFitTextView2(Context ctx)
	{
		super(ctx);
		initialize();
	}

	public FeoAutoFitTextView2(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		initialize();
	}

	public FeoAutoFitTextView2(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		initialize();
	}

	private void initialize()
	{
		setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		this.bounds = new RectF();
		this.tmpLayoutBounds = new RectF();
		FeoGraphicsHelper.adaptGravityToRtl(this);
		fit();
	}

	@Override
	public void setTypeface(Typeface tf)
	{
		super.setTypeface(tf);
		fit();
	}

	@Override
	public void setMaxLines(int maxlines)
	{
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		fit();
	}

	@Override
	public int getMaxLines()
	{
		// A stored 0 (never set) is reported as -1, which onTestSize treats as no line limit.
		return maxLines == 0 ? -1 : maxLines;
	}

	@Override
	public void setSingleLine(boolean singleLine)
	{
		super.setSingleLine(singleLine);
		if (singleLine)
			maxLines = 1;
		else
			maxLines = -1;

		fit();
	}

	@Override
	public void setLines(int lines)
	{
		super.setLines(lines);
		maxLines = lines;
		fit();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh)
		{
			// Only right and bottom are set, so bounds is the padded content box anchored at 0,0.
			this.bounds.right = w - this.getPaddingRight() - this.getPaddingLeft();
			this.bounds.bottom = h - this.getPaddingBottom() - this.getPaddingTop();
			fit();
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		super.setText(text, type);
		fit();
	}

	public void setMaxSize(int maxSize)
	{
		this.maxSize = maxSize;
		this.fit();
	}

	void fit()
	{
		// Calls that arrive before initialize assigns bounds return here, such as the setTypeface
		// call at the start of initialize.
		if (bounds == null)
			return;

		// The value is 0 when there is no area yet, 1 when there is an area and text, and -1 when
		// the text is empty. Only 1 resizes, so fitting waits for the first onSizeChanged.
		final int vText = bounds.width() <= 0 || bounds.height() <= 0 ? 0 : bounds.width() > 0 && bounds.height() > 0 && !TextUtils.isEmpty(getText()) ? 1 : -1;
		if (vText > 0)
		{
			this.paint = new TextPaint(getPaint());
			int low = minSize;
			int high = maxSize == -1 ? (int) bounds.height() : maxSize;
			final int searchResult = binarySearch(low, high);
			this.calculatedTextSize = searchResult;
			final int oldSize = (int) getTextSize();
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, searchResult);
			if (textSizeListener != null && oldSize != calculatedTextSize)
				textSizeListener.textSizeChanged(calculatedTextSize);
		}
	}

	public void forceTextSize(int textSize)
	{
		calculatedTextSize = textSize;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedTextSize);
	}

	private int binarySearch(int start, int end)
	{
		int mid;
		int lastBest = start;
		int lo = start;
		int hi = end - 1;

		// onTestSize never returns 0, so the loop ends only when lo passes hi. The end value is
		// never tried, because hi starts at end-1. Example with start 2 and end 10: mid 5 fits, so
		// lastBest is 2 and lo is 6; mid 7 is too big, so lastBest and hi are 6; mid 6 fits, so
		// lastBest is 6 and lo is 7; the search returns 6.
		while (lo <= hi)
		{
			mid = lo + (hi - lo) / 2;
			int midValCmp = onTestSize(mid);

			if (midValCmp < 0)
			{
				lastBest = lo;
				lo = mid + 1;
			}
			else if (midValCmp > 0)
			{
				lastBest = hi = mid - 1;
			}
			else
			{
				return mid;
			}
		}
		return lastBest;
	}

	/**
	 * Returns -1 when the text fits at this size and 1 when it is too big. Too big means it wraps
	 * into more lines than allowed, or its widest line or total height exceeds the content box.
	 */
	public int onTestSize(int suggestedSize)
	{
		this.paint.setTextSize((float) suggestedSize);
		String text = this.getText().toString();
		StaticLayout layout = new StaticLayout(text, this.paint, (int) this.bounds.width(), Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
		if (this.getMaxLines() != -1 && layout.getLineCount() > this.getMaxLines())
			return 1;

		this.tmpLayoutBounds.bottom = (float) layout.getHeight();
		int maxWidth = -1;

		for (int i = 0; i < layout.getLineCount(); ++i)
		{
			if (maxWidth < layout.getLineWidth(i))
				maxWidth = (int) layout.getLineWidth(i);
		}

		this.tmpLayoutBounds.right = (float) maxWidth;
		this.tmpLayoutBounds.offsetTo(0.0F, 0.0F);
		return this.bounds.contains(this.tmpLayoutBounds) ? -1 : 1;
	}

	public void setTextSizeListener(TextSizeListener textSizeListener)
	{
		this.textSizeListener = textSizeListener;
	}

	public interface TextSizeListener
	{
		void textSizeChanged(int newSize);
	}
}
