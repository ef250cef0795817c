/*
 * Keeps the favorites list in step when a post's favorite flag changes, reusing the posts screen
 * but with a favorites-specific empty message and the send button hidden. Each change is recorded
 * in the adapter, then the matching row is redrawn or, if the post is not loaded yet, the
 * presenter is asked to load and add it.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.os.Bundle
import android.widget.TextView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.soldavio.strikecom.R
import org.soldavio.strikecom.screen.presenter.post.PostsPresenter

class FavoritesFragment : PostsFragment() {
    override fun updateToFavorite(uuid: Long, favorite: Boolean) {
        val list = (presenter as PostsPresenter?)?.data ?: arrayListOf()
        // The adapter is created first so that addItem below has something to record the flag in.
        if (adapter == null) {
            setupAdapter()
        }
        getPostsAdapter()?.addItem(uuid, favorite)

        // The first match by id redraws its row and returns, so loadAndAddItem only runs when the
        // id is absent from the presenter's data; with no presenter the list is empty and nothing
        // is loaded.
        list.forEach {
            if (it.id == uuid) {
                adapter?.notifyItemChanged(list.indexOf(it))
                return
            }
        }
        (presenter as PostsPresenter?)?.loadAndAddItem(uuid)
    }

    override fun initView() {
        super.initView()
        view?.findViewById<TextView>(R.id.txtNoData)?.setText(R.string.favorites_is_empty)
        view?.findViewById<FloatingActionButton>(R.id.fbSend)?.tag = true
        view?.findViewById<FloatingActionButton>(R.id.fbSend)?.hide()
    }

    companion object {

        fun newInstance(position: Int): FavoritesFragment {
            val f = FavoritesFragment()
            val b = Bundle()
            // The "page" flag is true only for position 1; for example, newInstance(0) stores
            // false.
            b.putBoolean("page", position == 1)
            f.arguments = b
            return f
        }
    }
}
