/*
 * Options screen with two spinners, one for the language and one for the reading mode, both stored
 * in SharedPreferences that MainActivity reads. init runs in both onCreate and onResume; it
 * rebuilds the adapters, selects the saved values and attaches the listeners. A language change
 * stores the new code, applies the locale, sets restart flags for MainActivity and
 * SearchFileActivity, and restarts this screen. The reading mode stores an id matched to the
 * chosen label by position.
 */
package comic.by.box;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Locale;

public class OptionActivity extends AppCompatActivity{

    /**
     * Preference handles assigned in init and used later by the spinner listeners.
     */
    public SharedPreferences sharedPrefModeLang;
    public SharedPreferences sharedPrefModeRead;
    Boolean spinnerSelectedEnable = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.options);
        setContentView(R.layout.activity_option);

        init();
    }

    @Override
    public void onResume(){
        super.onResume();

        init();
    }

    public void init(){

        final Spinner spinnerLang = (Spinner) findViewById(R.id.langSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.lang_array, R.layout.spinner);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerLang.setAdapter(adapter);

        sharedPrefModeLang = getSharedPreferences("LANGUE", Context.MODE_PRIVATE);
        String langue = Locale.getDefault().getLanguage();
        // Uses the same default as MainActivity: "fr" when the system language is French, "en" for
        // any other.
        langue = langue.equals("fr") ? langue : "en";

        langue = sharedPrefModeLang.getString("LANGUE", langue);

        // Stored codes are turned into the labels of lang_array, because the spinner items are
        // matched by their exact text.
        if(langue.equals("fr")) langue = "Français";
        if(langue.equals("en")) langue = "English";

        spinnerSelectedEnable = false;

        for(int i=0; i < spinnerLang.getCount(); ++i){
            if(spinnerLang.getItemAtPosition(i).toString().equals(langue)){
                spinnerLang.setSelection(i);
                // The tag records the index of the saved language, so the listener can tell the
                // initial selection apart from a real change.
                spinnerLang.setTag(i);
            }
        }

        spinnerSelectedEnable = true;

        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Picking the current language does nothing. This also stops the restarted screen
                // from changing the language and restarting again when its initial selection
                // fires.
                if(((Integer)spinnerLang.getTag()) == i) return;

                String langueSelected = adapterView.getItemAtPosition(i).toString();

                SharedPreferences.Editor editorShrPrMLang = sharedPrefModeLang.edit();

                String newLang;

                // Any label other than "Français" is stored as "en".
                if(langueSelected.equals("Français")){
                    newLang = "fr";

                    editorShrPrMLang.putString("LANGUE", "fr");

                }else{
                    newLang = "en";

                    editorShrPrMLang.putString("LANGUE", "en");
                }

                editorShrPrMLang.commit();

                Locale locale = new Locale(newLang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();

                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

                // MainActivity.onResume reads its flag, clears it and restarts so its strings
                // reload in the new language.
                editorShrPrMLang.putBoolean("MainActivityNeedRestart", true);
                editorShrPrMLang.putBoolean("SearchFileActivityNeedRestart", true);
                editorShrPrMLang.commit();

                // The screen restarts itself so its own labels reload in the new locale.
                Intent intent = new Intent(OptionActivity.this, OptionActivity.this.getClass());
                OptionActivity.this.finish();
                startActivity(intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final Spinner readModeSpinner = (Spinner) findViewById(R.id.readModeSpinner);

        final ArrayAdapter adapterModeReadLabel = ArrayAdapter.createFromResource(this, R.array.mode_read_array_label, R.layout.spinner);
        // Two parallel arrays: labels are shown, ids are stored. Entries at the same position
        // belong together, so a saved id at position 1 selects the label at position 1.
        final ArrayAdapter adapterModeReadId = ArrayAdapter.createFromResource(this, R.array.mode_read_array_id, R.layout.spinner);

        adapterModeReadLabel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        readModeSpinner.setAdapter(adapterModeReadLabel);

        sharedPrefModeRead = getSharedPreferences("MODE_READ", Context.MODE_PRIVATE);
        String currentModeRead = sharedPrefModeRead.getString("MODE_READ", "undefined");

        readModeSpinner.setSelection(adapterModeReadId.getPosition(currentModeRead));

        readModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String readMode = adapterView.getItemAtPosition(i).toString();

                SharedPreferences.Editor editorShrPrMMod = sharedPrefModeRead.edit();
                // Maps the chosen label to its position in the label array, then stores the id at
                // that position. There is no tag guard here, so every reported selection writes
                // the mode.
                editorShrPrMMod.putString("MODE_READ", (String) adapterModeReadId.getItem(adapterModeReadLabel.getPosition(readMode)));
                editorShrPrMMod.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
