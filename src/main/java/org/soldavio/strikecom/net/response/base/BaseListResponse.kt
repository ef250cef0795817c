package org.soldavio.strikecom.net.response.base

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Ответ сервера со списком сущностей [T]
 */
class BaseListResponse<T> : BaseResponse<List<T>>() {
    @Expose
    @SerializedName("meta")
    var meta: Meta? = null
        private set

    /**
     * Определяет последняя ли эта страница или требуется еще загрузка
     *
     * @return [Boolean]
     */
    fun isLast() : Boolean{
        // True whenever both values are equal, including when meta is missing or both pages are
        // null, so absent paging data counts as the last page.
        val lastPage = meta?.lastPage
        return lastPage == meta?.currentPage
    }

}
