/*
 * Lets the player pick a language from a carousel. onCreate loads the supported languages and
 * starts at the saved language. The arrows move index around the list with wrap-around, and
 * showLanguage redraws the name each time. The select button saves languages.get(index) and
 * finishes with RESULT_OK. index is the only shared state, and both step and the select button
 * rely on it staying inside the list.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Picks the language to play in, one supported language at a time with previous and next arrows.
 * The confirm button carries the caller's "KEY_BUTTON_TEXT"; it saves the choice and returns
 * RESULT_OK. KEY_IS_REGISTERING tells whether a new account follows (the title says so).
 */
public class SelectLanguageCarouselActivity extends QkBackgroundActivity {

    /**
     * Read as a boolean extra that defaults to false, so a caller that leaves it out gets the
     * ordinary title.
     */
    public static String KEY_IS_REGISTERING = "KEY_IS_REGISTERING";
    public static final String KEY_BUTTON_TEXT = "KEY_BUTTON_TEXT";

    private List<QkLanguage> languages;
    private int index;
    private TextView languageText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_language_carousel);

        boolean isRegistering = getIntent().getBooleanExtra(KEY_IS_REGISTERING, false);
        String buttonText = getIntent().getStringExtra(KEY_BUTTON_TEXT);

        languages = QkLanguage.getSupportedLanguages(this);
        // indexOf returns -1 when the saved language is not in the list, and the max turns that
        // into 0. For example, a saved language missing from the list makes the carousel start at
        // the first entry.
        index = Math.max(0, languages.indexOf(QkSettingsHelper.getSelectedLanguage(this)));

        ((TextView) findViewById(R.id.languageTitleText)).setText(
                isRegistering ? R.string.language_select_title_registering : R.string.language_select_title);
        languageText = (TextView) findViewById(R.id.languageNameText);

        findViewById(R.id.languagePreviousButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        findViewById(R.id.languageNextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });

        Button select = (Button) findViewById(R.id.languageSelectButton);
        // Without the extra, the button keeps its text from the layout.
        if (buttonText != null) {
            select.setText(buttonText);
        }
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whichever language is showing right now, then hands control back with
                // RESULT_OK.
                QkSettingsHelper.setSelectedLanguage(SelectLanguageCarouselActivity.this, languages.get(index));
                setResult(RESULT_OK);
                finish();
            }
        });
        // Called once here so the first language is on screen before any arrow is tapped.
        showLanguage();
    }

    private void step(int delta) {
        int n = languages.size();
        // Java's % keeps the sign of the dividend, so n is added before the second modulo. Example
        // with n = 5: index 0 and delta -1 gives ((-1 % 5) + 5) % 5 = 4, and index 4 and delta +1
        // gives 0.
        index = ((index + delta) % n + n) % n;
        showLanguage();
    }

    private void showLanguage() {
        QkLanguage language = languages.get(index);
        Locale locale = new Locale(language.getLangCode(), language.getCountryCode());
        // Asking the locale for its own display language gives the native name, such as "svenska"
        // for Swedish.
        String name = locale.getDisplayLanguage(locale);
        if (!name.isEmpty()) {
            // The first letter is upper-cased with that language's own rules, so "svenska" becomes
            // "Svenska". The isEmpty guard keeps substring from failing on an empty name.
            name = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        // The country is also given in its own language, for example "Svenska (Sverige)".
        languageText.setText(name + " (" + locale.getDisplayCountry(locale) + ")");
    }
}
