/*
 * Static helpers for the UI: typefaces and text styles for TextViews, sizes and bitmaps built from
 * drawable resources, remote images backed by a memory cache and app files, view snapshots saved
 * as JPEG, and short-lived progress dialogs. Most text styles go through whiteWithShadow and the
 * font getters, and the bitmap methods build on decodeResource and getBitmapSize. A remote image
 * goes from setImageBitmapForViewMultiRes to getLocallySavedRemoteImage and then getBitmapFromURL,
 * is written to disk by writeBitmap, lands in sBitmapCache, and is posted back to the main thread.
 * sBitmapCache is the only state, and every caller in the process shares it.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * Static helpers for fonts, text styles, bitmaps and drawables.
 */
public class FeoGraphicsHelper {

    private static final String TAG = "FeoGraphicsHelper";

    /** Size given to a drawable that has no intrinsic size (a plain shape), in dp. */
    private static final int DEFAULT_DRAWABLE_DP = 48;

    /**
     * Text colour for the styles that are not white (addMiguelStyle3 and addQuestionTextStyle).
     */
    private static final int DARK_TEXT = Color.rgb(0x33, 0x33, 0x33);
    /**
     * Black with alpha 0x99 (153 of 255, about 60% opaque), used as the shadow by the plain white
     * styles.
     */
    private static final int TEXT_SHADOW = Color.argb(0x99, 0, 0, 0);

    /**
     * Process-wide memory cache for downloaded bitmaps, capped at 4 * 1024 * 1024 = 4,194,304
     * units; sizeOf below makes each unit one byte of pixel data.
     */
    private static final LruCache<String, Bitmap> sBitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts pixel bytes rather than entries, so the cap is a memory budget: a 100x100
            // ARGB_8888 bitmap with 400 row bytes counts 40,000, so about 104 such images fit
            // before the least recently used is evicted.
            return value.getRowBytes() * value.getHeight();
        }
    };

    /* ---------- Layout direction and fonts ---------- */

    public static boolean isRTL(Context context) {
        // Reads the layout direction from the resources' current configuration, so it follows the
        // locale or the forced-RTL developer setting, not the direction of any single view.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Swaps a left or right horizontal gravity of the view for a right-to-left layout.
     */
    public static void adaptGravityToRtl(TextView textView) {
        if (!isRTL(textView.getContext())) return;
        int gravity = textView.getGravity();
        // Splits the gravity into its horizontal and vertical bits so the vertical part survives
        // the swap unchanged.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        // Only an exact LEFT or RIGHT is swapped; for example LEFT|CENTER_VERTICAL becomes
        // RIGHT|CENTER_VERTICAL, while CENTER_HORIZONTAL falls through untouched.
        if (horizontal == Gravity.LEFT) {
            textView.setGravity(vertical | Gravity.RIGHT);
        } else if (horizontal == Gravity.RIGHT) {
            textView.setGravity(vertical | Gravity.LEFT);
        }
    }

    public static Typeface getDefaultFont(Context context) {
        // Both font getters build an asset path under "fonts/" from a string resource, so the
        // typeface can differ by locale; CustomFontTextView.getTypeface does the actual loading.
        return CustomFontTextView.getTypeface("fonts/" + context.getString(R.string.font_name), context);
    }

    public static Typeface getRegularFont(Context context) {
        return CustomFontTextView.getTypeface("fonts/" + context.getString(R.string.font_name), context);
    }

    public static Typeface getBoldFont(Context context) {
        // Same path scheme as the regular font, but it takes its file name from font_name_bold.
        return CustomFontTextView.getTypeface("fonts/" + context.getString(R.string.font_name_bold), context);
    }

    /* ---------- Text styles ---------- */

    public static void setShadow(TextView textView, int shadowColor) {
        // Radius 1.5 px with no horizontal offset and a 1 px downward offset, which gives a thin
        // shadow just under the glyphs.
        textView.setShadowLayer(1.5f, 0f, 1f, shadowColor);
    }

    /**
     * Shared core of most styles: the typeface, white text and a shadow in the given colour; only
     * the font and the shadow colour vary between callers.
     */
    private static void whiteWithShadow(TextView textView, Typeface typeface, int shadowColor) {
        textView.setTypeface(typeface);
        textView.setTextColor(Color.WHITE);
        setShadow(textView, shadowColor);
    }

    public static void addMiguelStyle1(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), TEXT_SHADOW);
    }

    public static void addMiguelStyle2(TextView textView) {
        whiteWithShadow(textView, getDefaultFont(textView.getContext()), TEXT_SHADOW);
    }

    public static void addMiguelStyle3(TextView textView) {
        textView.setTypeface(getDefaultFont(textView.getContext()));
        textView.setTextColor(DARK_TEXT);
    }

    public static void addBlueStyle(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), Color.rgb(0x1a, 0x4f, 0x8c));
    }

    public static void addGreenStyle(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), Color.rgb(0x2e, 0x6b, 0x1c));
    }

    public static void addRedStyle(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), Color.rgb(0x8c, 0x1d, 0x1d));
    }

    /** Cells take the background's (or a monthly quiz's) strong colour, so their texts are white. */
    public static void addGameCellStyle1(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), TEXT_SHADOW);
    }

    public static void addGameCellStyle2(TextView textView) {
        whiteWithShadow(textView, getDefaultFont(textView.getContext()), TEXT_SHADOW);
    }

    public static void addQuestionTextStyle(TextView textView) {
        textView.setTypeface(getBoldFont(textView.getContext()));
        textView.setTextColor(DARK_TEXT);
        textView.setGravity(Gravity.CENTER);
    }

    public static void addImageQuestionTextStyle(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), Color.BLACK);
        textView.setGravity(Gravity.CENTER);
    }

    public static void addStoreCoinTextStyle(TextView textView) {
        whiteWithShadow(textView, getBoldFont(textView.getContext()), Color.rgb(0x8a, 0x5a, 0x00));
    }

    public static TextView getRegularTextView(Context context, String text, int textSizeDp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTypeface(getRegularFont(context));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        // The size is in dp, not sp, so it scales with screen density but ignores the user's
        // font-size setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        return textView;
    }

    /**
     * The pixel size of a dimension attribute of the current theme (the FontStyle_* styles set
     * them), or 0 when the theme lacks it.
     */
    public static int getStyledAttributePixelSize(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 refers to the single attribute requested; the dimension is converted to
            // whole pixels, and 0 is the fallback.
            return a.getDimensionPixelSize(0, 0);
        } finally {
            // The TypedArray goes back to the system pool in finally, so it is released even if
            // reading throws.
            a.recycle();
        }
    }

    /* ---------- Sizes ---------- */

    /**
     * The width and height of a drawable resource: the bitmap size for images, the intrinsic
     * size for other drawables, and a 48dp square for shapes without one.
     */
    public static Point getBitmapSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header and allocates no pixels; for XML drawables such as shapes or
        // vectors, outWidth and outHeight are not positive, which sends the code to the Drawable
        // path.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new Point(options.outWidth, options.outHeight);
        }
        Drawable d = ContextCompat.getDrawable(context, resId);
        // The fallback is 48dp in pixels; on a density of 2.0 that is (int)(96 + 0.5) = 96 px per
        // side.
        int side = DpHelper.dipsToIntPixels(DEFAULT_DRAWABLE_DP, context);
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : side;
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : side;
        return new Point(w, h);
    }

    public static int getWidth(Context context, int resId) {
        return getBitmapSize(context, resId).x;
    }

    /**
     * Width divided by height.
     */
    public static float getAspectRatio(Context context, int resId) {
        Point size = getBitmapSize(context, resId);
        // Both sides are cast to float so the division is not truncated: a 300x200 image gives
        // 1.5, where integer division would give 1.
        return (float) size.x / (float) size.y;
    }

    /* ---------- Bitmaps and drawables ---------- */

    /**
     * Decodes an image resource; any other drawable is drawn into a bitmap of its size.
     */
    public static Bitmap decodeResource(Context context, int resId) {
        // Returns null for non-bitmap resources, which sends them to the drawing path below.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) return bitmap;
        Drawable d = ContextCompat.getDrawable(context, resId);
        // Returns null when the resource cannot be loaded as a Drawable either, so callers get
        // null in that case.
        if (d == null) return null;
        Point size = getBitmapSize(context, resId);
        // The canvas is sized with getBitmapSize, so a shape with no intrinsic size is drawn as a
        // 48dp square.
        bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, size.x, size.y);
        d.draw(canvas);
        return bitmap;
    }

    /**
     * The image tinted with the colour and cut to the alpha of the mask.
     */
    public static Drawable getMaskDrawable(Context context, int maskResId, int imageResId, int color) {
        Bitmap image = decodeResource(context, imageResId);
        Bitmap mask = decodeResource(context, maskResId);
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Step order matters: the colour fills the canvas, MULTIPLY then tints the image onto it,
        // and DST_IN afterwards keeps only the pixels where the mask is opaque.
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(image, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The mask is scaled to the image size first, so masks of any resolution line up with the
        // image pixel for pixel.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mask, image.getWidth(), image.getHeight(), true), 0, 0, paint);
        return new BitmapDrawable(context.getResources(), result);
    }

    public static Drawable flipDrawable(Context context, int resId) {
        Bitmap bitmap = decodeResource(context, resId);
        Matrix matrix = new Matrix();
        // An x scale of -1 mirrors the image left to right; createBitmap moves the result back to
        // the origin, so the size stays the same.
        matrix.preScale(-1f, 1f);
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), flipped);
    }

    public static Drawable rotateDrawable(Context context, int resId, float degrees) {
        return new BitmapDrawable(context.getResources(), rotateBitmap(context, decodeResource(context, resId), degrees));
    }

    public static Bitmap rotateBitmap(Context context, Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For angles that are not multiples of 90 the result grows to the rotated bounding box: a
        // 100x100 bitmap at 45 degrees becomes about 142x142 with transparent corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /* ---------- Remote images ---------- */

    public static void cacheBitmap(String key, Bitmap bitmap) {
        // Null keys and values are skipped because LruCache.put throws NullPointerException on
        // either.
        if (key != null && bitmap != null) {
            sBitmapCache.put(key, bitmap);
        }
    }

    @Nullable
    public static Bitmap getBitmapFromCache(String key) {
        return key == null ? null : sBitmapCache.get(key);
    }

    /**
     * Downloads and decodes an image; null on any failure. Blocks, so call it off the main thread.
     */
    @Nullable
    public static Bitmap getBitmapFromURL(String src) {
        // An empty or null address returns null at once, with no network call.
        if (TextUtils.isEmpty(src)) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream returns null when the response is not a decodable image, and that
                // null is passed on to the caller.
                return BitmapFactory.decodeStream(input);
            } finally {
                // The stream is closed in the inner finally and the connection disconnected in the
                // outer one, so both are released whether decoding succeeds or an IOException is
                // caught.
                input.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "getBitmapFromURL " + src, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The image saved under the file name in the app's files, downloaded from the url and saved
     * the first time. Blocks, so call it off the main thread.
     */
    @Nullable
    public static Bitmap getLocallySavedRemoteImage(Context context, String fileName, String url) {
        File file = new File(context.getFilesDir(), fileName);
        // A saved file that no longer decodes does not block the download; the code fetches the
        // image again and overwrites the file.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) return bitmap;
        }
        Bitmap bitmap = getBitmapFromURL(url);
        if (bitmap != null) {
            // The file is always saved as PNG, whatever format the server sent, and nothing is
            // written when the download fails, so the next call tries again.
            writeBitmap(bitmap, file, Bitmap.CompressFormat.PNG);
        }
        return bitmap;
    }

    /**
     * Shows the image that suits the screen density (falling back to url when the density's is
     * empty). The bitmap is kept in the memory cache under key + id.
     */
    public static void setImageBitmapForViewMultiRes(Context context, final ImageView imageView, String prefix,
                                                     String ldpi, String mdpi, String hdpi, String xhdpi,
                                                     String url, String key, String id) {
        String chosen;
        // Any density above high (xhdpi, xxhdpi, tvdpi and others) falls to the default and uses
        // the xhdpi address; for example densityDpi 480 picks xhdpi.
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                chosen = ldpi;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                chosen = mdpi;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                chosen = hdpi;
                break;
            default:
                chosen = xhdpi;
                break;
        }
        if (TextUtils.isEmpty(chosen)) chosen = url;
        if (TextUtils.isEmpty(chosen)) return;

        // The memory key is key + id, while the file name is prefix_id, so the file does not
        // depend on which density's address was chosen.
        final String cacheKey = key + id;
        Bitmap cached = getBitmapFromCache(cacheKey);
        // A cache hit is shown synchronously, so no thread is started.
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The worker thread gets the application context, so it does not keep an activity alive
        // while it downloads.
        final Context appContext = context.getApplicationContext();
        final String fileName = prefix + "_" + id;
        final String finalUrl = chosen;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The slow disk and network work runs here, off the main thread, as
                // getLocallySavedRemoteImage requires.
                final Bitmap bitmap = getLocallySavedRemoteImage(appContext, fileName, finalUrl);
                if (bitmap != null) {
                    cacheBitmap(cacheKey, bitmap);
                    // Views may only be changed on the main thread, so setting the bitmap is
                    // posted to the main looper; on failure nothing is posted and the view keeps
                    // its old content.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Draws the view, keeps the rows from yOffset for height pixels and saves them as a JPEG
     * under the cache folder (shared through the brag image provider). Returns the path, or null
     * when the image could not be written.
     */
    public static String saveViewAsImage(View view, Context context, int yOffset, int height) {
        // Width and height are clamped to at least 1, because Bitmap.createBitmap throws on a zero
        // size from a view that has not been laid out.
        int width = Math.max(1, view.getWidth());
        int fullHeight = Math.max(1, view.getHeight());
        Bitmap full = Bitmap.createBitmap(width, fullHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        // A white fill goes under the view because JPEG has no alpha channel; without it,
        // transparent areas would come out black.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // The crop window is clamped to the drawn bitmap: with fullHeight 1000, yOffset 900 and
        // height 300, top is 900 and h is 100; a negative yOffset gives top 0.
        int top = Math.max(0, Math.min(yOffset, fullHeight - 1));
        int h = Math.max(1, Math.min(height, fullHeight - top));
        Bitmap cropped = Bitmap.createBitmap(full, 0, top, width, h);
        // A timestamp in the file name makes each snapshot a new file instead of overwriting the
        // last one.
        File file = new File(context.getCacheDir(), "brag_" + System.currentTimeMillis() + ".jpg");
        writeBitmap(cropped, file, Bitmap.CompressFormat.JPEG);
        // writeBitmap deletes the file on any failure, so checking that it exists tells success
        // from failure.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        FileOutputStream out = null;
        boolean written = false;
        try {
            out = new FileOutputStream(file);
            // Quality 90 applies to JPEG; PNG ignores it. compress returns false if it could not
            // write the stream.
            written = bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.w(TAG, "writeBitmap " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // A failed close can leave the file incomplete, so it counts as a failed
                    // write.
                    written = false;
                }
            }
            // Any failure, whether from opening, compressing or closing, removes the partial file,
            // so readers never see a truncated image.
            if (!written) file.delete();
        }
    }

    /* ---------- Progress dialogs ---------- */

    /**
     * A short busy indication: a spinner that closes by itself after a second.
     */
    public static ProgressDialog showProgressDialog(Context context) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.general_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // A finishing activity gets its dialog back without show(), since showing on a window that
        // is closing can fail; the caller still receives a dialog it can handle.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return dialog;
        }
        dialog.show();
        // The auto-dismiss is posted on the main looper with a 1000 ms delay, whatever thread
        // called this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The caller may already have dismissed the dialog, so the check avoids a second
                // dismiss.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException ignored) {
                        // The window is gone already.
                    }
                }
            }
        }, 1000);
        return dialog;
    }

    /**
     * A spinner that the caller dismisses; back cancels it.
     */
    public static ProgressDialog showDismissableProgressDialog(@NonNull Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.general_loading));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        // On a finishing activity the dialog is created but not shown, and still returned, so the
        // caller can always dismiss it without a null check.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
