/*
 * Lists backup files handed in through the arguments, downloads the one the user taps from Google
 * Drive, and passes the downloaded file to the parent ImportExportFragment for import. getBundle
 * builds the arguments, and onAttach copies the list into googleDriveFiles, which the inner
 * adapter reads directly for its rows. A row tap shows a progress dialog and starts the download
 * with this fragment as the GoogleDriveCallback, so success or failure closes the progress dialog
 * and this dialog. The dialog must be shown as a child of an ImportExportFragment, because success
 * casts getParentFragment to that type.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.util.GoogleDriveCallback;
import com.belbelio.android.util.GoogleDriveHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.ProgressDialogHelper;
import com.wantok.vtl.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class GoogleDriveFileDialogFragment extends DialogFragment implements GoogleDriveCallback {
    /**
     * Backing data for the adapter; filled once in onAttach and read by position in getCount,
     * getItem and getView.
     */
    private ArrayList<ImportExportFragment.GoogleDriveFile> googleDriveFiles = new ArrayList<>();
    private Activity mActivity;
    /**
     * Bundle key shared by getBundle, which writes the list, and onAttach, which reads it back.
     */
    private static final String INTENT_FILES = "files";

    private DialogListAdapter mDialogListAdapter;
    private String mCalledNumber;
    private String mName;

    private ListView mListView;
    private Button btnCancel;

    public interface ZalteriaBusyDialogCancelListener {
        void onFinishDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Reads the list stored by getBundle; the cast is unchecked, so the arguments are
            // expected to come from getBundle.
            ArrayList<ImportExportFragment.GoogleDriveFile> files = (ArrayList<ImportExportFragment.GoogleDriveFile>) arguments.getSerializable(INTENT_FILES);
            googleDriveFiles.addAll(files);
        }
        // The adapter gets this fragment as its callback, so each download started from a row
        // reports back to success or failure here.
        mDialogListAdapter = new DialogListAdapter(activity, this);
    }

    /**
     * Builds the arguments to pass to setArguments before showing the dialog; the list goes in
     * with putSerializable, so its entries must be serializable.
     */
    public static Bundle getBundle(ArrayList<ImportExportFragment.GoogleDriveFile> googleDriveFiles) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_FILES, googleDriveFiles);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.google_drive_file_list_dialog, null);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setAdapter(mDialogListAdapter);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that download results arriving after detach skip all UI work in success and
        // failure.
        mActivity = null;
    }

    /**
     * The download result may arrive off the main thread, so the UI work is posted to it. If the
     * dialog is not attached, the result is dropped.
     */
    @Override
    public void success(@NotNull final File file) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog opened by the row click before handing the file
                    // on.
                    ProgressDialogHelper.dismissProgress();
                    ((ImportExportFragment) getParentFragment()).importFile(file);
                    dismiss();
                }
            });
        }
    }

    @Override
    public void failure() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed download shows no message; it only closes the progress dialog and
                    // this dialog.
                    ProgressDialogHelper.dismissProgress();
                    dismiss();
                }
            });
        }
    }

    /**
     * Adapter showing one row per Drive file; each row shows a date taken from the file name, or
     * the raw name, and starts that file's download when tapped.
     */
    private class DialogListAdapter extends BaseAdapter {
        private GoogleDriveCallback listener;
        private LayoutInflater mInflater;

        public DialogListAdapter(Context context, GoogleDriveCallback googleDriveCallback) {
            listener = googleDriveCallback;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return googleDriveFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return googleDriveFiles.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The list position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            View view;
            final ViewHolder holder;

            // Recycles row views: a new row stores its title view in a ViewHolder tag, so reused
            // rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.dialog_import_list_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            String fileName = googleDriveFiles.get(i).fileName;
            // Backup names carry a timestamp; show it as a readable date when it parses
            String timestamp = fileName.replace("Vyke_chat_backup_", "").replace(".zip", "");
            // The expected stamp has the form yyyy-MM-dd_HH_mm_ss, which splits into three parts
            // on dashes, and whose last part, dd_HH_mm_ss, splits into four on underscores; any
            // other shape shows the raw file name.
            String[] dateParts = timestamp.split("-");
            if (dateParts.length == 3) {
                String[] timeParts = dateParts[2].split("_");
                LocalLog.debug("MM", "timeArray size : " + timeParts.length);
                if (timeParts.length == 4) {
                    // Parsing uses the device locale, but output uses a fixed US pattern with a
                    // 12-hour clock and an AM/PM marker.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
                    try {
                        Date date = format.parse(timestamp);
                        String formattedDate = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a", Locale.US).format(date);
                        holder.title.setText(formattedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        holder.title.setText(fileName);
                    }
                } else {
                    holder.title.setText(fileName);
                }
            } else {
                holder.title.setText(fileName);
            }
            // A new listener is set on each bind so that a recycled row always downloads the file
            // now at its position.
            view.setOnClickListener(new ViewClickListener(googleDriveFiles.get(i)));
            return view;
        }

        private class ViewClickListener implements View.OnClickListener {
            private ImportExportFragment.GoogleDriveFile mMessage;

            public ViewClickListener(ImportExportFragment.GoogleDriveFile message) {
                mMessage = message;
            }

            @Override
            public void onClick(View v) {
                ProgressDialogHelper.showProgress(mActivity);
                // Downloads by the file's Drive id; the result goes to the listener, which is the
                // enclosing dialog fragment.
                GoogleDriveHelper.driveHelper.downloadFile(mActivity, mMessage.id, listener);
            }
        }

        class ViewHolder {
            TextView title;
        }
    }
}
