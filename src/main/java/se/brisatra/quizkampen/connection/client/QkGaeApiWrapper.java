/*
 * Wraps the service in mService so that request methods call showProgressDialog and then hand back
 * a retrofit Call for the caller to execute. One shared instance is created lazily by getInstance,
 * and the Activity passed there becomes the dialog host through setActivityForDialog. Most request
 * methods turn their arguments into strings and pass them, in order, to generateBaseAuthString.
 * They then Base64-encode the bytes of that result and send it as the first argument, followed by
 * the same strings, so the values fed to generateBaseAuthString and the values sent are identical.
 * Methods without parameters skip that step and only show the dialog.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Purchase;

/**
 * Final with a private constructor, so instances come only from getInstance, which creates at most
 * one under LOCK.
 */
final class QkGaeApiWrapper extends QkApiWrapper {
    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed wrapper
     * that another thread published.
     */
    private static volatile QkGaeApiWrapper instance;
    private static final Object LOCK = new Object();

    /**
     * The service comes from the QkGaeApiClient singleton, built with the same context; that is
     * the first non-null context passed to getInstance.
     */
    private QkGaeApiWrapper(@NonNull final Context context) {
        super(QkGaeApiClient.getInstance(context).getService(context));
    }

    /**
     * Double-checked creation. With no instance yet and a null preferActivity, this returns null.
     * A plain Context can create the instance but is not set as the dialog host, because only an
     * Activity passes the check below.
     */
    public static QkGaeApiWrapper getInstance(final Context preferActivity) {
        QkGaeApiWrapper ret = instance;

        // The first check runs without the lock, so after creation callers skip synchronization
        // entirely.
        if (!isInitialized(ret)) {
            synchronized (LOCK) {
                // Re-read under the lock so that two threads that both passed the first check do
                // not both construct a wrapper.
                ret = instance;

                if (!isInitialized(ret) && preferActivity != null) {
                    instance = new QkGaeApiWrapper(preferActivity);
                    ret = instance;
                }
            }
        }

        // Runs on every call, not only at creation, so the latest Activity passed in replaces the
        // previous dialog host.
        if (instance != null && preferActivity != null && preferActivity instanceof Activity) {
            instance.setActivityForDialog((Activity) preferActivity);
        }

        return ret;
    }

    @Override
    public Call<JSONObject> getTopListLifelines() {
        showProgressDialog();
        return mService.getTopListLifelines();
    }

    @Override
    public Call<JSONObject> removeFacebookId() {
        showProgressDialog();
        return mService.removeFacebookId();
    }

    @Override
    public Call<JSONObject> removeVkId() {
        showProgressDialog();
        return mService.removeVkId();
    }

    @Override
    public Call<JSONObject> createUser(@NonNull final Context context, @NonNull final String userName,
            final String email, final String facebookId, final String password, final String accessToken) {
        // The password is transformed with a string from getRandomString before anything else, and
        // only securedPassword is signed and sent, so this method never puts the raw password into
        // the request.
        String securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
        showProgressDialog();
        // The argument order here matches the order of the fields sent below. facebookId and
        // accessToken may be null when the four-argument overload calls in.
        String hmac = generateBaseAuthString(userName, email, facebookId, securedPassword, accessToken);
        // getBytes uses the platform default charset before Base64 encoding; every signed request
        // below follows the same pattern.
        return mService.createUser(Base64.encode(hmac.getBytes()), userName, email, facebookId, securedPassword, accessToken);
    }

    @Override
    public Call<JSONObject> createUserByVkId(@NonNull final Context context, @NonNull final String userName, final String email, final String vkId,
            final String password, final String accessToken) {
        String securedPassword = QkHelper.generatePseudoEncryption(password, getRandomString(context));
        showProgressDialog();
        String hmac = generateBaseAuthString(userName, email, vkId, securedPassword, accessToken);
        return mService.createUserByVkId(Base64.encode(hmac.getBytes()), userName, email, vkId, securedPassword, accessToken);
    }

    @Override
    public Call<JSONObject> createUser(@NonNull final Context context, @NonNull final String userName, final String email,
            @NonNull final String password) {
        // Delegates with a null social ID and a null token, so the six-argument createUser signs
        // and sends nulls for those two fields.
        return createUser(context, userName, email, null, password, null);
    }

    @Override
    public Call<JSONObject> createTvUser() {
        showProgressDialog();
        return mService.createTvUser();
    }

    @Override
    public Call<JSONObject> addCoins(@NonNull final Purchase purchase) {
        // The purchase's original JSON and its signature are signed and sent exactly as the
        // Purchase returns them.
        String data = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        showProgressDialog();
        String hmac = generateBaseAuthString(data, signature);
        return mService.addCoins(Base64.encode(hmac.getBytes()), data, signature);
    }

    @Override
    public Call<JSONObject> cancelSubmittedQuestion(final long questionId) {
        // The id is converted once, so the exact string that is signed is also the one sent, e.g.
        // 42 becomes "42" in both places.
        String questionIdAsString = String.valueOf(questionId);
        showProgressDialog();
        String hmac = generateBaseAuthString(questionIdAsString);
        return mService.cancelSubmittedQuestion(Base64.encode(hmac.getBytes()), questionIdAsString);
    }

    @Override
    public Call<JSONObject> getCrowdApprovedQuestions(final int page) {
        String pageAsString = String.valueOf(page);
        showProgressDialog();
        String hmac = generateBaseAuthString(pageAsString);
        return mService.getCrowdApprovedQuestions(Base64.encode(hmac.getBytes()), pageAsString);
    }

    @Override
    public Call<JSONObject> getEditorApprovedQuestions(final int page) {
        String pageAsString = String.valueOf(page);
        showProgressDialog();
        String hmac = generateBaseAuthString(pageAsString);
        return mService.getEditorApprovedQuestions(Base64.encode(hmac.getBytes()), pageAsString);
    }

    @Override
    public Call<JSONObject> getComplaintTypes() {
        showProgressDialog();
        return mService.getComplaintTypes();
    }

    @Override
    public Call<JSONObject> addFacebookId(@NonNull final Context context, @NonNull final String facebookId,
            @NonNull final String accessToken) {
        // Reuses the inherited settings update, passing null for every field that this call does
        // not change.
        return updateUserSettings(context, null, null, facebookId, null, accessToken, null);
    }

    @Override
    public Call<JSONObject> addVkId(@NonNull final Context context, @NonNull final String vkId, @NonNull final String accessToken) {
        return updateUserSettingsVk(context, null, null, vkId, null, accessToken, null);
    }

    @Override
    public Call<JSONObject> searchForFacebookUsers(@NonNull final String facebookAccessToken, @NonNull final List<String> facebookIds) {
        // The ids are serialized as one JSON array string, e.g. ["12","34"], or "[]" for an empty
        // list; that text is both signed and sent.
        JSONArray jsonFbIds = new JSONArray();

        for (String fId : facebookIds) {
            jsonFbIds.put(fId);
        }

        String paramsString = jsonFbIds.toString();
        showProgressDialog();
        String hmac = generateBaseAuthString(paramsString, facebookAccessToken);
        return mService.searchForFacebookUsers(Base64.encode(hmac.getBytes()), paramsString, facebookAccessToken);
    }

    @Override
    public Call<JSONObject> searchForVkUsers(@NonNull final String vkAccessToken, @NonNull final String vkId) {
        showProgressDialog();
        String hmac = generateBaseAuthString(vkId, vkAccessToken);
        return mService.searchForVkUsers(Base64.encode(hmac.getBytes()), vkId, vkAccessToken);
    }

    @Override
    public Call<JSONObject> canGivePremium(final long userId) {
        String userIdAsString = String.valueOf(userId);
        showProgressDialog();
        String hmac = generateBaseAuthString(userIdAsString);
        return mService.canGivePremium(Base64.encode(hmac.getBytes()), userIdAsString);
    }

    @Override
    public Call<JSONObject> loginUsingFacebook(@NonNull final String facebookId, @NonNull final String accessToken) {
        showProgressDialog();
        String hmac = generateBaseAuthString(facebookId, accessToken);
        return mService.loginUsingFacebook(Base64.encode(hmac.getBytes()), facebookId, accessToken);
    }

    @Override
    public Call<JSONObject> loginUsingVk(@NonNull final String vkId, @NonNull final String accessToken) {
        showProgressDialog();
        String hmac = generateBaseAuthString(vkId, accessToken);
        return mService.loginUsingVk(Base64.encode(hmac.getBytes()), vkId, accessToken);
    }

    @Override
    public Call<JSONObject> givePremium(final long userId, @NonNull final Purchase purchase) {
        String userIdAsString = String.valueOf(userId);
        // The four values are signed in the order user id, purchase token, original JSON,
        // signature, which is the same order they are sent in.
        String receipt = purchase.getToken();
        String data = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        showProgressDialog();
        String hmac = generateBaseAuthString(userIdAsString, receipt, data, signature);
        return mService.givePremium(Base64.encode(hmac.getBytes()), userIdAsString, receipt, data, signature);
    }

    @Override
    public Call<JSONObject> getUnratedQuestions(final int page) {
        String pageAsString = String.valueOf(page);
        showProgressDialog();
        String hmac = generateBaseAuthString(pageAsString);
        return mService.getUnratedQuestions(Base64.encode(hmac.getBytes()), pageAsString);
    }

    @Override
    public Call<JSONObject> getDeclinedQuestions(final int page) {
        String pageAsString = String.valueOf(page);
        showProgressDialog();
        String hmac = generateBaseAuthString(pageAsString);
        return mService.getDeclinedQuestions(Base64.encode(hmac.getBytes()), pageAsString);
    }

    @Override
    public Call<JSONObject> postCqmVote(final long id, final int stars, final float time, final int answer,
            final ArrayList<String> complaints, final ArrayList<String> noComplaints) {
        // Here the dialog is shown before any conversion, unlike most methods above. The float
        // time goes through String.valueOf, so 2.5f becomes "2.5".
        showProgressDialog();
        String idAsString = String.valueOf(id);
        String starsAsString = String.valueOf(stars);
        String timeAsString = String.valueOf(time);
        String answerAsString = String.valueOf(answer);

        // Both string lists are serialized to JSON array text; an empty list becomes "[]", while a
        // null list would throw in the for-each loop.
        JSONArray jsonComplaints = new JSONArray();

        for (String complaint : complaints) {
            jsonComplaints.put(complaint);
        }

        String complaintsString = jsonComplaints.toString();
        JSONArray jsonNoComplaints = new JSONArray();

        for (String noComplaint : noComplaints) {
            jsonNoComplaints.put(noComplaint);
        }

        String noComplaintsString = jsonNoComplaints.toString();
        // Six strings are signed, in the same order as the six fields passed to postCqmVote.
        String hmac = generateBaseAuthString(idAsString, starsAsString, timeAsString, answerAsString, complaintsString, noComplaintsString);
        return mService.postCqmVote(Base64.encode(hmac.getBytes()), idAsString, starsAsString, timeAsString, answerAsString,
                complaintsString, noComplaintsString);
    }

    @Override
    public Call<JSONObject> getQuestionsToRate() {
        showProgressDialog();
        return mService.getQuestionsToRate();
    }

    @Override
    public Call<JSONObject> postPromotionalCode(@NonNull final CharSequence code) {
        // The CharSequence is converted once, so the signed value and the sent value are the same
        // String.
        String codeAsString = code.toString();
        showProgressDialog();
        String hmac = generateBaseAuthString(codeAsString);
        return mService.postPromotionalCode(Base64.encode(hmac.getBytes()), codeAsString);
    }
}
