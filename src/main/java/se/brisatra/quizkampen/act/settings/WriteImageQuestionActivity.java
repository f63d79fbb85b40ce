/*
 * Lets the player pick a picture from the device as the background of a question card and sends
 * the question with it. onChooseImageClick asks for any image content. onActivityResult decodes it
 * subsampled near the card size and scales it exactly to the card, and showImage sets it on the
 * card after layout. Each edit of the credit field rebuilds one credit view through showCredit,
 * and only while a picture is set. createPostCall refuses to build a request without a picture and
 * otherwise sends the card's background as PNG; onQuestionSent drops the picture and installs a
 * fresh card.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.Call;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

/**
 * The image variant of WriteQuestionActivity: the player picks a picture, which fills the card
 * behind the question (with the photo credit, if given, in its corner), and the question is sent
 * with the picture as PNG (web/write_question, question type image).
 */
public class WriteImageQuestionActivity extends WriteQuestionActivity {

    private static final int REQUEST_PICK_IMAGE = 1;

    /**
     * The picked picture at exactly the card's size; null until one is picked and again after
     * sending, which createPostCall and showCredit check.
     */
    private Bitmap mImage;
    private EditText mCopyright;
    private View mCreditView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCopyright = (EditText) findViewById(R.id.write_copyright);
        mCopyright.setVisibility(View.VISIBLE);
        mCopyright.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showCredit(mCard);
            }
        });
    }

    @Override
    protected void onChooseImageClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an empty result leaves the current picture as
        // it was.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap picked = decode(data.getData());
        if (picked == null) {
            return;
        }
        mImage = Bitmap.createScaledBitmap(picked, mCard.getCardWidth(), mCard.getCardHeight(), true);
        // createScaledBitmap may hand back the same bitmap when the size already matches, so the
        // source is recycled only when a separate copy was made.
        if (picked != mImage) {
            picked.recycle();
        }
        showImage();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes at a
     * power-of-two subsample. It returns null on a missing stream, an IO or permission failure, or
     * undecodable data.
     */
    private Bitmap decode(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            BitmapFactory.decodeStream(in, null, opts);
            // The bounds pass consumes the stream, so it is closed and a second one opened;
            // clearing the reference keeps finally from closing it twice.
            in.close();
            in = null;
            // The floor of 1 keeps the loop below finite when the card has no size yet, since any
            // width divided down would still be at least 0.
            int width = Math.max(1, mCard.getCardWidth());
            int height = Math.max(1, mCard.getCardHeight());
            opts.inSampleSize = 1;
            // Doubles the sample size while the halved image still covers the card in both
            // directions. For a 4000x3000 picture and a 900x600 card: 2000x1500 passes, 1000x750
            // passes, 500x375 fails, so 4 is used and the 1000x750 result is then scaled to the
            // card.
            while (opts.outWidth / (opts.inSampleSize * 2) >= width && opts.outHeight / (opts.inSampleSize * 2) >= height) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            return in == null ? null : BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The card clips the picture to its corners by its laid-out size, so the picture is set once
     * the card has been laid out.
     */
    private void showImage() {
        final WriteQuestionCard card = mCard;
        final Bitmap image = mImage;
        if (image == null) {
            return;
        }
        // Posting runs after pending layout; the locals pin the card and picture current at this
        // call.
        card.post(new Runnable() {
            @Override
            public void run() {
                card.setBackgroundBitmap(image);
                showCredit(card);
            }
        });
    }

    /**
     * The card shows the credit as it is typed, in one view that replaces the one before, once it
     * has a picture.
     */
    private void showCredit(WriteQuestionCard card) {
        // Removing the previous view first keeps at most one credit view on the card.
        card.removeView(mCreditView);
        mCreditView = null;
        // Trimmed, so a credit of only spaces shows nothing.
        String credit = mCopyright.getText().toString().trim();
        if (mImage != null && !TextUtils.isEmpty(credit)) {
            card.addCopyrightView(getString(R.string.photo_credit, credit));
            // addCopyrightView brings the new view to the front, so it is the card's last child.
            mCreditView = card.getChildAt(card.getChildCount() - 1);
        }
    }

    @Override
    protected void onCardReady() {
        // Loading the categories replaces the card, so the picture is applied again to the new
        // one.
        showImage();
    }

    @Override
    protected Call<JSONObject> createPostCall(String question, String correct, String wrong1, String wrong2, String wrong3, long categoryId) {
        // Returning null makes submit stop without sending.
        if (mImage == null) {
            showMessage(R.string.write_missing_image);
            return null;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Sends the card's background image; the quality value does not matter for lossless PNG.
        mCard.getBackgroundImage().compress(Bitmap.CompressFormat.PNG, 100, png);
        return QkApiWrapper.getInstance(this).postImageQuestion(question, correct, wrong1, wrong2, wrong3, categoryId,
                String.valueOf(mUser.getId()), mUser.getName(), png.toByteArray());
    }

    @Override
    protected void onQuestionSent() {
        // The picture is cleared before the credit text, so the afterTextChanged that setText
        // triggers finds no picture and only removes the credit view.
        mImage = null;
        mCopyright.setText("");
        setCard(new WriteQuestionCard(this, getCardWidth(), mCategories));
    }
}
