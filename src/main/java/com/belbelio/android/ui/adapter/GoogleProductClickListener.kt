/*
 * Callback contract through which a listener receives the GoogleProductItem passed to
 * onItemClicked.
 */
package com.belbelio.android.ui.adapter

interface GoogleProductClickListener {

    fun onItemClicked(item: GoogleProductItem)
}
