/*
 * Hosts a two-page tabbed pager: page 0 lists rule templates and page 1 is the new-rule form. When
 * a template is picked, onTemplateSelected switches to the form tab and hands the template to the
 * form fragment through ruleFragment. The adapter sets that reference whenever it builds or
 * restores page 1. A non-null "rule" extra in the launching intent opens the activity on the form
 * tab, and both Up and Back close it.
 */
package com.syterio.whatsappbot.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syterio.whatsappbot.R;
import com.syterio.whatsappbot.model.SearchFilter;

public class AddRuleActivity extends androidx.appcompat.app.AppCompatActivity {
    private static final String TAG = AddRuleActivity.class.getName();
    /**
     * Form fragment reference shared between the adapter and onTemplateSelected; it is replaced
     * each time the pager builds or restores page 1.
     */
    private AddRuleFragment ruleFragment;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Holds the template last passed to fillForm; it is only written when ruleFragment was
     * available.
     */
    private SearchFilter selectedTemplate;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_rule);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Rules");
        this.tabLayout = (TabLayout) findViewById(R.id.tabsections);
        this.viewPager = (ViewPager) findViewById(R.id.pagersections);
        // The adapter must be in place before setupWithViewPager, which creates one tab per
        // adapter page; otherwise getTabAt(0) and getTabAt(1) below would return null.
        setupViewPager();
        this.tabLayout.setupWithViewPager(this.viewPager);
        // Tab texts are set by hand because the adapter does not override getPageTitle, so the
        // generated tabs start without text.
        this.tabLayout.getTabAt(0).setText("TEMPLATES");
        this.tabLayout.getTabAt(1).setText("NEW RULE");
        // Only the presence of a serializable "rule" extra is checked here; its value is not read
        // by this activity.
        if (getIntent() != null && getIntent().getSerializableExtra("rule") != null) {
            this.tabLayout.getTabAt(1).select();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The Up arrow enabled in onCreate closes this screen instead of navigating to a declared
        // parent.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Always switches to the form tab. If the form fragment has not been created or restored yet,
     * the template is neither stored nor applied.
     */
    public final void onTemplateSelected(SearchFilter template) {
        Log.d(TAG, "onTemplateSelected");
        this.tabLayout.getTabAt(1).select();
        if (this.ruleFragment != null) {
            this.selectedTemplate = template;
            this.ruleFragment.fillForm(this.selectedTemplate);
        }
    }

    public void screenBackClick(View view) {
        Log.d(TAG, "screenBackClick");
        finish();
    }

    /**
     * ruleFragment is set when the pager builds or restores page 1, so it stays null until then.
     * Any position other than 0 or 1 yields a null fragment.
     */
    private void setupViewPager() {
        // page 0: templates, page 1: new rule form
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public final Fragment getItem(int position) {
                if (position == 0) {
                    TemplatesFragment templatesFragment = new TemplatesFragment();
                    // The fragment gets this activity and starts loading templates as soon as it
                    // is built, before the pager attaches it.
                    templatesFragment.setActivity(AddRuleActivity.this);
                    templatesFragment.loadTemplates();
                    return templatesFragment;
                }
                if (position == 1) {
                    AddRuleFragment addRuleFragment = new AddRuleFragment();
                    AddRuleActivity.this.ruleFragment = addRuleFragment;
                    return addRuleFragment;
                }
                return null;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation the pager hands back its restored fragments without getItem.
                Object fragment = super.instantiateItem(container, position);
                if (fragment instanceof AddRuleFragment) {
                    AddRuleActivity.this.ruleFragment = (AddRuleFragment) fragment;
                }
                return fragment;
            }
        };
        this.viewPager.setAdapter(adapter);
    }

    /**
     * Opens the simulator with no extras; this activity stays on the back stack beneath it.
     */
    public void trySimulatorClick(View view) {
        Log.d(TAG, "trySimulatorClick");
        startActivity(new Intent(this, SimulatorActivity.class));
    }
}
