/*
 * Tests the drawer home's services list (menu type 3), products grid (type 4) and contact form
 * (type 8) against StubServer. openSection syncs data, builds a HomeDrawerActivity and selects the
 * drawer item of the asked type from the session's "en" items. openList then takes the list from
 * the shown fragment and waits for its first row. The tests tap rows and buttons found through
 * row(), read started intents through assertBrowsed and assertDetail, search through the toolbar
 * SearchView, and fill the contact AlertDialog while checking StubServer.contacts() and toasts.
 * openSection sets the activity field that search and the page-drop checks use, so it must run
 * before them.
 */
package com.calvoria;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.helpers.session.Session;
import com.calvoria.models.IntentData;
import com.calvoria.server.StubServer;
import com.piegypt.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: services, products and the contact form, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesProductsContactTest {
    /**
     * Used both to read strings and as the object whose shadow gives the intents that
     * assertBrowsed and assertDetail check.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every openSection call, so after a second openList it refers to the newly built
     * activity.
     */
    private HomeDrawerActivity activity;

    @Before
    public void setUp() throws Exception {
        // No syncData here, unlike SearchTest: openSection syncs on each call.
        AppDriver.ensureServer();
    }

    @Test
    public void servicesListPagesSearchesContactsAndOpensDetail() {
        RecyclerView list = openList(3, R.id.ServicesRecyclerView);
        // A full first page of 10; page 2 adds a single service, which gives the 11 expected
        // below.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        assertTrue("page 2 loads", AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 11, 10000));

        row(list, 0).findViewById(R.id.contactBTN).performClick();
        // The inquiry dialog title is the inquiry label followed by the service name in
        // parentheses, here the row-0 service "Web Design".
        assertEquals(app.getString(R.string.services_inquiry_label) + " (Web Design)", dialogTitle());
        // Dismissed so that dialogTitle and latestDialog later in the test cannot pick up this
        // dialog.
        latestDialog().dismiss();

        row(list, 0).performClick();
        assertDetail("services", 101);

        search("cloud");
        // The "cloud" search narrows the list to one row, the one titled "Cloud Hosting".
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 1, 10000));
        assertEquals("Cloud Hosting", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void productsGridContactsButtonsAndDetail() {
        RecyclerView list = openList(4, R.id.ProductsRecyclerView);
        // Products are laid out in a grid of two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // 201: two buttons in its row, each opening its url; a rebind does not add them twice.
        ViewGroup buttons = row(list, 0).findViewById(R.id.btnLayout);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Live demo", ((Button) buttons.getChildAt(1)).getText().toString());
        // notifyItemChanged with a payload rebinds the existing holder; the assertSame on the next
        // lines proves that the same row was reused, so a count of 2 means the bind clears the
        // buttons it added before.
        list.getAdapter().notifyItemChanged(0, "rebind");
        AppDriver.run(300);
        assertSame(buttons, row(list, 0).findViewById(R.id.btnLayout));
        assertEquals(2, buttons.getChildCount());
        buttons.getChildAt(1).performClick();
        assertBrowsed("https://demo.example.com");
        // 204: a url without scheme gets http://.
        ((ViewGroup) row(list, 3).findViewById(R.id.btnLayout)).getChildAt(0).performClick();
        assertBrowsed("http://www.example.com/pricing");
        // 202 has no button and no url: its contact button opens the form.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.btnLayout).getVisibility());
        row(list, 1).findViewById(R.id.contactBTN).performClick();
        assertEquals(app.getString(R.string.product_inquiry_label) + " (Business Website)", dialogTitle());
        latestDialog().dismiss();
        // 203 has a url: its contact button opens it.
        row(list, 2).findViewById(R.id.contactBTN).performClick();
        assertBrowsed("https://www.example.com/shop/203");

        row(list, 0).performClick();
        assertDetail("products", 201);

        search("hosting");
        // "hosting" matches two products.
        assertTrue(AppDriver.runUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
    }

    /** A row bound outside a layout pass shows the service at the position it is bound to. */
    @Test
    public void servicesRowShowsTheServiceItIsBoundTo() {
        RecyclerView list = openList(3, R.id.ServicesRecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A holder made by hand and bound directly, with no layout pass: the title must come from
        // the position given to bindViewHolder, here 1, "Mobile Apps".
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals("Mobile Apps", ((TextView) holder.itemView.findViewById(R.id.tv_title)).getText().toString());
    }

    /** A page asked for before a search answers after it and is dropped, in both lists. */
    @Test
    public void searchDropsTheReplyToAnEarlierPage() {
        RecyclerView services = openList(3, R.id.ServicesRecyclerView);
        // Passes the activity that openList has just built; the second openList builds a new one,
        // so the products check gets its own activity.
        AppDriver.assertRestartDropsPageTwo(activity, services, () -> search("ing"), 4);
        RecyclerView products = openList(4, R.id.ProductsRecyclerView);
        AppDriver.assertRestartDropsPageTwo(activity, products, () -> search("store"), 1);
    }

    @Test
    public void contactFormRefusesEmptyFields() {
        openContactMenu();
        // The server's contact count before sending; each refused try must leave it unchanged.
        int before = StubServer.contacts().size();
        fillAndSend("", "a@b.c", "Hello");
        assertRefused(before);
        // A single space and, below, a message of only spaces and a newline are refused as if
        // empty, so the form checks trimmed values.
        fillAndSend("Ann", " ", "Hello");
        assertRefused(before);
        fillAndSend("Ann", "a@b.c", "  \n ");
        assertRefused(before);
    }

    @Test
    public void contactFormReachesServerAndShowsItsAnswer() {
        openContactMenu();
        assertEquals("Contact us", dialogTitle());
        int before = StubServer.contacts().size();
        fillAndSend("Ann Lee", "ann@example.com", "Please call me");
        // A sent form closes its dialog; waiting on that makes sure the server has the contact
        // before it is read.
        assertTrue(AppDriver.runUntil(() -> !latestDialog().isShowing(), 10000));
        List<StubServer.Contact> contacts = StubServer.contacts();
        assertEquals(before + 1, contacts.size());
        StubServer.Contact sent = contacts.get(contacts.size() - 1);
        assertEquals("Ann Lee", sent.name);
        assertEquals("ann@example.com", sent.email);
        // fillAndSend always types this phone number.
        assertEquals("555 12", sent.phone);
        // The message sent is the dialog title, a blank line, and then the typed text.
        assertEquals("Contact us\n\nPlease call me", sent.message);
        // The toast shows "Message received", the text this test expects from the server's reply.
        assertEquals("Message received", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactFormShowsFailureWhenServerIsDown() throws Exception {
        openContactMenu();
        StubServer.stop();
        try {
            fillAndSend("Ann Lee", "ann@example.com", "Please call me");
            Button send = latestDialog().getButton(AlertDialog.BUTTON_POSITIVE);
            // The send button is disabled while the request runs and enabled again once it has
            // failed, which is what the wait below detects.
            assertFalse("sending", send.isEnabled());
            assertTrue(AppDriver.runUntil(send::isEnabled, 10000));
            assertEquals(app.getString(R.string.error_internet_check), ShadowToast.getTextOfLatestToast());
            assertTrue("the form stays open for another try", latestDialog().isShowing());
        } finally {
            // Restarts the server even when an assertion fails, so later tests find it up.
            AppDriver.ensureServer();
        }
    }

    /** The drawer home, then the drawer item of the given type, as a user opens it. */
    private void openSection(int type) {
        // The Session from syncData supplies the drawer items; those of language "en" are searched
        // with argument 1, and the first item of the wanted type is used.
        Session session = AppDriver.syncData();
        activity = Robolectric.buildActivity(HomeDrawerActivity.class).setup().get();
        AppDriver.run(300);
        for (IntentData item : session.q().getItems("en", 1)) {
            if (item.getType() == type) {
                // The drawer menu item's id is the IntentData id, so the item is found by that id
                // and selected as a tap would select it.
                MenuItem menuItem = activity.navigationView.getMenu().findItem(item.getId());
                activity.onNavigationItemSelected(menuItem);
                return;
            }
        }
        // Fails the test when the synced data has no drawer item of this type.
        throw new AssertionError("no menu item of type " + type);
    }

    private RecyclerView openList(int type, int listId) {
        openSection(type);
        AppDriver.run(300);
        RecyclerView list = AppDriver.shown(activity).getView().findViewById(listId);
        // Waits until the list has rows and row 0 has been laid out, so that callers can read it
        // at once.
        assertTrue("first page loads", AppDriver.runUntil(() -> list.getAdapter().getItemCount() > 0
                && list.findViewHolderForAdapterPosition(0) != null, 10000));
        return list;
    }

    private void openContactMenu() {
        // Type 8 is the contact entry; selecting it shows the contact dialog, which latestDialog
        // then returns.
        openSection(8);
        AppDriver.run(100);
    }

    private View row(RecyclerView list, int position) {
        // Scrolls first because off-screen rows have no holder; if the row never appears the next
        // lookup gives null and the test fails with an exception.
        list.scrollToPosition(position);
        AppDriver.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void search(String query) {
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.menu_search);
        // The SearchView exists only once the action view is expanded; setQuery with true also
        // submits the query, like pressing search.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogTitle() {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from appcompat's alertTitle view, the view the support AlertDialog
        // shows its title in.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void fillAndSend(String name, String email, String message) {
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.contactName)).setText(name);
        ((EditText) dialog.findViewById(R.id.contactEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.contactPhone)).setText("555 12");
        ((EditText) dialog.findViewById(R.id.contactMessage)).setText(message);
        // Clicking the positive button leaves the dialog open when the fields are refused, as
        // assertRefused checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertRefused(int contactsBefore) {
        assertEquals(app.getString(R.string.contact_fields_required), ShadowToast.getTextOfLatestToast());
        AppDriver.run(500);
        assertEquals(contactsBefore, StubServer.contacts().size());
        assertTrue(latestDialog().isShowing());
        // Clears the toast so that the next refusal must show its own toast rather than pass on
        // this one.
        ShadowToast.reset();
    }

    private void assertBrowsed(String url) {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // activity started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void assertDetail(String reqType, int id) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(reqType, intent.getStringExtra("req_type"));
        assertEquals(id, intent.getIntExtra("item_id", 0));
    }
}
