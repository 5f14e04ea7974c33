/*
 * Builds the contact-form question-type spinner from the question_types string-array resource.
 * loadDefaultTypes splits each entry on commas into a code and a display name. onCreate shows the
 * names through an ArrayAdapter and keeps the parsed objects in spinnerData, in the same order, so
 * a spinner position can be mapped back to its type.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.ActionBarHelper;
import com.milador.musicplayalong.user.api.entity.ContactUsQuestType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactUsActivity extends Activity {

    /**
     * Holds the parsed types in the same order as the names in the adapter, so spinner position i
     * matches spinnerData.get(i).
     */
    private CopyOnWriteArrayList<ContactUsQuestType> spinnerData = new CopyOnWriteArrayList<ContactUsQuestType>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.setupHomeUpTitleBar(this, getString(R.string.global_send_email));

        setContentView(R.layout.contact_us_layout);

        final Spinner questionSpinner = (Spinner)findViewById(R.id.ctcus_type);

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Automatic notification is off, so addAll below does not refresh the spinner by itself;
        // the explicit notify calls after it are what make the names appear.
        adapter.setNotifyOnChange(false);

        questionSpinner.setAdapter(adapter);

        List<ContactUsQuestType> data = loadDefaultTypes();

        // loadDefaultTypes returns an empty list rather than null when nothing parses, so this
        // block runs with zero names in that case.
        if(data != null) {
            spinnerData.addAll(data);

            List<String> names = new ArrayList<String>();

            for(ContactUsQuestType type : spinnerData) {
                names.add(type.getName());
            }

            adapter.addAll(names);
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Each entry is split on commas: for "a,b,c", code is "a", name is "b" and "c" is ignored.
     * Entries with fewer than two parts are dropped.
     */
    private List<ContactUsQuestType> loadDefaultTypes() {
        String[] array = getResources().getStringArray(R.array.question_types);

        List<ContactUsQuestType> rs = new ArrayList<ContactUsQuestType>();

        for(String type : array) {
            if(type != null) {
                String[] sarray = type.split(",");
                if(sarray != null && sarray.length >= 2) {
                    ContactUsQuestType qt = new ContactUsQuestType();
                    qt.setCode(sarray[0]);
                    qt.setName(sarray[1]);

                    rs.add(qt);
                }
            }
        }

        return rs;
    }

}
