/*
 * Reads email addresses from the Android contacts provider and lets the user pick some of one
 * contact's addresses in a multi-choice dialog. getContactEmails gathers one contact's display
 * name and every email row, and getEmailsFiltered builds directory entries whose display name or
 * address starts with a typed prefix, running a second query per row for given and family names.
 * showEmailPicker keeps the contact being shown and the checked positions in static fields that
 * its dialog callbacks read and then clear. Every call shares that state, so a picker must be
 * closed before another is opened.
 */
package com.landeto.mobile.android.mail;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;

import com.landeto.mobile.android.R;
import com.landeto.mobile.android.mail.core.MailDirectoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsHelper {
    /**
     * A contact's display name and its email addresses in cursor order; getContactEmails builds it
     * and showEmailPicker shows it.
     */
    static class NameEmails {
        public String mName;
        public String[] mEmails;
    }

    public static interface OnEmailsSelectedListener {
        public void onEmailsSelected(int requestCode, String[] emails);
    }

    /**
     * Index into the two-element array from getFirstLastName, also used as a column index of
     * PROJECTION_GET_STRUCTURED_NAME, whose given name comes first and family name second.
     */
    private static final int COLUMN_INDEX_GET_EMAILS_FILTERED_FIRST_NAME = 0;
    private static final int COLUMN_INDEX_GET_EMAILS_FILTERED_LAST_NAME = 1;
    /**
     * Column indices of PROJECTION_GET_EMAILS_FILTERED; they reuse the values 0 and 1 from above
     * because they index a different array.
     */
    private static final int COLUMN_INDEX_GET_EMAILS_FILTERED_DISPLAY_NAME = 0;
    private static final int COLUMN_INDEX_GET_EMAILS_FILTERED_EMAIL = 1;
    private static final int COLUMN_INDEX_GET_EMAILS_FILTERED_CONTACT_ID = 2;
    /**
     * Must equal the projection's length: getEmailsFiltered returns null when the cursor's column
     * count differs.
     */
    private static final int COLUMN_COUNT_GET_EMAILS_FILTERED = 3;
    private static final String[] PROJECTION_GET_EMAILS_FILTERED = new String[] {
        "display_name",
        Email.DATA1,
        Email.CONTACT_ID
    };
    private static final String[] PROJECTION_GET_STRUCTURED_NAME = new String[] {
        StructuredName.GIVEN_NAME,
        StructuredName.FAMILY_NAME
    };
    private static final String SELECTION_WITH_FILTER = "display_name LIKE ? OR display_name LIKE ? OR " + Email.DATA1 + " LIKE ?";

    private static final int COLUMN_INDEX_GET_CONTACT_EMAILS_NAME = 0;
    private static final int COLUMN_INDEX_GET_CONTACT_EMAILS_EMAIL = 1;
    private static final int COLUMN_COUNT_GET_CONTACT_EMAILS = 2;
    private static final String[] PROJECTION_GET_CONTACT_EMAILS = new String[] {
            "display_name",
            Email.DATA1
    };

    /**
     * Contact shown by the open picker; buildEmailStrings reads it when Add is pressed and
     * resetNameEmails clears it.
     */
    private static NameEmails mCurrentNameEmails;
    /**
     * Positions in mCurrentNameEmails.mEmails that are checked right now; a set, so checking the
     * same item again adds nothing.
     */
    private static HashSet<Integer> mCheckedIndices = new HashSet<Integer>();


    /**
     * Returns null when the query gives no cursor, the column count is wrong or the contact has no
     * email rows; otherwise the name comes from the first row and each row fills one array slot,
     * with duplicate addresses kept.
     */
    public static NameEmails getContactEmails(final Context context, final String contactId) {
        NameEmails nameEmails = null;

        Cursor cursor = null;
        try {
            if (PROJECTION_GET_CONTACT_EMAILS.length != COLUMN_COUNT_GET_CONTACT_EMAILS)
                return nameEmails;

            final ContentResolver cr = context.getContentResolver();

            cursor = cr.query(Email.CONTENT_URI,
                    PROJECTION_GET_CONTACT_EMAILS,
                    getSelectionQuery(),
                    new String[] {String.valueOf(contactId)},
                    null);
            if (cursor == null || cursor.getColumnCount() != COLUMN_COUNT_GET_CONTACT_EMAILS)
                return nameEmails;

            int count = cursor.getCount();
            if (count <= 0)
                return nameEmails;

            // The do-while reads the current row before advancing, so the cursor must be on the
            // first row; count > 0 guarantees one exists.
            cursor.moveToFirst();

            nameEmails = new NameEmails();
            // The name is read once, since every row is bound to the same contact id.
            nameEmails.mName = cursor.getString(COLUMN_INDEX_GET_CONTACT_EMAILS_NAME);
            nameEmails.mEmails = new String[count];
            int index = 0;
            do {
                nameEmails.mEmails[index++] = cursor.getString(COLUMN_INDEX_GET_CONTACT_EMAILS_EMAIL);
            }
            while (cursor.moveToNext());
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return nameEmails;
    }

    /**
     * Returns null, not an empty list, when there is no cursor, the column count is wrong or
     * nothing matches; otherwise one entry per distinct matching email row.
     */
    public static List<MailDirectoryEntry> getEmailsFiltered(final Context context, final String filter) {
        Cursor cursor = null;
        final ContentResolver cr = context.getContentResolver();

        List<MailDirectoryEntry> directoryEntries = null;
        try {
            // The filter is used as typed, so any % or _ in it also acts as a LIKE wildcard.
            final String selectionArg = filter + "%";

            cursor = cr.query(Email.CONTENT_URI,
                    PROJECTION_GET_EMAILS_FILTERED,
                    SELECTION_WITH_FILTER,
                    new String[] {selectionArg, "% " + selectionArg, selectionArg},
                    null);
            if (cursor == null || cursor.getColumnCount() != COLUMN_COUNT_GET_EMAILS_FILTERED || cursor.getCount() <= 0)
                return directoryEntries;

            directoryEntries = new ArrayList<MailDirectoryEntry>();
            // A fresh cursor sits before the first row, so moveToNext also visits the first match.
            while (cursor.moveToNext()) {
                final MailDirectoryEntry directoryEntry = new MailDirectoryEntry();
                // One extra query per matched email row to fetch the structured first and last
                // name.
                final String[] names = getFirstLastName(cr, cursor.getString(COLUMN_INDEX_GET_EMAILS_FILTERED_CONTACT_ID));
                directoryEntry.mFirstName = names[COLUMN_INDEX_GET_EMAILS_FILTERED_FIRST_NAME];
                directoryEntry.mLastName = names[COLUMN_INDEX_GET_EMAILS_FILTERED_LAST_NAME];
                directoryEntry.mDisplayName = cursor.getString(COLUMN_INDEX_GET_EMAILS_FILTERED_DISPLAY_NAME);
                directoryEntry.mEmail = cursor.getString(COLUMN_INDEX_GET_EMAILS_FILTERED_EMAIL);
                // Relies on MailDirectoryEntry's equals to drop an entry equal to one already
                // added.
                if (!directoryEntries.contains(directoryEntry))
                    directoryEntries.add(directoryEntry);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return directoryEntries;
    }

    /**
     * nameEmails is dereferenced at once, so it must not be null; the mode comes back as the
     * listener's requestCode, and every way of closing the dialog resets the shared state.
     */
    public static void showEmailPicker(final Context context, final int mode, final NameEmails nameEmails, final OnEmailsSelectedListener listener) {
        mCurrentNameEmails = nameEmails;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_message_select_email_addresses, nameEmails.mName));
        builder.setCancelable(true);
        // A null checked array starts every item unchecked, so the set only fills from the user's
        // clicks.
        builder.setMultiChoiceItems(nameEmails.mEmails, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    mCheckedIndices.add(which);
                }
                else {
                    mCheckedIndices.remove(which);
                }
            }
        });
        builder.setPositiveButton(context.getString(R.string.btn_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The addresses arrive in HashSet iteration order, which need not match list
                // order; the reset comes after, because buildEmailStrings needs
                // mCurrentNameEmails.
                listener.onEmailsSelected(mode, buildEmailStrings());
                resetNameEmails();
            }
        });
        builder.setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetNameEmails();
            }
        });
        // Back press or touching outside the dialog fires cancel rather than the negative button,
        // so the state is reset here as well.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                resetNameEmails();
            }
        });
        final AlertDialog dlg = builder.create();
        // Multiple-choice mode is set on the created dialog's list before it is shown.
        dlg.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        dlg.show();
    }

    private static void resetNameEmails() {
        mCheckedIndices.clear();
        mCurrentNameEmails = null;
    }

    /**
     * Builds one slot per checked position, mapping each back to the stored contact's addresses.
     */
    private static String[] buildEmailStrings() {
        final int count = mCheckedIndices.size();
        final String[] emailStrings = new String[count];
        final StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Integer i : mCheckedIndices) {
            emailStrings[index++] = mCurrentNameEmails.mEmails[i];
        }

        return emailStrings;
    }

    /**
     * Always returns a two-element array; both elements stay null when no cursor or no structured
     * name row is found.
     */
    private static String[] getFirstLastName(final ContentResolver cr, final String contactId) {
        final String[] names = new String[2];
        Cursor cursor = null;
        try {
            // The Data table holds rows of many MIME types per contact, so filtering on
            // StructuredName's type keeps only name rows, and the first such row is used.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    PROJECTION_GET_STRUCTURED_NAME,
                    ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                    new String[] {contactId, StructuredName.CONTENT_ITEM_TYPE},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                names[COLUMN_INDEX_GET_EMAILS_FILTERED_FIRST_NAME] = cursor.getString(COLUMN_INDEX_GET_EMAILS_FILTERED_FIRST_NAME);
                names[COLUMN_INDEX_GET_EMAILS_FILTERED_LAST_NAME] = cursor.getString(COLUMN_INDEX_GET_EMAILS_FILTERED_LAST_NAME);
            }
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return names;
    }

    /**
     * Selection for getContactEmails; its one placeholder is bound to the contact id.
     */
    private static String getSelectionQuery() {
        return ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
    }
}
