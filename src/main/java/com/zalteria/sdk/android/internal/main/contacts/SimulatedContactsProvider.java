/*
 * Builds contact-level cursors of contact id, display name and lookup key from phone-level queries
 * on the Android contacts provider. getAllContacts, getContactsByConstraint and
 * getFavoriteContacts each query phone rows. They collapse those rows to one row per contact in
 * generateContactCursorByPhoneCursor, then close the phone cursor. The caller receives an
 * in-memory MatrixCursor. Every addRow passes three values, so
 * ContactAccessor.PROJECTION_CONTACTS_SUMMARY must list exactly three columns in that order.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;
import com.zalteria.sdk.android.internal.main.legacy.contacts.ContactAccessor;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashSet;

public class SimulatedContactsProvider
{
  /**
   * The first row seen for each contact id supplies its name and lookup key, so the input sort
   * order carries into the output. Rows with an empty number are skipped only when the cursor has
   * a data1 column. For example, rows (7, Ann, "+1..."), (7, Ann, "+2...") and (9, Bob, "") give a
   * single row for contact 7. Bob appears only if another of his rows has a number.
   */
  private static Cursor generateContactCursorByPhoneCursor(Cursor phoneCursor)
  {
    if (phoneCursor == null) {
      return new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 0);
    }
    int numOfPhones = phoneCursor.getCount();
    if (numOfPhones == 0) {
      return new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 0);
    }
    // position before the first row so the loop below visits every row
    phoneCursor.moveToPosition(-1);
    
    MatrixCursor matrixCursor = new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, numOfPhones);
    
    HashSet<Long> contactIds = new HashSet(numOfPhones);

    
    int phoneNumberIndex = phoneCursor.getColumnIndex("data1");
    while (phoneCursor.moveToNext())
    {
      if (phoneNumberIndex != -1)
      {
        String phoneNumber = phoneCursor.getString(phoneNumberIndex);
        if (TextUtils.isEmpty(phoneNumber)) {
          continue;
        }
      }
      long contactId = phoneCursor.getLong(phoneCursor.getColumnIndex("contact_id"));
      if (!contactIds.contains(Long.valueOf(contactId)))
      {
        contactIds.add(Long.valueOf(contactId));
        String displayName = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
        String lookupKey = phoneCursor.getString(phoneCursor.getColumnIndex("lookup"));
        
        matrixCursor.addRow(new Object[] { Long.valueOf(contactId), displayName, lookupKey });
      }
    }
    return matrixCursor;
  }
  
  /**
   * The values are copied into the matrix cursor, so the phone cursor can be closed before the
   * result is returned.
   */
  public static Cursor getAllContacts()
  {
    Cursor phoneCursor = ZKAddressBookAccessor.getCursorForAllNumbers(null);
    Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
    if (phoneCursor != null) {
      phoneCursor.close();
    }
    return contactCursor;
  }

  /**
   * Only the first matching phone row is read. A contact with no phone numbers, or an unknown id,
   * returns null rather than an empty cursor.
   */
  public static Cursor getContact(long contactId)
  {
	  Context context = ZalteriaSDK.getContext();
	  String[] projection = ContactAccessor.PROJECTION_CONTACTS_SUMMARY;
	  String selection = "contact_id=?";

	  String[] args = new String[]{String.valueOf(contactId)};

	  ContentResolver contentResolver = context.getContentResolver();

	  Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, args, null);

	  if(phoneCursor == null){
		  return null;
	  }

	  if (!phoneCursor.moveToFirst()) {
		  phoneCursor.close();
		  return null;
	  }

	  String displayName = phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
	  String lookupKey = phoneCursor.getString(phoneCursor.getColumnIndex("lookup"));
	  phoneCursor.close();

	  MatrixCursor matrixCursor = new MatrixCursor(ContactAccessor.PROJECTION_CONTACTS_SUMMARY, 1);
	  matrixCursor.addRow(new Object[] { Long.valueOf(contactId), displayName, lookupKey });

	  return matrixCursor;
  }
  
  public static Cursor getContactsByConstraint(String aConstraint)
  {
    String selection = null;
    String[] selectionArgs = null;
    // The constraint is trimmed inside the test, so a whitespace-only constraint counts as none
    // and every phone row is returned. For example, " ann " becomes the argument "%ann%".
    if ((aConstraint != null) && (!TextUtils.isEmpty(aConstraint = aConstraint.trim())))
    {

      StringBuilder sb = new StringBuilder();
      sb.append("(");
      if (Build.VERSION.SDK_INT >= 11) {
        sb.append("display_name").append(" LIKE ?");
      } else {
        sb.append("display_name").append(" LIKE ?");
      }
      sb.append(")");
      selection = sb.toString();
      selectionArgs = new String[] { "%" + aConstraint + "%" };
    }
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    String sortOrder = "display_name COLLATE LOCALIZED ASC";
    
    ContentResolver contentResolver = ZalteriaSDK.getContext().getContentResolver();
    // A null projection returns all columns, which gives the collapsing helper the data1,
    // contact_id, display_name and lookup columns it looks up by name.
    Cursor phoneCursor = contentResolver.query(uri, null, selection, selectionArgs, sortOrder);
    
    Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
    if (phoneCursor != null) {
      phoneCursor.close();
    }
    return contactCursor;
  }
  
  public static Cursor getFavoriteContacts()
  {
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    // Only phone rows of starred contacts are returned, so a starred contact without any number
    // does not appear.
    String selection = "starred=1";
    String sortOrder = "display_name COLLATE LOCALIZED ASC";
    
    ContentResolver contentResolver = ZalteriaSDK.getContext().getContentResolver();
    Cursor phoneCursor = contentResolver.query(uri, null, selection, null, sortOrder);
    
    Cursor contactCursor = generateContactCursorByPhoneCursor(phoneCursor);
    if (phoneCursor != null) {
      phoneCursor.close();
    }
    return contactCursor;
  }
}
