/*
 * An EditText that gets a rounded-corner background and the regular app font, then has its gravity
 * adjusted for right-to-left layouts. The XML-inflation and code constructors set it up the same
 * way, so views built either way look identical.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class CustomFontEditText extends EditText
{
	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
		FeoGraphicsHelper.adaptGravityToRtl(this);
	}

	public CustomFontEditText(Context context) {
		super(context);

		init();
		FeoGraphicsHelper.adaptGravityToRtl(this);
	}

	private void init() {
		setBackgroundResource(R.drawable.edittext_rounded_corners);
		setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
	}
}
