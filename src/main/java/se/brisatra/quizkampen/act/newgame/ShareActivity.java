/*
 * Lists apps the user can share an invitation through, each with its icon and label, and launches
 * the chosen one. onCreate formats the share texts with the user's name and the website's /app
 * link, sets up the list adapter and runs PerformBackgroundTask, which gathers LabeledIntents from
 * FeoShareHelper off the main thread, passing sExcludedPackages only when the inactive_player
 * extra is true. onPostExecute rebuilds shareList with one row per source package, turning the
 * Facebook app's row into a game-request invite run by ChallengeFacebookFriendsRunnable. A row
 * click logs the share to Flurry and Facebook events, then starts the row's intent or posts its
 * runnable; onActivityResult forwards results to the Facebook callback manager once an invite has
 * created it.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class ShareActivity extends QkBackgroundActivity {

    /**
     * Package name fragments handed to FeoShareHelper for exclusion when sharing for an inactive
     * player.
     */
    private static final String[] sExcludedPackages = new String[]{"com.facebook.katana", "twitter", "instagram"};
    /**
     * Null until the invite runnable first runs; onActivityResult checks for that.
     */
    private CallbackManager mFbFriendChallengeCallbackManager;
    private AbstractFacebookLoggerDelegate mLogger;
    private QkSettingsHelper mQkSettingsHelper;

    private class PerformBackgroundTask extends AsyncTask<String, Void, List<LabeledIntent>> {
        /**
         * Created with the task, so each execution owns its own progress dialog.
         */
        private ProgressDialog Dialog = new ProgressDialog(ShareActivity.this);

        /**
         * Shows a progress dialog while the share targets are loaded.
         */
        protected void onPreExecute() {
            String loading = getString(R.string.general_loading);
            this.Dialog.setMessage(loading);
            this.Dialog.show();
        }

        protected void onPostExecute(List<LabeledIntent> result) {
            // Any exception from dismissing is ignored so the list is still rebuilt.
            try {
                if (this.Dialog.isShowing()) {
                    this.Dialog.dismiss();
                }
            } catch (Exception e) {
                // nothing
            }

            // Cleared and refilled in place because the adapter was built on this same list.
            shareList.clear();

            final PackageManager packageManager = getPackageManager();
            final Locale currentAppLocale = getResources().getConfiguration().locale;
            final List<String> alreadyIncludedPackageNames = new ArrayList<>();
            if (result != null) {
                for (LabeledIntent labeledIntent : result) {

                    // Only the first intent from each source package gets a row; two intents from
                    // one package yield a single row using the first.
                    if (!alreadyIncludedPackageNames.contains(labeledIntent.getSourcePackage())) {
                        alreadyIncludedPackageNames.add(labeledIntent.getSourcePackage());
                        try {
                            String srcPackage = labeledIntent.getSourcePackage();

                            // A package that can't be found throws NameNotFoundException and is
                            // skipped without a row.
                            final ApplicationInfo app = packageManager.getApplicationInfo(srcPackage, 0);
                            final Drawable appIcon = packageManager.getApplicationIcon(app);
                            String shareType;

                            // Special case for facebook friend invites
                            if (srcPackage.contains("facebook.katana")) {
                                // This row carries no intent, only the invite runnable, with the
                                // fixed share type facebook_friends.
                                shareList.add(new ShareListData(appIcon, getString(R.string.fb_invite_friends), null, new ChallengeFacebookFriendsRunnable(), "facebook_friends"));
                            } else {

                                // The other app's Resources are reconfigured to this app's locale
                                // so its label string resolves in that language.
                                Resources resources = packageManager.getResourcesForApplication(labeledIntent.getSourcePackage());

                                // Load the app label in the current app locale
                                Configuration conf = new Configuration();
                                conf.locale = currentAppLocale;
                                resources.updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());


                                // labelRes of 0 means the app has no label resource, so the
                                // package manager's label is used and no locale switching applies.
                                String srcName = app.labelRes != 0 ? resources.getString(app.labelRes) : packageManager.getApplicationLabel(app).toString();
                                // For a non-English app locale the English label is used instead
                                if (app.labelRes != 0 && currentAppLocale.getLanguage() != Locale.ENGLISH.getLanguage()) {
                                    conf.locale = Locale.ENGLISH;
                                    resources.updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
                                    srcName = resources.getString(app.labelRes);
                                }
                                // The lower-cased label doubles as the analytics share type, e.g.
                                // a label "Mail" gives "mail".
                                shareType = srcName.toLowerCase();


                                // Labels containing this substring are normalised to a fixed share
                                // type.
                                if (shareType.contains("whatsapp")) {
                                    shareType = "whats_app";
                                }
                                // Apps without an icon get no row.
                                if (appIcon != null)
                                    shareList.add(new ShareListData(appIcon, srcName, labeledIntent, null, shareType));
                            }
                        } catch (PackageManager.NameNotFoundException ignored) {
                            // Ignore
                        }
                    }
                }


            }

            shareListAdapter.notifyDataSetChanged();
        }

        @Override
        protected List<LabeledIntent> doInBackground(String... args) {
            return (getIntent().hasExtra("inactive_player") && getIntent().getBooleanExtra("inactive_player", false))
                    ? FeoShareHelper.getLabeledIntents(ShareActivity.this, args[0], args[1], args[2], args[3], args[4], args[5], sExcludedPackages)
                    : FeoShareHelper.getLabeledIntents(ShareActivity.this, args[0], args[1], args[2], args[3], args[4], args[5]);
        }
    }

    private ShareListAdapter shareListAdapter;

    private ArrayList<ShareListData> shareList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.qk_list);

        final ListView listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        //HERE IS THE MESSAGE TO SHARE
        String shareMailSubject = getString(R.string.share_mail_subject);
        String shareMailText = getString(R.string.share_mail_mess);
        String shareTwitterText = getString(R.string.share_twitter_mess);
        String shareSMSText = getString(R.string.share_sms_mess);
        String shareInstagramText = "";
        // The website URL with /app appended, kept as a string for the format calls below.
        String shareFacebookURL = Uri.parse(getString(R.string.url_website) + "/app").toString();

        DatabaseHandler dbHandler = new DatabaseHandler(this);
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        User user = dbHandler.getUser(userId);
        mQkSettingsHelper = dbHandler.getSettings();
        mLogger = FacebookLoggerDelegateProvider.newLogger(this);

        // Each template is formatted with the user's name first and the link second.
        shareMailText = String.format(shareMailText, user.getName(), shareFacebookURL);
        shareTwitterText = String.format(shareTwitterText, user.getName(), shareFacebookURL);
        shareSMSText = String.format(shareSMSText, user.getName(), shareFacebookURL);


        // The adapter holds this list, which PerformBackgroundTask fills later.
        shareList = new ArrayList<ShareListData>();
        shareListAdapter = new ShareListAdapter(this, shareList);
        shareListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.share_invite_friends, 0));
        shareListAdapter.setOnShareListClickListener(onShareListClickListener);
        listView.setAdapter(shareListAdapter);


        // Argument order must match the positions doInBackground reads.
        new PerformBackgroundTask().execute(shareMailSubject, shareMailText, shareTwitterText, shareFacebookURL, shareSMSText, shareInstagramText);
    }

    /** Create Facebook friends invite
     * */
    private class ChallengeFacebookFriendsRunnable implements Runnable {

        @Override
        public void run() {
            final FacebookDialog<GameRequestContent, GameRequestDialog.Result> gameRequestDialog;


            gameRequestDialog = new GameRequestDialog(ShareActivity.this);
            final GameRequestContent content = new GameRequestContent.Builder()
                    .setTitle(getString(R.string.fb_invite_friends))
                    .setMessage(getString(R.string.share_fb_invite_message))
                    .build();

            // A fresh callback manager per run, stored in the field so onActivityResult can
            // forward the dialog's result to it; the registered callbacks themselves do nothing.
            mFbFriendChallengeCallbackManager = CallbackManager.Factory.create();
            gameRequestDialog.registerCallback(mFbFriendChallengeCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result results) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {

                }
            });


            // canShow and show are run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gameRequestDialog.canShow(content)) {
                        gameRequestDialog.show(content);
                    }
                }
            });
        }
    }


    final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
        @Override
        public void onShareListClick(ShareListData shareListData) {
            Intent intent = shareListData.getIntent();
            Runnable runnable = shareListData.getRunnable();

            String sharer = shareListData.getText();

            String shareType;
            // Rows without a share type fall back to their lower-cased text.
            if (shareListData.getShareType() != null) {
                shareType = shareListData.getShareType();
            } else {
                shareType = shareListData.getText().toLowerCase();

            }

            // The Flurry event name uses the displayed text, e.g. a row labelled Mail logs
            // share_Mail_clicked, while the Facebook event uses the share type.
            FlurryDelegateProvider.getDelegate().logEvent("share_" + sharer + "_clicked");
            FbEventsHelper.shared(mLogger, mQkSettingsHelper, shareType);


            if (intent != null) {
                // A copy of the stored intent is started rather than the row's own object.
                startActivity(new Intent(intent));
            } else if (runnable != null) {
                // Runnable rows are posted to the main looper, so they run after the click
                // handling returns.
                Handler handler = new Handler(getMainLooper());
                handler.post(runnable);
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only once an invite has created the manager.
        if (mFbFriendChallengeCallbackManager != null) {
            mFbFriendChallengeCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
