/*
 * Supplies the pager's fragments: position 0 gets a new PostsFragment and every other position
 * gets a new FavoritesFragment, each created with its position.
 */
package org.soldavio.strikecom.adapter.post

import androidx.fragment.app.FragmentManager

import org.soldavio.strikecom.adapter.base.BasePageAdapter
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.fragment.post.FavoritesFragment
import org.soldavio.strikecom.screen.fragment.post.PostsFragment

class PostsPageAdapter(fm: FragmentManager) : BasePageAdapter(fm) {

    override fun getItem(position: Int): BaseFragment =
        when (position) {
            0 -> PostsFragment.newInstance(position)
            else -> FavoritesFragment.newInstance(position)
        }
}
