package org.soldavio.strikecom.net.response.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Базовый класс ответа с сервера
 * [T] - класс вернувшихся данных
 */
open class BaseResponse<T> {
    /**
     * Null when the response has no "data" field.
     */
    @Expose
    @SerializedName("data")
    var data: T? = null
}
