/*
 * Wraps the Facebook SDK's AppEventsLogger behind AbstractFacebookLoggerDelegate. Each abstract
 * call becomes one SDK event with a fixed name, plus a parameter Bundle where one is needed. The
 * public constants are event names and parameter keys for callers of the generic logEvent forms.
 * The dedicated methods choose their own names: both flag methods log the registration variants.
 * App activation and deactivation are static passthroughs that take an Application, so no delegate
 * instance is needed for them.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.appevents.AppEventsLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public final class FacebookLoggerDelegate extends AbstractFacebookLoggerDelegate {
    /**
     * Event names are passed to the SDK as given; the delegate adds no prefix and does no mapping.
     */
    public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
    public static final String EVENT_NAME_DEACTIVATED_APP = "fb_mobile_deactivate_app";
    public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
    public static final String EVENT_NAME_ADDED_TO_CART = "fb_mobile_add_to_cart";
    public static final String EVENT_NAME_ADDED_TO_WISHLIST = "fb_mobile_add_to_wishlist";
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "";
    public static final String EVENT_NAME_ADDED_PAYMENT_INFO = "fb_mobile_add_payment_info";
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_NAME_SHARED = "share";
    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
    public static final String EVENT_NAME_VIEWED_CONTENT = "fb_mobile_content_view";
    public static final String EVENT_NAME_SEARCHED = "fb_mobile_search";
    public static final String EVENT_NAME_RATED = "fb_mobile_rate";
    public static final String EVENT_NAME_LEADERBOARD = "game_leaderboard";
    public static final String EVENT_NAME_CHECK_STATS = "game_check_stats";
    public static final String EVENT_NAME_UNLOCKED_ACHIEVEMENT = "fb_mobile_achievement_unlocked";
    public static final String EVENT_NAME_SPENT_CREDITS = "fb_mobile_spent_credits";
    public static final String EVENT_NAME_CONNECTION_FAILURE = "connection_problem";
    public static final String EVENT_NAME_PREMIUM_CLICKED = "premium_clicked";
    public static final String EVENT_NAME_PREMIUM_AVATAR_CLICKED = "premium_avatar_clicked";
    public static final String EVENT_NAME_PREMIUM_STATS_CLICKED = "premium_stats_clicked";
    public static final String EVENT_NAME_ADDED_FRIEND = "add_friend";
    public static final String EVENT_NAME_VOTE_QUESTION = "game_vote_question";
    public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
    public static final String EVENT_NAME_SESSION_INTERRUPTIONS = "fb_mobile_app_interruptions";
    public static final String EVENT_NAME_TIME_BETWEEN_SESSIONS = "fb_mobile_time_between_sessions";
    public static final String EVENT_NAME_ENTER_MONTHLY_QUIZ_STATS = "EVENT_ENTER_MONTHLY_QUIZ_STATS";
    public static final String EVENT_NAME_ENTER_STATS = "EVENT_ENTER_STATS";
    public static final String EVENT_NAME_OLD_QUIZ_STARTED = "EVENT_OLD_QUIZ_STARTED";
    public static final String EVENT_NAME_INVITE_TO_MQ_PUSH_PRESSED = "EVENT_INVITE_TO_MQ_PUSH_PRESSED";
    public static final String EVENT_NAME_STARTED_GAME = "EVENT_STARTED_GAME";
    public static final String EVENT_NAME_VOTE_QUESTION_SHOWN = "EVENT_VOTE_QUESTION_SHOWN";
    public static final String EVENT_NAME_VOTE_QUESTION_SKIPPED = "EVENT_VOTE_QUESTION_SKIPPED";

    /**
     * These five have the same string values as the recommended-opponent names in
     * BigQueryLoggerDelegate, where the HIDE_OPPONENTS value is named EVENT_NAME_RECOMMENDED_HIDE
     * instead of CLOSE.
     */
    public static final String EVENT_NAME_RECOMMENDED_VISIBLE = "EVENT_RECOMMENDED_VISIBLE";
    public static final String EVENT_NAME_RECOMMENDED_START_GAME = "EVENT_RECOMMENDED_START_GAME";
    public static final String EVENT_NAME_RECOMMENDED_SKIP = "EVENT_RECOMMENDED_SKIP_OPPONENT";
    public static final String EVENT_NAME_RECOMMENDED_CLOSE = "EVENT_RECOMMENDED_HIDE_OPPONENTS";
    public static final String EVENT_NAME_RECOMMENDED_ADD_FRIEND = "EVENT_RECOMMENDED_ADD_FRIEND";


    public static final String EVENT_NAME_INVITE_FRIEND_TO_MQ = "EVENT_INVITE_FRIEND_TO_MQ";
    public static final String EVENT_NAME_MQ_QUESTION_STATISTICS_ENTERED = "EVENT_MQ_QUESTION_STATISTICS_ENTERED";
    /**
     * Parameter keys for the Bundle given to logEvent(String, Bundle); logPurchase itself uses
     * only EVENT_PARAM_CONTENT_ID.
     */
    public static final String EVENT_PARAM_NUM_ITEMS = "fb_num_items";
    public static final String EVENT_PARAM_PAYMENT_INFO_AVAILABLE = "fb_payment_info_available";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_REGISTRATION_METHOD = "fb_registration_method";
    public static final String EVENT_PARAM_MAX_RATING_VALUE = "fb_max_rating_value";
    public static final String EVENT_PARAM_SUCCESS = "fb_success";
    public static final String EVENT_PARAM_SEARCH_STRING = "fb_search_string";
    public static final String EVENT_PARAM_DESCRIPTION = "fb_description";
    public static final String EVENT_PARAM_LEVEL = "fb_level";
    public static final String EVENT_PARAM_SOURCE_APPLICATION = "fb_mobile_launch_source";

    /**
     * Text values for yes/no parameters. Unlike the constants around them, these are instance
     * fields, so they are reached through a delegate object.
     */
    public final String EVENT_PARAM_VALUE_YES = "1";
    public final String EVENT_PARAM_VALUE_NO = "0";

    public static final String EVENT_NAME_FLAG_PICKER_SHOWN = "EVENT_FLAG_PICKER_SHOWN";
    public static final String EVENT_NAME_FLAG_SELECTED = "EVENT_FLAG_SELECTED";
    public static final String EVENT_NAME_FLAG_SELECTED_FROM_REGISTRATION = "EVENT_FLAG_SELECTED_FROM_REGISTRATION";
    public static final String EVENT_NAME_FLAG_PICKER_SHOWN_FROM_REGISTRATION = "EVENT_FLAG_PICKER_SHOWN_REGISTRATION";
    public static final String EVENT_NAME_FALSE_FLAG_EVENT = "EVENT_FALSE_FLAG_EVENT";
    public static final String EVENT_NAME_USER_ENTERED_OLD_YEAR_WITH_NOTIFICATION = "EVENT_USER_ENTERED_OLD_YEAR_WITH_NOTIFICATION";
    public static final String EVENT_NAME_GAVE_UP = "game_gave_up";
    public static final String EVENT_NAME_GAME_FINISHED = "game_finished";
    public static final String EVENT_NAME_LOGGED_IN_FROM_COUNTRY = "EVENT_LOGGED_IN_FROM_COUNTRY";
    public static final String EVENT_NAME_COUNTRY_TOP_LIST_PRESSED = "EVENT_COUNTRY_TOP_LIST_PRESSED";
    /**
     * logFlagSelected stores the lowercased country code under this key, whose text is
     * flag_selected.
     */
    public static final String EVENT_PARAM_COUNTRY_CODE = "flag_selected";
    public static final String EVENT_NAME_CLOSED_POPUP = "EVENT_CLOSED_POPUP";

    /**
     * One SDK logger per delegate, bound to the context given at construction; every instance
     * method goes through it.
     */
    private final AppEventsLogger mDelegate;

    /**
     * Package-private, so instances can only be created from within this package.
     */
    FacebookLoggerDelegate(@NonNull Context context) {
        mDelegate = AppEventsLogger.newLogger(context);
    }

    @Override
    public void logEvent(@NonNull String eventName) {
        mDelegate.logEvent(eventName);
    }

    @Override
    public void logEvent(@NonNull String eventName, @NonNull Bundle parameters) {
        mDelegate.logEvent(eventName, parameters);
    }

    @Override
    public void logPurchase(float amount, @NonNull String purchaseId, @NonNull Currency currency) {
        final Bundle params = new Bundle();
        params.putString(EVENT_PARAM_CONTENT_ID, purchaseId);
        // The float widens to double before BigDecimal.valueOf, so 0.99f is logged as
        // 0.9900000095367432, not 0.99. The purchase id travels as the fb_content_id parameter.
        mDelegate.logPurchase(BigDecimal.valueOf(amount), currency, params);
    }

    @Override
    public void logInstall() {
        // Logs the activate-app event name as an ordinary event. It does not call the SDK's
        // activateApp; the static activateApp below does that.
        mDelegate.logEvent(EVENT_NAME_ACTIVATED_APP);
    }

    @Override
    public void logFlagScreenShown(ArrayList<String> availableCountries) {
        Bundle bundle = new Bundle();
        // The list goes in as given under the key countries; Bundle also accepts and stores a null
        // list.
        bundle.putStringArrayList("countries", availableCountries);
        mDelegate.logEvent(EVENT_NAME_FLAG_PICKER_SHOWN_FROM_REGISTRATION, bundle);
    }

    @Override
    public void logFlagSelected(@NonNull String countryCode) {
        final Bundle extras = new Bundle();
        // Locale.ENGLISH keeps the result independent of the device language: "IT" becomes "it",
        // whereas a Turkish default locale would produce a dotless ı.
        extras.putString(EVENT_PARAM_COUNTRY_CODE, countryCode.toLowerCase(Locale.ENGLISH));
        mDelegate.logEvent(EVENT_NAME_FLAG_SELECTED_FROM_REGISTRATION, extras);
    }

    @Override
    public void logFalseFlagEventReport() {
        // Logs the event bare, with no parameters.
        mDelegate.logEvent(EVENT_NAME_FALSE_FLAG_EVENT);
    }

    /**
     * Static passthroughs to the SDK's app lifecycle tracking; they take the Application and need
     * no delegate instance.
     */
    public static void activateApp(Application application) {
        AppEventsLogger.activateApp(application);
    }

    public static void deactivateApp(Application application) {
        AppEventsLogger.deactivateApp(application);
    }

    /**
     * SOURCE retention drops the annotation at compile time, so it marks code only for readers and
     * source tools; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {

    }
}
