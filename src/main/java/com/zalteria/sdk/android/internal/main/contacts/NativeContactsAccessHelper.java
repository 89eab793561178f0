/*
 * Reads every phone row from the Android contacts provider into ContactPhoneNumber records. Each
 * record keeps both the raw number and a bare normalized form, which is the form the upload helper
 * sends. Without contact permission, or when the query returns null, the method returns null. A
 * provider with no phone rows yields an empty list.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeContactsAccessHelper
{
  private static final String TAG = "NativeContactsAccessHelper";
  private static final boolean DBG = false;
  
  /**
   * From getUnsortedContactPhoneNumbers, contactName and phoneNumber are never null but may be
   * empty. normalizedBarePhoneNumber may be null. avatar, sameReseller and otherCapabilities are
   * not filled there and keep their defaults.
   */
  public static class ContactPhoneNumber {
    public long contactId;
    public String contactName;
    public long phoneNumId;
    public String phoneNumber;
	public String normalizedBarePhoneNumber;
	public String avatar;
	public int sameReseller;
	public int otherCapabilities;
  }
  
  
  public static ArrayList<ContactPhoneNumber> getUnsortedContactPhoneNumbers()
  {
	Context context = ZalteriaSDK.getContext();
	boolean hasPermission = PermissionHelper.hasContactWRPermission(context);
	if(!hasPermission){
		return null;
	}
	  
    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    // The loop reads columns by position 0 to 3, so this order must not change.
    String[] projection = { "_id", "contact_id", "display_name", "data1" };
    String selection = null;
    String[] selectionArgs = null;
    String sortOrder = null;
   
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    if (cursor == null) {
      return null;
    }
	ArrayList<ContactPhoneNumber> cps = new ArrayList();
    try
    {
      if (cursor.getCount() == 0) {
        return new ArrayList(0);
      }
      cursor.moveToFirst();
      
      // at most 10 numbers are taken per contact
      HashMap<Long, Integer> counterMap = new HashMap();
      
      int numOfNumbers = cursor.getCount();
      for (int index = 0; index < numOfNumbers; index++)
      {
        cursor.moveToPosition(index);
        
        long phoneNumId = cursor.getLong(0);
        long contactId = cursor.getLong(1);
        String contactName = cursor.getString(2);
        String phoneNumber = cursor.getString(3);
        // Counts rows per contact id in cursor order. Because no sort order is requested, which
        // ten numbers a contact keeps depends on the provider. A contact with 12 numbers keeps its
        // first 10 rows and skips the last two.
        Integer numOfEntries = counterMap.get(Long.valueOf(contactId));
        if (numOfEntries != null)
        {
          if (10 == numOfEntries.intValue()) {
            continue;
          }
          counterMap.put(Long.valueOf(contactId), Integer.valueOf(numOfEntries.intValue() + 1));
        }
        else
        {
          counterMap.put(Long.valueOf(contactId), Integer.valueOf(1));
        }
        // When the utility returns null, separators are stripped and every "+" is removed. For
        // example, "+1 555-0100" becomes "+15550100" and then "15550100".
        String normalizedBarePhoneNumber = ZKPhoneNumberUtil.toBareFormat(phoneNumber, true);
        if (normalizedBarePhoneNumber == null)
        {
          normalizedBarePhoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
          if (normalizedBarePhoneNumber != null) {
            normalizedBarePhoneNumber = normalizedBarePhoneNumber.replace("+", "");
          }
        }
        ContactPhoneNumber cp = new ContactPhoneNumber();
        
        cp.contactId = contactId;
        cp.contactName = (contactName == null ? "" : contactName);
        cp.phoneNumId = phoneNumId;
        cp.phoneNumber = (phoneNumber == null ? "" : phoneNumber);
        
        cp.normalizedBarePhoneNumber = normalizedBarePhoneNumber;
        cps.add(cp);
      }
    }
    finally
    {
		// Runs on every exit, including the early empty-list return.
		cursor.close();
    }
    return cps;
  }
}
