/*
 * Builds the settings screen as a list of BasicListData rows, each with an action that changes a
 * setting and then redraws. buildRows recreates every row from the current settings. It runs on
 * each onResume and after each on/off toggle, so the subtexts and the rows that depend on
 * notifications stay current. Font size and background changes restart the activity instead, so
 * the whole screen is drawn with the new value, and so does a successful return from the language
 * picker. Logging out is confirmed in a dialog first.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkGaeApiClient;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The player's settings, opened from the game table with KEY_USER_ID: the avatar editor, the
 * question workshop, sound, notifications (with their sound and vibration), font size, background,
 * language, and logging out. Logging out clears the stored session, tells the game table to close
 * (a local broadcast named after this class) and returns to the login screen.
 */
public class SettingsActivity extends QkBackgroundActivity {

    /**
     * Request code for the language picker; onActivityResult restarts the screen only for this
     * code together with RESULT_OK.
     */
    private static final int LANGUAGE_REQUEST = 21;
    /** Backgrounds are numbered 0 to BACKGROUND_COUNT - 1 (bg_0, bg_1, ...). */
    private int backgroundCount;

    private DatabaseHandler dbHandler;
    private User user;
    /**
     * Read once in onCreate; the workshop row depends on it, and a null value still shows that
     * row.
     */
    private QkSettingsHelper qkSettings;
    /**
     * The adapter shows this same list, so buildRows clears and refills it instead of replacing
     * it.
     */
    private final ArrayList<BasicListData> rows = new ArrayList<>();
    private BasicListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);
        // Needs KEY_USER_ID in the intent extras; without extras getExtras() returns null and this
        // line throws.
        user = dbHandler.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));
        qkSettings = dbHandler.getSettings();
        // The number of backgrounds is taken as the length of the active cell colour array, one
        // entry per background; the array is recycled right after its length is read.
        TypedArray cellColors = getResources().obtainTypedArray(R.array.qk_active_cell_colors);
        backgroundCount = cellColors.length();
        cellColors.recycle();

        setContentView(R.layout.qk_list);
        ListView listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        adapter = new BasicListAdapter(this, rows);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are built here rather than in onCreate, so coming back from the avatar, workshop or
        // language screens shows current values.
        buildRows();
    }

    private void buildRows() {
        // Cleared first, so each rebuild replaces the rows instead of adding a second copy.
        rows.clear();
        rows.add(new BasicListData(R.drawable.settings_avatar_icon, R.string.settings_avatar, new BasicListData.Action() {
            @Override
            public void go() {
                click();
                Intent intent = new Intent(SettingsActivity.this, CreateAvatarActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                intent.putExtra(CreateAvatarActivity.KEY_IS_IN_WELCOME_FLOW, false);
                startActivity(intent);
            }
        }, this));
        // The workshop row is shown when either workshop feature is enabled, or when no settings
        // are stored.
        if (qkSettings == null || qkSettings.isCqmEnabled() || qkSettings.isWiqEnabled()) {
            rows.add(new BasicListData(R.drawable.settings_create_questions_icon, R.string.settings_question_workshop, new BasicListData.Action() {
                @Override
                public void go() {
                    click();
                    Intent intent = new Intent(SettingsActivity.this, QuestionWorkshopActivity.class);
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(intent);
                }
            }, this));
        }
        rows.add(toggleRow(R.drawable.settings_sound_icon, R.string.settings_sound, QkSettingsHelper.isUsingSound(this), new BasicListData.Action() {
            @Override
            public void go() {
                QkSettingsHelper.toggleSound(SettingsActivity.this);
                click();
                buildRows();
            }
        }));
        // Read once, so the row's subtext and the two dependent rows below use the same value.
        final boolean notifications = QkSettingsHelper.isUsingNotification(this);
        rows.add(toggleRow(R.drawable.settings_notification_icon, R.string.settings_notifications, notifications, new BasicListData.Action() {
            @Override
            public void go() {
                click();
                QkSettingsHelper.toggleNotification(SettingsActivity.this);
                buildRows();
            }
        }));
        // The notification sound and vibration rows exist only while notifications are on;
        // toggling notifications rebuilds the list, which adds or removes them.
        if (notifications) {
            rows.add(toggleRow(R.drawable.settings_notification_sound_icon, R.string.settings_notification_sound, QkSettingsHelper.isUsingNotificationSound(this), new BasicListData.Action() {
                @Override
                public void go() {
                    click();
                    QkSettingsHelper.toggleNotificationSound(SettingsActivity.this);
                    buildRows();
                }
            }));
            rows.add(toggleRow(R.drawable.settings_vibration_icon, R.string.settings_vibration, QkSettingsHelper.isUsingNotificationVibrate(this), new BasicListData.Action() {
                @Override
                public void go() {
                    click();
                    QkSettingsHelper.toggleNotificationVibrate(SettingsActivity.this);
                    buildRows();
                }
            }));
        }
        // Negative stored sizes count as size 0. The next size is (max(size, 0) + 1) % 3, so 0
        // becomes 1, 1 becomes 2, 2 becomes 0, and -1 becomes 1.
        BasicListData font = new BasicListData(R.drawable.settings_font_icon, R.string.settings_font_size, new BasicListData.Action() {
            @Override
            public void go() {
                click();
                // Small, medium, large, then small again; the screen is rebuilt in the new size.
                QkSettingsHelper.setFontSize(SettingsActivity.this, (Math.max(QkSettingsHelper.getFontSize(SettingsActivity.this), 0) + 1) % 3);
                restartActivity();
            }
        }, this);
        font.type = BasicListData.Type.DOUBLE;
        // The label index is clamped to 0..2, so a stored size out of that range still picks one
        // of the first three labels; for example, 5 shows the label for 2.
        font.subText = getResources().getStringArray(R.array.settings_font_sizes)[Math.min(Math.max(QkSettingsHelper.getFontSize(this), 0), 2)];
        rows.add(font);

        BasicListData background = new BasicListData(R.drawable.settings_background_icon, R.string.settings_background, new BasicListData.Action() {
            @Override
            public void go() {
                click();
                // Cycles through the backgrounds: with 4 of them, background 3 becomes (3 + 1) % 4
                // = 0.
                QkSettingsHelper.saveNewBg(SettingsActivity.this, (QkSettingsHelper.getBackgroundInt(SettingsActivity.this) + 1) % backgroundCount);
                restartActivity();
            }
        }, this);
        background.type = BasicListData.Type.DOUBLE;
        // Shown one-based: background 0 of 4 is shown as 1 and 4.
        background.subText = getString(R.string.settings_background_x, QkSettingsHelper.getBackgroundInt(this) + 1, backgroundCount);
        rows.add(background);

        // Offered only when more than one language is supported.
        if (QkLanguage.getSupportedLanguages(this).size() > 1) {
            rows.add(new BasicListData(R.drawable.settings_language_icon, R.string.settings_language, new BasicListData.Action() {
                @Override
                public void go() {
                    click();
                    // The result comes back in onActivityResult under LANGUAGE_REQUEST.
                    startSelectLanguageActivity(LANGUAGE_REQUEST, getString(R.string.general_ok), false);
                }
            }, this));
        }
        rows.add(new BasicListData(R.drawable.settings_logout_icon, R.string.settings_log_out, new BasicListData.Action() {
            @Override
            public void go() {
                click();
                confirmLogOut();
            }
        }, this));
        adapter.notifyDataSetChanged();
    }

    /**
     * Toggle rows differ only in their subtext, which reads on or off from the given state.
     */
    private BasicListData toggleRow(int icon, int text, boolean on, BasicListData.Action action) {
        BasicListData row = new BasicListData(icon, text, action, this);
        row.type = BasicListData.Type.DOUBLE;
        row.subText = getText(on ? R.string.settings_on : R.string.settings_off);
        return row;
    }

    private void click() {
        SoundHandler.getInstance(this).playSound(this, 2);
    }

    /**
     * No closes the dialog; only Yes logs out.
     */
    private void confirmLogOut() {
        new CustomDialog.Builder(this)
                .withTitle(R.string.settings_log_out)
                .withText(R.string.settings_log_out_question)
                .addButton(1, getString(R.string.general_no), null, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        logOut();
                    }
                }, true, false)
                .build()
                .show();
    }

    /**
     * Forgets the session and the stored settings, so MainActivity shows the login screen.
     */
    private void logOut() {
        QkGaeApiClient.getInstance(this).clearCookies();
        dbHandler.clearSettings();

        // The action string is this class's fully qualified name, so a receiver must register for
        // exactly that name; KEY_ACTION_FINISH set to true asks GameTableActivity to close.
        Intent finishGameTable = new Intent(SettingsActivity.class.getName());
        finishGameTable.putExtra(GameTableActivity.KEY_ACTION_FINISH, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishGameTable);

        Intent main = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing back on the
        // login screen cannot return to settings or the game table.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the screen as it is.
        if (requestCode == LANGUAGE_REQUEST && resultCode == RESULT_OK) {
            restartActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database handler opened in onCreate.
        dbHandler.close();
    }
}
