/*
 * Looks up device contacts and Google accounts to put name and email suggestions in front of an
 * existing relation list. getNameSuggestions and getContactEmail query the contacts provider with
 * a prefix LIKE filter. They run only when the contacts-search setting is on and READ_CONTACTS is
 * granted, and otherwise return an empty list. The addContactRelations overloads and
 * addEmailRelation call these lookups and merge any hits with the caller's relations. When nothing
 * matches, they return the original relations as given. The only state is the Context passed to
 * the constructor, used for settings, permission checks and the content resolver.
 */
package com.zenvetia.ime.freewriter.contact;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.preference.Settings;
import com.zenvetia.ppbasicsupport.PPLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactManager {
    private Context mContext = null;

    public ContactManager(Context context) {
        mContext = context;
    }

    /**
     * Returns display names that start with word. The sort clause orders names descending and
     * appends LIMIT 1, so only the first such name is requested. A null or empty word returns the
     * empty list early. A query exception is logged, and whatever was collected so far is
     * returned.
     */
    public List<String> getNameSuggestions(String word) {
        List<String> result = new ArrayList<>();
        // Both gates must pass; if either fails, no query runs and the result stays empty.
        if (Settings.getContactsSearch(mContext) && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String [] projection = { ContactsContract.Contacts.DISPLAY_NAME };
            String selection = null;
            String [] selectionArgs = null;
            String sortOrder = null;
            if(word != null && !word.isEmpty()) {
                // The ? placeholder keeps the typed text as a bound argument. The trailing % makes
                // it a prefix match, so word "Li" matches names beginning with "Li".
                selection = "( " + ContactsContract.Contacts.DISPLAY_NAME + " like ? )";
                String keywords = word + "%";
                selectionArgs = new String[] { keywords };
                sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " DESC" + " LIMIT 1";
            } else {
                PPLog.releaseLog("Debug20211110", "null or empty word? " + word + " Nothing to check");
                return result;
            }
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor;
            try {
                cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                // A null or empty cursor adds nothing; a non-null cursor is closed on both
                // branches once reading ends normally.
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
                        String name = cursor.getString(nameIndex);
                        result.add(name);
                    }
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                PPLog.releaseLog("ContactManager", "Cannot query Cotacts, " + e.getMessage(), e);
            }
        }
        return result;
    }
    /**
     * Array form used by the handwriting keyboard; it prepends contact name completions to
     * origRelations. A one-character word is looked up directly as a prefix. For longer words the
     * last two characters are tried first, then the last one alone, and the first lookup that
     * finds names wins. When nothing matches, origRelations is returned as given, possibly null;
     * an empty word also ends there.
     */
    public String[] addContactRelations(String word, String[] origRelations) {
        if (word.length() == 1) {
            List<String>  result = getNameSuggestions(word);
            if(!result.isEmpty()) {
                if(origRelations != null) {
                    result.addAll(Arrays.asList(origRelations));
                }
                return result.toArray(new String[0]);
            }
        } else if (word.length() > 1) {
            // Names found from a two-character prefix drop their first character, leaving what
            // follows the first of the two. For word "xab" the prefix is "ab", and a name "abcd"
            // becomes "bcd".
            List<String> result = getNameSuggestions(word.substring(word.length() - 2));
            for(int i=0; i < result.size(); i++) {
                String name = result.get(i);
                result.set(i, name.substring(1));
            }
            if(!result.isEmpty()) {
                if(origRelations != null) {
                    result.addAll(Arrays.asList(origRelations));
                }
                return result.toArray(new String[0]);
            }
            // Fallback lookup: names starting with the last character are kept whole, since that
            // character is already their first.
            result = getNameSuggestions(word.substring(word.length() - 1));
            if(!result.isEmpty()) {
                if(origRelations != null) {
                    result.addAll(Arrays.asList(origRelations));
                }
                return result.toArray(new String[0]);
            }

        }
        return origRelations;
    }

    /**
     * List form: looks up the whole word as a prefix and logs when the lookup takes a second or
     * more. On a hit the caller's first relation stays first, then the names, then the remaining
     * relations: [x, y] with names [N] gives [x, N, y]. origRelations itself loses its first
     * element in the process. With no names, origRelations is returned unchanged.
     */
    public List<String> addContactRelations(String word, List<String> origRelations) {
        long startTime = System.currentTimeMillis();
        List<String>  result = getNameSuggestions(word);
        long duration = System.currentTimeMillis() - startTime;
        if(duration >= 1000) {
            PPLog.releaseLog("Debug20211110", "查詢聯絡人關聯辭: " + (duration) + " ms,  == " + (duration/1000.0) + " 秒");
        }
        if(!result.isEmpty()) {
            if(origRelations != null) {
                result.add(0, origRelations.get(0));
                origRelations.remove(0);
                result.addAll(origRelations);
            }
            return result;
        }

        return origRelations;
    }

    /**
     * Returns the names of accounts of type Const.GOOGLE_ACCOUNT_TYPE that start with word, using
     * a case-sensitive String.startsWith. Neither the contacts-search setting nor READ_CONTACTS is
     * checked here.
     */
    public List<String> getGoogleEmail(String word) {
        final List<String> emaillist = new ArrayList<>();
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(Const.GOOGLE_ACCOUNT_TYPE);

        for (int i=0; i < accounts.length; i++) {
            if(accounts[i].name.startsWith(word)) {
                emaillist.add(accounts[i].name);
            }
        }
        return emaillist;
    }
    /**
     * Same gated prefix query as getNameSuggestions, but over email data rows. A null word leaves
     * the selection null and selectionArgs empty, so every email row is requested with no sort or
     * limit. An empty word makes the pattern just %.
     */
    public List<String> getContactEmail(String word) {
        List<String> result = new ArrayList<>();
        if (Settings.getContactsSearch(mContext) && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.DATA1};
            String selection = null;
            String[] selectionArgs = {};
            String sortOrder = null;
            if (word != null) {
                selection = "( " + ContactsContract.CommonDataKinds.Email.DATA1 + " like ? )";
                selectionArgs = new String[]{word + "%"};
                sortOrder = ContactsContract.CommonDataKinds.Email.DATA1 + " DESC" + " LIMIT 1";
            }
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor;
            try {
                cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // getColumnIndex returns -1 for a missing column, and such rows are
                        // skipped instead of throwing.
                        int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                        if (emailIndex >= 0) {
                            String email = cursor.getString(emailIndex);
                            result.add(email);
                        }
                    }
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                PPLog.releaseLog("ContactManager", "Cannot query Cotacts Email, " + e.getMessage(), e);
            }
        }
        return result;
    }
    /**
     * Account emails take priority: contact emails are queried on every call but added only when
     * no account matched. The merge follows addContactRelations(List): first original relation,
     * then the found emails, then the rest. The caller's list loses its first element.
     */
    public List<String> addEmailRelation(String word, List<String> origRelations) {
        List<String> googleEmailList = getGoogleEmail(word);
        List<String> contactEmailList = getContactEmail(word);

        List<String> result = new ArrayList<>();
        if(googleEmailList != null) {
            result.addAll(googleEmailList);
        }
        if(googleEmailList.size() == 0 && contactEmailList != null) {
            result.addAll(contactEmailList);
        }

        if(!result.isEmpty()) {
            if(origRelations != null) {
                result.add(0, origRelations.get(0));
                origRelations.remove(0);
                result.addAll(origRelations);
            }
            return result;
        }

        return origRelations;
    }
}
