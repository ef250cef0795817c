/*
 * Backs the settings screen: the signed-in user, admin counters, theme, language, sign-out, and
 * Firebase messaging topics that follow the language. changeLocale drives a chain: the locale is
 * applied, the view reloads, a checksum request for translated fields goes out through
 * FieldsManager, Firebase Auth gets the new language, and topics are subscribed again. Replies
 * come back through the LoadListener and CountListener callbacks, which write to the setting
 * store, the fields database or the view. initData shows the user and then loads admin counters,
 * which are requested from the server only for admins.
 */
package org.soldavio.strikecom.screen.presenter.setting

import android.content.Context
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import org.soldavio.strikecom.R
import org.soldavio.strikecom.db.fields.FieldDbService
import org.soldavio.strikecom.net.manager.fields.FieldsManager
import org.soldavio.strikecom.net.manager.user.UserManager
import org.soldavio.strikecom.net.response.field.Fields
import org.soldavio.strikecom.net.response.field.Version
import org.soldavio.strikecom.net.response.setting.Count
import org.soldavio.strikecom.screen.presenter.base.BasePresenter
import org.soldavio.strikecom.screen.view.setting.SettingView
import org.soldavio.strikecom.util.Setting

class SettingPresenter(view: SettingView) : BasePresenter(view), FieldsManager.LoadListener, UserManager.CountListener {
    /**
     * Gets the translated field lists that arrive in onLoad(Fields).
     */
    private val dbManager: FieldDbService = FieldDbService(db.fieldDao())

    private fun getTopic(name: String?): String {
        // Turns a nullable topic name into a String; a null name becomes the text "null".
        return name.plus("")
    }

    private fun loadTranslates() {
        val fieldManager = FieldsManager(api, this)
        // Sends the stored checksum with the language code; the reply comes back through the
        // LoadListener callbacks below.
        fieldManager.checkSum(setting.getCode(), setting.summ)
    }

    private fun loadCounts() {
        val userManager = UserManager(api, this)
        userManager.getCounts(setting.getCode(), setting.authToken)
    }

    private fun subscribeTopic() {
        val fbm = FirebaseMessaging.getInstance()
        // Subscribing adds the current language's topics and removes the other languages' ones.
        // Unsubscribing removes every language because the earlier language is not known here.
        if (setting.isSubsPush()) {
            if (setting.isUserAdmin()) {
                fbm.subscribeToTopic(getTopic(Setting.Param.ADMIN))
            }
            if (setting.isNewsPush()){
                // Example: GL shares the ES topic, and any language not listed, such as one added
                // later, falls back to RU.
                val topic = when (setting.language) {
                    Setting.Default.EN -> Setting.Param.NEWS_EN
                    Setting.Default.DE -> Setting.Param.NEWS_DE
                    Setting.Default.ES, Setting.Default.GL -> Setting.Param.NEWS_ES
                    else -> Setting.Param.NEWS_RU
                }
                fbm.subscribeToTopic(getTopic(topic))
                // For DE, NEWS_DE is subscribed and every other entry of NEWS_TOPICS is dropped.
                // When news push is off, the news topics are left as they are.
                Setting.Param.NEWS_TOPICS.minus(topic).forEach { fbm.unsubscribeFromTopic(getTopic(it)) }
            }

            if(setting.isPostPush()){
                val topic = when (setting.language) {
                    Setting.Default.EN -> Setting.Param.EVENT_EN
                    Setting.Default.DE -> Setting.Param.EVENT_DE
                    Setting.Default.ES, Setting.Default.GL -> Setting.Param.EVENT_ES
                    else -> Setting.Param.EVENT_RU
                }
                fbm.subscribeToTopic(getTopic(topic))
                Setting.Param.EVENT_TOPICS.minus(topic).forEach { fbm.unsubscribeFromTopic(getTopic(it)) }
            }
        } else {
            if (setting.isUserAdmin()) {
                fbm.unsubscribeFromTopic(getTopic(Setting.Param.ADMIN))
            }
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_EN))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_ES))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_RU))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.NEWS_DE))

            fbm.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_EN))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_DE))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_ES))
            fbm.unsubscribeFromTopic(getTopic(Setting.Param.EVENT_RU))
        }
    }

    fun changeLocale(lang: String) {
        // setLocale runs first, so the reload and the requests below use the new language code.
        setLocale(lang)
        (view as? SettingView)?.onReload()
        loadTranslates()
        FirebaseAuth.getInstance().setLanguageCode(lang)
        subscribeTopic()
    }

    override fun initData(context: Context, bundle: Bundle?, arguments: Bundle?) {
        (view as? SettingView)?.initAuth(setting.user)
        loadAdmin()
    }

    fun loadAdmin(){
        if(!setting.isUserAdmin()){
            (view as? SettingView)?.initAdmin(0, 0)
            return
        }
        // Admins get their counters from the server; they reach the view in onLoad(Count).
        loadCounts()
    }

    fun logOut(context: Context) {
        FirebaseAuth.getInstance().signOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // Firebase sign-out has already happened. addOnCompleteListener also fires when the Google
        // sign-out fails, so logOut runs on both paths and the failure listener adds the error
        // message.
        GoogleSignIn.getClient(context, gso)?.signOut()
            ?.addOnCompleteListener {
                logOut()
            }
            ?.addOnFailureListener {
                (view as? SettingView)?.showHideProgress(false)
                (view as? SettingView)?.showMessageError(R.string.base_error)
            }
    }

    override fun onCheck(result: String?) {
        // The new checksum is saved at once, so the next loadTranslates sends it.
        setting.updateVersion(result)
        setting.saveAll()
    }

    override fun onLoad(result: Fields?) {
        val listData = result?.getFullList() ?: ArrayList()
        // A null or empty reply returns early, so the fields already stored are kept rather than
        // wiped.
        if (listData.isNullOrEmpty()) {
            return
        }
        dbManager.reSave(listData.toMutableList())
    }

    override fun onLoad(item: Count?) {
        (view as? SettingView)?.initAdmin( item?.getPosts() ?: 0, item?.complain ?: 0)
        (view as? SettingView)?.showExtraLoad(false)
    }

    override fun onVersion(result: Version?) {
    }

    fun setTheme(isDark: Boolean){
        setting.isTheme = isDark
        setting.saveAll()
    }

    override fun logOut(){
        // Clears the stored session first, then initAuth(null) switches the view to the signed-out
        // state.
        setting.logOut()
        (view as? SettingView)?.showHideProgress(false)
        (view as? SettingView)?.initAuth(null)
    }
}
