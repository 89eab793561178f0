/*
 * Shows a title-less list dialog of media options and launches the matching picker or capture
 * screen for a chat. onAttach reads the arguments built by getBundle, keeps the host activity and
 * builds the adapter, so onCreateView only has to attach it. mForGallery chooses between two sets
 * of screens. In gallery mode every row opens ImageBucketActivity with a flag that depends on the
 * row. In camera mode row 0 opens ImageShareActivity and other rows open the video recorder. For a
 * new message, screens are started for result on the host with gallery or camera request codes,
 * and the dialog dismisses after each choice.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.ui.activity.CreateNewMsgActivity;
import com.belbelio.android.ui.activity.ImageBucketActivity;
import com.belbelio.android.ui.activity.ImageShareActivity;
import com.belbelio.android.ui.activity.MsgVideoRecorder;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

/**
 * Select media: images from the gallery or a camera capture
 * 
 */
public class MediaSelectionDialogFragment extends DialogFragment {

    /**
     * -1 is also the fallback when the argument is missing.
     */
    private long mChatId = -1;

    /**
     * Captured in onAttach; activities are started from it so that results return to the host, not
     * to this fragment.
     */
    private Activity mActivity;

    private ListView mListView;

    private DialogListAdapter mDialogListAdapter;

    /**
     * Reads as true when arguments exist but lack the key, and stays false when there are no
     * arguments at all; when false, the rows launch camera screens.
     */
    private boolean mForGallery;

    /**
     * When true, screens start with startActivityForResult on the host, using request codes from
     * CreateNewMsgActivity.
     */
    private boolean mForNewMsg;

    /**
     * Forwarded unchanged to the launched screen; -1 when the argument is missing.
     */
    private int mExpireTime;
    
    /**
     * May be null if the bundle lacked it; passed as-is to whichever screen is launched.
     */
    private ArrayList<Participant> participants;

    private static final String INTENT_CHAT_ID = "intent_chat_id";

    private static final String INTENT_FOR_GALLERY = "intent_for_gallery";

    private static final String INTENT_FOR_NEW_MESSAGE = "intent_for_new_message";

    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    
    /**
     * Participants travel as a Serializable, so every Participant in the list must be serializable
     * when the arguments are saved.
     */
    public static Bundle getBundle(long chatId, boolean isForGallery, int expireTime, boolean forNewMsg, ArrayList<Participant> mParticipants) {
        Bundle bundle = new Bundle();
        bundle.putLong(INTENT_CHAT_ID, chatId);
        bundle.putBoolean(INTENT_FOR_GALLERY, isForGallery);
        bundle.putInt(INTENT_EXPIRE_TIME, expireTime);
        bundle.putBoolean(INTENT_FOR_NEW_MESSAGE, forNewMsg);
        bundle.putSerializable(INTENT_FOR_PARTICIPANTS, mParticipants);

        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;

        Bundle bundle = getArguments();
        if (bundle != null) {
            mChatId = bundle.getLong(INTENT_CHAT_ID, -1);
            mForGallery = bundle.getBoolean(INTENT_FOR_GALLERY, true);
            mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MESSAGE, false);
            mExpireTime = bundle.getInt(INTENT_EXPIRE_TIME, -1);
            // Unchecked cast; it returns whatever list getBundle stored, or null.
            participants = (ArrayList<Participant>)bundle.getSerializable(INTENT_FOR_PARTICIPANTS);
        }

        // The order of this array gives the row positions the click listener relies on: position 0
        // against every other position.
        String[] stringList = VykeUtils.getResources().getStringArray(R.array.get_media_type);
        // Built here so it exists before onCreateView; it keeps an inflater from the activity.
        mDialogListAdapter = new DialogListAdapter(activity, stringList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        setStyle(STYLE_NO_TITLE, 0);
    }

    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.voca_simple_dialog_listview, null);

        mListView = (ListView) view.findViewById(R.id.listView);

        // Set Adapter
        mListView.setAdapter(mDialogListAdapter);

        return view;

    }

    /**
     * Shows one row per option string, with an icon chosen from the row's text and a click
     * listener bound on every bind.
     */
    private class DialogListAdapter extends BaseAdapter {
        private String mList[];

        private LayoutInflater mInflater;

        public DialogListAdapter(Context context, String[] list) {
            this.mList = list;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row;

            // A row is inflated only when none is offered for reuse; reused rows get their views
            // back from the holder stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                row = mInflater.inflate(R.layout.dialog_invite_more_list_item, null);
                holder.title = (TextView) row.findViewById(R.id.title);
                holder.imageView = (ImageView) row.findViewById(R.id.imgIcon);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }


            holder.title.setText(mList[position]);
            // The icon depends on whether the row text contains the localized image label; any
            // other row gets the camera icon.
            if (mList[position].contains(VykeUtils.getString(R.string.MEDIASELECTION_image))) {
                holder.imageView.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_image_black_24dp, (VykeUtils.getColorById(R.color.profile_image_selector_icon_color))));
            } else {
                holder.imageView.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_camera_black_24dp, (VykeUtils.getColorById(R.color.profile_image_selector_icon_color))));
            }
            // A fresh listener on each bind makes a reused row report its current position, not
            // the one it was first created for.
            row.setOnClickListener(new OnListItemClickListener(position));
            return row;
        }


        class ViewHolder {
            TextView title;

            ImageView imageView;
        }

        private class OnListItemClickListener implements View.OnClickListener {

            private int mPosition;

            public OnListItemClickListener(int position) {
                this.mPosition = position;
            }

            @Override
            public void onClick(View v) {
                Intent intent;
                // Row 0 passes false and every other row passes true as the second
                // ImageBucketActivity bundle argument.
                if (mForGallery) {
                    intent = new Intent(mActivity, ImageBucketActivity.class);
                    if (this.mPosition == 0) {
                        intent.putExtras(ImageBucketActivity.getBundle(mChatId, false, mExpireTime, mForNewMsg, participants));
                    } else {
                        intent.putExtras(ImageBucketActivity.getBundle(mChatId, true, mExpireTime, mForNewMsg, participants));
                    }

                    if (mForNewMsg) {
                        mActivity.startActivityForResult(intent, CreateNewMsgActivity.INTENT_REQUEST_CODE_GALLERY);
                    } else {
                        mActivity.startActivity(intent);
                    }
                } else {
                    // Row 0 uses ImageShareFragment's bundle on an ImageShareActivity intent;
                    // other rows take a complete intent from MsgVideoRecorder.
                    if (this.mPosition == 0) {
                        intent = new Intent(mActivity, ImageShareActivity.class);
                        intent.putExtras(ImageShareFragment.getBundle(mChatId, false, mExpireTime, mForNewMsg, participants));
                    } else {
                        intent = MsgVideoRecorder.getIntent(mChatId, mExpireTime, mActivity, mForNewMsg, participants);
                    }
                    if (mForNewMsg) {
                        mActivity.startActivityForResult(intent, CreateNewMsgActivity.INTENT_REQUEST_CODE_CAMERA);
                    } else {
                        mActivity.startActivity(intent);
                    }
                }
                // Dismissed after launching, so the list is gone when the launched screen returns.
                dismiss();
            }

        }
    }
}
