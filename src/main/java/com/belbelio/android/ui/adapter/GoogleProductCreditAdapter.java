/*
 * Feeds a RecyclerView from a private list that only updateList fills. Each bind reads the item at
 * the bound position and makes the whole row report that item, not just the button. The row
 * background is a state drawable built once per created holder, so recycled rows keep it and
 * binding only changes the text and the click target. The adapter keeps no selection state, and
 * with a null listener taps do nothing.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Play credit products, one credit_home_list_row each: the add button shows Play's localised price
 * and a tap hands the item to the click listener, which starts the Play purchase.
 */
public class GoogleProductCreditAdapter extends RecyclerView.Adapter<GoogleProductCreditAdapter.ViewHolder> {

    /**
     * Finds the price text and the tappable row once per inflated view; the hiding below also
     * happens once per holder, so binding never has to redo it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ZalteriaTextView amountButton;
        LinearLayout topLayout;

        public ViewHolder(View v) {
            super(v);
            amountButton = (ZalteriaTextView) v.findViewById(R.id.btn_amount);
            topLayout = (LinearLayout) v.findViewById(R.id.top_layout);
            // The minutes link and free-amount text belong to the web packages, not Play products.
            v.findViewById(R.id.view_as_minutes_layout).setVisibility(View.GONE);
            v.findViewById(R.id.tv_getfree_amount).setVisibility(View.GONE);
        }
    }

    /**
     * The adapter owns this copy, so later changes to the list given to updateList do not show
     * until updateList is called again.
     */
    private final List<GoogleProductItem> mItems = new ArrayList<GoogleProductItem>();
    private final GoogleProductClickListener mClickListener;

    public GoogleProductCreditAdapter(GoogleProductClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Replaces the shown products with a copy of the given list.
     */
    public void updateList(List<GoogleProductItem> items) {
        // A null list just empties the adapter; notifyDataSetChanged then redraws every row, since
        // no per-item change is worked out.
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.credit_home_list_row, parent, false);
        ViewHolder holder = new ViewHolder(view);
        ButtonDrawable drawable = new ButtonDrawable(context,
                context.getResources().getColor(R.color.color_button_color));
        VykeUtils.setBackgroundCompat(holder.topLayout, drawable.getStateDrawable());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The item is captured as final, so each listener reports the product bound at this
        // moment; rebinding a recycled holder replaces the listener.
        final GoogleProductItem item = mItems.get(position);
        // SkuDetails.getPrice is Play's already formatted price with its currency, passed with
        // CREDITS_add to StringUtils.formatStringResource.
        holder.amountButton.setText(StringUtils.formatStringResource(
                R.string.CREDITS_add, item.getSkuDetails().getPrice()));
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemClicked(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
