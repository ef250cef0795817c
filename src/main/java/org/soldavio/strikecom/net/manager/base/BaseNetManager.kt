/*
 * Turns failed requests and non-success HTTP statuses into calls on a BaseListener. Subclasses
 * pass consumerError and complete to their subscriptions and call handleError first in each
 * success handler. A true result from handleError means the listener has already been told, so the
 * handler should stop.
 */
package org.soldavio.strikecom.net.manager.base

import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.soldavio.strikecom.R
import org.soldavio.strikecom.net.Api
import org.soldavio.strikecom.net.response.base.BaseError

import retrofit2.Response

/**
 * Handler response errors
 * Initialize item error deserialize
 */
open class BaseNetManager(val api: Api?, var listener: BaseListener?) {

  /**
   * Base error consumer
   * Handle base and another errors
   */
  protected val consumerError = { errors: Throwable ->
    if (listener != null) {
      // Matches the exact class, so a subclass of these exceptions falls to the else branch and
      // shows its own message.
      when (errors.javaClass) {
        SocketTimeoutException::class.java -> listener?.showError(R.string.base_error)
        UnknownHostException::class.java -> listener?.onDisableNet()
        else -> listener?.showError(errors.message.toString())
      }
    }
  }

  /**
   * Complete operations
   */
  protected val complete = {
    if (listener != null) listener?.onLoaded()
  }

  /**
   * Return error message data
   */
  private fun getErrorItem(response: Response<Any>): BaseError? {
    val error = response.errorBody()?.string()
    return Gson().fromJson(error, BaseError::class.java)
  }

  /**
   * Handle error message and show
   */
  @Suppress("UNCHECKED_CAST")
  protected fun getErrorMessage(response: Response<out Any?>): String {
    val error = getErrorItem(response as Response<Any>)
    // Empty when the error body is missing or has no err field.
    return error?.err ?: ""
  }

  /**
   * Handler operations by status code
   * Return operation after handling
   */
  protected fun handleError(response: Response<out Any?>): Boolean {
    // Only 200 and 201 count as success. 401 goes to onAuthError, and any other code, e.g. 422,
    // shows the parsed server message, which may be empty.
    if (response.code() != CODE_COMPLETE && response.code() != CODE_CREATE) {
      if (response.code() == CODE_ERROR_AUTH) {
        listener?.onAuthError()
        return true
      }
      listener?.showError(getErrorMessage(response))
      return true
    }
    return false
  }

  companion object {
    const val CODE_ERROR_AUTH: Int = 401
    const val CODE_ERROR_ACTION: Int = 422
    const val CODE_COMPLETE: Int = 200
    const val CODE_CREATE = 201

    const val TYPE_JSON = "application/json"
    const val NEWS = "news"
    const val EVENT = "events"

    const val PER_PAGE = 15
  }

}
