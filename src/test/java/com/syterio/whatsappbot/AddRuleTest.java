/*
 * Robolectric tests for the add-rule screen: the templates tab listing and filling the form, the
 * form's required-field checks and info dialogs, duplicate detection against stored rules, and
 * saving new or edited rules to both the backend and the local PreferencesStore. Each test signs a
 * user in, opens AddRuleActivity through an ActivityController, and after each click waits with
 * drain so replies from worker threads have reached the UI. The form view is looked up again after
 * each wait because recreating the activity replaces its fragments.
 */
package com.syterio.whatsappbot;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.syterio.whatsappbot.activity.AddRuleActivity;
import com.syterio.whatsappbot.activity.AddRuleFragment;
import com.syterio.whatsappbot.activity.TemplatesFragment;
import com.syterio.whatsappbot.model.SearchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import chatbackend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddRuleTest extends AppTestBase {
    /**
     * Server id of the signed-in user, used to read that user's rules back from the backend.
     */
    private int userId;
    /**
     * Root view of the AddRuleFragment found by shown(); the field helpers below read and write
     * through it.
     */
    private View form;

    private ActivityController<AddRuleActivity> controller;

    /**
     * The user is stored and copied into AppConfig.profile before the activity is set up; a null
     * intent opens an empty form for a new rule.
     */
    private AddRuleActivity open(Intent intent) throws Exception {
        userId = storeSignedInUser("ann@example.com");
        AppConfig.profile = store.getCurrentUser();
        controller = Robolectric.buildActivity(AddRuleActivity.class, intent).setup();
        return shown();
    }

    /** Waits for the app's threads, then finds the form on the activity now showing. */
    private AddRuleActivity shown() throws Exception {
        drain();
        AddRuleActivity a = controller.get();
        // If several AddRuleFragment instances are attached, the last one listed wins; if none is,
        // form keeps its previous view.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddRuleFragment) {
                form = f.getView();
            }
        }
        return a;
    }

    private String text(int id) {
        return String.valueOf(((TextView) form.findViewById(id)).getText());
    }

    private boolean checked(int id) {
        return ((CompoundButton) form.findViewById(id)).isChecked();
    }

    private void set(int id, String value) {
        ((TextView) form.findViewById(id)).setText(value);
    }

    /**
     * Drains after the click so any work it started on worker threads, and what they post to the
     * main looper, is done before the assertions.
     */
    private void click(int id) throws Exception {
        form.findViewById(id).performClick();
        drain();
    }

    /**
     * Reads the title of the most recently shown AlertDialog, so each call checks the dialog
     * opened by the click just before it.
     */
    private static String alertTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void templatesFillFormAndFormChecksInput() throws Exception {
        AddRuleActivity a = open(null);
        ListView list = a.findViewById(R.id.listrules);
        // The template list is expected to hold four entries; row 1 serves as the sample template.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("price", ((TextView) row.findViewById(R.id.txtincoming)).getText().toString());
        assertEquals("Sender: Both", ((TextView) row.findViewById(R.id.txtsender)).getText().toString());

        // Picking template row 1 should switch the tabs to position 1 and copy the template's
        // keyword, reply, match mode and sender into the form.
        list.performItemClick(row, 1, 1);
        drain();
        assertEquals(1, ((TabLayout) a.findViewById(R.id.tabsections)).getSelectedTabPosition());
        assertEquals("price", text(R.id.txtincoming));
        assertEquals("Please find our price list at https://shop.example.com/prices", text(R.id.txtresponse));
        assertTrue(checked(R.id.radiocontains) && !checked(R.id.radioexact) && checked(R.id.radioboth));

        set(R.id.txtincoming, " ");
        click(R.id.btnaddrule);
        assertEquals("Field is required", String.valueOf(((TextView) form.findViewById(R.id.txtincoming)).getError()));
        set(R.id.txtincoming, "x");
        set(R.id.txtresponse, "");
        click(R.id.btnaddrule);
        assertEquals("Field is required", String.valueOf(((TextView) form.findViewById(R.id.txtresponse)).getError()));
        assertEquals(0, backend.callsTo("save_rule.php"));

        // The reply-to-all button sets the keyword to *, exact match and individual contacts, and
        // explains itself in an alert.
        click(R.id.btn_all);
        assertEquals("*", text(R.id.txtincoming));
        assertTrue(checked(R.id.radioexact) && !checked(R.id.radiocontains) && checked(R.id.radiocontact));
        assertEquals("Reply to all messages", alertTitle());
        click(R.id.img_exactinfo);
        assertEquals("Exact match", alertTitle());
        click(R.id.img_containsinfo);
        assertEquals("Similarity match", alertTitle());
    }

    @Test
    public void templatePickFillsFormAfterRecreate() throws Exception {
        open(null);
        // recreate destroys and rebuilds the activity and its fragments, so the list and form must
        // be found again through shown().
        controller.recreate();
        ListView list = shown().findViewById(R.id.listrules);
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Called again so form points at the recreated activity's form before it is read.
        shown();
        assertEquals("price", text(R.id.txtincoming));
    }

    /**
     * The templates reply arrives while the page has no view yet; once the page is attached, all
     * four templates must still be listed.
     */
    @Test
    public void templatesAnsweredBeforePageIsAttachedAreListed() throws Exception {
        AddRuleActivity a = open(null);
        TemplatesFragment page = new TemplatesFragment();
        page.setActivity(a);
        page.loadTemplates();
        // Joins worker threads without running the main looper, so results they post stay queued
        // until the drain after the commit.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
        a.getSupportFragmentManager().beginTransaction().add(page, "early").commitNow();
        drain();
        assertEquals(4, ((ListView) page.getView().findViewById(R.id.listrules)).getAdapter().getCount());
    }

    @Test
    public void saveRefusesDuplicateElseStoresServerList() throws Exception {
        AddRuleActivity a = open(null);
        // The stored rule differs from the input only in letter case, so the check must ignore
        // case: the refusal dialog shows, nothing is sent and the screen stays open.
        storeRules(rule(5, "Hi", "Hello", "exact", "contact", true));
        set(R.id.txtincoming, "HI");
        set(R.id.txtresponse, "hello");
        click(R.id.radiocontact);
        click(R.id.btnaddrule);
        assertEquals("Another rule with same configuration exists",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtmsg)).getText().toString());
        assertEquals(0, backend.callsTo("save_rule.php"));
        assertFalse(a.isFinishing());

        set(R.id.txtresponse, "Hello there");
        click(R.id.btnaddrule);
        List<BackendStandIn.Rule> server = backend.rulesOf(userId);
        List<SearchFilter> local = store.getRules();
        assertEquals(1, server.size());
        assertEquals(1, local.size());
        BackendStandIn.Rule s = server.get(0);
        SearchFilter l = local.get(0);
        assertEquals(s.id, l.rowId);
        assertEquals("HI|Hello there|exact|contact", s.incoming + "|" + s.reply + "|" + s.messageMatch + "|" + s.sender);
        // Local fields map to server fields: keyword to incoming, label to reply, matchMode to
        // messageMatch, scope to sender.
        assertEquals(s.incoming + s.reply + s.messageMatch + s.sender, l.keyword + l.label + l.matchMode + l.scope);
        assertEquals("Rule saved", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openedWithRuleUpdatesIt() throws Exception {
        // The rule exists on the server first, so saving is an update under its server id; the
        // local copy is stored after the screen opens and before saving.
        long id = backend.addRule("ann@example.com", "price", "See list", "contains", "group");
        SearchFilter r = rule(id, "price", "See list", "contains", "group", true);
        open(new Intent(RuntimeEnvironment.getApplication(), AddRuleActivity.class).putExtra("rule", r));
        storeRules(r);
        assertEquals("price", text(R.id.txtincoming));
        assertEquals("See list", text(R.id.txtresponse));
        assertTrue(checked(R.id.radiocontains) && checked(R.id.radiogroup));

        set(R.id.txtresponse, "New list");
        click(R.id.btnaddrule);
        List<BackendStandIn.Rule> server = backend.rulesOf(userId);
        assertEquals(1, server.size());
        // One server rule with the same id shows the edit replaced the rule in place instead of
        // adding a second one.
        assertEquals(id, server.get(0).id);
        assertEquals("New list", server.get(0).reply);
        assertEquals(1, store.getRules().size());
        assertEquals(id, store.getRules().get(0).rowId);
    }
}
