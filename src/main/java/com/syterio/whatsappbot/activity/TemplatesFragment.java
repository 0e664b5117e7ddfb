package com.syterio.whatsappbot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.syterio.whatsappbot.ApiClient;
import com.syterio.whatsappbot.AppConfig;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.TemplateRuleAdapter;
import com.syterio.whatsappbot.model.SearchFilter;
import com.syterio.whatsappbot.util.UiHelper;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists rule templates fetched from the server; tapping one passes it to the hosting
 * AddRuleActivity.
 */
public class TemplatesFragment extends Fragment {
    private static final String TAG = TemplatesFragment.class.getName();

    private View rootView;

    private ListView rulesList;
    private TemplateRuleAdapter ruleAdapter;
    /**
     * The list the adapter shows; it is only changed on the UI thread, followed by a notification.
     */
    private List<SearchFilter> rules = new Vector<>();

    private AddRuleActivity addRuleActivity;

    public final void setActivity(AddRuleActivity a) {
        addRuleActivity = a;
    }

    /**
     * Selections are dropped until setActivity has been called.
     */
    protected final void pickRule(SearchFilter r) {
        if (addRuleActivity != null) {
            addRuleActivity.onTemplateSelected(r);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        this.rootView = inflater.inflate(R.layout.activity_templates, container, false);

        rulesList = rootView.findViewById(R.id.listrules);
        ruleAdapter = new TemplateRuleAdapter(getActivity(), rules);
        rulesList.setAdapter(ruleAdapter);

        // setup listeners
        rulesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes straight into the list the adapter shows, so rules and the
                // adapter must stay in step.
                SearchFilter r = rules.get(i);
                pickRule(r);
            }
        });

        Button simulatorButton = rootView.findViewById(R.id.btntrysimulator);
        simulatorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SimulatorActivity.class);
                startActivity(intent);

            }
        });
        // A fragment restored after recreation is not built by the host's pager, so it links
        // back to the host and loads its templates here.
        if (savedInstanceState != null) {
            setActivity((AddRuleActivity) getActivity());
            loadTemplates();
        }
        return this.rootView;
    }

    /**
     * The host triggers the first load; this fragment loads again only after it is restored.
     * The answer reaches the UI thread through the host given to setActivity, since the pager
     * may not have attached this page yet.
     */
    public final void loadTemplates() {

        new Thread() {
            public void run() {
                try {
                    JSONObject response = ApiClient.getTemplates(AppConfig.profile.index);

                    if (response.getInt("status") == 200) {
                        // The templates are read into a list of their own here and replace the
                        // shown ones on the UI thread, together with the adapter's notification.
                        final List<SearchFilter> loaded = new Vector<>();

                        JSONArray arr = response.getJSONArray("templates");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.getJSONObject(i);
                            SearchFilter r = new SearchFilter();
                            r.rowId = row.getLong("id");
                            r.keyword = row.getString("incoming");
                            r.label = row.getString("reply");
                            r.matchMode = row.getString("message_match");
                            r.scope = row.getString("sender");
                            loaded.add(r);
                        }

                        addRuleActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                rules.clear();
                                rules.addAll(loaded);
                                ruleAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // A non-200 status shows the server's "msg" and leaves the previous
                        // templates in place.
                        UiHelper.showMessageDialog(response.getString("msg"), addRuleActivity);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage());

                }
            }
        }.start();
    }

}
