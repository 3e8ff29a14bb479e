/*
 * Lets the user edit the subliminal settings and saves them. onCreate first restores a
 * SettingsSubliminal from JSON in SharedPreferences and fills the fields from it. It then starts a
 * TextToSpeech engine, and the engine's asynchronous init callback lists the engine's languages in
 * the spinner. Saving checks the inputs, copies them and the chosen locale into the same object,
 * and writes it back as JSON under the key loadSettings reads, then returns RESULT_OK. The engine
 * is shut down in onDestroy.
 */
package com.daldenor.daldenor;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

    private EditText editTextDuration;
    private EditText editTextFrequency;
    private SwitchMaterial switchEnableAudioSubliminals;
    private Button buttonSave;
    /**
     * Created in addLanguagesToSpinner and queried by both language-listing methods; onDestroy
     * calls shutdown on it, so it must have been created by then.
     */
    TextToSpeech initTTS;
    private Spinner spinnerLanguages;
    /**
     * Engine-supported locales in the same order as languageArrayList, so a locale's index here is
     * its position in the spinner.
     */
    ArrayList<Locale> localeArrayList = new ArrayList<>();
    ArrayList<String> languageArrayList = new ArrayList<>();
    /**
     * Maps each capitalized display name back to its Locale, because the spinner holds only the
     * strings.
     */
    Map<String , Locale> hashMapLanguageLocale = new HashMap<>();
    /**
     * Starts with the class defaults and is replaced by loadSettings when stored JSON exists.
     */
    private SettingsSubliminal settingsSubliminal = new SettingsSubliminal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must run before the views are filled, or they would show the defaults instead of the
        // stored values.
        loadSettings();

        editTextDuration = findViewById(R.id.edit_text_duration);
        editTextFrequency = findViewById(R.id.edit_text_frequency);
        switchEnableAudioSubliminals = findViewById(R.id.switch_enable_audio_subliminals);
        editTextDuration.setText(String.valueOf(settingsSubliminal.getDuration()));
        // Frequency is stored multiplied by 1000 and shown divided, so a stored 1000 appears as 1;
        // saveSettings multiplies again.
        editTextFrequency.setText(String.valueOf(settingsSubliminal.getFrequency() / 1000));
        switchEnableAudioSubliminals.setChecked(settingsSubliminal.isAudioEnabled());
        buttonSave = findViewById(R.id.button_save);

        addLanguagesToSpinner();
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    /**
     * The spinner is filled only inside onInit, after the engine reports ready; until then it has
     * no adapter, and getSelectedItem returns null.
     */
    private void addLanguagesToSpinner() {
        spinnerLanguages = findViewById(R.id.spinner_settings_languages);
        this.initTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {
            @Override
            public void onInit(int status)
            {
                if (status == TextToSpeech.SUCCESS)
                {
                    // API 21 and newer can ask the engine for its language set; older versions
                    // test each JVM locale one by one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        initSupportedLanguagesLollipop();
                    }
                    else
                    {
                        initSupportedLanguagesLegacy();
                    }
                    //Fill spinner with available languages
                    for (Locale l : localeArrayList) {
                        String lang = l.getDisplayName();
                        // Upper-cases only the first character of the localized name, so "français
                        // (France)" becomes "Français (France)".
                        lang = lang.substring(0,1).toUpperCase() + lang.substring(1);
                        languageArrayList.add(lang);
                        hashMapLanguageLocale.put(lang, l);
                    }
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                            SettingsActivity.this, android.R.layout.simple_spinner_item, languageArrayList);
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerLanguages.setAdapter(arrayAdapter);
                    //Select current Audio Locale if available
                    int index = localeArrayList.indexOf(settingsSubliminal.getAudioLocale());
                    // indexOf gives -1 when the stored locale is not among the engine's languages.
                    spinnerLanguages.setSelection(index);
                    //Set Listener to spinner
                    spinnerLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                else
                {
                    Log.e("TTS", "Initialization failed");
                }
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initSupportedLanguagesLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The set's iteration order decides the order shown in the spinner.
            Set<Locale> locales = initTTS.getAvailableLanguages();
            for (Locale l : locales) {
                localeArrayList.add(l);
            }
        }
    }

    /**
     * Keeps a JVM locale only when the engine's answer matches how specific the locale is: a bare
     * language needs LANG_AVAILABLE, a language with a country needs LANG_COUNTRY_AVAILABLE, and
     * any locale is kept on LANG_COUNTRY_VAR_AVAILABLE. For example, fr_FR answered with
     * LANG_AVAILABLE is dropped, because the engine knows French but not that country.
     */
    private void initSupportedLanguagesLegacy() {
        Locale[] locales = Locale.getAvailableLocales();

        List<Locale> supportedLocalesList = new ArrayList<Locale>();
        for(Locale locale: locales){
            int availability = TextToSpeech.LANG_NOT_SUPPORTED;
            // An exception from the engine leaves the locale marked unsupported, so the scan goes
            // on with the next locale.
            try {
                availability = initTTS.isLanguageAvailable(locale);
            } catch (Exception e) {
            }

            if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                supportedLocalesList.add(locale);
            }
            else {
                boolean hasVariant = locale.getVariant() != null && locale.getVariant().length() > 0;
                boolean hasCountry = locale.getCountry() != null && locale.getCountry().length() > 0;
                if(
                        (!hasVariant && !hasCountry && (availability == TextToSpeech.LANG_AVAILABLE)) ||
                                (!hasVariant && hasCountry && (availability == TextToSpeech.LANG_COUNTRY_AVAILABLE)) ||
                                (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                )
                {
                    supportedLocalesList.add(locale);
                }
            }
        }
        //Add the supported locales to the activity's list
        localeArrayList.addAll(supportedLocalesList);
    }

    /**
     * Blank fields or zero values show a toast and keep the screen open; otherwise a frequency
     * entry of 5 is stored as 5000.
     */
    private void saveSettings() {
        String durationText = editTextDuration.getText().toString();
        String frequencyText = editTextFrequency.getText().toString();
        boolean switchChecked = switchEnableAudioSubliminals.isChecked();

        if (durationText.trim().isEmpty() || frequencyText.trim().isEmpty()) {
            Toast.makeText(this, R.string.please_enter_all_values, Toast.LENGTH_SHORT).show();
            return;
        }
        int duration = Integer.parseInt(durationText);
        int frequency = Integer.parseInt(frequencyText) * 1000;
        if (duration == 0 || frequency == 0) {
            Toast.makeText(this, R.string.please_enter_all_values_not_null, Toast.LENGTH_SHORT).show();
            return;
        }
        settingsSubliminal.setDuration(duration);
        settingsSubliminal.setFrequency(frequency);
        settingsSubliminal.setAudioEnabled(switchChecked);
        // The spinner holds display strings, so the Locale is looked up by that string. An
        // unmatched or null selection (the engine has listed no languages) keeps the stored locale.
        Locale selectedLanguageLocale = hashMapLanguageLocale.get(spinnerLanguages.getSelectedItem());
        if (selectedLanguageLocale != null) {
            settingsSubliminal.setAudioLocale(selectedLanguageLocale);
        }
        // Uses the same file and key that loadSettings reads, so the next time this screen opens
        // it shows what was saved.
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String json = new Gson().toJson(settingsSubliminal);
        editor.putString("settingsSharedPrefObject",json);
        editor.apply();
        // Tells the starting activity that the settings changed, before closing.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine started in addLanguagesToSpinner.
        initTTS.shutdown();
        super.onDestroy();
    }

    public void loadSettings() {
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        String json = sharedPreferences.getString("settingsSharedPrefObject", "");
        // An empty string means nothing has been saved yet, so the defaults stay.
        if (json.isEmpty()) {
            return;
        }
        settingsSubliminal = new Gson().fromJson(json, SettingsSubliminal.class);
    }
}
