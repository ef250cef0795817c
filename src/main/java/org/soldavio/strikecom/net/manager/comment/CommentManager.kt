/*
 * Wraps the comment endpoints of Api in RxJava subscriptions that run the request on the io
 * scheduler and deliver results on the Android main thread, reporting through the listener held by
 * BaseNetManager. Each method first shows progress. It then subscribes with the inherited
 * consumerError and complete handlers and a success handler that returns early when handleError
 * has already reported a bad status. Successful results reach the screen only when the listener
 * implements LoadListener. Each method returns the Disposable so the caller can cancel it, or null
 * when api is null.
 */
package org.soldavio.strikecom.net.manager.comment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.manager.base.BaseListener
import org.soldavio.strikecom.net.manager.base.BaseNetManager
import org.soldavio.strikecom.net.request.CommentRequest
import org.soldavio.strikecom.net.request.ComplainRequest
import org.soldavio.strikecom.net.response.comment.Comment

class CommentManager(api: Api, listener: BaseListener) : BaseNetManager(api, listener) {

  /**
   * A type of true selects the events path segment and false selects news. id is the post whose
   * comments are fetched, PER_PAGE at a time.
   */
  fun getComments(lang: String, id: Long?, type: Boolean, page: Int, token: String?): Disposable? {
    listener?.showHideProgress(true)
    return api?.getComments(
        TYPE_JSON,
        token, lang, if (type) EVENT else NEWS, id, PER_PAGE, page
    )
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeOn(Schedulers.io())
        ?.subscribeBy(consumerError,
            complete,
            { response ->
              if (handleError(response)) return@subscribeBy
              // A missing body or data gives an empty list, so onLoad still fires.
              val result = response.body()?.data ?: arrayListOf()
              result.forEach {
                it.idPost = it.getIdOwner()
                it.sort()
              }
              // Without meta, the page falls back to the requested one and the total to this
              // page's count, e.g. page 3 with 7 items gives onLoad(result, 3, 7).
              if (listener is LoadListener)
                (listener as LoadListener).onLoad(
                    result, response.body()?.meta?.lastPage ?: page,
                    response.body()?.meta?.total ?: result.size
                )
            })
  }

  /**
   * Same flow as getComments, for comments on moderation, with no post type or id in the request.
   */
  fun getComplains(lang: String, page: Int, token: String?): Disposable? {
    listener?.showHideProgress(true)
    return api?.getCommentsOnModeration(
        TYPE_JSON,
        token, lang, PER_PAGE, page
    )
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeOn(Schedulers.io())
        ?.subscribeBy(consumerError,
            complete,
            { response ->
              if (handleError(response)) return@subscribeBy
              val result = response.body()?.data ?: arrayListOf()
              result.forEach {
                it.idPost = it.getIdOwner()
                it.sort()
              }
              if (listener is LoadListener)
                (listener as LoadListener).onLoad(
                    result, response.body()?.meta?.lastPage ?: page,
                    response.body()?.meta?.total ?: result.size
                )
            })
  }

  fun removeComment(
    lang: String, id: Long?, comment: Comment?, position: Int, type: Boolean,
    token: String?
  ): Disposable? {
    listener?.showHideProgress(true)
    // idPost is set on the caller's object before the call, so the comment later given to
    // onRemoved already carries it. position is passed back untouched.
    comment?.idPost = comment?.getIdOwner()
    return api?.removeComment(
        TYPE_JSON,
        token, lang, if (type) EVENT else NEWS, id, comment?.id
    )
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeOn(Schedulers.io())
        ?.subscribeBy(consumerError,
            complete,
            { response ->
              if (handleError(response)) return@subscribeBy
              if (listener is LoadListener) (listener as LoadListener).onRemoved(comment, position)
            })
  }

  fun sendComment(
    lang: String, id: Long?, commentId: Long?, request: CommentRequest,
    type: Boolean, position: Int, token: String?
  ): Disposable? {
    listener?.showHideProgress(true)
    // A null commentId posts a new comment and any other value updates that comment. The same test
    // below picks onUpdate or onSend.
    var body =
        if (commentId == null) api?.sendComment(
            TYPE_JSON,
            token, lang, if (type) EVENT else NEWS, id, request
        ) else api?.updateComment(
        TYPE_JSON,
        token, lang, if (type) EVENT else NEWS, id, commentId, request
    )
    return body?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeOn(Schedulers.io())
        ?.subscribeBy(consumerError,
            complete,
            { response ->
              if (handleError(response)) return@subscribeBy
              val result = response.body()?.data
              result?.idPost = result?.getIdOwner()
              if (commentId != null) {
                if (listener is LoadListener) (listener as LoadListener).onUpdate(result, position)
              } else {
                if (listener is LoadListener) (listener as LoadListener).onSend(result)
              }
            })
  }

  fun sendComplain(
    lang: String, id: Long?, comment: Comment?, request: ComplainRequest,
    type: Boolean, position: Int, token: String?
  ): Disposable? {
    listener?.showHideProgress(true)
    // As in removeComment, the comment and position go back to onComplain unchanged apart from
    // idPost.
    comment?.idPost = comment?.getIdOwner()
    return api?.sendComplain(
        TYPE_JSON,
        token, lang, if (type) EVENT else NEWS, id, comment?.id, request
    )
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribeOn(Schedulers.io())
        ?.subscribeBy(consumerError,
            complete,
            { response ->
              if (handleError(response)) return@subscribeBy
              if (listener is LoadListener) (listener as LoadListener).onComplain(comment, position)
            })
  }

  /**
   * Callbacks for the result of each request. All run on the main thread, and only after a success
   * status.
   */
  interface LoadListener : BaseListener {
    fun onLoad(result: List<Comment>, page: Int, commentSize: Int)
    fun onSend(result: Comment?)
    fun onUpdate(result: Comment?, position: Int)
    fun onRemoved(result: Comment?, position: Int)
    fun onComplain(result: Comment?, position: Int)
  }
}
