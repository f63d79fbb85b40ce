/*
 * Puts an avatar into an ImageView, choosing by game type. A monthly quiz opponent avatar is
 * loaded from per-density URLs, and a regular game's opponent is loaded from its avatar URL. The
 * monthly-quiz country user gets a flag, and anyone else gets a drawable built from their avatar
 * code. Built avatars are composed from five layered drawable resources and kept in a static map
 * keyed by avatar code. A code is therefore composed again only while no bitmap for it is cached.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class AvatarFactory
{
	public final static int EMTPY_INDEX = 99;
	private static final HashMap<String, Bitmap> avatarBitmapCache = new HashMap<>();

	//Load Avatar images
	public static void setAvatarForUser(Context context, ImageView imageView, User u, boolean grayMode, Game game)
	{
		//Monthly quiz opponent avatar
		if(game != null && game instanceof QkMonthlyQuiz && ((QkMonthlyQuiz)game).getOpponentAvatar() != null)
		{
			FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, imageView, "mq_avatar_image", ((QkMonthlyQuiz)(game)).getOpponentAvatar().getUrlLdpi(), ((QkMonthlyQuiz)(game)).getOpponentAvatar().getUrlMdpi(), ((QkMonthlyQuiz)(game)).getOpponentAvatar().getUrlHdpi(), ((QkMonthlyQuiz)(game)).getOpponentAvatar().getUrlXhdpi(), "", "MQ_AVATAR_IMAGE", String.valueOf(game.getId()));
		}
		else if(game != null && game instanceof QkGame && ((QkGame)(game)).getOpponentAvatarURL() != null)
			FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, imageView, "avatar_image", "", "", "", "", ((QkGame) (game)).getOpponentAvatarURL(), "AVATAR_IMAGE", String.valueOf(game.getId()));
		else if (u.getName().equals(context.getString(R.string.monthly_quiz_country)))
			imageView.setImageResource(R.drawable.flag_with_pole);
		else
			imageView.setImageDrawable(getAvatarDrawable(context, u));

		// Applied after every branch, so gray mode dims remote, flag and generated avatars alike
		// to half opacity.
		ViewHelper.setAlpha(imageView, (grayMode ? 0.5f : 1f));
	}

	public static Drawable getAvatarDrawable(Context context, User u)
	{
		// Users without an avatar get a fixed resource: the random-player image when not human,
		// otherwise the freemium image.
		return !u.hasAvatar()
				? context.getResources().getDrawable(u.isNotHuman() ? R.drawable.gametable_random_player_avatar : R.drawable.users_freemium_avatar)
				:generateAvatarBitmap(context, u);
	}

	private static BitmapDrawable generateAvatarBitmap(Context context, User user)
	{
		int index;
		Bitmap avatarTypeBitmap, avatar = avatarBitmapCache.get(user.getAvatarCode());

		if (avatar == null)
		{
			Canvas canvas = null;
			for (int i = 0; i < 5; i++)
			{
				// The avatar code holds five two-digit layer numbers. For example, "0312000507"
				// gives avatar_0_3, avatar_1_12, avatar_2_0, avatar_3_5 and avatar_4_7. A code
				// shorter than ten characters, or one containing non-digits, throws from substring
				// or parseInt.
				index = Integer.parseInt(user.getAvatarCode().substring(i * 2, i * 2 + 2));

				//The first image is the baseImage (determines the size. All other avatars complement it)
				if (i == 0)
				{
					avatarTypeBitmap = generateAvatarTypeBitmap(context, i, index);
					if (avatarTypeBitmap != null)
					{
						// Layer 0 sets the avatar's size. It is copied as a mutable ARGB_8888
						// bitmap because a Canvas can only draw into a mutable bitmap.
						avatar = avatarTypeBitmap.copy(Bitmap.Config.ARGB_8888, true);
						canvas = new Canvas(avatar);
					}
					else
					{
						canvas = new Canvas();
					}
				}
				else
				{
					Paint paint = new Paint();
					paint.setFilterBitmap(false);
					avatarTypeBitmap = generateAvatarTypeBitmap(context, i, index);
					if (avatarTypeBitmap != null)
					{
						// Each later layer is drawn unscaled at the top-left corner and recycled
						// right away, since only the composed bitmap is kept.
						canvas.drawBitmap(avatarTypeBitmap, 0, 0, paint);
						avatarTypeBitmap.recycle();
					}
				}
			}
			avatarBitmapCache.put(user.getAvatarCode(), avatar);
		}

		return new BitmapDrawable(context.getResources(), avatar);
	}


	//Load avatar resources
	private static Bitmap generateAvatarTypeBitmap(Context context, int type, int nr)
	{
		Bitmap avatar = null;

		if (type != 99)
		{
			String mDrawableName = "avatar_" + type + "_" + nr;
			int resID = context.getResources().getIdentifier(mDrawableName , "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so a missing layer yields
			// null and the caller skips it.
			if (resID != 0)
				avatar = FeoGraphicsHelper.decodeResource(context,resID);
		}
		return avatar;
	}
}
