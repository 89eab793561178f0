/*
 * Serves address-book phone numbers as MatrixCursors with the six MY_CURSOR_FIELDS columns.
 * getInternationalData scans all numbers and keeps those from a country other than the user's
 * whose contact is not a Zalteria user. It stores the kept contacts in the static mCacheIntContact
 * list. query returns that list whole or filtered by substring, rescanning when it is empty or
 * cleared. A separate method lists Zalteria-user numbers without touching the cache.
 * readIntlContactFromCursor turns a row back into a ZKIntlContact.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;
import com.zalteria.sdk.android.internal.main.ZKAddressBookAccessor;

import java.util.ArrayList;

public class InternationalContactsProvider
{
  private static final String TAG = "InternationalContactsProvider";
  
  private static final boolean DBG = false;
  /**
   * These positions must stay aligned with the order of MY_CURSOR_FIELDS, because
   * readIntlContactFromCursor reads columns by index.
   */
  private static final int IDX_ID = 0;
  private static final int IDX_CONTACT_ID = 1;
  private static final int IDX_DISPLAY_NAME = 2;
  private static final int IDX_CONTACT_LOOKUP_KEY = 3;
  private static final int IDX_PHONE_NUMBER = 4;
  private static final int IDX_REGION_CODE = 5;
  private static final String REGION_CODE_FIELD = "region_code";
  
  private static class IntlContactsMatrixCursor
    extends MatrixCursor
  {
    public IntlContactsMatrixCursor(String[] columnNames)
    {
      super(columnNames);
    }
    
    @Override
    public boolean requery()
    {
      return super.requery();
    }
  }
  
  private static final String[] MY_CURSOR_FIELDS = { "_id", "contact_id", "display_name", "lookup", "data1", "region_code" };
  
  /**
   * Static state shared by every method. It is set to null by clearCacheData and replaced as a
   * whole list by getInternationalData, never edited in place. Readers therefore copy the
   * reference into a local before iterating.
   */
  private static ArrayList<ZKIntlContact> mCacheIntContact = new ArrayList();
  
  /**
   * Null, rather than an emptied list, makes the filtered path rescan on its next call. The
   * unfiltered path rescans on both null and empty.
   */
  public static void clearCacheData()
  {
    mCacheIntContact = null;
  }
  
  /**
   * Here _id is the list index from 0, while a fresh scan numbers rows from 1. The first contact
   * gets _id 0 from the cache but 1 from getInternationalData.
   */
  private static Cursor getCursorFromCachedData()
  {
    MatrixCursor cursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
    
    ArrayList<ZKIntlContact> intContacts = mCacheIntContact;
    if (intContacts != null)
    {
      int len = intContacts.size();
      for (int i = 0; i < len; i++)
      {
        ZKIntlContact contact = intContacts.get(i);
        Object[] vale = getObjectUsingZKIntlContact(i, contact);
        cursor.addRow(vale);
      }
    }
    return cursor;
  }
  
  /**
   * Matching is a case-insensitive substring test on whatever ZKIntlContact.toString returns. Each
   * match keeps its cache index as _id, so matches at positions 2 and 5 come out with _id 2 and 5.
   * If no ISO code is set, the rescan leaves the cache null and an empty cursor is returned.
   */
  private static Cursor getCursorFromCachedDataWithFilter(String filterStr)
  {
    MatrixCursor cursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
    filterStr = filterStr.toLowerCase().trim();
    
    ArrayList<ZKIntlContact> intContacts = mCacheIntContact;
    if (intContacts == null) {
      getInternationalData(null);
      intContacts = mCacheIntContact;
    }
    if (intContacts != null)
    {
      int len = intContacts.size();
      for (int i = 0; i < len; i++)
      {
        ZKIntlContact contact = intContacts.get(i);
        if (contact.toString().toLowerCase().contains(filterStr))
        {
          Object[] vale = getObjectUsingZKIntlContact(i, contact);
          cursor.addRow(vale);
        }
      }
    }
    return cursor;
  }
  
  /**
   * Lists every number whose contact is a Zalteria user, from any country. region_code is null, and
   * _id counts matching rows from 1.
   */
  public static Cursor getFreeContactInInternationalFormatForIM()
  {
    long idFields = 0L;
    MatrixCursor matrixCursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
    // A null filter asks for every number. Each number of a Zalteria-user contact gets its own
    // row, so a contact with three numbers appears three times.
    Cursor cursor = ZKAddressBookAccessor.getCursorForAllNumbers(null);
    if (cursor == null) {
      return matrixCursor;
    }
    while (cursor.moveToNext())
    {
      String number = cursor.getString(cursor
        .getColumnIndex("data1"));
      if (!TextUtils.isEmpty(number))
      {
        long peopleId = cursor.getLong(cursor
          .getColumnIndex("contact_id"));
        
        boolean isPeopleFree = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(peopleId);
        if (isPeopleFree)
        {
          idFields += 1L;
          String displayName = cursor.getString(cursor
            .getColumnIndex("display_name"));
          String lookupKey = cursor.getString(cursor
            .getColumnIndex("lookup"));
          matrixCursor.addRow(new Object[] { Long.valueOf(idFields), 
            Long.valueOf(peopleId), displayName, lookupKey, 
            number, null });
        }
      }
    }
    cursor.close();
    return matrixCursor;
  }
  
  /**
   * Keeps numbers that parse as valid, belong to a country other than the user's ISO code and
   * whose contact is not a Zalteria user. Without a user ISO code, or when the address-book query
   * fails, it returns an empty cursor and leaves the cache untouched.
   */
  private static Cursor getInternationalData(String aFilter)
  {
    ArrayList<ZKIntlContact> intContacts = new ArrayList();
    MatrixCursor cursor = new IntlContactsMatrixCursor(MY_CURSOR_FIELDS);
    String userCountryISOCode = SettingsManager.getInstance()
      .getIsoCode();
    if (TextUtils.isEmpty(userCountryISOCode)) {
      return cursor;
    }
    ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
    Cursor rawCursor = ZKAddressBookAccessor.getCursorForAllNumbers(aFilter);
    if (rawCursor == null) {
      return cursor;
    }
    long idFields = 0L;
    while (rawCursor.moveToNext())
    {
      boolean isCountryMatched = false;
      String number = rawCursor.getString(rawCursor
        .getColumnIndex("data1"));
      if (!TextUtils.isEmpty(number))
      {
        // The same info object is reused for every row, and each call overwrites isValid and
        // countryISO. For example, with user ISO "DE" a valid number parsed as "FR" passes the
        // country test. Unparseable numbers are dropped.
        ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(number, info);
        if (info.isValid)
        {
          String countryISOCode = info.countryISO;
          if (userCountryISOCode.equals(countryISOCode)) {
            isCountryMatched = true;
          }
          if (!isCountryMatched)
          {
            long peopleId = rawCursor.getLong(rawCursor
              .getColumnIndex("contact_id"));
            
            boolean isPeopleFree = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(peopleId);
            if (!isPeopleFree)
            {
              idFields += 1L;
              String displayName = rawCursor.getString(rawCursor
                .getColumnIndex("display_name"));
              String lookupKey = rawCursor.getString(rawCursor
                .getColumnIndex("lookup"));
              

              ZKIntlContact contact = new ZKIntlContact();
              contact.setContactId(peopleId);
              contact.setDisplayName(displayName);
              contact.setLookupKey(lookupKey);
              contact.setPhoneNumber(number);
              contact.setRegionCode(countryISOCode);
              Object[] vale = getObjectUsingZKIntlContact(idFields, contact);
              
              cursor.addRow(vale);
              intContacts.add(contact);
            }
          }
        }
      }
    }
    rawCursor.close();
    
    // The cache holds exactly the contacts added to the returned cursor, in the same order. The
    // cursor's _id runs 1, 2, 3 and so on. A scan that finds nothing stores an empty list, which
    // makes every later unfiltered query scan again.
    mCacheIntContact = intContacts;
    return cursor;
  }
  
  /**
   * Values follow MY_CURSOR_FIELDS order, and aColumnId becomes the _id column.
   */
  public static Object[] getObjectUsingZKIntlContact(long aColumnId, ZKIntlContact aContact)
  {
    Object[] ret = { Long.valueOf(aColumnId), aContact.getContactId(), aContact.getDisplayName(), 
      aContact.getLookupKey(), aContact.getPhoneNumber(), aContact.getRegionCode() };
    return ret;
  }
  
  /**
   * A null or empty filter serves the cache when it has entries and otherwise scans. Any other
   * filter goes through the filtered cache path, which also rebuilds a null cache.
   */
  public static Cursor query(String aFilterStr)
  {
    if (TextUtils.isEmpty(aFilterStr))
    {
      ArrayList<ZKIntlContact> intContacts = mCacheIntContact;
      if ((intContacts != null) && (intContacts.size() > 0)) {
        return getCursorFromCachedData();
      }
      return getInternationalData(null);
    }
    return getCursorFromCachedDataWithFilter(aFilterStr);
  }
  
  /**
   * Reads by position 1 to 5, so the cursor must use the MY_CURSOR_FIELDS order. The Zalteria-user
   * flag is recomputed from the cache, not read from the cursor, and the same flag sets
   * sameReseller.
   */
  public static ZKIntlContact readIntlContactFromCursor(Cursor aCursor)
  {
    // The cursor is not moved, so the caller must position it on the row to read first.
    if (aCursor == null) {
      return null;
    }
    long peopleId = aCursor.getLong(IDX_CONTACT_ID);
    String displayName = aCursor.getString(IDX_DISPLAY_NAME);
    String lookupKey = aCursor.getString(IDX_CONTACT_LOOKUP_KEY);
    String phoneNumber = aCursor.getString(IDX_PHONE_NUMBER);
    String regionCode = aCursor.getString(IDX_REGION_CODE);
    
    boolean isPeopleZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(peopleId);
    
    ZKIntlContact contact = new ZKIntlContact();
    contact.setContactId(peopleId);
    contact.setDisplayName(displayName);
    contact.setLookupKey(lookupKey);
    contact.setZalteriaUser(isPeopleZalteriaUser);
    contact.setPhoneNumber(phoneNumber);
    contact.setRegionCode(regionCode);
    contact.setSameReseller(isPeopleZalteriaUser);
    
    return contact;
  }
}
