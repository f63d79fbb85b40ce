/*
 * A TextView whose font comes from an asset file under fonts/, named either as a constructor
 * argument or through styled XML attributes. Those attributes can also apply one of three
 * predefined text styles. Loaded typefaces live in a static map keyed by asset path, so each font
 * file is read from assets once and then shared.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class CustomFontTextView extends TextView
{
	private static final HashMap<String, Typeface> map = new HashMap<String, Typeface>();

	public CustomFontTextView(Context context, String file)
	{
		super(context);

		Typeface tf = getTypeface("fonts/" + file, context);
		setTypeface(tf);
	}

	public CustomFontTextView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);

        // Skipped in the layout editor preview, so no font assets or custom styles are applied
        // there.
        if (!isInEditMode())
        {
			TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CustomFontTextView);
			String file = styledAttributes.getString(4);
			boolean miguelStyle1 = styledAttributes.getBoolean(0, false);
			boolean miguelStyle2 = styledAttributes.getBoolean(1, false);
			boolean miguelStyle3 = styledAttributes.getBoolean(2, false);

			styledAttributes.recycle();

			if (file != null)
			{
				Typeface tf = getTypeface("fonts/" + file, context);
				setTypeface(tf);
			}
			// Only one style is applied: the first flag that is set wins.
			if (miguelStyle1)
				FeoGraphicsHelper.addMiguelStyle1(this);
			else if(miguelStyle2)
				FeoGraphicsHelper.addMiguelStyle2(this);
			else if(miguelStyle3)
				FeoGraphicsHelper.addMiguelStyle3(this);

			FeoGraphicsHelper.adaptGravityToRtl(this);
		}
	}

	public static Typeface getTypeface(String filename, Context context)
	{
		// Locking the map keeps two threads from loading and storing the same font at the same
		// time.
		synchronized (map)
		{
			Typeface result = map.get(filename);
			if (result == null)
			{
				result = Typeface.createFromAsset(context.getAssets(), filename);
				map.put(filename, result);
			}
			return result;
		}
	}
}
