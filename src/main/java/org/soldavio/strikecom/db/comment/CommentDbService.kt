/*
 * Turns CommentDao's Rx streams into callbacks by passing each DAO stream, with the caller's
 * callback, to the run or runCompletable helpers inherited from DaoService. Reads hand run the
 * Room Observable, which emits again on each change of the comments table. Writes report their
 * outcome as a Boolean: the completion Action sends true and the error Consumer sends false. Both
 * do nothing when no consumer was passed.
 */
package org.soldavio.strikecom.db.comment

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.soldavio.strikecom.db.base.DaoService
import org.soldavio.strikecom.net.response.comment.Comment

class CommentDbService
constructor(private val dao: CommentDao) : DaoService() {

    fun loadItemById(id: Long, consumer: Consumer<List<Comment>>? = null) {
        run(dao.loadItemById(id),consumer)
    }

    fun loadItemsByPost(idPost: Long, consumer: Consumer<List<Comment>>? = null) {
        run(dao.loadItemsByPost(idPost),consumer)
    }

    // Only item is written, matched by its primary key. An update that finds no such row changes
    // nothing and still completes, so the consumer gets true.
    fun reSaveById(uuid: Long, item: Comment, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.update(item),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }

    fun removeAllByPost(idPost: Long, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.removeAllByPost(idPost),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }

    fun removeById(id: Long, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.removeById(id),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }

    // The action goes to run as it is; the Consumer<Boolean> overload below reports success and
    // failure instead.
    fun save(list: List<Comment>, action: Action? = null) {
        run(dao.insert(list), action)
    }

    // With REPLACE, a comment whose primary key is already stored overwrites that row, so saving
    // the same list twice leaves one copy of each comment.
    fun save(list: List<Comment>, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.insert(list),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }

    fun save(item: Comment, action: Action? = null) {
        run(dao.insert(item), action)
    }

    fun save(item: Comment, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.insert(item),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }

    // Same outcome mapping as the other writes. Comments not yet in the table are not inserted by
    // an update.
    fun updateItem(items: MutableList<Comment>, consumer: Consumer<Boolean>? = null) {
        runCompletable(
                dao.update(items),
                Action { if (consumer != null) consumer.accept(true) },
                Consumer { if (consumer != null) consumer.accept(false) }
        )
    }
}
