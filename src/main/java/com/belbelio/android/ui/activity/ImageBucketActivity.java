/*
 * Lets the user review picked images or videos before sending them to a chat. On first start it
 * opens the gallery picker for a result, then shows each picked item as a page in a ViewPager,
 * with a horizontal thumbnail strip kept in step. mSelectedItem is the shared list, and
 * mPagerFragments holds one detail fragment per entry at the same index; updateView rebuilds both
 * together. Before sending or reopening the picker, updateBucketValues copies each fragment's
 * edited email field back into the list. The list and the picker flag survive recreation through
 * the saved-instance bundle.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.model.ContactInfo;
import com.belbelio.android.ui.adapter.ImageBucketThumbAdapter;
import com.belbelio.android.ui.fragments.ImageBucketDetailFragment;
import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;
import com.belbelio.android.util.ImageAttachmentSender;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.TypefaceCache;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageFetcher;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives three kinds of callbacks: thumbnail taps from the strip, sendImage and addMore from the
 * detail fragments, and onSendSuccess from the sender.
 */
public class ImageBucketActivity extends BaseActivity implements ImageBucketThumbAdapter.OnBucketThumbClickListener, ImageBucketDetailFragment.OnChildActionListener,
        ImageAttachmentSender.SendSuccessListener
{
    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    private ImageBucketThumbAdapter mAdapter;

    private ImageFetcher mImageFetcher;

    private ViewPager mViewPager;

    private ZalteriaTextView mTitleTextView;

    private ImageButton mCloseButton;

    private ImageButton mDeleteButton;

    private ZalteriaButton mSendButton;

    public static final String INTENT_FOR_SEND_IMAGE = "intent_for_send_image";

    private static final String INTENT_CHAT_ID = "chat_id";

    private static final String INTENT_IS_VIDEO = "intent_is_video";

    private static final String INTENT_EXPIRE_TIME = "intent_expire_time";

    private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";

    private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";

    private static final String STATE_IS_FROM_GALLERY = "is_from_gallery";

    private static final String STATE_SELECTED_ITEMS = "selected_items";

    private boolean mIsVideo = false;

    private boolean mForNewMsg = false;

    /**
     * Ordered picked items, where index i is page i and fragment i in mPagerFragments; each change
     * must be followed by updateView to keep the pager and the strip in step.
     */
    private List<ContactInfo> mSelectedItem = new ArrayList<ContactInfo>();

    /**
     * Rebuilt from scratch out of mPagerFragments' source list on every change, never edited in
     * place.
     */
    private ArrayList<Fragment> mPagerFragments = new ArrayList<Fragment>();

    /**
     * Index of the page on screen, read by the delete button; it stays -1 until onPageSelected or
     * updateView sets it.
     */
    private int mCurrentPosition = -1;

    private int mExpireTime = -1;

    private ArrayList<Participant> participants;

    /**
     * True once the picker has been launched, so getMoreImages does nothing after a recreation;
     * addMore clears it to open the picker again.
     */
    private boolean mIsFromGallaryPicker = false;

    private long mChatId;

    /**
     * Serves pages straight from mPagerFragments, so the page count always equals that list's
     * size.
     */
    public class FragmentAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

	public FragmentAdapter(FragmentManager fm) {
	    super(fm);
	}

	@Override
	public int getCount() {
	    return mPagerFragments.size();
	}

	@Override
	public Fragment getItem(int position) {
	    return mPagerFragments.get(position);
	}

	/**
	 * POSITION_NONE makes the pager drop and request again every page on notifyDataSetChanged,
	 * which is needed because updateView replaces every fragment object.
	 */
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

    }

    /**
     * Assumes mPagerFragments has a detail fragment at every index of mSelectedItem. The email is
     * copied only when the fragment returns an item with the same id; a null result keeps the old
     * value. Items stay in the same order.
     */
    private void updateBucketValues() {
	List<ContactInfo> list = new ArrayList<ContactInfo>();

	for (int i = 0; i < mSelectedItem.size(); i++) {
	    ContactInfo info = mSelectedItem.get(i);
	    ImageBucketDetailFragment frag = (ImageBucketDetailFragment) mPagerFragments.get(i);
	    ContactInfo newInfo = frag.getUpdatedImageBucket();
	    if (newInfo != null && newInfo.id == info.id) {
		info.email = newInfo.email;
	    }
	    list.add(info);
	}
	mSelectedItem.clear();
	mSelectedItem.addAll(list);
    }

    /**
     * Replaces the list with a new picker result, dropping null entries. For each new item whose
     * id matches a current one, the old email is carried across, so edits made before addMore
     * survive. Calling updateView with the size selects the last page; for example, 3 items give
     * page index 2.
     */
    private void updateWithOldValues(ArrayList<ContactInfo> newSelected) {
	List<ContactInfo> list = new ArrayList<ContactInfo>();

	for (int i = 0; i < newSelected.size(); i++) {
	    ContactInfo info = newSelected.get(i);
	    if (info == null) {
		continue;
	    }
	    for (int j = 0; j < mSelectedItem.size(); j++) {
		ContactInfo newInfo = mSelectedItem.get(j);
		if (info.id == newInfo.id) {
		    info.email = newInfo.email;
		    break;
		}
	    }
	    list.add(info);
	}
	mSelectedItem.clear();
	mSelectedItem.addAll(list);
	updateView(mSelectedItem.size());
    }

    /**
     * Builds the extras that onCreate reads; -1 for the chat id or expire time matches the
     * defaults used there.
     */
    public static Bundle getBundle(long chatId, boolean isVideo, int expTime, boolean newMsg,
	    ArrayList<Participant> participantList) {
	Bundle b = new Bundle();
	b.putLong(INTENT_CHAT_ID, chatId);
	b.putBoolean(INTENT_IS_VIDEO, isVideo);
	b.putInt(INTENT_EXPIRE_TIME, expTime);
	b.putBoolean(INTENT_FOR_NEW_MSG, newMsg);
	b.putSerializable(INTENT_FOR_PARTICIPANTS, participantList);
	return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getSupportActionBar().hide();
	Bundle b = getIntent().getExtras();

	// State is restored before the picker is launched, so the saved flag stops getMoreImages from
	// opening the picker again after recreation.
	if (savedInstanceState != null) {
	    mIsFromGallaryPicker = savedInstanceState.getBoolean(STATE_IS_FROM_GALLERY);
	    ArrayList<ContactInfo> saved = (ArrayList<ContactInfo>) savedInstanceState
		    .getSerializable(STATE_SELECTED_ITEMS);
	    if (saved != null) {
		mSelectedItem.addAll(saved);
	    }
	}

	// With no extras there is nothing to send to, so the screen closes before any view is built.
	if (b == null) {
	    finish();
	    return;
	} else {
	    mChatId = b.getLong(INTENT_CHAT_ID, -1);
	    mIsVideo = b.getBoolean(INTENT_IS_VIDEO, false);
	    mForNewMsg = b.getBoolean(INTENT_FOR_NEW_MSG, false);
	    mExpireTime = b.getInt(INTENT_EXPIRE_TIME, -1);
	    participants = (ArrayList<Participant>) b.getSerializable(INTENT_FOR_PARTICIPANTS);
	    // Closes only when all three hold: no chat id, a new-message flow, and no participants.
	    if (mChatId == -1 && mForNewMsg && participants == null) {
		finish();
		return;
	    }

	}

	// The fetcher must exist before initRecycleView, because the thumbnail adapter is built with
	// it.
	mImageFetcher = new ImageFetcher(this, 100);
	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "voca");
	cacheParams.setMemCacheSizePercent(0.6f);

	mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	mImageFetcher.setLoadingImage(R.drawable.empty_photo);

	setContentView(R.layout.image_bucket_activity);

	if (!InviteHelper.isTablet(this)) {
	    /* set screen orientation to portrait mode */
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	initRecycleView();
	// The picker result is delivered only after onCreate returns, so the views found below are set
	// before onActivityResult uses them.
	getMoreImages();
	mViewPager = (ViewPager) findViewById(R.id.pager);
	mTitleTextView = (ZalteriaTextView) findViewById(R.id.title);
	mCloseButton = (ImageButton) findViewById(R.id.close_btn);
	mDeleteButton = (ImageButton) findViewById(R.id.delete_btn);
	mSendButton = (ZalteriaButton) findViewById(R.id.sendButton);
	mCloseButton.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_close_white_24dp,
		VykeUtils.getColorById(R.color.menu_icon_color)));
	mDeleteButton.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_delete_white_24dp,
		VykeUtils.getColorById(R.color.menu_icon_color)));
	mCloseButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		forceFinish();
	    }
	});
	mSendButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		sendImage();
	    }
	});
	mDeleteButton.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Deletes whichever page is on screen, using the index tracked by onPageSelected and
		// updateView.
		deleteSelectedItem(mCurrentPosition);
	    }
	});

	mTitleTextView.setTypeface(TypefaceCache.getActionBarTitleTypeface());

	FragmentManager fragmentManager = getSupportFragmentManager();
	FragmentAdapter mPagerAdapter = new FragmentAdapter(fragmentManager);
	mViewPager.setAdapter(mPagerAdapter);
	mViewPager.setOffscreenPageLimit(1);

	// Keeps the thumbnail selection, the strip scroll and the title in step with the page; for
	// page index 1 of 4 the title reads the caption string followed by "2(4)".
	mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    @Override
	    public void onPageSelected(int position) {
		mCurrentPosition = position;
		ContactInfo info = mSelectedItem.get(position);
		mAdapter.setSelection(info.id);
		mLayoutManager.scrollToPosition(position);
		mTitleTextView.setText(VykeUtils.getString(R.string.ADDCAPTION_title) + " " + (position + 1)
			+ "(" + mSelectedItem.size() + ")");
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    }

	    @Override
	    public void onPageScrollStateChanged(int state) {
	    }
	});

	// After recreation the restored list is shown at once; on first start the list is empty and
	// pages arrive with the picker result.
	if (!mSelectedItem.isEmpty()) {
	    updateView(mSelectedItem.size());
	}
    }

    /**
     * The current list and chat settings go to the picker; request code 1000 is matched in
     * onActivityResult.
     */
    private void getMoreImages() {
	if (mIsFromGallaryPicker)
	    return;
	mIsFromGallaryPicker = true;
	Intent i = new Intent(ImageBucketActivity.this, ZalteriaGalleryActivity.class);
	i.putExtras(ZalteriaGalleryFragment.getBundle((ArrayList<ContactInfo>) mSelectedItem, mChatId, mIsVideo,
		mExpireTime, mForNewMsg, participants));
	startActivityForResult(i, 1000);
    }

    private void initRecycleView() {
	mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
	// use this setting to improve performance if you know that changes
	// in content do not change the layout size of the RecyclerView
	mRecyclerView.setHasFixedSize(true);

	// use a linear layout manager
	mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
	mRecyclerView.setLayoutManager(mLayoutManager);

	// specify an adapter
	mAdapter = new ImageBucketThumbAdapter(mImageFetcher, this, mIsVideo);
	mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The argument is one past the page to show: after deleting index 2 it shows index 1, deleting
     * index 0 clamps to 0, and passing the list size shows the last page. An empty list closes the
     * screen.
     */
    private void updateView(int position) {
	mPagerFragments.clear();
	fillWithFragments();
	mAdapter.setImageBucket(mSelectedItem);
	// Notifies only after the fragments are rebuilt, so getCount and getItem see the new list.
	mViewPager.getAdapter().notifyDataSetChanged();
	if (mSelectedItem.size() == 0) {
	    forceFinish();
	} else {
	    position = position - 1;
	    if (position == -1)
		position = 0;
	    mCurrentPosition = position;
	    mViewPager.setCurrentItem(position);
	    ContactInfo info = mSelectedItem.get(position);
	    mAdapter.setSelection(info.id);
	    mLayoutManager.scrollToPosition(position);
	}
    }

    private void deleteSelectedItem(int position) {
	// Removes the item and then moves the view to the page before it.
	mSelectedItem.remove(position);
	updateView(position);
    }

    private void fillWithFragments() {
	for (int i = 0; i < mSelectedItem.size(); i++) {
	    Fragment fragment = ImageBucketDetailFragment.getFragment(mSelectedItem.get(i), i, mIsVideo);
	    mPagerFragments.add(fragment);
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	// Lets the fetcher load bitmaps again after onPause paused it.
	mImageFetcher.setPauseWork(false);
    }

    @Override
    public void onPause() {
	super.onPause();
	mImageFetcher.setExitTasksEarly(false);
	mImageFetcher.setPauseWork(true);
	// Writes pending cache entries while the screen is paused, since it may not come back.
	mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// the fetcher is not created when onCreate finishes early
	if (mImageFetcher != null) {
	    mImageFetcher.closeCache();
	}
    }

    @Override
    public void onThumbSelected(int id, int position) {
	// Jumps without animation; onPageSelected then updates the index, the strip and the title.
	mViewPager.setCurrentItem(position, false);
    }

    @Override
    public void sendImage() {
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	View view = this.getCurrentFocus();
	if (view != null) {
	    // Hides the keyboard, then copies fragment edits into the list before sending, so the
	    // sender gets the edited values.
	    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	updateBucketValues();
	// The progress dialog stays up until onSendSuccess dismisses it.
	ProgressDialogHelper.showProgress(ImageBucketActivity.this);
	ImageAttachmentSender imageAttachmentSender = new ImageAttachmentSender(this, mChatId, mIsVideo, mExpireTime,
		mForNewMsg, participants, this);
	imageAttachmentSender.sendSelectedImages((ArrayList<ContactInfo>) mSelectedItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    // Back is handled here so the screen closes with the same slide-out animation as the close
	    // button.
	    forceFinish();
	    return false;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    finish();
	    break;
	}
	return true;
    }

    @Override
    public void addMore() {
	// Saves edits before the list is replaced by the next picker result, then clears the guard so
	// the picker opens again.
	updateBucketValues();
	mIsFromGallaryPicker = false;
	getMoreImages();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == 1000) {
	    if (resultCode == Activity.RESULT_OK) {
		if (data != null) {
		    ArrayList<ContactInfo> newSelected = (ArrayList<ContactInfo>) data
			    .getSerializableExtra("selected_image_bundle_id");
		    // An empty or null selection closes the screen; a cancel closes it only when nothing
		    // was picked before, and an OK with no data leaves the list as it is.
		    if (newSelected == null || newSelected.size() == 0) {
			forceFinish();
			return;
		    }
		    updateWithOldValues(newSelected);
		}
	    } else {
		if (mSelectedItem == null || mSelectedItem.size() == 0) {
		    forceFinish();
		}
	    }
	}
    }

    public void forceFinish() {
	finish();
	// The transition override must come right after finish to apply to this exit.
	overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
    }

    @Override
    public void onSendSuccess() {
	Handler h = new Handler();
	// Posts to the calling thread's looper and waits 2000 ms before dismissing progress and
	// closing.
	h.postDelayed(new Runnable() {

	    @Override
	    public void run() {
		ProgressDialogHelper.dismissProgress();
		forceFinish();
	    }
	}, 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	outState.putBoolean(STATE_IS_FROM_GALLERY, mIsFromGallaryPicker);
	// Saves a copy of the list as an ArrayList, so it can be stored as a Serializable.
	outState.putSerializable(STATE_SELECTED_ITEMS, new ArrayList<ContactInfo>(mSelectedItem));
	super.onSaveInstanceState(outState);
    }
}
