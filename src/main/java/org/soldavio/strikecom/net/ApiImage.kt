/*
 * Declares a multipart POST to the absolute path /3/image. The caller supplies the Authorization
 * value and one file part, and the reply parses as BaseResp<ImgUpload>.
 */
package org.soldavio.strikecom.net

import io.reactivex.Observable
import okhttp3.MultipartBody
import org.soldavio.strikecom.net.response.ImgUpload
import org.soldavio.strikecom.net.response.base.BaseResp
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiImage {
    @Multipart
    @POST("/3/image")
    fun uploadImage(@Header("Authorization") auth: String,
                    @Part file: MultipartBody.Part) : Observable<BaseResp<ImgUpload>>

}
