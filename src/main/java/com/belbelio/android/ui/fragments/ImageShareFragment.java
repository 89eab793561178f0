package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.util.ChatParticipants;
import com.belbelio.android.util.ImageAttachmentSender;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaEditText;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Takes a photo (or, with isVideo, a video) with the camera app, shows it with a caption editor
 * and sends it to the chat through ImageAttachmentSender, as the gallery path does. The camera is
 * started from the host activity, so its result reaches the host's onActivityResult, which hands
 * an OK result to onImageCapture and closes the screen on any other.
 */
public class ImageShareFragment extends BaseFragment implements ImageAttachmentSender.SendSuccessListener {

    public static final int REQUEST_CODE_CAPTURE = 301;

    private static final String INTENT_CHAT_ID = "intent_chat_id";

    private static final String INTENT_IS_VIDEO = "intent_is_video";

    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";

    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private static final String STATE_CAPTURE_PATH = "capture_path";

    private static final String STATE_CAPTURED = "captured";

    private long mChatId = -1;

    private boolean mIsVideo;

    private int mExpireTime = -1;

    private boolean mForNewMsg;

    private ArrayList<Participant> mParticipants;

    /**
     * The file the camera app is asked to write to; after a capture it holds the photo to send.
     */
    private String mCapturePath;

    private boolean mCaptured;

    private ImageView mImageView;

    private ZalteriaEditText mCaptionEditText;

    private ImageButton mSendButton;

    private ImageFetcher mImageFetcher;

    public static Bundle getBundle(long chatId, boolean isVideo, int expireTime, boolean forNewMsg,
            ArrayList<Participant> participants) {
        Bundle b = new Bundle();
        b.putLong(INTENT_CHAT_ID, chatId);
        b.putBoolean(INTENT_IS_VIDEO, isVideo);
        b.putInt(INTENT_EXPIRE_TIME, expireTime);
        b.putBoolean(INTENT_FOR_NEW_MSG, forNewMsg);
        b.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            mChatId = b.getLong(INTENT_CHAT_ID, -1);
            mIsVideo = b.getBoolean(INTENT_IS_VIDEO, false);
            mExpireTime = b.getInt(INTENT_EXPIRE_TIME, -1);
            mForNewMsg = b.getBoolean(INTENT_FOR_NEW_MSG, false);
            mParticipants = (ArrayList<Participant>) b.getSerializable(INTENT_FOR_PARTICIPANTS);
        }
        mImageFetcher = new ImageFetcher(mActivity, getResources().getDisplayMetrics().widthPixels);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);

        // A recreated screen keeps its capture instead of opening the camera again.
        if (savedInstanceState != null) {
            mCapturePath = savedInstanceState.getString(STATE_CAPTURE_PATH);
            mCaptured = savedInstanceState.getBoolean(STATE_CAPTURED);
        } else {
            startCapture();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_bucket_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.image);
        mCaptionEditText = (ZalteriaEditText) v.findViewById(R.id.caption_editor);
        mSendButton = (ImageButton) v.findViewById(R.id.send_button);
        mSendButton.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.msg_send_btn,
                VykeUtils.getColorById(R.color.send_button_color)));
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                send();
            }
        });
        showCapture();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAPTURE_PATH, mCapturePath);
        outState.putBoolean(STATE_CAPTURED, mCaptured);
    }

    /**
     * Asks the camera app to write into a new file of the SDK's temporary folder, shared through
     * the app's FileProvider. Without a camera app the screen closes.
     */
    private void startCapture() {
        File file = new File(ZalteriaSDK.getTemporaryStorageFolder(),
                System.currentTimeMillis() + (mIsVideo ? ".mp4" : ".jpg"));
        mCapturePath = file.getAbsolutePath();
        Intent intent = new Intent(mIsVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(mActivity, "com.wantok.vtl.provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivityForResult(intent, REQUEST_CODE_CAPTURE);
        } catch (ActivityNotFoundException e) {
            mActivity.finish();
        }
    }

    /**
     * Takes the OK result of the capture. The camera app normally wrote into the file it was given;
     * one that ignored it returns the media as a content URI or, for a photo, as a small bitmap in
     * the "data" extra, which is stored into that file. Nothing usable closes the screen.
     */
    public void onImageCapture(Intent data, int requestCode) {
        if (requestCode != REQUEST_CODE_CAPTURE || mCapturePath == null) {
            return;
        }
        File file = new File(mCapturePath);
        if (file.length() == 0 && data != null) {
            try {
                if (data.getData() != null) {
                    try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                            OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                } else if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                    OutputStream out = new FileOutputStream(file);
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                file.delete();
            }
        }
        if (file.length() == 0) {
            getActivity().finish();
            return;
        }
        mCaptured = true;
        showCapture();
    }

    /**
     * Does nothing until both the capture and the view exist; whichever comes second shows it.
     */
    private void showCapture() {
        if (!mCaptured || mImageView == null) {
            return;
        }
        if (mIsVideo) {
            mImageFetcher.loadVideoThumbnail(mCapturePath, mImageView, true);
        } else {
            mImageFetcher.loadImage(mCapturePath, mImageView);
        }
    }

    /**
     * For a new message the chat is created here, so that it can be opened once sent. The caption
     * travels in the item's email field and the file path in displayName, as for gallery items.
     */
    private void send() {
        if (!mCaptured) {
            return;
        }
        if (mForNewMsg) {
            mChatId = ChatParticipants.createChat(mParticipants, mActivity, false);
            if (mChatId < 0) {
                return;
            }
        }
        ContactInfo item = new ContactInfo();
        item.displayName = mCapturePath;
        item.email = mCaptionEditText.getText().toString();
        ArrayList<ContactInfo> items = new ArrayList<ContactInfo>();
        items.add(item);

        mSendButton.setEnabled(false);
        ProgressDialogHelper.showProgress(mActivity);
        new ImageAttachmentSender(mActivity, mChatId, mIsVideo, mExpireTime, false, null, this)
                .sendSelectedImages(items);
    }

    /**
     * A new message returns OK, which closes the contact selection behind, and opens the chat.
     */
    @Override
    public void onSendSuccess() {
        ProgressDialogHelper.dismissProgress();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mForNewMsg) {
            activity.setResult(Activity.RESULT_OK);
            ChatParticipants.openChat(activity, mChatId);
        }
        activity.finish();
    }
}
