/*
 * Lists the device's contacts that have a phone number as a selectable, alphabetically indexed
 * list and turns the selection into SMS invites. onCreate asks for READ_CONTACTS. getAllContacts
 * then runs either at once or from onRequestPermissionsResult once the permission is granted. Only
 * getAllContacts installs the adapter and the letter sidebar handlers. The submit button checks
 * SEND_SMS through canSendSMS and calls sendSMS, or leaves the permission callback to call it
 * later. sendSMS batches only numbers not already in the static invited map, then either shows a
 * dialog asking for more invites or finishes with a result code.
 */
package me.ixdavio.iqtest;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.ixdavio.iqtest.helper.ContactsAdapter;
import me.ixdavio.iqtest.helper.IQActivity;
import me.ixdavio.iqtest.helper.InviteManager;

public class ContactInvite extends IQActivity {

    /**
     * Result codes this activity hands back through setResult before it finishes.
     */
    public final static int CONTACTS_NOT_INVITED = 0;
    public final static int CONTACTS_ALL_INVITED = 1;
    public final static int CONTACTS_SOME_INVITED = 2;
    /**
     * Request codes that let onRequestPermissionsResult tell the contacts request apart from the
     * SMS request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    private static final int REQUEST_SEND_SMS = 1;
    private static final String LOGGING_TAG = ContactInvite.class.getSimpleName();
    /**
     * Maps phone number to name for every contact invited so far. Being static, it outlives one
     * activity instance and keeps counting across visits while the process lives, so within that
     * time a number is not invited twice. Its size feeds the required-invites check.
     */
    private static HashMap<String,String> _contactsInvited = new HashMap<String, String>();
    RecyclerView _contacts;
    /**
     * Maps a letter tag to the list position of the first contact under that letter. It is filled
     * in getAllContacts and read by the sidebar click handlers to scroll.
     */
    HashMap<String, Integer> _alphabetIndex = new HashMap<String, Integer>();
    LinearLayoutManager linearLayoutManagerVertical;

    /**
     * Returns true only when SMS may be sent right now. Below API 23 the permission is granted at
     * install, so the answer is true. Otherwise, without the permission it starts a request and
     * returns false, and the send happens later in onRequestPermissionsResult if the user grants
     * it.
     */
    private boolean canSendSMS() {

        boolean canSend = true;

        if (android.os.Build.VERSION.SDK_INT < 23) {
            // no need for permission on old versions
        } else {
            if (checkSelfPermission(android.Manifest.permission.SEND_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                canSend = false;

                // When the system says a rationale is due, the request waits behind an indefinite
                // snackbar and is made only once the user taps OK.
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.SEND_SMS)) {
                    Snackbar.make(findViewById(R.id.get_your_iq_button), R.string.permission_rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.M)
                        public void onClick(View v) {
                            requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
                        }
                    }).show();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS);
                }
            }
        }

        return canSend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _contacts = (RecyclerView) findViewById(R.id.contacts_scroller);

        if (mayRequestContacts()) {
            getAllContacts();
        }

        TextView inviteFriends = (TextView) findViewById(R.id.get_your_iq_button);
        inviteFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getAnalyticsManager().emitEventMessage("click", "Contact invite page get your iq button");

                ContactsAdapter adapter = (ContactsAdapter) _contacts.getAdapter();
                // no list: no contacts were found, or the permission is still pending
                if (adapter == null) {
                    return;
                }

                Log.d(LOGGING_TAG, "Selected [num=" + adapter.getSelectedItemCount() + "].");

                if (adapter.getSelectedItemCount() >= 1) {
                    Log.d(LOGGING_TAG, "Submit SMS requests [num=" + adapter.getSelectedItemCount() + "].");

                    if (canSendSMS()) {
                        sendSMS();
                    }
                }
            }
        });

        TextView notNowButton = (TextView) findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.getAnalyticsManager().emitEventMessage("click", "Contact invite page no thanks button");
                setResult(CONTACTS_NOT_INVITED);
                finish();
            }
        });

        TextView selectAllButton = (TextView) findViewById(R.id.deselect_all_button);
        selectAllButton.setPaintFlags(selectAllButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactsAdapter adapter = (ContactsAdapter) _contacts.getAdapter();
                if (adapter == null) {
                    return;
                }
                view.setEnabled(false);

                TextView messageView = (TextView) view;
                // The label doubles as the toggle state: it names the action the next tap
                // performs, and each tap flips both the label and every contact's selection.
                if (messageView.getText().equals("Deselect All")) {
                    messageView.setText("Select All");
                    adapter.selectAllContacts(false);
                } else {
                    messageView.setText("Deselect All");
                    adapter.selectAllContacts(true);
                }

                view.setEnabled(true);
            }
        });
    }

    /**
     * Callers reach this only after the submit handler's adapter check, so the adapter is set.
     * Example: 5 invites required and 2 sent on an earlier visit. The user selects 4 contacts, 1
     * of them among those 2. That sends 3 new invites, the total reaches 5, and the activity
     * finishes with CONTACTS_SOME_INVITED. Had the total been 4, the dialog would ask for 1 more.
     */
    private void sendSMS() {

        ContactsAdapter adapter = (ContactsAdapter) _contacts.getAdapter();
        List<ContactVO> selected = adapter.getSelected();

        AppController.getAnalyticsManager().emitEventMessage("invite", "Selected " + selected.size() + " friends for invites");

        ArrayList<InviteManager.PendingInvite> newInvites = new ArrayList<InviteManager.PendingInvite>();
        for (ContactVO contact : selected) {
            // Keyed on the phone number, so two contacts sharing a number produce one invite, and
            // numbers sent on an earlier visit are skipped.
            if(!_contactsInvited.containsKey(contact.getNumber())) {
                Log.d(LOGGING_TAG, "Creating invite [name=" + contact.getName() + ", sms=" + contact.getNumber() + "].");

                _contactsInvited.put(contact.getNumber(), contact.getName());
                newInvites.add(new InviteManager.PendingInvite(contact.getName(), contact.getNumber()));
            }
            else {
                Log.d(LOGGING_TAG, "Skipping already invited [name=" + contact.getName() + ", sms=" + contact.getNumber() + "].");
            }
        }

        // Only new numbers are passed on. A selection made entirely of earlier invites sends
        // nothing but still runs the threshold check below.
        if (!newInvites.isEmpty()) {
            AppController.getInviteManager().sendInvites(newInvites);
        }

        // Compares the selection with every row in the list, already-invited rows included.
        if(selected.size() == adapter.getItemCount()) {
            AppController.getAnalyticsManager().emitEventMessage("invited", "invited all friends");
        }

        // The threshold is compared with the running total in the static map, not with the size of
        // this selection.
        if(_contactsInvited.size() < AppController.getTaplyticsManager().getNumSmsInvitesRequired()) {
            int numContactsRequired = AppController.getTaplyticsManager().getNumSmsInvitesRequired() - _contactsInvited.size();

            // The dialog leaves the activity open so the user can select more; both of its buttons
            // only dismiss it.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.custom_dialog);

            TextView text = (TextView) dialog.findViewById(R.id.invite_more_header);
            text.setText("You must invite " + numContactsRequired + " more friends for your IQ Score");

            TextView goBackButton = (TextView) dialog.findViewById(R.id.go_back_button);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getAnalyticsManager().emitEventMessage("click", "Invite friends modal go back");
                    dialog.dismiss();
                }
            });

            TextView noThanksButton = (TextView) dialog.findViewById(R.id.no_thanks_button);
            noThanksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppController.getAnalyticsManager().emitEventMessage("click", "Invite friends modal no thanks");
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            setResult(CONTACTS_SOME_INVITED);
            finish();
        }
    }

    /**
     * Returns true when contacts can be read now. On API 23 and above without the permission, it
     * requests it and returns false, so onCreate skips loading and leaves it to
     * onRequestPermissionsResult.
     */
    private boolean mayRequestContacts() {

        boolean canRequest = true;

        if (android.os.Build.VERSION.SDK_INT < 23) {
            canRequest = true;
        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);

                canRequest = false;
            }
        }

        return canRequest;
    }

    /**
     * One permission is requested per call, so a grant is exactly one result equal to
     * PERMISSION_GRANTED. An empty result array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppController.getAnalyticsManager().emitEventMessage("contacts_permission_granted", "android permission dialog");
                getAllContacts();

            } else {
                // Without contacts the page has nothing to offer, so it closes with
                // CONTACTS_NOT_INVITED.
                Log.d(LOGGING_TAG, "Permission denied.");
                AppController.getAnalyticsManager().emitEventMessage("contacts_permission_denied", "android permission dialog");

                setResult(CONTACTS_NOT_INVITED);
                finish();
            }
        } else if (requestCode == REQUEST_SEND_SMS) {
            // A refused SMS permission leaves the user on the page; nothing else changes.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppController.getAnalyticsManager().emitEventMessage("sms_permission_granted", "android permission dialog");
                sendSMS();
            }
        }
    }

    /**
     * Runs on the calling thread and issues two extra queries for each contact that has a phone
     * number. Rows are sorted by the alternative display name, while each row shows DISPLAY_NAME.
     */
    private void getAllContacts() {

        List<ContactVO> contactVOList = new ArrayList<ContactVO>();
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE + " ASC");

        // The list, the sidebar handlers and the adapter are set up only when the query returned
        // rows.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // HAS_PHONE_NUMBER comes back as a string and is parsed. Contacts without a number
                // are left out, so they take no list position.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                if (hasPhoneNumber > 0) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));

                    if (lastName != null) {
                        // The position recorded is the list size before this contact is added,
                        // which is the index it is about to take. Example: Adams, Baker, Brown
                        // give A→0 and B→1, because B is already set when Brown arrives.
                        String letter = lastName.substring(0, 1);

                        // contacts starting with a digit share the "#" index entry
                        if (letter.charAt(0) >= '0' && letter.charAt(0) <= '9') {
                            letter = "#";
                        }

                        if (_alphabetIndex.get(letter) == null) {
                            _alphabetIndex.put(letter, contactVOList.size());
                        } else if (_alphabetIndex.get(letter) > contactVOList.size()) {
                            _alphabetIndex.put(letter, contactVOList.size());
                        }
                    }

                    ContactVO contactVO = new ContactVO();
                    contactVO.setName(name);
                    // Every contact starts out selected.
                    contactVO.setSelected(true);

                    // get the phone number
                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    // Only the first phone row is kept. A contact whose phone query returns no
                    // rows keeps a null number.
                    while (phoneCursor.moveToNext()) {
                        String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactVO.setNumber(phone);
                        break;
                    }
                    phoneCursor.close();

                    // get the email address
                    Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (emailCursor.moveToNext()) {
                        String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    }
                    emailCursor.close();

                    contactVOList.add(contactVO);
                }
            }

            // A second pass over the sidebar children, in child order. A letter with no contacts
            // gets the position of the nearest earlier letter that has one, or 0 if none came
            // before. Example: tags A, B, C with A→0, B→1 and no C names make C→1.
            int previousLetterPos = 0;
            RelativeLayout alphabetLayout = (RelativeLayout) findViewById(R.id.alphabet_index);
            for (int i = 0; i < alphabetLayout.getChildCount(); i++) {
                TextView letterIndex = (TextView) alphabetLayout.getChildAt(i);
                // Each sidebar child must be a TextView whose tag is the String letter used as the
                // map key.
                String letter = (String) letterIndex.getTag();

                if (_alphabetIndex.get(letter) == null) {
                    _alphabetIndex.put(letter, previousLetterPos);
                } else {
                    previousLetterPos = _alphabetIndex.get(letter);
                }

                letterIndex.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read again at click time. An offset of 0 puts the letter's
                        // first contact at the top of the list.
                        String letter = (String) v.getTag();
                        ((LinearLayoutManager) _contacts.getLayoutManager()).scrollToPositionWithOffset(_alphabetIndex.get(letter), 0);
                    }
                });
            }

            ContactsAdapter contactAdapter = new ContactsAdapter(contactVOList, getApplicationContext(),
                    (TextView) findViewById(R.id.invite_page_friends_num_invited_text),
                    (ProgressBar) findViewById(R.id.invite_progress_bar));

            _contacts.setLayoutManager(new LinearLayoutManager(ContactInvite.this));
            _contacts.setAdapter(contactAdapter);
        }
        cursor.close();
    }

    /**
     * Row model for one contact: display name, first phone number and selection flag, set in
     * getAllContacts and read by sendSMS. As a non-static inner class, each instance holds a
     * reference to its activity.
     */
    public class ContactVO {
        private String _name;
        private String _number;
        private boolean _selected;

        public ContactVO() {
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getNumber() {
            return _number;
        }

        public void setNumber(String number) {
            this._number = number;
        }

        public boolean getSelected() {
            return _selected;
        }

        public void setSelected(boolean selected) {
            this._selected = selected;
        }
    }

}
