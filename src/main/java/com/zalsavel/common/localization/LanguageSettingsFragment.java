/*
 * Lists the language codes from the available_languages string array in a ListView and puts a
 * check mark on the one LanguageUtils currently stores. A tap moves the check mark by changing the
 * adapter's selectedPosition. Done and back both compare the adapter's selection with the stored
 * language, and only when they differ do they save the new code and call BaseNABApp's
 * onLanguageChanged. onActivityCreated must run after onCreateView because it fills the listView
 * found there.
 */
package com.zalsavel.common.localization;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.common.base.BaseBackHandledFragment;

import java.util.Locale;

import unnamed.LanguageUtils;
import com.zalsavel.fuzel.app.R;

public class LanguageSettingsFragment extends BaseBackHandledFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Found in onCreateView and given its adapter and click listener in onActivityCreated.
     */
    ListView listView;
    LanguageAdapter languageAdapter;
    /**
     * Tracks the last tapped code for logging; Done and back read the adapter's selection instead.
     */
    String selectedLanguage;

    public static LanguageSettingsFragment newInstance() {
        return new LanguageSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_language_settings, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] languages = getResources().getStringArray(R.array.available_languages);

        // Stays -1 when the stored language is not in the array, so no row is checked and
        // getSelectedLanguage falls back to the stored value.
        int selectedPosition = -1;
        // load selected language
        selectedLanguage = LanguageUtils.getLanguage();
        // Exact string match, so the stored code must have the same form as the array entries,
        // such as "pt-rBR"; the first match wins.
        for (int i = 0; i < languages.length; i++) {
            if (languages[i].equals(selectedLanguage)) {
                selectedPosition = i;
                break;
            }
        }

        languageAdapter = new LanguageAdapter(getActivity(), languages);
        listView.setAdapter(languageAdapter);
        listView.setOnItemClickListener(this);
        // getView reads this field, so the check mark appears when the rows are drawn.
        languageAdapter.selectedPosition = selectedPosition;
    }

    @Override
    public final void onDoneClicked() {
        String currentLanguage = LanguageUtils.getLanguage();
        if (languageAdapter.getSelectedLanguage().equals(currentLanguage)) {
            // language not changed. just back
            super.onDoneClicked();
        } else {
            LanguageUtils.setLanguage(languageAdapter.getSelectedLanguage());
            BaseNABApp.getInstance().onLanguageChanged();
        }
    }

    /**
     * Returns true only when a different language was saved, so a back press is consumed only in
     * that case and otherwise passes to the caller.
     */
    public final boolean applyLanguageChange() {
        boolean changed = false;
        String currentLanguage = LanguageUtils.getLanguage();
        if (!languageAdapter.getSelectedLanguage().equals(currentLanguage)) {
            // notify change
            LanguageUtils.setLanguage(languageAdapter.getSelectedLanguage());
            BaseNABApp.getInstance().onLanguageChanged();
            changed = true;
        }
        return changed;
    }

    @Override
    public final boolean onBackPressed() {
        return applyLanguageChange();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The list has no headers, so the click position indexes the adapter's array directly.
        selectedLanguage = languageAdapter.languages[i];
        Crashlytics.log(
                Log.DEBUG,
                "LanguageSettingsFragment",
                "checked " + selectedLanguage);
        languageAdapter.selectedPosition = i;
        // Redraws every row so the old row hides its check mark and the new one shows it.
        languageAdapter.notifyDataSetChanged();
    }

    /**
     * Cached in each row's tag so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView titleText;
        ImageView checkMark;
    }

    static final class LanguageAdapter extends BaseAdapter {
        String[] languages;
        /**
         * Index of the checked row, or -1 for none.
         */
        int selectedPosition = -1;
        private LayoutInflater inflater;
        private Context context;

        LanguageAdapter(Context context, String[] languages) {
            this.context = context;
            this.languages = languages;
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return languages.length;
        }

        @Override
        public final Object getItem(int i) {
            return languages[i];
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A null view means there is no recycled row to reuse, so a new one is inflated and
            // its holder stored as the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.language_item, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.titleText = (TextView) view.findViewById(R.id.text);
                viewHolder.checkMark = (ImageView) view.findViewById(R.id.check);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            String language = languages[i];
            if (i == selectedPosition) {
                viewHolder.checkMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkMark.setVisibility(View.GONE);
            }


            // set language name
            Locale locale = language.equals("pt-rBR") ? new Locale("pt") : new Locale(language);
            // The name is shown in its own language, for example "fr" gives "français"; "pt-rBR"
            // is mapped to plain "pt" above, because a Locale built from the resource-qualifier
            // form would not be recognised as Portuguese.
            String displayName = locale.getDisplayLanguage(locale);

            // Capitalises only the first character using the language's own casing rules, for
            // example "français" becomes "Français"; an empty display name would make substring
            // throw.
            String s = displayName.substring(0, 1).toUpperCase(locale) + displayName.substring(1);

            // The two Chinese codes get fixed labels that replace the computed name.
            if (language.equals("zh")) {
                s = "中文 (Traditional)";
            } else if (language.equals("zh-rCN")) {
                s = "中文 (Simplified)";
            } else if (language.equals("pt-rBR")) {
            }


            viewHolder.titleText.setText(s);

            return view;
        }


        /**
         * While selectedPosition is still -1 (the current language was not in the array and no
         * row has been tapped), the stored language is returned, so nothing counts as changed.
         */
        public final String getSelectedLanguage() {
            if (selectedPosition < 0) {
                return LanguageUtils.getLanguage();
            }
            return languages[selectedPosition];
        }
    }
}
