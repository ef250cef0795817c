/*
 * Declares the Retrofit contract for the main backend, which ApiRest.getApi turns into a proxy
 * bound to its base URL. Every path is relative and opens with the {lang} segment, so lang "en" on
 * getUser resolves to .../api/v2/en/me. Each method returns a cold Observable of Response: one
 * request is made per subscription, non-2xx statuses arrive as values to test with isSuccessful,
 * and only transport or parsing failures reach onError. Gson serializes the request bodies and
 * parses replies into the BaseResponse or BaseListResponse wrappers.
 */
package org.soldavio.strikecom.net

import io.reactivex.Observable
import org.soldavio.strikecom.net.request.CommentRequest
import org.soldavio.strikecom.net.request.ComplainRequest
import org.soldavio.strikecom.net.request.FavoriteRequest
import org.soldavio.strikecom.net.request.SendConflictRequest
import org.soldavio.strikecom.net.request.SendPostRequest
import org.soldavio.strikecom.net.request.UpdateUserRequest
import org.soldavio.strikecom.net.response.address.BaseAddress
import org.soldavio.strikecom.net.response.base.BaseListResponse
import org.soldavio.strikecom.net.response.base.BaseResponse
import org.soldavio.strikecom.net.response.comment.Comment
import org.soldavio.strikecom.net.response.field.CheckSum
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.post.Conflict
import org.soldavio.strikecom.net.response.post.Content
import org.soldavio.strikecom.net.response.post.Event
import org.soldavio.strikecom.net.response.report.Report
import org.soldavio.strikecom.net.response.setting.Count
import org.soldavio.strikecom.net.response.setting.UserInfo
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {
    //Auth
    @GET("{lang}/me")
    fun getUser(@Header("Content-Type") type : String?,
                @Header("Authorization") token: String?,
                @Path("lang") lang: String): Observable<Response<BaseResponse<UserInfo>>>

    /**
     * Sends DELETE to the same {lang}/me path that getUser reads; with Void the reply body is not
     * parsed, so the outcome is judged by the status code alone.
     */
    @DELETE("{lang}/me")
    fun removeUser(@Header("Content-Type") type : String?,
                   @Header("Authorization") token: String?,
                   @Path("lang") lang: String): Observable<Response<Void>>

    /**
     * Sends the Gson-serialized UpdateUserRequest as the PUT body to {lang}/me and again returns
     * only the status.
     */
    @PUT("{lang}/me")
    fun updateFcm(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String, @Body request: UpdateUserRequest): Observable<Response<Void>>

    //Events
    @GET("{lang}/events/{id}")
    fun getEvent(@Header("Content-Type") type : String?,
                 @Header("Authorization") token: String?,
                 @Path("lang") lang: String,
                 @Path("id") id : Long,
                 @Query("filters.conflictIds") conflictId : Long?): Observable<Response<BaseResponse<Event>>>

    /**
     * Event list narrowed by filters.conflictIds. Callers that omit the defaulted parameters send
     * published=true and sort by createdAt desc, so results come newest first. Passing null for
     * published, a date, fulltext or conflictIds drops that parameter. perPage and page have no
     * defaults, so a call that skips the defaulted parameters must name them, e.g. getEvents(type,
     * token, "en", "12", perPage = 20, page = 1).
     */
    @GET("{lang}/events")
    fun getEvents(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String,
                  @Query("filters.conflictIds") conflictIds : String?,
                  @Query("filters.fulltext") fulltext : String? = null,
                  @Query("filters.published") published : Boolean? = true,
                  @Query("filters.dateFrom") dateFrom : Long? = null,
                  @Query("filters.dateTo") dateTo : Long? = null,
                  @Query("sort.field") field : String? = "createdAt",
                  @Query("sort.order") order : String? = "desc",
                  @Query("perPage") perPage : Int,
                  @Query("page") page : Int) : Observable<Response<BaseListResponse<Event>>>

    /**
     * Fuller filter set on the same path; Kotlin picks this overload because favourites, the
     * near.* values and the id filters exist only here and have no defaults. published and
     * favourites are non-null, so both are sent on every call, while lat, lng and radius each go
     * out only when non-null. Each id filter is one string, so several ids travel as a single
     * value built by the caller.
     */
    @GET("{lang}/events")
    fun getEvents(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String,
                  @Query("filters.published") published : Boolean,
                  @Query("filters.favourites") favourites : Boolean,
                  @Query("filters.dateFrom") dateFrom : Long?,
                  @Query("filters.dateTo") dateTo : Long?,
                  @Query("filters.near.lat") lat : Double?,
                  @Query("filters.near.lng") lng : Double?,
                  @Query("filters.near.radius") radius : Int?,

                  @Query("filters.eventTypeIds") eventTypeIds : String?,
                  @Query("filters.industryIds") industryIds : String?,
                  @Query("filters.eventStatusIds") statusIds : String?,
                  @Query("filters.tags") tagIds : String?,
                  @Query("filters.fulltext") fulltext : String?,

                  @Query("sort.field") field : String? = "createdAt",
                  @Query("sort.order") order : String? = "desc",
                  @Query("perPage") perPage : Int,
                  @Query("page") page : Int) : Observable<Response<BaseListResponse<Event>>>

    /**
     * Sends only filters.published and paging, with no sort or other filters, so ordering is
     * whatever the server applies when no sort parameters arrive.
     */
    @GET("{lang}/events")
    fun getEventsOnModeration(@Header("Content-Type") type : String?,
                              @Header("Authorization") token: String?,
                              @Path("lang") lang: String,
                              @Query("filters.published") published : Boolean,
                              @Query("perPage") perPage : Int,
                              @Query("page") page : Int) : Observable<Response<BaseListResponse<Event>>>

    /**
     * POSTs the Gson-serialized SendPostRequest to the events collection and parses the single
     * Event from the BaseResponse wrapper.
     */
    @POST("{lang}/events")
    fun sendEvent(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String,
                  @Body request: SendPostRequest) : Observable<Response<BaseResponse<Event>>>

    /**
     * Deletes one event by the id in the path; like removeUser, only the status code comes back.
     */
    @DELETE("{lang}/events/{id}")
    fun removeEvent(@Header("Content-Type") type : String?,
                    @Header("Authorization") token: String?,
                    @Path("lang") lang: String,
                    @Path("id") id : Long) : Observable<Response<Void>>

    /**
     * PUTs to the event's own path with the same SendPostRequest type that sendEvent posts, so one
     * request model serves both.
     */
    @PUT("{lang}/events/{id}")
    fun updateEvent(@Header("Content-Type") type : String?,
                    @Header("Authorization") token: String?,
                    @Path("lang") lang: String,
                    @Path("id") id : Long,
                    @Body request: SendPostRequest) : Observable<Response<BaseResponse<Event>>>

    //News
    @GET("{lang}/news")
    fun getNews(@Header("Content-Type") type : String?,
                @Header("Authorization") token: String?,
                @Path("lang") lang: String,
                @Query("filters.published") published : Boolean,
                @Query("filters.favourites") favourites : Boolean,
                @Query("filters.dateFrom") dateFrom : Long?,
                @Query("filters.dateTo") dateTo : Long?,

                @Query("filters.tags") tagIds : String?,
                @Query("filters.fulltext") fulltext : String?,

                @Query("sort.field") field : String? = "createdAt",
                @Query("sort.order") order : String? = "desc",
                @Query("perPage") perPage : Int,
                @Query("page") page : Int) : Observable<Response<BaseListResponse<Event>>>

    /**
     * News replies reuse the Event model, so this moderation list parses into
     * BaseListResponse<Event>, as the filtered getNews above does. It sends only published and
     * paging, the same shape as getEventsOnModeration.
     */
    @GET("{lang}/news")
    fun getNewsOnModeration(@Header("Content-Type") type : String?,
                            @Header("Authorization") token: String?,
                            @Path("lang") lang: String,
                            @Query("filters.published") published : Boolean,
                            @Query("perPage") perPage : Int,
                            @Query("page") page : Int) : Observable<Response<BaseListResponse<Event>>>

    /**
     * Overloads getNews: the id path value selects one item and the reply is a single
     * BaseResponse, while the other form takes filters and paging.
     */
    @GET("{lang}/news/{id}")
    fun getNews(@Header("Content-Type") type : String?,
                @Header("Authorization") token: String?,
                @Path("lang") lang: String,
                @Path("id") id : Long) : Observable<Response<BaseResponse<Event>>>

    /**
     * News create, delete and update mirror sendEvent, removeEvent and updateEvent on the news
     * collection, with the same SendPostRequest body.
     */
    @POST("{lang}/news")
    fun sendNews(@Header("Content-Type") type : String?,
                 @Header("Authorization") token: String?,
                 @Path("lang") lang: String,
                 @Body request: SendPostRequest) : Observable<Response<BaseResponse<Event>>>

    @DELETE("{lang}/news/{id}")
    fun removeNews(@Header("Content-Type") type : String?,
                   @Header("Authorization") token: String?,
                   @Path("lang") lang: String,
                   @Path("id") id : Long) : Observable<Response<Void>>

    @PUT("{lang}/news/{id}")
    fun updateNews(@Header("Content-Type") type : String?,
                   @Header("Authorization") token: String?,
                   @Path("lang") lang: String,
                   @Path("id") id : Long,
                   @Body request: SendPostRequest) : Observable<Response<BaseResponse<Event>>>

    //Conflicts
    @GET("{lang}/conflicts")
    fun getConflicts(@Header("Content-Type") type : String?,
                     @Header("Authorization") token: String?,
                     @Path("lang") lang: String,
                     @Query("brief") brief : Int,
                     @Query("filters.conflictResultIds") resultIds : String?,
                     @Query("filters.conflictReasonIds") reasonIds : String?,
                     @Query("filters.near.lat") lat : Double?,
                     @Query("filters.near.lng") lng : Double?,
                     @Query("filters.near.radius") radius : Int?,
                     @Query("filters.dateFrom") dateFrom : Long?,
                     @Query("filters.dateTo") dateTo : Long?,
                     @Query("perPage") perPage : Int = 1000) : Observable<Response<BaseListResponse<Conflict>>>

    /**
     * Shares the conflicts path with getConflicts, which asks for one page of up to 1000 items by
     * default and has no page parameter; this variant sends neither perPage nor page. ancestorsOf
     * and childrenOf are each dropped when null, so either can be sent alone.
     */
    @GET("{lang}/conflicts")
    fun getConflictsOther(@Header("Content-Type") type : String?,
                          @Header("Authorization") token: String?,
                          @Path("lang") lang: String,
                          @Query("brief") brief : Int,
                          @Query("filters.ancestorsOf") ancestors: Long?,
                          @Query("filters.childrenOf") children: Long?) : Observable<Response<BaseListResponse<Conflict>>>

    /**
     * POSTs a SendConflictRequest and parses the returned Conflict; updateConflict sends the same
     * body type to the item's own path.
     */
    @POST("{lang}/conflicts")
    fun sendConflict(@Header("Content-Type") type : String?,
                     @Header("Authorization") token: String?,
                     @Path("lang") lang: String,
                     @Body request: SendConflictRequest) : Observable<Response<BaseResponse<Conflict>>>

    @DELETE("{lang}/conflicts/{id}")
    fun removeConflict(@Header("Content-Type") type : String?,
                       @Header("Authorization") token: String?,
                       @Path("lang") lang: String,
                       @Path("id") id : Long?) : Observable<Response<Void>>

    @PUT("{lang}/conflicts/{id}")
    fun updateConflict(@Header("Content-Type") type : String?,
                       @Header("Authorization") token: String?,
                       @Path("lang") lang: String,
                       @Path("id") id : Long,
                       @Body request: SendConflictRequest) : Observable<Response<BaseResponse<Conflict>>>

    //Comments
    @GET("{lang}/{type}/{id}/comment")
    fun getComments(@Header("Content-Type") typeContent : String?,
                    @Header("Authorization") token: String?,
                    @Path("lang") lang: String,
                    @Path("type") type : String,
                    @Path("id") id : Long?,
                    @Query("perPage") perPage : Int,
                    @Query("page") page : Int) : Observable<Response<BaseListResponse<Comment>>>

    /**
     * Moderation queue of comments at a fixed path. Unlike getComments it takes no type or id,
     * only paging, and it returns the same Comment list type.
     */
    @GET("{lang}/moderation/claim-comment")
    fun getCommentsOnModeration(@Header("Content-Type") type : String?,
                                @Header("Authorization") token: String?,
                                @Path("lang") lang: String,
                                @Query("perPage") perPage : Int,
                                @Query("page") page : Int) : Observable<Response<BaseListResponse<Comment>>>

    /**
     * Reads complain/{id}/comment, where a fixed complain segment stands in for the {type} slot,
     * with the same paging as getComments.
     */
    @GET("{lang}/complain/{id}/comment")
    fun getComplains(@Header("Content-Type") type : String?,
                     @Header("Authorization") token: String?,
                     @Path("lang") lang: String,
                     @Path("id") id : Long?,
                     @Query("perPage") perPage : Int,
                     @Query("page") page : Int) : Observable<Response<BaseListResponse<Comment>>>

    /**
     * type fills the segment after lang, so type "news", id 7 and lang "en" post to
     * en/news/7/comment, the path getComments reads. Retrofit URL-encodes the type value, so it
     * must be one plain segment; the same {type}/{id} pattern serves favourites and getContent.
     */
    @POST("{lang}/{type}/{id}/comment")
    fun sendComment(@Header("Content-Type") typeContent : String?,
                    @Header("Authorization") token: String?,
                    @Path("lang") lang: String,
                    @Path("type") type : String,
                    @Path("id") id : Long?,
                    @Body request: CommentRequest) : Observable<Response<BaseResponse<Comment>>>

    /**
     * Targets one comment under its parent, e.g. en/news/7/comment/42 for idComment 42; both id
     * and idComment must be non-null for this path to be built.
     */
    @DELETE("{lang}/{type}/{id}/comment/{idComment}")
    fun removeComment(@Header("Content-Type") typeContent : String?,
                      @Header("Authorization") token: String?,
                      @Path("lang") lang: String,
                      @Path("type") type : String,
                      @Path("id") id : Long?,
                      @Path("idComment") idComment : Long?) : Observable<Response<Void>>

    /**
     * PUTs to the same single-comment path, reusing sendComment's CommentRequest as the body.
     */
    @PUT("{lang}/{type}/{id}/comment/{idComment}")
    fun updateComment(@Header("Content-Type") typeContent : String?,
                      @Header("Authorization") token: String?,
                      @Path("lang") lang: String,
                      @Path("type") type : String,
                      @Path("id") id : Long?,
                      @Path("idComment") idComment : Long?,
                      @Body request: CommentRequest) : Observable<Response<BaseResponse<Comment>>>

    /**
     * POSTs a ComplainRequest to the comment's claim sub-path, e.g. en/news/7/comment/42/claim;
     * only the status comes back.
     */
    @POST("{lang}/{type}/{id}/comment/{idComment}/claim")
    fun sendComplain(@Header("Content-Type") typeContent : String?,
                     @Header("Authorization") token: String?,
                     @Path("lang") lang: String,
                     @Path("type") type : String,
                     @Path("id") id : Long?,
                     @Path("idComment") idComment : Long?,
                     @Body request: ComplainRequest) : Observable<Response<Void>>

    //Other
    @GET("{lang}/client-versions")
    fun getVersion(@Header("Content-Type") type : String?,
                   @Path("lang") lang: String,
                   @Query("currentVersion") version : String,
                   @Query("clientId") clientId : String) : Observable<Response<BaseListResponse<Version>>>

    /**
     * Returns the moderation dashboard counts as one BaseResponse<Count>, with no filters or
     * paging.
     */
    @GET("{lang}/moderation/dashboard")
    fun getCounts(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String) : Observable<Response<BaseResponse<Count>>>


    /**
     * countriesIds is a List, so Retrofit repeats the key once per element: [1, 2] becomes
     * countriesIds=1&countriesIds=2, while null or an empty list sends no key. The date keys here
     * are from and to, not the filters.dateFrom and filters.dateTo used by the list calls.
     */
    @GET("{lang}/conflicts/report")
    fun getReport(@Header("Content-Type") type : String?,
                  @Header("Authorization") token: String?,
                  @Path("lang") lang: String,
                  @Query("countriesIds") countriesIds : List<Long>?,
                  @Query("from") dateFrom : Long?,
                  @Query("to") dateTo : Long?) : Observable<Response<BaseResponse<Report>>>

    /**
     * Like getVersion, this call and getFields send no Authorization header; both are keyed only
     * by lang and return one BaseResponse.
     */
    @GET("{lang}/references-checksum")
    fun checkSum(@Header("Content-Type") type : String?,
                 @Path("lang") lang: String) : Observable<Response<BaseResponse<CheckSum>>>

    @GET("{lang}/references")
    fun getFields(@Header("Content-Type") type : String?,
                  @Path("lang") lang: String) : Observable<Response<BaseResponse<Fields>>>


    /**
     * Countries, regions and localities all parse into BaseAddress lists; a null name sends no
     * name parameter, so the request carries no name filter.
     */
    @GET("{lang}/countries")
    fun getCountries(@Header("Content-Type") type : String?,
                     @Path("lang") lang: String,
                     @Query("name") name : String?) : Observable<Response<BaseListResponse<BaseAddress>>>


    /**
     * Both parameters default to null, so getRegions(type, lang) sends neither; countryId plays
     * the role here that regionId plays in getLocality.
     */
    @GET("{lang}/regions")
    fun getRegions(@Header("Content-Type") type : String?,
                   @Path("lang") lang: String,
                   @Query("name") name : String? = null,
                   @Query("countryId") countryId : Long? = null) : Observable<Response<BaseListResponse<BaseAddress>>>


    @GET("{lang}/localities")
    fun getLocality(@Header("Content-Type") type : String?,
                    @Path("lang") lang: String,
                    @Query("name") name : String?,
                    @Query("regionId") regionId : Long?) : Observable<Response<BaseListResponse<BaseAddress>>>


    /**
     * POSTs a FavoriteRequest to the item's favourites sub-path, e.g. en/events/3/favourites for
     * type "events"; the reply body is discarded and only the status is checked.
     */
    @POST("{lang}/{type}/{id}/favourites")
    fun addFavorite(@Header("Content-Type") typeContent : String?,
                    @Header("Authorization") token: String?,
                    @Path("lang") lang: String,
                    @Path("type") type : String,
                    @Path("id") id : Long?,
                    @Body request: FavoriteRequest) : Observable<Response<Void>>


    /**
     * Generic single-item read on {lang}/{type}/{id}, parsed into Content rather than Event or
     * Conflict. Unlike most {type} methods its id is a non-null Long, so Kotlin rejects a null id
     * at the call site.
     */
    @GET("{lang}/{type}/{id}")
    fun getContent(@Header("Content-Type") typeContent : String?,
                   @Header("Authorization") token: String?,
                   @Path("lang") lang: String,
                   @Path("type") type : String,
                   @Path("id") id : Long) : Observable<Response<BaseResponse<Content>>>
}
