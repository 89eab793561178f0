/*
 * Drives a screen for backing up and restoring chat history. Each button gets a shared click
 * listener keyed by an ITEM value, which opens one of three flows: an export dialog (share sheet
 * or Google Drive backup), a Drive import that lists backup files and shows them in
 * GoogleDriveFileDialogFragment, or a Google account switch. When no Google account is signed in,
 * the Drive flows start sign-in with a request code, and onActivityResult reads that code to
 * resume the backup or import. A local "BackUp" broadcast refreshes the last-backup label, and
 * importFile hands a local file to the SDK chat import and reports the result as a toast.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.GoogleDriveHelper;
import com.belbelio.android.util.OperationCallback;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.SignInCallback;
import com.belbelio.android.util.UriFileUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ZalteriaSDK;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ImportExportFragment extends BaseFragment {

    /**
     * Formats the stored backup timestamp for the last-backup label in the device locale; "hh"
     * with "a" gives a 12-hour clock, so 14:05 on a date shows as that date with 02:05 PM.
     */
    private SimpleDateFormat dateFullFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a",
            Locale.getDefault());

    /**
     * Request codes given to requestSignIn and read back in onActivityResult: plain sign-in only
     * refreshes the email label, while the other two go on to a backup or an import once sign-in
     * succeeds.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    private static final int REQUEST_CODE_SIGN_IN_AND_BACKUP = 1002;
    private static final int REQUEST_CODE_SIGN_IN_AND_IMPORT = 1003;
    /**
     * Handled in onActivityResult by reading a content Uri from the result data and importing that
     * file.
     */
    private static final int REQUEST_CODE_IMPORT_CHATS = 1004;

    private LinearLayout backupAccountLayout;
    private TextView backupEmail;
    private TextView lastUpdatedTime;
    /**
     * Kept in a field so onDetach can unregister the same receiver instance that onCreateView
     * registered.
     */
    private BackUpBroadcastListener listener;

    /**
     * Selects the action for a shared click or long-click listener; each button gets its own
     * listener instance carrying one value.
     */
    private enum ITEM {
        Import,
        Export,
        LogoutGoogle,
        LoginGoogle;
    }

    /**
     * Serializable copy of a Drive file's name, id and size, so a list of them can be put into the
     * picker dialog's arguments through GoogleDriveFileDialogFragment.getBundle.
     */
    class GoogleDriveFile implements Serializable {
        String fileName;
        String id;
        Long size;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without a parent, so the root's layout_ attributes are not applied here; the
        // lint warning for that is suppressed on this method.
        View view = inflater.inflate(R.layout.fragment_import_export, null);

        backupAccountLayout = view.findViewById(R.id.backupAccountLayout);
        backupEmail = view.findViewById(R.id.backupEmail);
        lastUpdatedTime = view.findViewById(R.id.lastUpdatedTime);

        // Must run after the three views above are found, because it sets the long-click listener
        // on backupAccountLayout and fills both labels.
        initImportExportChats(view);

        listener = new BackUpBroadcastListener();
        // Only intents sent through the local broadcast manager with action "BackUp" reach this
        // receiver.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(listener, new IntentFilter("BackUp"));
        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(listener);
    }

    private void initImportExportChats(View view) {
        ZalteriaButton exportChats = view.findViewById(R.id.export_chats);
        ZalteriaButton importChats = view.findViewById(R.id.import_chats);
        ZalteriaButton google_Account = view.findViewById(R.id.google_Account);

        exportChats.setOnClickListener(new OnItemClickListener(ITEM.Export));
        importChats.setOnClickListener(new OnItemClickListener(ITEM.Import));
        google_Account.setOnClickListener(new OnItemClickListener(ITEM.LoginGoogle));
        // A long press on the account row signs out, while a tap on the google_Account button
        // switches accounts.
        backupAccountLayout.setOnLongClickListener(new OnLongItemClickListener(ITEM.LogoutGoogle));
        // Fills the labels from the current sign-in and the stored sync time, so they are correct
        // before any flow runs.
        updateBackupEmail();
        updateLastSyncTime();
    }

    /**
     * Does nothing when no account is signed in. Otherwise signs out through the helper and, on
     * success, refreshes the email label so it shows the not-selected text. A failed sign-out
     * leaves the label unchanged.
     */
    private void checkAndLogOut() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null) {
            return;
        }
        GoogleDriveHelper.driveHelper.signOut(mActivity, new OperationCallback() {
            @Override
            public void success() {
                // The callback can arrive after the fragment has lost its activity; in that case
                // the UI update is skipped.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBackupEmail();
                    }
                });

            }

            @Override
            public void failure() {

            }
        });
    }

    /**
     * Runs on each "BackUp" broadcast. It refreshes the last-backup label first, then shows a
     * toast built from the "name" extra only when that extra is present and not empty.
     */
    private class BackUpBroadcastListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is ignored, and the action is compared case-insensitively.
            if (intent.getAction() == null || !"BackUp"
                    .equalsIgnoreCase(intent.getAction())) {
                return;
            }
            // Runs before the name check, so a broadcast without a name still refreshes the label.
            updateLastSyncTime();
            String backupName = intent.getStringExtra("name");
            if (TextUtils.isEmpty(backupName)) {
                return;
            }
            Toast.makeText(mActivity, String.format(
                    mActivity.getString(R.string.BACKUP_Saved_Successfully_at),
                    backupName),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers two export targets. The chosen index is stored under EXPORT_OPTION_TYPE (0 for share,
     * 1 for Drive) before that export starts.
     */
    private void exportOptionDialog() {
        // The returned text is not used.
        VykeUtils.getString(R.string.COMMON_seconds);

        // The order of these items must match the switch cases below: index 0 is share and index 1
        // is Drive.
        final CharSequence[] items = new CharSequence[]{
                VykeUtils.getString(R.string.BACKUP_backup_type_share),
                VykeUtils.getString(R.string.BACKUP_backup_type_drive)};
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(mActivity);
        alt_bld.setTitle(VykeUtils.getString(R.string.BACKUP_backup_export_to));
        alt_bld.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        AppPreferences.getInstance().putInt("EXPORT_OPTION_TYPE", 0);
                        GoogleDriveHelper.driveHelper.exportToShare(mActivity);
                        break;
                    case 1:
                        AppPreferences.getInstance().putInt("EXPORT_OPTION_TYPE", 1);
                        // Passes true so that, if a sign-in is needed first, the sign-in result
                        // triggers a backup.
                        checkForDriveLoginAndExport(true);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * With no signed-in account, it starts sign-in using the backup request code when doBackup is
     * true, or the plain code when it is false. With an account and doBackup true, it shows a
     * started toast and starts the Drive backup at once. With an account and doBackup false, it
     * does nothing.
     */
    private void checkForDriveLoginAndExport(boolean doBackup) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null) {
            int requestCode = REQUEST_CODE_SIGN_IN;
            if (doBackup) {
                requestCode = REQUEST_CODE_SIGN_IN_AND_BACKUP;
            }
            GoogleDriveHelper.driveHelper.requestSignIn(mActivity, this, requestCode);
        } else {
            if (!doBackup) {
                return;
            }
            Toast.makeText(mActivity,
                    mActivity.getString(R.string.BACKUP_backup_started), Toast.LENGTH_SHORT).show();
            GoogleDriveHelper.driveHelper.backup(mActivity);
        }
    }

    /**
     * Import needs a signed-in account. Without one, sign-in starts with the import code, and
     * onActivityResult calls importChats after a successful sign-in.
     */
    private void checkValidUserAndImport() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account == null) {
            GoogleDriveHelper.driveHelper
                    .requestSignIn(mActivity, this, REQUEST_CODE_SIGN_IN_AND_IMPORT);
            return;
        }
        importChats();
    }

    /**
     * Shows a cancelable progress dialog while the Drive files are listed. The callback copies
     * each file's name, id and size into a GoogleDriveFile, in list order, and opens the picker
     * dialog. A null or empty list shows the no-backup toast instead.
     */
    private void importChats() {
        ProgressDialogHelper.showCancelableProgress(mActivity, true);
        GoogleDriveHelper.driveHelper
                .listDriveFiles(this, new Function1<List<com.google.api.services.drive.model.File>, Unit>() {
                    @Override
                    public Unit invoke(final List<com.google.api.services.drive.model.File> files) {
                        if (mActivity == null) {
                            return null;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The progress dialog is dismissed before the empty check, so it
                                // closes on both the empty and the non-empty path.
                                ProgressDialogHelper.dismissProgress();
                                ArrayList<GoogleDriveFile> googleDriveFiles = new ArrayList<>();
                                if (files == null || files.size() == 0) {
                                    Toast.makeText(mActivity,
                                            mActivity.getString(R.string.BACKUP_no_backup_to_import),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                    return;
                                }
                                for (int i = 0; i < files.size(); i++) {
                                    com.google.api.services.drive.model.File file = files.get(i);
                                    GoogleDriveFile driveFile = new GoogleDriveFile();
                                    driveFile.fileName = file.getName();
                                    driveFile.id = file.getId();
                                    driveFile.size = file.getSize();
                                    googleDriveFiles.add(driveFile);
                                }
                                GoogleDriveFileDialogFragment dialog = new GoogleDriveFileDialogFragment();
                                dialog.setArguments(GoogleDriveFileDialogFragment
                                        .getBundle(googleDriveFiles));
                                // Shown through the child fragment manager, so the picker dialog
                                // belongs to this fragment.
                                dialog.show(getChildFragmentManager(), "Dialog");
                            }
                        });
                        return null;
                    }
                });
    }

    private class OnItemClickListener implements View.OnClickListener {

        private ITEM mItem;

        public OnItemClickListener(ITEM name) {
            mItem = name;
        }

        @Override
        public void onClick(View v) {
            switch (mItem) {
                case Export:
                    exportOptionDialog();
                    break;
                case Import:
                    checkValidUserAndImport();
                    break;
                case LoginGoogle:
                    // With no account, sign-in starts at once. With an account, it signs out first
                    // and then starts sign-in, which lets the user pick a different account. If
                    // sign-out fails, the current account stays and no sign-in starts.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
                    if (account == null) {
                        doLoginToGoogle();
                        return;
                    }
                    GoogleDriveHelper.driveHelper.signOut(mActivity, new OperationCallback() {
                        @Override
                        public void success() {
                            if (mActivity == null) {
                                return;
                            }
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is reset to not-selected before the sign-in screen
                                    // opens, so it never shows the old email afterwards.
                                    updateBackupEmail();
                                    doLoginToGoogle();
                                }
                            });

                        }

                        @Override
                        public void failure() {

                        }
                    });
                    break;

                case LogoutGoogle:
                    checkAndLogOut();
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Uses the plain sign-in code, so a successful result only refreshes the email label and
     * starts no backup or import.
     */
    private void doLoginToGoogle() {
        GoogleDriveHelper.driveHelper
                .requestSignIn(mActivity, this, REQUEST_CODE_SIGN_IN);
    }

    /**
     * Returns true only for LogoutGoogle, which consumes the long press. Any other item returns
     * false and leaves the event unhandled.
     */
    private class OnLongItemClickListener implements View.OnLongClickListener {

        private ITEM mItem;

        public OnLongItemClickListener(ITEM name) {
            mItem = name;
        }

        @Override
        public boolean onLongClick(View view) {
            switch (mItem) {
                case LogoutGoogle:
                    checkAndLogOut();
                    return true;
                default:
                    break;
            }
            return false;
        }
    }


    /**
     * Builds a dialog listing the given Drive file names in list order, under the import-from
     * title.
     */
    private void showExportedChats(List<com.google.api.services.drive.model.File> exportedChats) {
        final CharSequence[] items = new CharSequence[exportedChats.size()];
        for (int i = 0; i < exportedChats.size(); i++) {
            items[i] = exportedChats.get(i).getName();
        }

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(mActivity);
        alt_bld.setTitle(VykeUtils.getString(R.string.BACKUP_backup_import_from));
        alt_bld.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });
        AlertDialog alert = alt_bld.create();
        alert.show();
    }

    /**
     * Shows the signed-in account's email, or the not-selected text when no account is signed in.
     * Called after every sign-in or sign-out so the label follows the account.
     */
    private void updateBackupEmail() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (account != null) {
            backupEmail.setText(account.getEmail());
        } else {
            backupEmail.setText(R.string.BACKUP_backup_email_not_selected);
        }
    }

    /**
     * Reads the last backup time in epoch milliseconds, defaulting to 0. A value of 0 means no
     * backup is recorded, so the label is hidden; any other value makes it visible with the
     * formatted time.
     */
    private void updateLastSyncTime() {
        long lastUpdatedTimeStamp = AppPreferences.getInstance()
                .getLong("KEY_LAST_BACKUP_SYNC_TIME", 0L);
        Log.d("MM", "updateLastSyncTime() called " + lastUpdatedTimeStamp);
        // Checked before any view is touched, because this also runs from broadcast callbacks.
        if (mActivity == null) {
            return;
        }
        if (lastUpdatedTimeStamp == 0) {
            lastUpdatedTime.setVisibility(View.GONE);
            return;
        }
        lastUpdatedTime.setVisibility(View.VISIBLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastUpdatedTimeStamp);
        // The formatted time is inserted into the BACKUP_Last_backup_at string through
        // String.format.
        lastUpdatedTime.setText(String.format(mActivity.getString(R.string.BACKUP_Last_backup_at),
                dateFullFormat.format(new Date(calendar.getTimeInMillis()))));
    }

    /**
     * Passes the file's absolute path to the SDK chat import, with null as the second argument,
     * and turns the result into a toast on the UI thread. Success, a vendor mismatch, a user
     * mismatch and an invalid file each have their own case; any other result shows the no-chats
     * message.
     */
    public void importFile(File file) {
        ZalteriaSDK.getIMManager().importChats(file.getAbsolutePath(), null,
                new Callbacks.ResultCallback<IMManager.ChatImportResult>() {
                    @Override
                    public void onResult(final IMManager.ChatImportResult zkImportStatus) {
                        if (mActivity == null) {
                            return;
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (zkImportStatus == IMManager.ChatImportResult.ImportSuccess) {
                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(R.string.BACKUP_successfully_imported),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else if (zkImportStatus == IMManager.ChatImportResult.NotRelatedToPresentVendor) {
                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(R.string.BACKUP_not_related_to_your_chats),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else if (zkImportStatus == IMManager.ChatImportResult.NotValidFile) {
                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(R.string.BACKUP_not_valid_file),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else if (zkImportStatus == IMManager.ChatImportResult.NotRelatedToPresentUser) {
                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(R.string.BACKUP_not_related_to_your_chats),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(mActivity,
                                            mActivity
                                                    .getString(R.string.BACKUP_no_chats_to_import),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled sign-in, is ignored, and no backup or
     * import follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MM", "onActivityResult() called with: requestCode = [" + requestCode
                + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
            // All three sign-in codes share one handler; the code itself decides only what happens
            // after the email label is refreshed.
            case REQUEST_CODE_SIGN_IN_AND_BACKUP:
            case REQUEST_CODE_SIGN_IN_AND_IMPORT:
                GoogleDriveHelper.driveHelper
                        .handleSignInResult(data, new SignInCallback() {
                            @Override
                            public void success(GoogleSignInAccount signInAccount) {
                                if (mActivity == null) {
                                    return;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateBackupEmail();
                                        // Continue with the action that required signing in
                                        if (requestCode == REQUEST_CODE_SIGN_IN_AND_BACKUP) {
                                            GoogleDriveHelper.driveHelper.backup(mActivity);
                                        } else if (requestCode == REQUEST_CODE_SIGN_IN_AND_IMPORT) {
                                            importChats();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void failure() {

                            }
                        });
                break;
            case REQUEST_CODE_IMPORT_CHATS:
                // Returns without importing when the result carries no Uri.
                if (data.getData() == null) {
                    return;
                }
                // Copies the content Uri into a temporary file in the cache directory, because
                // importFile needs a file path for the SDK.
                File file = UriFileUtils
                        .copyUriToTempFile(data.getData(), mActivity.getContentResolver(),
                                mActivity.getCacheDir());
                importFile(file);
                break;
        }
    }

}
