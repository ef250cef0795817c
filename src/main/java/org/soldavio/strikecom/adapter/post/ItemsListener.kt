package org.soldavio.strikecom.adapter.post

import org.soldavio.strikecom.adapter.base.OnItemClickListener

/**
 *  常用控件的点击事件
*/
interface ItemsListener : OnItemClickListener {

    /**
     * 添加收藏点击事件
     * item position
     */
    fun onAddFavoriteItemClick(position: Int, favorite : Boolean)

    /**
     * 图片点击事件
     * item position
     */
    fun onImageItemClick(position: Int)

    /**
     * 视频播放点击事件
     * item position
     */
    fun onVideoItemClick(position: Int)

    /**
     * 分享点击事件
     * item position
     */
    fun onShareItemClick(position: Int)

    /**
     * 链接点击事件
     * item link url
     */
    fun onLinkItemClick(link: String, title: String?)

}
