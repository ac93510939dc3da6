/*
 * Robolectric tests of ContactInvite, opened from PreInvitePage. Before each test, ContactInvite's
 * static map of invited numbers is emptied by reflection, and four contacts are registered, one of
 * them without a phone. The tests cover: selecting contacts and sending invites unlocks the score;
 * too few asks for more; a letter in the index scrolls the list; a denied contacts permission
 * unlocks nothing. ContactInvite's result goes back to PreInvitePage by hand through
 * receiveResult, with the request intent that openFrom saved.
 */
package me.ixdavio.iqtest;

import static me.ixdavio.iqtest.AppTestSupport.launch;
import static me.ixdavio.iqtest.AppTestSupport.waitFor;
import static me.ixdavio.iqtest.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProviderStandIn;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private ContactsProviderStandIn _contacts;
    private Intent _inviteRequest;

    @Before
    public void putContactsOnThePhone() throws Exception {
        // the invited numbers outlive the screen; each test starts from a phone that invited nobody
        Field invited = ContactInvite.class.getDeclaredField("_contactsInvited");
        // The field is private and static, so setAccessible is needed and get(null) reads it;
        // renaming it makes getDeclaredField throw NoSuchFieldException.
        invited.setAccessible(true);
        ((Map<?, ?>) invited.get(null)).clear();

        _contacts = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        _contacts.addContact("Cy Carter", "Carter, Cy", "555-0103", null);
        _contacts.addContact("Amy Adams", "Adams, Amy", "555-0101", "amy@example.com");
        // The only contact with no phone; it gets no row, so five contacts added in the first test
        // give four rows.
        _contacts.addContact("Bob Baker", "Baker, Bob", null, "bob@example.com");
        _contacts.addContact("Dee Dunn", "Dunn, Dee", "555-0104", null);
    }

    /** Opens the contacts screen from PreInvitePage's invite button. */
    private ContactInvite openFrom(PreInvitePage preInvite) throws Exception {
        preInvite.findViewById(R.id.invite_button).performClick();
        // Kept so receiveResult can answer this same request later.
        _inviteRequest = waitForStarted(ContactInvite.class);
        return launch(ContactInvite.class, _inviteRequest);
    }

    private static String count(Activity invite) {
        return ((TextView) invite.findViewById(R.id.invite_page_friends_num_invited_text)).getText().toString();
    }

    @Test
    public void invitingEnoughFriendsUnlocksTheScore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        _contacts.addContact("Eve Evans", "Evans, Eve", "555-0105", null);
        PreInvitePage preInvite = launch(PreInvitePage.class, null);
        ContactInvite invite = openFrom(preInvite);

        RecyclerView list = invite.findViewById(R.id.contacts_scroller);
        // Five contacts minus the one without a phone give 4 rows, all selected at the start.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("4 selected", count(invite));

        TextView selectAll = invite.findViewById(R.id.deselect_all_button);
        // The button toggles: after deselecting all, its label reads "Select All" and the count is
        // 0; a second click selects all 4 again.
        selectAll.performClick();
        assertEquals("Select All", selectAll.getText().toString());
        assertEquals("0 selected", count(invite));
        selectAll.performClick();
        assertEquals("4 selected", count(invite));
        // Lets the RecyclerView lay out its rows, so findViewHolderForAdapterPosition returns a
        // holder to click.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("3 selected", count(invite));

        invite.findViewById(R.id.get_your_iq_button).performClick();
        // Only the contacts permission was granted, so tapping asks for SEND_SMS first.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(invite).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Answers the SMS request with code 1; the denied contacts request later uses code 0.
        invite.onRequestPermissionsResult(1, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(invite.isFinishing());
        // Hands ContactInvite's result code to PreInvitePage, which then opens ScoreActivity and
        // stores the method "invited".
        shadowOf(preInvite).receiveResult(_inviteRequest, shadowOf(invite).getResultCode(), null);
        waitForStarted(ScoreActivity.class);
        assertEquals("invited", AppController.getSessionManager().getIqScoreMethod());

        // Amy, the first row, was unselected; Carter, Dunn and Evans were invited
        final String installId = String.valueOf(AppController.getSessionManager().getInstallId());
        // Invites reach the backend asynchronously; polls until it holds at least one for this
        // install id, returning null until then so waitFor keeps waiting.
        String invited = waitFor(new Callable<String>() {
            @Override
            public String call() {
                StringBuilder names = new StringBuilder();
                for (Map<String, String> sent : BackendServer.get().getInvites()) {
                    if (sent.get("install_id").equals(installId)) {
                        names.append(sent.get("name")).append(' ').append(sent.get("phone")).append(';');
                    }
                }
                return names.length() > 0 ? names.toString() : null;
            }
        });
        // Three entries: the 4 rows minus the deselected first one.
        assertEquals(3, invited.split(";").length);
        assertTrue(invited, invited.contains("Cy Carter 555-0103") && invited.contains("Dee Dunn 555-0104") && invited.contains("Eve Evans 555-0105"));
    }

    @Test
    public void tooFewInvitesAskForMore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        ContactInvite invite = openFrom(launch(PreInvitePage.class, null));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = invite.findViewById(R.id.contacts_scroller);
        // 3 rows minus the deselected one leaves 2 selected, one short of the three the previous
        // test needed to succeed.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        invite.findViewById(R.id.get_your_iq_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You must invite 1 more friends for your IQ Score",
                ((TextView) dialog.findViewById(R.id.invite_more_header)).getText().toString());
        // The dialog keeps the screen open, so the user can select more.
        assertTrue(!invite.isFinishing());
    }

    @Test
    public void letterScrollsToItsFirstContactPastOneWithoutNumber() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactInvite invite = openFrom(launch(PreInvitePage.class, null));
        RecyclerView list = invite.findViewById(R.id.contacts_scroller);

        // Taps the index entry tagged "C".
        invite.findViewById(R.id.alphabet_index).findViewWithTag("C").performClick();
        list.measure(0, 0);
        // A height of 10 pixels leaves room for just the top row, so the first visible position is
        // where the scroll landed: row 0 is the A contact and the B contact has no row, so C is
        // position 1.
        list.layout(0, 0, 480, 10);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals(1, first);
        assertEquals("Cy Carter", ((TextView) list.findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.tvContactName)).getText().toString());
    }

    @Test
    public void deniedContactsPermissionReturnsWithNoUnlock() throws Exception {
        PreInvitePage preInvite = launch(PreInvitePage.class, null);
        ContactInvite invite = openFrom(preInvite);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(invite).getLastRequestedPermission().requestedPermissions[0]);
        // Discards any pending start intent so the null check after the denial sees only what
        // follows it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // no list while the permission is pending: its buttons do nothing
        invite.findViewById(R.id.get_your_iq_button).performClick();
        invite.findViewById(R.id.deselect_all_button).performClick();

        // Denial under code 0 finishes ContactInvite; PreInvitePage receives its result and opens
        // nothing and stores no score method.
        invite.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(invite.isFinishing());
        shadowOf(preInvite).receiveResult(_inviteRequest, shadowOf(invite).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(AppController.getSessionManager().getIqScoreMethod());
    }
}
