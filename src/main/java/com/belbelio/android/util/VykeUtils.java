/*
 * Static helpers used across the app's screens for contacts, chats, calls, credit, images, screen
 * units and themed drawables, mostly as thin wrappers over the Android content providers and the
 * SDK managers. Chat entry points build a single participant and compose the chat through the SDK;
 * a negative chat id means failure, which showChatError reports before callers stop. makeCall
 * saves its arguments in the pending-call fields when contact or storage permissions are missing,
 * and retryPendingCall replays them once the permission result arrives. Credit state flows from
 * refreshCreditBalance into handleBalanceResult and then into the AppState singleton. The brand
 * check caches its answer in vykeBrandFlag after the first lookup.
 */
package com.belbelio.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.widget.CustomDialog;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallLog.CallType;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.CallController.DestinationType;
import com.zalteria.sdk.android.CallController.PhoneNumberType;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VykeUtils
{
  private static final String TAG = "VykeUtils";

  /**
   * Cached brand answer for isVykeBrand: -1 until the first call reads the string resource, then 1
   * for a match and 0 otherwise.
   */
  public static int vykeBrandFlag = -1;

/**
 * A group whose id equals AppState's lastUpdateTime gets the home-screen label. Two fixed private
 * group names map to localized labels, compared ignoring case, and every other group keeps its
 * stored name. createUniqueContactGroup compares against these display names, so localized labels
 * also count as taken names.
 */
public static String getGroupDisplayName(ZKContactGroup contactGroup){
	if(AppState.getInstance().lastUpdateTime == contactGroup.getGroupId()){
        return getString(R.string.DEFAULT_CONTACT_LIST_homescreen);
      }else if("COM.VOCA.ANDROID.COLLEAGUESGROUP_PRIVATE".equalsIgnoreCase(contactGroup.getGroupName())){
        return getString(R.string.DEFAULT_CONTACT_LIST_coworker);
      }else if("COM.VOCA.ANDROID.FAMILY_GROUP_PRIVATE".equalsIgnoreCase(contactGroup.getGroupName())){
        return getString(R.string.DEFAULT_CONTACT_LIST_family);
      }
	return contactGroup.getGroupName();
}
  /**
   * Null-safe close that swallows any exception, so it can sit in cleanup paths without masking
   * the real result.
   */
  public static void closeQuietly(final Cursor cursor)
  {
    if(cursor != null)
    {
      try
      {
        cursor.close();
      }
      catch(final Exception e1)
      {
        // Ignore it.
      }
    }

  }

  /**
   * Same idea for streams, but only IOException is swallowed; a runtime exception from close still
   * propagates.
   */
  private static void closeStreamQuietly(final Closeable closeable)
  {
    if(closeable != null)
    {
      try
      {
        closeable.close();
      }
      catch(final IOException e1)
      {
        // Ignore it.
      }
    }
  }

  /**
   * Looks up the contacts Data row with this _ID, limited to the phone MIME type, and returns the
   * CONTACT_ID that owns it. Returns -1 when no row matches or the query gives no cursor.
   */
  public static long findContactIdByDataId(long dataId, final Context context)
  {
    long contactId = -1;
    Cursor cursor = null;
    cursor = context.getContentResolver().query(
      ContactsContract.Data.CONTENT_URI,
      new String[]
      {
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
      },
      ContactsContract.Data._ID + "=?"
        + " AND "
        + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[]
      {
        String.valueOf(dataId)
      }, null);
    if(cursor != null && cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      contactId = cursor.getLong(0);
    }

    if(cursor != null)
      cursor.close();
    return contactId;
  }

  /**
   * Inserts an empty raw contact first, because every later Data row needs its generated id. Then
   * it adds a name row ("first last" as the display name), a phone row and an optional photo row.
   * Returns false only when the resolver is null, the contacts permission is missing or the raw
   * contact insert yields no URI. The results of the Data inserts are not checked.
   */
  public static boolean createContact(ContentResolver cr, String firstname, String lastname, String number, byte[] photo)
  {
    if(cr == null)
    {
      return false;
    }
    if(!ZalteriaSDK.getHelperManager().hasContactWRPermission(VykeApplication.getInstance()))
      return false;
    ContentValues values = new ContentValues();
    final Uri returnUri = cr.insert(ContactsContract.RawContacts.CONTENT_URI, values);

    if(returnUri == null)
    {
      return false;
    }

    // parseId reads the trailing numeric path segment of the returned URI, which is the new raw
    // contact id.
    long rawContactId = ContentUris.parseId(returnUri);

    ContentValues data = new ContentValues();
    data.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
    data.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
      ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    data.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstname);
    data.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastname);
    data.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstname + " " + lastname);
    cr.insert(ContactsContract.Data.CONTENT_URI, data);


    data = new ContentValues();
    data.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
    data.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
    data.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
    data.put(ContactsContract.CommonDataKinds.Phone.TYPE, 2);
    cr.insert(ContactsContract.Data.CONTENT_URI, data);

    if(photo != null)
    {

      data = new ContentValues();
      data.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
      data.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
      data.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
      cr.insert(ContactsContract.Data.CONTENT_URI, data);

    }

    return true;
  }

  /**
   * Queries the contact's Data subdirectory for rows of the structured-name MIME type. The first-,
   * middle- and last-name getters each read one column from the first row. The caller owns the
   * cursor and must close it.
   */
  private static Cursor queryContactNameRow(long contactId)
  {
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    Uri contactNameUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
    String selection = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?";
    ContentResolver resolver = VykeApplication.getInstance().getContentResolver();
    return resolver.query(
      contactNameUri,
      null,
      selection,
      new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
      null);
  }

  /**
   * Writes the bitmap as JPEG at quality 90 into an app-private directory that getDir creates if
   * it does not exist. The absolute path is returned even when compressing or writing failed, so
   * callers cannot tell from the result that the file is missing.
   */
  public static String saveBitmapToDir(Context contextWraper, Bitmap bitmapImage, String dirName, String name)
  {
    ContextWrapper cw = new ContextWrapper(contextWraper.getApplicationContext());
    File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
    File mypath = new File(directory, name);

    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(mypath);
      // Use the compress method on the BitMap object to write image to the
      // OutputStream
      bitmapImage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      fos.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return mypath.getAbsolutePath();
  }

  /**
   * One match returns that contact's name. Several matches return the first name plus a count; for
   * example, three matches for a number give "Ann and 2 others". With no match, or a null list,
   * the result is null.
   */
  public static String getContactDisplayNameForNumber(String mobileNumber, Context context)
  {
    String displayName = null;
    List<Contact> contacts = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(mobileNumber);
	if(contacts != null && contacts.size() > 0){
		int contactCount = contacts.size();
		if(contactCount == 1)
	    {
			displayName = contacts.get(0).getDisplayName();
	    }
	    else
	    {
	      displayName = contacts.get(0).getDisplayName() + " and " + (contactCount - 1) + " others";
	    }
	}
    return displayName;
  }

  /**
   * Saves into the app's files directory through openFileOutput. The returned path is rebuilt as
   * filesDir plus separator plus filename, matching where openFileOutput writes.
   * loadInternalBitmap reads the same file back by name.
   */
  public static String saveBitmapToPrivateFile(Context context, Bitmap bm, String filename)
  {
    FileOutputStream fos = null;
    try
    {
      fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
      bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
      fos.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return context.getApplicationContext().getFilesDir() + File.separator + filename;
  }

  /**
   * Empty input returns null without querying. Otherwise the first of the SDK's matches is
   * returned, or null when nothing matches.
   */
  public static Contact findContactByPhoneNumber(String mobileNumber)
  {
    if(TextUtils.isEmpty(mobileNumber))
    {
      return null;
    }
    List<Contact> matchingPhoneNumber = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber(mobileNumber);
    if(matchingPhoneNumber != null && matchingPhoneNumber.size() > 0)
    {
      return matchingPhoneNumber.get(0);
    }
    return null;
  }

  /**
   * Saves into a "voca" folder under the external storage root, named with a random number from 0
   * to 9999. An existing file with the same name is deleted first, so a collision overwrites an
   * older image. The path is returned even if the write failed.
   */
  public static String saveImageToExternalStorage(Bitmap finalBitmap)
  {

    String root = Environment.getExternalStorageDirectory().toString();
    File myDir = new File(root + "/voca");
    myDir.mkdirs();
    String fname = "Image-" + new Random().nextInt(10000) + ".jpg";
    File file = new File(myDir, fname);
    if(file.exists())
      file.delete();
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.flush();
      out.close();

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return file.getAbsolutePath();
  }

  /**
   * Integer division, so an odd width rounds down: 1081 pixels gives 540.
   */
  public static int getHalfScreenWidth(Activity activity)
  {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    return width / 2;
  }

  /**
   * The message/rfc822 type narrows the chooser to apps that handle email.
   */
  public static void sendEmail(String[] emailId, String subject, String text, Context context)
  {

    Intent i = new Intent(Intent.ACTION_SEND);
    i.putExtra(Intent.EXTRA_EMAIL, emailId);
    i.putExtra(Intent.EXTRA_SUBJECT, subject);
    i.putExtra(Intent.EXTRA_TEXT, text);
    i.setType("message/rfc822");
    context.startActivity(Intent.createChooser(i, "Choose an Email client :"));
  }

  /**
   * If the package lookup fails, the label stays "Version : Unknown".
   */
  public static String getVersionLabel(Context context)
  {
    String version = "Version : Unknown";
    try
    {
      version = "Version : " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch(PackageManager.NameNotFoundException e)
    {

    }
    return version;
  }

  /**
   * An empty display name falls back to the number. An empty number returns -1 without contacting
   * the SDK. Every failure comes back as -1, including negative compose results that showChatError
   * has already reported, and openChatOrConversation relies on that value. A message is sent only
   * when one is given, and a send failure is only logged, so the chat id is still returned.
   */
  public static long startChatWithContact(final Activity activity, long contactID, String displayName,
    String mobileNumber, String msg, boolean openChat)
  {
    if(TextUtils.isEmpty(displayName))
    {
      displayName = mobileNumber;
    }

    if(TextUtils.isEmpty(mobileNumber))
    {
      return -1;
    }
    long chatId = composeChat(contactID, displayName, mobileNumber);
    if(showChatError(chatId, activity))
    {
      return -1;
    }
    if(!TextUtils.isEmpty(msg))
    {
      Chat chatById = ZalteriaSDK.getIMManager().getChatById(chatId);

      try
      {
        chatById.sendMessage(msg);
      }
      catch(ZKException e)
      {
        e.printStackTrace();
      }
    }

    if(openChat)
    {
      Intent intent = new Intent(activity, ConversationActivity.class);
      intent.putExtras(ConversationFragment.getBundle(chatId, true));
      activity.startActivity(intent);
    }

    return chatId;
  }

/**
 * Same lookup as getVersionLabel, but it reports the numeric versionCode under a "Build : "
 * prefix.
 */
public static String getBuildLabel(Context context){
	String version = "Version : Unknown";
	try
	{
	  version = "Build : " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}
	catch(PackageManager.NameNotFoundException e)
	{

	}
	return version;
}

  /**
   * A null profile id sends the request down the ordinary chat path. Any other value composes an
   * SMS chat tied to that profile, with profileNumber used as the sender alias.
   */
  public static long startChatWithProfile(final Activity activity, long contactID, String displayName,
    String mobileNumber, String msg, boolean openChat, String profileID, String profileNumber)
  {
    if (profileID == null)
    {
      return startChatWithContact(activity, contactID, displayName, mobileNumber, msg, openChat);
    }
    else
    {
      // this is for sms chat
      long chatId = startSmsChat(activity, contactID, displayName, mobileNumber, msg, openChat, profileID, profileNumber);
      return chatId;
    }
  }

  /**
   * A stored preference wins. Otherwise the currency is derived from the registered region: region
   * "US" gives Locale("en","US") and then "USD". An unsupported region throws
   * IllegalArgumentException, which is swallowed, and "GBP" is used. The derived value is not
   * written back, so later calls repeat the lookup.
   */
  static public String getDefaultCurrencyCode()
  {
    String result;
    AppPreferences pref = AppPreferences.getInstance();
    result = pref.getString("default_currency_code", null);
    if(TextUtils.isEmpty(result))
    {
      result = null;
      try
      {
        String countryCode = ZalteriaSDK.getAccountManager().getRegisteredRegionCode();
        Locale locale = new Locale("en", countryCode);
        Currency currency = Currency.getInstance(locale);
        result = currency.getCurrencyCode();
      } catch (IllegalArgumentException e)
      {
      }
      if(TextUtils.isEmpty(result))
      {
       
        result = "GBP";
      }
    }

    return result;
  }

  /**
   * The same guards as startChatWithContact apply, but a message goes out only when
   * InviteHelper.ensureSmsCredit approves. The message is built as an SMS with the profile number
   * as sender alias, and the credit balance is refreshed afterwards because sending SMS spends
   * credit.
   */
  private static long startSmsChat(final Activity activity, long contactID, String displayName,
    String mobileNumber, String msg, boolean openChat, String profileID, String profileNumber)
  {
    if(TextUtils.isEmpty(displayName))
    {
      displayName = mobileNumber;
    }

    if(TextUtils.isEmpty(mobileNumber))
    {
      return -1;
    }

    long chatId = composeSmsChat(contactID, displayName, mobileNumber, profileID);
    if(showChatError(chatId, activity))
    {
      return -1;
    }
    if(!TextUtils.isEmpty(msg) && InviteHelper.ensureSmsCredit(activity))
    {
      Chat chat = null;
      if (chatId >= 0)
      {
        chat = ZalteriaSDK.getIMManager().getChatById(chatId);
      }
      if (chat != null)
      {
        ChatMessageBuilder chatBuilder = new ChatMessageBuilder(chat);
        chatBuilder.setBody(msg);
        chatBuilder.setChatType(Chat.ChatType.SMS);
        chatBuilder.setSenderAlias(profileNumber);
        chatBuilder.send();
      }
      VykeUtils.refreshCreditBalance();
    }

    if(openChat)
    {
      InviteHelper.openChatWithProfile(activity, chatId, true, false, true, profileNumber);
    }

    return chatId;
  }

  /**
   * When the model string already begins with the manufacturer (case-sensitive), only the model is
   * shown, so duplication is avoided. Otherwise the two are joined with a space: manufacturer
   * "maker" and model "X1" give "Maker X1".
   */
  public static String getDeviceName()
  {

    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if(model.startsWith(manufacturer))
    {
      return capitalizeFirst(model);
    }
    else
    {
      return capitalizeFirst(manufacturer) + " " + model;
    }
  }

  /**
   * setBackground exists only from API 16, so older devices fall back to the deprecated
   * setBackgroundDrawable.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void setBackgroundCompat(View view, Drawable drawable)
  {
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    {
      view.setBackgroundDrawable(drawable);
    }
    else
    {
      view.setBackground(drawable);
    }
  }

  /**
   * Width in density-independent pixels: 1080 pixels at density 3.0 gives 360.
   */
  public static float getScreenWidthDp()
  {
    float displayWidth;
    DisplayMetrics dm = VykeUtils.getResources().getDisplayMetrics();
    float density = getResources().getDisplayMetrics().density;
    displayWidth = dm.widthPixels / density;
    return displayWidth;
  }

  /**
   * Overrides the derived currency; getDefaultCurrencyCode returns this value whenever it is
   * non-empty.
   */
  public static void setDefaultCurrencyCode(String code)
  {
    AppPreferences pref = AppPreferences.getInstance();
    pref.putString("default_currency_code", code);
  }

  public static int getScreenWidthPixels()
  {
    int widthPixels = getResources().getDisplayMetrics().widthPixels;
    return widthPixels;
  }

  /**
   * Shows a one-button dialog that closes itself after five seconds. The handler is bound to the
   * calling thread's Looper, so this must run on a thread that has one, normally the main thread.
   * Removing the runnable in the dismiss listener stops a dismiss from firing later on a dialog
   * the user has already closed.
   */
  private static void showLocalAccessAlert(Activity activity, String title, String message)
  {
    CustomDialog myDialog = DialogUtils.createStringDialogFull(activity, title, message,
      "Dismiss", new CustomDialog.PositiveClickListener()
      {

        @Override
        public void onClick()
        {
        }
      }, null, null);

    final Handler handler = new Handler();
    DismissRunnable dismissrunnable = new DismissRunnable(myDialog);

    myDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {

      @Override
      public void onDismiss(DialogInterface dialog)
      {
        handler.removeCallbacks(dismissrunnable);

      }
    });
    // close the alert automatically after five seconds
    handler.postDelayed(dismissrunnable, 5000);
  }

  /**
   * Maps EXIF orientation to clockwise degrees. Only the three pure rotations yield 90, 180 or
   * 270. Mirrored orientations, a missing tag or an unreadable file all yield 0.
   */
  public static int getExifRotation(String filePath)
  {
    ExifInterface exif = null;
    try
    {
      exif = new ExifInterface(filePath);
    }
    catch(IOException e)
    {
      e.printStackTrace();

    }
    if(exif != null)
    {
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
      if(orientation != -1)
      {
        switch(orientation)
        {
          case ExifInterface.ORIENTATION_ROTATE_90:
            return 90;
          case ExifInterface.ORIENTATION_ROTATE_180:
            return 180;
          case ExifInterface.ORIENTATION_ROTATE_270:
            return 270;
        }
      }
    }

    return 0;
  }

  /**
   * Resolves the string from application resources and shows it as a crouton on the given
   * activity.
   */
  public static void showCroutonById(Activity activity, int messageId, de.keyboardsurfer.android.widget.crouton.Style style)
  {
    showCrouton(activity, getString(messageId), style);
  }

  /**
   * Reads FAMILY_NAME from the first structured-name row. Any error is swallowed and gives null,
   * and the cursor is always closed in finally.
   */
  public static String getContactLastName(long contactId)
  {
    String lastName = null;
    Cursor cursor = queryContactNameRow(contactId);
    if(cursor != null)
    {
      try
      {
        if(cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
      }
      catch(Exception e)
      {
        // Ignore
      }
      finally
      {
        cursor.close();
      }
    }
    return lastName;
  }

  public static void showCrouton(Activity activity, String message, de.keyboardsurfer.android.widget.crouton.Style style)
  {
    de.keyboardsurfer.android.widget.crouton.Crouton.makeText(activity, message, style).show();
  }

  /**
   * Same pattern as the last-name getter, reading GIVEN_NAME.
   */
  public static String getContactFirstName(long contactId)
  {
    String firstName = null;
    Cursor cursor = queryContactNameRow(contactId);
    if(cursor != null)
    {
      try
      {
        if(cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        }
      }
      catch(Exception e)
      {
        // Ignore
      }
      finally
      {
        cursor.close();
      }
    }
    return firstName;
  }

  /**
   * Plays the slide-in animation over one second.
   */
  public static void slideInView(View v)
  {
    animateSlideIn(v, 1000);
  }

  /**
   * Flag drawables are named after the lowercase country code. "do" is a Java keyword and cannot
   * be a resource field name, so the Dominican Republic uses "do_flag". getIdentifier returns 0
   * for an unknown name, and the final check turns that into the unknown-flag drawable, as it does
   * for any exception.
   */
  public static int getCountryFlagResId(String countryCode)
  {
    if(TextUtils.isEmpty(countryCode))
    {
      return R.drawable.unknown;
    }
    int id = R.drawable.unknown;
    try
    {

      countryCode = countryCode.toLowerCase();
      if(countryCode.equals("do"))
      {
        id = VykeUtils
          .getResources()
          .getIdentifier(
            "do_flag",
            "drawable",
            VykeUtils.getResources().getResourcePackageName(R.drawable.unknown));
      }
      else
      {
        id = VykeUtils
          .getResources()
          .getIdentifier(
            countryCode,
            "drawable",
            VykeUtils.getResources().getResourcePackageName(R.drawable.unknown));
      }
    }
    catch(Exception e)
    {
      // Ignore, draw unkown image
    }
    if(id <= 1)
    {
      id = R.drawable.unknown;
    }

    return id;

  }


  /**
   * Moves the view from 300 pixels above its place down to its place over the given time.
   * setFillAfter keeps it at the end position after the animation finishes.
   */
  public static void animateSlideIn(View view, long time)
  {
    TranslateAnimation slide = null;
    slide = new TranslateAnimation(0, 0, -300, 0);

    slide.setZAdjustment(1);
    slide.setDuration(time);
    slide.setFillAfter(true);
    view.startAnimation(slide);
  }

  /**
   * Detaches each background drawable's callback so the drawable no longer points back at its
   * view, then recurses into children before removing them from their parent. Leaf views only lose
   * the callback.
   */
  public static void recycleViewTree(View v)
  {
    if(v.getBackground() != null)
    {
      v.getBackground().setCallback(null);
    }
    if(v instanceof ViewGroup)
    {
      for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
      {
        recycleViewTree(((ViewGroup) v).getChildAt(i));
      }
      ((ViewGroup) v).removeAllViews();

    }
  }

  /**
   * Despite the parameter name, the id is appended to the aggregate Contacts URI. The thumbnail
   * path uses the provider's contact photo stream; the other path opens the full-size display
   * photo and yields null on IOException. A missing SDK context or contacts permission also gives
   * null. The caller must close the returned stream.
   */
  public static InputStream getContactPhotoStream(long rawContactId, boolean isThumbnail)
  {
    InputStream photoDataStream = null;
    if(ZalteriaSDK.getContext() == null)
    {
      return null;
    }
    if(!PermissionHelper.hasContactWRPermission(ZalteriaSDK.getContext()))
      return null;
    ContentResolver resolver = ZalteriaSDK.getContext().getContentResolver();
    Uri photoContactUri;

    if(isThumbnail)
    {
      photoContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId);

      if(photoContactUri == null)
        return null;

      photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, photoContactUri);

      if(photoDataStream == null)
        return null;
    }
    else
    {
      Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId);
      photoContactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
      try
      {
        AssetFileDescriptor fd = ZalteriaSDK.getContext().getContentResolver().openAssetFileDescriptor(photoContactUri, "r");
        photoDataStream = fd.createInputStream();
      }
      catch(IOException e)
      {
      }
    }
    return photoDataStream;
  }

  public static void handleBalanceResult(int statusCode, BalanceInfo balanceInfo)
  {
    // Only status 200 stores the balance, clears the changed flag and passes the
    // com.belbelio.update_credit_info intent on. Any other status keeps the old balance and only marks
    // credit as changed.
    if(statusCode == 200)
    {
      AppState.getInstance().balanceInfo = balanceInfo;
      AppState.getInstance().setCreditChanged(false);
      Intent intent = new Intent(AppConstants.ACTION_UPDATE_CREDIT_INFO);
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VykeApplication.getInstance()).sendBroadcast(intent);
    }
    else
    {
      AppState.getInstance().setCreditChanged(true);
    }
  }

  /**
   * Looks up the MediaStore thumbnail row for the image id and returns its DATA path. An empty
   * string means no thumbnail was found.
   */
  public static String getImageThumbnailPath(Context context, long image_id)
  {
    String filePath = "";
    String selection = "image_id = ?";
    String[] selectionArgs = new String[]
    { "" + image_id };

    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, selection,
      selectionArgs, null);

    if(cursor != null)
    {
      if(cursor.moveToNext())
      {
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        filePath = cursor.getString(columnIndex);
      }
    }

    closeQuietly(cursor);
    return filePath;
  }

  /**
   * Produces a file scheme URI, which loadResizedBitmap opens through the content resolver.
   */
  public static Uri fileToUri(String path)
  {
    File file = new File(path);
    return Uri.fromFile(file);
  }

  /**
   * Sets the two AppState strings shown by the credit display. The brand build leaves the amount
   * string empty. Other builds format two decimals with the currency symbol for the default
   * locale, so 3.5 in a code's currency becomes "3.50" followed by that symbol. Credit of 2 or
   * less picks the low-credit message. An unknown currency code makes Currency.getInstance throw.
   */
  public static void updateCreditDisplay(float currentCredit, String currencyCode)
  {
    final String errorMessage;
    final String warnMessage;
    if(isVykeBrand())
    {
      errorMessage = "";
    }
    else
    {
      Currency instance = Currency.getInstance(currencyCode);
      errorMessage = String.format("%.2f %s", currentCredit, instance.getSymbol());
    }
    float lowLimit = 2;

    if(currentCredit <= lowLimit)
    {
      warnMessage = getString(R.string.CONTACTS_low_credit_msg);
    }
    else
    {
      warnMessage = getString(R.string.VC_DASHBOARD_available_points_in_calling_balance);
    }
    com.belbelio.android.app.AppState.getInstance().errorMessage = errorMessage;
    com.belbelio.android.app.AppState.getInstance().statusMessage = warnMessage;

  }

  /**
   * Same pattern as the other name getters, reading MIDDLE_NAME.
   */
  public static String getContactMiddleName(long contactId)
  {
    String middleName = null;
    Cursor cursor = queryContactNameRow(contactId);
    if(cursor != null)
    {
      try
      {
        if(cursor.getCount() > 0)
        {
          cursor.moveToFirst();
          middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
        }
      }
      catch(Exception e)
      {
        // Ignore
      }
      finally
      {
        cursor.close();
      }
    }
    return middleName;
  }

  /**
   * A null type is treated as MOBILE. Only LANDLINE gets the landline icon, and every other value
   * gets the mobile icon.
   */
  public static int getPhoneTypeIconResId(PhoneNumberType type)
  {
    if(type == null)
    {
      type = PhoneNumberType.MOBILE;
    }
    int resId;
    switch(type)
    {
    case LANDLINE:
      resId = R.drawable.contacts_landline_icon_no_padding;
      break;
    case MOBILE:
    case UNKNOWN:
    default:
      resId = R.drawable.contacts_mobile_icon_no_padding;
    }
    return resId;
  }

  /**
   * Two separate provider queries run, one for each name part.
   */
  public static String getContactFullName(long contactId)
  {
    String firstName = getContactFirstName(contactId);
    String lastName = getContactLastName(contactId);
    String fullname = firstName
      + (TextUtils.isEmpty(lastName) ? "" : lastName);
    return fullname;
  }

  /**
   * Content URIs read MediaStore's ORIENTATION column from the first row. File URIs read EXIF
   * through getExifRotation. Any other scheme, or an empty result, gives 0. getColumnIndexOrThrow
   * throws if the provider lacks the column.
   */
  public static int getImageRotation(ContentResolver resolver, Uri uri)
  {
    int orientation = 0;
    boolean isContent = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    if(isContent)
    {
      final Cursor cursor = resolver.query(uri, new String[]
        {
          MediaStore.Images.ImageColumns.ORIENTATION,
        },
        null, null, null);

      if(cursor != null)
      {
        if(cursor.moveToFirst())
        {
          orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
        }

        cursor.close();
      }
    }
    else if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
    {
      orientation = getExifRotation(uri.getPath());
    }
    return orientation;
  }

  /**
   * Always the application's resources, so the values follow the app configuration, not a
   * particular activity's.
   */
  public static Resources getResources()
  {
    return VykeApplication.getInstance().getResources();
  }

  public static String getString(int id)
  {
    return VykeUtils.getResources().getString(id);
  }

  /**
   * Finds the largest power of two that keeps both halved dimensions above the request. For a
   * 4000x3000 image and a 1000x750 request, the halves are 2000x1500. At 1 both exceed the
   * request, so the value becomes 2. At 2 the height gives 750, which is not above 750, so the
   * result is 2 and the decode is 2000x1500. An image already within bounds stays at 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if(height > reqHeight || width > reqWidth)
    {
      final int halfHeight = height / 2;
      final int halfWidth = width / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and
      // keeps both
      // height and width larger than the requested height and width.
      while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
      {
        inSampleSize *= 2;
      }
    }

    return inSampleSize;
  }

  public static int getColorById(int colorID)
  {
    return ContextCompat.getColor(VykeApplication.getInstance(), colorID);
  }

  /**
   * Tries the full-size display photo first and falls back to the thumbnail when that cannot be
   * decoded. Each stream is closed before the next step. Null is returned for a null contact or
   * when neither photo decodes.
   */
  public static Bitmap getContactBitmap(final Contact contact)
  {
    if(contact == null)
    {
      return null;
    }
    Bitmap bitmap = null;
    InputStream photoStream = getContactPhotoStream(contact.getContactId(), false);
    bitmap = BitmapFactory.decodeStream(photoStream);
    closeStreamQuietly(photoStream);
    // fall back to the thumbnail
    if(bitmap == null)
    {
      InputStream thumbStream = getContactPhotoStream(contact.getContactId(), true);
      bitmap = BitmapFactory.decodeStream(thumbStream);
      closeStreamQuietly(thumbStream);
    }
    return bitmap;
  }

  /**
   * Uppercases only the first character and leaves the rest as it is. Null or empty input gives
   * "".
   */
  private static String capitalizeFirst(String s)
  {
    if(s == null || s.length() == 0)
    {
      return "";
    }
    char first = s.charAt(0);
    if(Character.isUpperCase(first))
    {
      return s;
    }
    else
    {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * Does nothing until the user is registered. The balance request is asynchronous: its callback
   * first applies the result through handleBalanceResult and then marks credit as changed, so the
   * flag is set after every reply whatever the status. The call-price refresh uses the resolved
   * form of the default currency code.
   */
  public static synchronized void refreshCreditBalance()
  {
    if (ZalteriaSDK.getAccountManager().userNeedsRegistration())
    {
      return;
    }
    InnerAPI.getVykeManager().getBalance(new IAVykeModuleManager.GetCreditCallback()
    {

      @Override
      public void onResult(int statusCode, BalanceInfo balanceInfo)
      {
        VykeUtils.handleBalanceResult(statusCode, balanceInfo);
        AppState.getInstance().setCreditChanged(true);
      }

    });
    String defaultCurrencyCode = VykeUtils.getDefaultCurrencyCode();
    String currencyCode = CurrencySymbols.resolveCurrencyCode(defaultCurrencyCode);
    InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currencyCode, null);
  }

  /**
   * Trims, then uppercases the first letter and lowercases the rest, so "  hELLO " becomes
   * "Hello". Input that is blank after trimming gives "".
   */
  public static String capitalizeWord(String word)
  {
    if(TextUtils.isEmpty(word))
    {
      return "";
    }
    word = word.trim();
    if(TextUtils.isEmpty(word))
    {
      return "";
    }
    return Character.toUpperCase(word.charAt(0))
      + (word.length() > 1 ? word.substring(1).toLowerCase() : "");
  }

  /**
   * Video counterpart of getImageThumbnailPath, matched on video_id.
   */
  public static String getVideoThumbnailPath(Context context, long video_id)
  {
    String filePath = "";
    String selection = "video_id = ?";
    String[] selectionArgs = new String[]
    { "" + video_id };

    Cursor cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, selection,
      selectionArgs, null);

    if(cursor != null)
    {
      if(cursor.moveToNext())
      {
        int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        filePath = cursor.getString(columnIndex);
      }
    }

    closeQuietly(cursor);
    return filePath;
  }

  /**
   * Non-negative ids are valid chats, so no dialog appears and the result is false. For negative
   * ids the SDK's converted code 106 gives the self-chat message, and raw ids -4 and -3 get fixed
   * SMS messages. Everything else shows "Unknown error". A true result means a dialog was shown
   * and the caller should stop.
   */
  public static boolean showChatError(long chatId, Activity activity)
  {
    if(chatId >= 0)
    {
      return false;
    }

    String errorMessage = "Unknown error";

    int atlasErrorCode = ZalteriaSDK.getIMManager().convertErrorCode(chatId);
    if(atlasErrorCode == 106)
    {
      errorMessage = getString(R.string.MESSAGE__error__self_chat_not_allowed);
    }
    else if(chatId == -4)
    {
      errorMessage = "Failed to create SMS chat. Please check the recipients";
    }
    else if(chatId == -3)
    {
      errorMessage = "Group SMS is not available in this release. Please select one contact";
    }

    DialogUtils.createStringMessageDialog(activity, errorMessage);

    return true;
  }

  public static void hideKeyboard(Context context, View view)
  {
    if(context == null || view == null)
    {
      return;
    }
    // The window token identifies which window's input the keyboard is hidden from; the flags
    // argument 0 requests no special handling.
    InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  
  /**
   * Replays the call saved by makeCall once contact and storage permissions are all granted. An
   * empty saved contact name means there is nothing to replay. If permissions are still missing,
   * the saved call is discarded.
   */
  public static void retryPendingCall(Activity activity){
	  if(PermissionUtils.getMissingContactAndStoragePermissions(activity).isEmpty()) {
	  // perform the pending action
		  if(TextUtils.isEmpty(pendingContactName)) {
		  return;
		  }
		  makeCall(activity, pendingPhoneNumber, pendingContactName, pendingIsPstn);
	  } else {
		  clearPendingCall();
	  }
	}
	
/**
 * A case-sensitive substring test against Build.MANUFACTURER.
 */
public static boolean isManufacturer(String manufacturer)
{
    String brand = android.os.Build.MANUFACTURER;
    return (brand != null && brand.contains(manufacturer));
}


  /**
   * Converts with densityDpi over the 160 dpi baseline: 16dp at 480 dpi gives 48 pixels. pxToDp
   * applies the inverse factor.
   */
  public static float dpToPx(float dp)
  {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    float px = dp * (displayMetrics.densityDpi / 160f);
    return px;
  }

  /**
   * Compares profile names ignoring case and stops at the first match.
   */
  public static boolean profileNameExists(String profileName)
  {
    List<Profile> profiles = ZalteriaSDK.getProfileManager().getAllProfile();
    for(final Profile p : profiles)
    {
      if(p.getProfileName().equalsIgnoreCase(profileName))
      {
        return true;
      }
    }

    return false;
  }

  public static float pxToDp(float px)
  {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    float dp = px / (displayMetrics.densityDpi / 160f);
    return dp;
  }

  /**
   * scaledDensity combines screen density with the user's font scale, so values below 1 mean text
   * is rendered smaller than the baseline.
   */
  public static boolean isSmallFontScale()
  {
    return getResources().getDisplayMetrics().scaledDensity < 1.0f;
  }

  /**
   * Uses scaledDensity, so the user's font size setting is applied on top of screen density.
   */
  public static float spToPx(float sp)
  {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    return sp * displayMetrics.scaledDensity;
  }

  /**
   * True when any account name on the device matches the platform email pattern; the loop stops at
   * the first match.
   */
  public static boolean hasEmailAccount(Context context)
  {
    boolean gmailExists = false;

    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccounts();

    for(Account account : accounts)
    {
      if(emailPattern.matcher(account.name).matches())
      {
        gmailExists = true;
        break;
      }
    }

    return gmailExists;
  }

  private static long composeChat(long contactID, String displayName, String mobileNumber)
  {


    return ZalteriaSDK.getIMManager().composeChatWithParticipants(buildParticipants(contactID, displayName, mobileNumber));
  }

  public static long composeSmsChat(long contactID, String displayName, String mobileNumber, String profileID)
  {
    return ZalteriaSDK.getProfileManager().composeSMSChatWithParticipants(buildParticipants(contactID, displayName, mobileNumber), profileID);
  }

  /**
   * Chats here always start with a single participant carrying the contact id, display name and
   * number.
   */
  private static ArrayList<Participant> buildParticipants(long contactID, String displayName, String mobileNumber)
  {
    Participant user = new Participant();
    user.setContactId(contactID);
    user.setDisplayName(displayName);
    user.setMobileNumber(mobileNumber);

    ArrayList<Participant> list = new ArrayList<Participant>();
    list.add(user);
    return list;
  }

  /**
   * Passes no message, so the chat is opened without sending anything.
   */
  public static void openChat(final Activity activity, long contactID, String displayName,
    String mobileNumber)
  {

    openChatOrConversation(activity, contactID, displayName, mobileNumber, null);
  }

  /**
   * Accepts at most one leading plus sign followed by 3 to 15 digits only. "+44123" passes; "12",
   * a lone "+" and numbers containing spaces or dashes fail.
   */
  public static boolean isValidPhoneNumber(String number)
  {
    if(number==null)
    {
      return false;
    }
    Pattern p = Pattern.compile("^[+]{0,1}[0-9]{3,15}$", Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(number);
    return m.matches();

  }

  /**
   * Deletes every raw contact belonging to the aggregate contact in one batch. Provider failures
   * are only logged, so the caller cannot tell whether anything was removed.
   */
  public static void deleteContact(ContentResolver contactHelper, long contactID)
  {
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    String[] params = new String[]
    { String.valueOf(contactID) };

    ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
      .withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", params).build());
    try
    {
      contactHelper.applyBatch(ContactsContract.AUTHORITY, ops);
    }
    catch(RemoteException e)
    {
      e.printStackTrace();
    }
    catch(OperationApplicationException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Same guards and error handling as startChatWithContact, but nothing is sent and the
   * conversation bundle carries an extra true flag.
   */
  public static void openConversation(final Activity activity, long contactID, String displayName, String mobileNumber)
  {
    if(TextUtils.isEmpty(displayName))
    {
      displayName = mobileNumber;
    }

    if(TextUtils.isEmpty(mobileNumber))
    {
      return;
    }
    long chatId = composeChat(contactID, displayName, mobileNumber);
    if(showChatError(chatId, activity))
    {
      return;
    }
    Intent intent = new Intent(activity, ConversationActivity.class);
    intent.putExtras(ConversationFragment.getBundle(chatId, true, true));
    activity.startActivity(intent);
  }

  /**
   * Works in four passes. It rewrites the structured-name row, then deletes in one batch the phone
   * rows whose identifiers have empty values. Next it updates the number and label of each
   * remaining identifier by its row id, and finally it replaces the photo in any existing photo
   * row. All writes are updates or deletes of existing rows. The only false result comes from a
   * missing contacts permission.
   */
  public static boolean updateContact(ContentResolver contactHelper, final long contactId, String newFirstName,
    String newLastName, final ArrayList<ContactIdentifier> ciList,
    byte[] photo, boolean isPhotoEdit)
  {

    if(!ZalteriaSDK.getHelperManager().hasContactWRPermission(VykeApplication.getInstance()))
      return false;

    final String whereName = ContactsContract.Data.CONTACT_ID + " = ? AND " +
      ContactsContract.Data.MIMETYPE + " = ? ";

    String[] whereNameParams = new String[]
      {
        String.valueOf(contactId),
        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
      };

    ContentValues values = new ContentValues();
    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newFirstName + " " + newLastName);
    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, newFirstName);
    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, newLastName);
    contactHelper.update(ContactsContract.Data.CONTENT_URI, values, whereName, whereNameParams);


    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // numbers cleared by the user are deleted
    for(ContactIdentifier ci : ciList)
    {
      if(TextUtils.isEmpty(ci.getValue()))
      {
        String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
          ContactsContract.Data.MIMETYPE + " = ? AND " +
          ContactsContract.CommonDataKinds.Phone._ID + " = ? ";

        String[] params = new String[]
          {
            String.valueOf(contactId),
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            String.valueOf(ci.getIdentifierId())
          };

        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI).withSelection(where, params)
                .build());
      }
    }
	if(!ops.isEmpty()){
	  try
      {
        contactHelper.applyBatch(ContactsContract.AUTHORITY, ops);
      }
      catch(RemoteException e)
      {
        e.printStackTrace();
      }
      catch(OperationApplicationException e)
      {
        e.printStackTrace();
      }
	}

    // The second pass skips the cleared identifiers, because their rows were removed by the batch
    // above.
    for(ContactIdentifier ci : ciList)
    {
      if(TextUtils.isEmpty(ci.getValue()))
      {
        // Already deleted
        continue;
      }

      String where = ContactsContract.Data.CONTACT_ID + " = ? AND " +
        ContactsContract.Data.MIMETYPE + " = ? AND " +
        ContactsContract.CommonDataKinds.Phone._ID + " = ? ";

      String[] params = new String[]
        {
          String.valueOf(contactId),
          ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
          String.valueOf(ci.getIdentifierId())
        };
      values = new ContentValues();
      values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, ci.getValue());
      values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ci.getLabelType());
      contactHelper.update(ContactsContract.Data.CONTENT_URI, values, where, params);


    }
	if(photo != null){
		 String whereUpdatePhoto = ContactsContract.Data.CONTACT_ID + " = ? AND " +
	        ContactsContract.Data.MIMETYPE + " = ? ";
		 String[] whereUpdatePhotoParams = new String[]
		        {
		          String.valueOf(contactId),
		          ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
		        };
		  ContentValues photoValues = new ContentValues();
		  photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
		  contactHelper.update(ContactsContract.Data.CONTENT_URI, photoValues, whereUpdatePhoto, whereUpdatePhotoParams);
	}
    

    
    return true;
  }

  /**
   * The chat is composed without opening it. A dual-pane main menu shows the conversation in its
   * detail pane, and any other activity opens it through InviteHelper. A result of -1 means the
   * failure was already handled or reported.
   */
  public static void openChatOrConversation(final Activity activity, long contactID, String displayName,
    String mobileNumber, String msg)
  {
    long chatId = startChatWithContact(activity, contactID, displayName, mobileNumber, msg, false);
    if(chatId == -1)
    {
      return;
    }
    if(activity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) activity).isDualPane())
    {

      ((MainMenuItemsActivity) activity).showChatConversationInDetailPane(chatId, false, false, false, true);
    }
    else
    {
      InviteHelper.openChat(activity, chatId, false, false, false);
    }

  }

  private void onChatSelected(final Activity activity, final long chatId)
  {
  }

  /**
   * Rounds up to one decimal. Subtracting a tiny amount first keeps exact tenths from stepping up
   * when the multiplication lands a hair above a whole number. For example, 1.23 becomes
   * 12.2999... after scaling, rounds up to 13 and gives 1.3, while 1.2 stays 1.2. Zero is returned
   * as it is.
   */
  public static float roundUpPriceOneDecimal(double priceValue)
  {
    if(priceValue == 0)
    {
      return (float) priceValue;
    }
    priceValue -= 0.00000001;
    priceValue = Math.ceil(priceValue * 10);
    priceValue = priceValue / 10;
    return (float) priceValue;
  }

  /**
   * Opens the store app's listing through the market scheme, and falls back to the store's web
   * page when no app handles that scheme.
   */
  public static void openAppInStore(Activity activity)
  {
    if(activity == null)
    {
      return;
    }
    try
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
    catch(ActivityNotFoundException e)
    {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
        + activity.getPackageName())));
    }
  }

  /**
   * Same rounding rule at 1, 2 or 3 decimals; any other digit count falls back to one decimal.
   * With 2 digits, 2.341 scales to 234.0999..., rounds up to 235 and gives 2.35.
   */
  public static float roundUpPriceToDigits(double priceValue, int digits)
  {
    if(priceValue == 0)
    {
      return (float) priceValue;
    }
    int scale;
    if(digits == 1)
    {
      scale = 10;
    }
    else if(digits == 2)
    {
      scale = 100;
    }
    else if(digits == 3)
    {
      scale = 1000;
    }
    else
    {
      scale = 10;
    }
    priceValue -= 0.00000001;
    priceValue = Math.ceil(priceValue * scale);
    priceValue = priceValue / scale;
    return (float) priceValue;
  }

  public static String getAppName()
  {
    return getString(R.string.APP_name);
  }

  public static float pxToSp(float px)
  {
    return px / VykeApplication.getInstance().getResources().getDisplayMetrics().scaledDensity;
  }

  /**
   * Reads the image twice. The first pass decodes bounds only. The scale is two raised to the
   * rounded base-two log of longest side over 1024: a 3000-pixel side gives about 1.55, rounded to
   * 2, so a scale of 4 and a 750-pixel result. The second pass decodes at that sample size and
   * applies EXIF rotation. A missing file, a read error or an unreadable EXIF block gives null.
   */
  public static Bitmap loadResizedBitmap(Context context, String filePath)
  {
    final int maxSize = 1024;
    Bitmap b = null;
    Uri fileUri = VykeUtils.fileToUri(filePath);

    try
    {
      InputStream in = context.getContentResolver().openInputStream(fileUri);

      // Decode image size only
      BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
      boundsOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, null, boundsOptions);
      in.close();

      int scale = 1;
      if(boundsOptions.outHeight > maxSize || boundsOptions.outWidth > maxSize)
      {
        scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize /
          (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
      }

      // Decode with inSampleSize
      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inSampleSize = scale;
      in = context.getContentResolver().openInputStream(fileUri);
      b = BitmapFactory.decodeStream(in, null, decodeOptions);
      in.close();
      b = fixImageOrientation(b, filePath);
    }
    catch(FileNotFoundException e)
    {
      b = null;
    }
    catch(IOException e)
    {
      b = null;
    }
    return b;
  }

  /**
   * Opens the full-size display photo without the permission checks that getContactPhotoStream
   * makes. An IOException gives null, and the caller closes the stream.
   */
  public static InputStream getContactDisplayPhotoStream(long contactId)
  {
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    Uri displayPhotoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
    try
    {
      AssetFileDescriptor fd = ZalteriaSDK.getContext().getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
      return fd.createInputStream();
    }
    catch(IOException e)
    {
      return null;
    }
  }

  /**
   * Maps each phone number type to the destination type of the same name. Null and any other value
   * map to UNKNOWN.
   */
  public static DestinationType toEventType(PhoneNumberType phoneNumberType)
  {
    if(phoneNumberType == PhoneNumberType.UNKNOWN)
    {
      return DestinationType.UNKNOWN;
    }
    if(phoneNumberType == PhoneNumberType.LANDLINE)
    {
      return DestinationType.LANDLINE;
    }
    if(phoneNumberType == PhoneNumberType.MOBILE)
    {
      return DestinationType.MOBILE;
    }
    return DestinationType.UNKNOWN;
  }

  /**
   * A one-to-one chat with exactly one participant takes that participant's name. Otherwise the
   * chat's own name is used. When that name is empty, the participants are sorted by
   * ParticipantSorter and joined with ", ", each shown by name or by number when the name is
   * empty, such as "Bo, +4412". A null chat gives "".
   */
  public static String getChatDisplayName(Chat zkChat)
  {
    String displayName = "";
    if(zkChat != null)
    {
      String chatName = zkChat.chatName();
      boolean isGroupChat = zkChat.isGroupChat();
      if(!isGroupChat)
      {
        List<Participant> participants = zkChat.getParticipants();
        if(participants != null && participants.size() == 1)
        {
          chatName = participants.get(0).getDisplayName();
        }
      }
      if(TextUtils.isEmpty(chatName))
      {
        // no chat name: join the participants' names
        List<Participant> participants = zkChat.getParticipants();
        if(participants != null && participants.size() > 0)
        {
          new ParticipantSorter().sort(participants);
          for(int i = 0; i < participants.size(); i++)
          {
            Participant participant = participants.get(i);
            if(participant != null)
            {
              if(i != 0)
              {
                displayName = displayName + ", ";
              }
              if(!TextUtils.isEmpty(participant.getDisplayName()))
              {
                displayName = displayName + participant.getDisplayName();
              }
              else
              {
                displayName = displayName + participant.getMobileNumber();
              }
            }
          }
        }
      }
      else
      {
        displayName = chatName;
      }
    }
    return displayName;
  }

  /**
   * Every line, including the last, gets a trailing newline. On an IOException the text read so
   * far is returned, which may be empty.
   */
  public static String readAssetFile(String filename)
  {
    StringBuilder builder = new StringBuilder();
    try
    {
      InputStream is = VykeApplication.getInstance().getAssets().open(filename);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line;
      while((line = reader.readLine()) != null)
      {
        builder.append(line);
        builder.append('\n');
      }
    }
    catch(IOException e)
    {
    }
    return builder.toString();
  }

  /**
   * mutate gives this drawable its own state, so the color filter does not tint other users of the
   * same resource. A boolean resource chooses between a fixed button color and the theme base
   * color. SRC_IN keeps the shape's alpha and replaces its color.
   */
  public static Drawable getButtonTintedDrawable(int resId, Context context)
  {
    Drawable drawable = context.getResources().getDrawable(resId).mutate();
    if(context.getResources().getBoolean(R.bool.COMMON_is_different_color_button))
    {
      drawable.setColorFilter(ContextCompat.getColor(context, R.color.color_button_color), PorterDuff.Mode.SRC_IN);
    }
    else
    {
      drawable.setColorFilter(ThemeManager.getThemeBaseColor(), PorterDuff.Mode.SRC_IN);
    }
    return drawable;
  }

  /**
   * Same tinting with a caller-chosen color; the result is a mutated copy, so the shared drawable
   * is left untouched.
   */
  public static Drawable getTintedDrawable(int resId, Context context, int color)
  {
    Drawable drawable = context.getResources().getDrawable(resId).mutate();
    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    return drawable.mutate();
  }

  /**
   * Rotates by the EXIF angle for the three pure rotations and leaves other orientations
   * untouched. An unreadable EXIF block returns null rather than the input bitmap, so
   * loadResizedBitmap then yields null as well.
   */
  public static Bitmap fixImageOrientation(Bitmap rotatedBitmap, String filePath)
  {
    ExifInterface ei;
    try
    {
      ei = new ExifInterface(filePath);

      int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
      switch(orientation)
      {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotatedBitmap = rotateBitmap(rotatedBitmap, 90);
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotatedBitmap = rotateBitmap(rotatedBitmap, 180);
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotatedBitmap = rotateBitmap(rotatedBitmap, 270);
        break;
      }
    }
    catch(IOException e)
    {
      e.printStackTrace();
      return null;
    }
    return rotatedBitmap;
  }

  /**
   * Reads back a bitmap that saveBitmapToPrivateFile wrote to the app's files directory. Any
   * failure gives null.
   */
  public Bitmap loadInternalBitmap(Context context, String filename)
  {
    FileInputStream is;
    Bitmap bm = null;
    try
    {
      is = context.openFileInput(filename);
      bm = BitmapFactory.decodeStream(is);
      is.close();
    }
    catch(Exception e)
    {
      return null;
    }
    return bm;
  }

  /**
   * Reads the photo blob from the contact's photo subdirectory into memory, so the stream stays
   * valid after the cursor is closed. No cursor, no row or a null blob gives null.
   */
  public static InputStream getContactPhotoBlobStream(long rawContactId)
  {
    InputStream photoDataStream = null;
    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, rawContactId);
    Uri photoContactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    // Queries the contact for the photo blob
    Cursor cursor = ZalteriaSDK.getContext().getContentResolver().query(
      photoContactUri,
      new String[]
      {
        ContactsContract.Contacts.Photo.PHOTO
      },
      null,
      null,
      null);
    // If the querie returns a valid query result
    if(null == cursor)
    {
      return null;
    }
    try
    {
      // Moves to the first row in the Cursor
      if(cursor.moveToFirst())
      {
        // Reads the photo blob
        byte[] photoBlob = cursor.getBlob(0);
        if(photoBlob != null)
        {
          photoDataStream = new ByteArrayInputStream(photoBlob);
        }
      }
    }
    finally
    {
      cursor.close();
    }
    return photoDataStream;
  }


/**
 * Builds a new bitmap through a rotation matrix. Filtering is on for smoother edges, and the
 * source bitmap is kept.
 */
public static Bitmap rotateBitmap(Bitmap source, float angle)
	  {
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	  }

/**
 * Decodes the contact's photo through the provider's photo stream and returns null when the
 * contact has no photo or reading fails.
 */
public static Bitmap getContactPhotoBitmap(long rawContactId)
{
    Bitmap photo = null;
    try
    {
        InputStream inputStream = ContactsContract.Contacts
                .openContactPhotoInputStream(
                        ZalteriaSDK.getContext().getContentResolver(),
                        ContentUris
                                .withAppendedId(
                                        ContactsContract.Contacts.CONTENT_URI,
                                        rawContactId));

        if (inputStream != null)
        {
            photo = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
    }
    catch (IOException e)
    {
        // ignore
    }
    return photo;
}


/**
 * The first call compares the app_verify_name string with "VYKE", ignoring case, and stores 1 or 0
 * in vykeBrandFlag. Later calls read only the cached flag.
 */
public static boolean isVykeBrand()
{
  boolean isVykeBrand  = false;
  
  if(vykeBrandFlag == -1  ){
    String brandName = getString(R.string.app_verify_name);
    if("VYKE".equalsIgnoreCase(brandName))    
    {          
      vykeBrandFlag = 1;
    }
    else
    {
      vykeBrandFlag = 0;
    }
  }
  if(vykeBrandFlag == 1){
    isVykeBrand = true;
  }else{
    isVykeBrand = false;
  }
  return isVykeBrand;
}

public static boolean isAlternateBrand()
{
  return !isVykeBrand();
}

/**
 * The default theme colour keeps the base overlay; any other stored colour is an alternate theme.
 */
public static boolean isAlternateTheme()
{
  return ThemeManager.getCurrentThemeOverlay() != R.style.AppBaseThemeOverlay;
}

/**
 * Creates the group only when no existing group has the same stored name, ignoring case. Unlike
 * createUniqueContactGroup, it compares raw names, not display names.
 */
public static void ensureContactGroup(String groupName)
{
  ArrayList<ZKContactGroup> groups = InnerAPI.getContactsManager().getAllContactLists();
  boolean hasGroup = false;
  for(int i = 0; i < groups.size(); i++ ){
    String existingName = groups.get(i).getGroupName();
    if(groupName.equalsIgnoreCase(existingName)){
      hasGroup = true;
      break;
    }
  }
  if(!hasGroup){
    InnerAPI.getContactsManager().createContactList(groupName);
  }
}

/**
 * Returns the id of the group with the fixed home-screen name, ignoring case. If none exists, it
 * creates the group and returns the id that createContactList reports.
 */
public static long getOrCreateHomeScreenGroup()
{
  ArrayList<ZKContactGroup> groups = InnerAPI.getContactsManager().getAllContactLists();
  boolean hasGroup = false;
  long groupId = -1;
  for(int i = 0; i < groups.size(); i++ ){
    String groupName = groups.get(i).getGroupName();
    groupId = groups.get(i).getGroupId();
    if("COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE".equalsIgnoreCase(groupName)){
      hasGroup = true;
      break;
    }
  }
  if(!hasGroup){
    return InnerAPI.getContactsManager().createContactList("COM.VOCA.ANDROID.HOME_SCREEN_GROUP_PRIVATE");
  }
  return groupId;
}

/**
 * Picks a free name by collecting numeric suffixes of display names that match groupName. An exact
 * match records 0. A name made of groupName plus trailing digits records those digits. When 0 is
 * present, the highest recorded number plus one is appended. For example, "Work" and "Work 2"
 * collect [0, 2] and produce "Work 3". If only "Work 2" exists, no 0 is recorded and the plain
 * name "Work" is used.
 */
public static long createUniqueContactGroup(String groupName)
{
  ArrayList<ZKContactGroup> groups = InnerAPI.getContactsManager().getAllContactLists();
  ArrayList<Integer> duplicateIndex = new ArrayList<Integer>();
  String endingNumber = "";
  int length = 0;
  
  for(int i=0;groups!=null && i < groups.size(); i++)
  {
    String existingName = getGroupDisplayName(groups.get(i));
    
    if(existingName.equalsIgnoreCase(groupName)){
      duplicateIndex.add(0);
    }else{
      endingNumber ="";
      length = 0;
       
      // collect the trailing digits of the existing name
      while (existingName.length() - (1 + length) > 0 && Character.isDigit(existingName.charAt(existingName.length() - (1 + length))))
      {
        length++;
        endingNumber = existingName.charAt(existingName.length() - length) + endingNumber;
      }
      
      String alphabeticalRegion = existingName.substring(0, existingName.length() - length);
      alphabeticalRegion = alphabeticalRegion.trim();
      if(groupName.equalsIgnoreCase(alphabeticalRegion) && "".equalsIgnoreCase(endingNumber) == false && alphabeticalRegion.length() == groupName.length()){
        int valueOf = Integer.parseInt(endingNumber);
        duplicateIndex.add(valueOf);
      }
    }
    
  }
  
  Collections.sort(duplicateIndex);
  if(duplicateIndex.size() != 0 && duplicateIndex.contains(0)){
    groupName =groupName + " " + (duplicateIndex.get(duplicateIndex.size()-1)+1) ;
  }
  
  return InnerAPI.getContactsManager().createContactList(groupName);
}
/**
 * Forgets the call saved while permissions were being requested.
 */
private static void clearPendingCall() {
    pendingPhoneNumber = null;
    pendingContactName = null;
    pendingIsPstn = false;
	
}

/**
 * The call saved by makeCall while a permission request is pending; retryPendingCall replays it
 * and clearPendingCall resets it.
 */
private static String pendingPhoneNumber;
private static String pendingContactName;
private static boolean pendingIsPstn;

/**
 * Records the outgoing call in the SDK history with the current time and a duration of 0. The
 * active profile's id is stored, or -1 when there is no active profile.
 */
private static void logOutgoingCall(String phoneNumber) {
    Profile profile = ZalteriaSDK.getProfileManager().getActiveProfile();
    long profileId = (profile != null) ? profile.getId() : -1;

    PhoneNumberType phoneNumberType = ZalteriaSDK.getAccountManager().getPhoneNumberType(phoneNumber);

    ZalteriaSDK.getCallHistoryManager().addCallLogInBackground(phoneNumber, CallType.OUTGOING, toEventType(phoneNumberType), System.currentTimeMillis(), 0, profileId, null);
  }

/**
 * Checks run in this order: network, then whether the active SIM profile allows PSTN, then contact
 * and storage permissions. Missing permissions trigger a request with REQUEST_CODE_509, and the
 * call is saved for retryPendingCall. Network mode 0, or any non-PSTN call, opens the in-call
 * screen. Mode 1 sets up a local access call, and mode 2 requests a callback call. Any other mode
 * does nothing.
 */
public static void makeCall(final Activity activity, String phoneNumber, String contactName, final boolean isPSTN)
{
  if (!NetworkUtils.isAnyNetworkConnected())
  {
    showCroutonById(activity, R.string.WARNING_no_internet_connection, de.keyboardsurfer.android.widget.crouton.Style.ALERT);
    return;
  }
  if (isPSTN) {
    Profile defaultProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    boolean pstnEnabled = getResources().getBoolean(R.bool.SIM_PROFILE__pstn__enable);
    if (defaultProfile != null && defaultProfile.isSimProfile() && !pstnEnabled) {
      String message = getString(R.string.SIM_PROFILE__pstn__not_supported);
      message = String.format(message, getString(R.string.APP_name));
      DialogUtils.createStringDialogFull(activity, getString(R.string.APP_name), 
          message, getString(R.string.COMMON_ok),null, null, null);
      return;
    }      
  }
  
  List<String> missingPermissions = PermissionUtils.getMissingContactAndStoragePermissions(activity);
  if (!missingPermissions.isEmpty()) {
    // request the permission and remember the call for later
    ActivityCompat.requestPermissions(activity,
              missingPermissions.toArray(new String[missingPermissions.size()]),
              PermissionUtils.REQUEST_CODE_509);
  	  pendingPhoneNumber = phoneNumber;
	  pendingContactName = contactName;
	  pendingIsPstn = isPSTN;
	  return;
  } else {
  	  clearPendingCall();
  }

  int networkMode = AppPreferences.getInstance().getInt(AppPreferences.KEY_NETWORK_MODE, 0);

  if(networkMode == 0  || !isPSTN)
  {
    Intent inCallIntent = new Intent(activity, CallInScreenActivity.class);
    inCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    inCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Spaces are stripped from the number before it reaches the in-call screen.
    inCallIntent.putExtras(InCallFragment.getOutGoingCallBundle(phoneNumber != null ? phoneNumber.replaceAll(" ", "") : phoneNumber, contactName, isPSTN));
    activity.startActivityForResult(inCallIntent, 104);
  }
  else if (networkMode == 1)
  {
    String callThroughNumber = InnerAPI.getVykeManager().getCallThroughNumber();
    if(TextUtils.isEmpty(callThroughNumber))
    {
      showLocalAccessAlert(activity, "Local Access", "Local Access is not currently available");
      return;
    }

	// Without call permission the request is issued with code 200 and the call stops; this path
	// saves no pending call.
	if (!PermissionUtils.requestCallPermission(activity, 200)) {
	  return;
	} 

    logOutgoingCall(phoneNumber);
    showLocalAccessAlert(activity, "Local Access", "Setting up the call");
    Profile defaultProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    InnerAPI.getVykeManager().setUpLocalAccessCallWithDestination(phoneNumber, defaultProfile.getProfileNumber(), new Callbacks.VoidCallback()
    {

      @Override
      public void onError(int errorCode, String description)
      {
        // SDK callbacks may arrive off the main thread, so the alert is posted to the UI thread.
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            showLocalAccessAlert(activity, "Local Access", "Local Access is not currently available");
          }
        });
      }

      @Override
      public void onSuccess()
      {
        activity.runOnUiThread(new Runnable()
        {

          @Override
          public void run()
          {
            // ACTION_DIAL only opens the dialer with the call-through number filled in; the user
            // still places the call.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + InnerAPI.getVykeManager().getCallThroughNumber()));
            activity.startActivity(dialIntent);
          }
        });
      }
    });
  }
  else if(networkMode == 2)
  {
    showLocalAccessAlert(activity, "Waiting for ring", "Call initiated. Please wait for the callback.");
    Profile defaultProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
    logOutgoingCall(phoneNumber);
    // Results of the callback setup are ignored; the user is told to wait for the ring before the
    // request is made.
    InnerAPI.getVykeManager().setUpCallbackCallWithDestination(phoneNumber, defaultProfile.getProfileNumber(), new Callbacks.VoidCallback()
    {

      @Override
      public void onError(int errorCode, String description)
      {
      }

      @Override
      public void onSuccess()
      {

      }
    });

  }
}

  /**
   * Closes the given dialog when posted. showLocalAccessAlert schedules it on a delay and removes
   * it again if the dialog is dismissed first.
   */
  private static class DismissRunnable implements Runnable
  {
    private CustomDialog dialog;

    public DismissRunnable(CustomDialog dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void run()
    {
      dialog.dismiss();
    }
  }

}
