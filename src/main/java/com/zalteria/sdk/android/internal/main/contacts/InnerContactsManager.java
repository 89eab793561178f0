/*
 * Applies a presence change for one phone number to the local connection and chat tables. It marks
 * or unmarks the number as a Zalteria contact and moves an existing IM chat to ReadOnly or
 * Created. When connection data actually changed, it rereads the caches and notifies observers on
 * a new background thread. The boolean result reports whether such a change happened.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

public class InnerContactsManager
{
  private static final String TAG = "InnerContactsManager";
  private static final boolean DBG = false;
  
  public static boolean onZalteriaContactUpdated(final String aPhoneNumber, boolean isOnline)
  {
    if (TextUtils.isEmpty(aPhoneNumber)) {
      return false;
    }
    boolean isEffectiveChange = false;
    ZalteriaConnectionDAO connectionDAO = ZalteriaConnectionDAO.getInstance();
    FreephooConnection connection = connectionDAO.getConnectionByPhoneNumber(aPhoneNumber);



    // Outcomes by case: known and already marked, reported online, returns false. Known and
    // already marked, reported offline, is removed and its chat becomes read-only, returns true.
    // Known but unmarked is marked whatever isOnline says, returns true. Unknown and offline does
    // nothing, returns false.
    if (connection !=null)
    { // Not a new zalteria contact

      // A non-zero sameReseller marks a number that is already a Zalteria contact. Reporting it
      // online again changes nothing.
      if (connection.sameReseller != 0)
      { //OK, a Zalteria contact already

        if (isOnline)
        { //Go online, nothing to be updated

          return false;
        }

        // Go offline now

        connectionDAO.deleteNumberFromSameReseller(aPhoneNumber);

        if (IMChatDAO.getInstance().isChatExits(aPhoneNumber, Chat.ChatType.IM))
        {
          IMChatDAO.getInstance().updateChatState(aPhoneNumber, Chat.ChatState.ReadOnly);
        }
        isEffectiveChange = true;
      }
      else
      { //Not a Zalteria contact before, make Zalteria contacts

        connectionDAO.updateConnectionAsSameReseller(aPhoneNumber);

        isEffectiveChange = true;
      }
    }
    else
    {
      if (isOnline) { //New Zalteria contact
        // The lookup adds "+", so aPhoneNumber is expected without a leading plus. Only the first
        // matching contact's id is stored.
        List<Contact> mathingContacs = ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumber("+" + aPhoneNumber);

        if ((mathingContacs != null) && (mathingContacs.size() > 0)) {
          connectionDAO.insertConnectionOfSameReseller(mathingContacs.get(0).getContactId(), aPhoneNumber);
          isEffectiveChange = true;
        }


        // The chat is moved to Created even when no contact matched. That alone leaves
        // isEffectiveChange false, so no cache refresh follows.
        boolean chatExists = IMChatDAO.getInstance().isChatExits(aPhoneNumber, Chat.ChatType.IM);

        if (chatExists) {
          IMChatDAO.getInstance().updateChatState(aPhoneNumber, Chat.ChatState.Created);
        }
      }
    }
    

    if (isEffectiveChange)
    {
      // The steps run in this order so observers are notified only after both caches are rebuilt.
      // Because this runs on its own thread, the method returns before the refresh finishes.
      new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          ContactsZalteriaInfoCacher.forceReadCacheFromDB();
          ContactsSameConnectionsProvider.updateCache();
          
          ContactsChangesNotifier.getInstance().notifyObservers();
        }
      })
        .start();
    }
    
    return isEffectiveChange;
  }
}
