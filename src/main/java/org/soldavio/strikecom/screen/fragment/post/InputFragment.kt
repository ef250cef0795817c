/*
 * Form for entering a name and content with a language spinner, driven by a presenter from Kodein
 * that gets this fragment as its view. Edits in either field reach onTextEdited through text
 * watchers, which passes the selected language code and both texts to the presenter; the presenter
 * answers through validText to enable or disable the send button. Pressing send goes to the
 * presenter, which finishes through sendText or onSend; both set CODE_UPDATE as the activity
 * result and navigate back. The spinner, the watchers and the send click listener are all wired
 * from initListeners.
 */
package org.soldavio.strikecom.screen.fragment.post

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import org.kodein.di.direct
import org.kodein.di.instance
import org.soldavio.strikecom.App
import org.soldavio.strikecom.R
import org.soldavio.strikecom.activity.post.InputActivity
import org.soldavio.strikecom.adapter.spinner.SpinerWithOutAdapter
import org.soldavio.strikecom.net.response.field.FieldItem
import org.soldavio.strikecom.screen.fragment.base.BaseFragment
import org.soldavio.strikecom.screen.presenter.post.InputPresenter
import org.soldavio.strikecom.screen.view.post.InputView
import org.soldavio.strikecom.util.Setting
import org.soldavio.strikecom.util.isNight

class InputFragment : BaseFragment(), InputView {

    init {
        presenter = App.kodein.direct.instance<InputView, InputPresenter>(arg = this)
    }

    /**
     * Builds spinner items by pairing lang_setting and code_setting entries by index with four
     * flag drawables. The loop stops one short of the array size, so five names would give four
     * items, one per drawable.
     */
    private fun initLang() {
        val data = resources.getStringArray(R.array.lang_setting).toMutableList()
        val code = resources.getStringArray(R.array.code_setting).toMutableList()

        val res = arrayOf(
            R.drawable.ic_russia, R.drawable.ic_usa,
            R.drawable.ic_german, R.drawable.ic_spain
        ).toMutableList()

        val list = mutableListOf<FieldItem>()
        for (i in 0 until (data.size - 1)) {
            list.add(FieldItem(code[i], data[i], res[i]))
        }
        view?.findViewById<Spinner>(R.id.spLang)?.adapter =
            SpinerWithOutAdapter(activity ?: return, list)
        view?.findViewById<Spinner>(R.id.spLang)?.onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A null type falls back to Setting.Default.RU before changeLang is called.
                    val type = list[position].type ?: run { Setting.Default.RU }
                    (presenter as InputPresenter?)?.changeLang(type)
                }
            }

        // Both fields must exist in the layout, because the non-null assertion throws if either
        // lookup returns null.
        addTextWatcher(view?.findViewById<EditText>(R.id.edtName)!!)
        addTextWatcher(view?.findViewById<EditText>(R.id.edtContent)!!)
    }

    override fun getLayout(): Int = R.layout.fragment_input

    override fun onSend() {
        // The "id" extra is boolean true here, whereas sendText puts the presenter's model under
        // the same key.
        activity?.setResult(InputActivity.CODE_UPDATE, Intent().apply { putExtra("id", true) })
        activity?.onBackPressed()
    }

    override fun onTextEdited() {
        val code = resources.getStringArray(R.array.code_setting).toMutableList()

        // The spinner position indexes code_setting directly, and falls back to 0 when there is no
        // view. This works because spinner item i was built from code[i].
        val pos = view?.findViewById<Spinner>(R.id.spLang)?.selectedItemPosition?: 0
        (presenter as InputPresenter?)?.checkText(
            code[pos],
            view?.findViewById<EditText>(R.id.edtName)?.text.toString(),
            view?.findViewById<EditText>(R.id.edtContent)?.text.toString()
        )
    }

    override fun sendText() {
        activity?.setResult(InputActivity.CODE_UPDATE, Intent().apply { putExtra("id", (presenter as InputPresenter?)?.getModel()) })
        activity?.onBackPressed()
    }

    override fun setText(text: String?, content: String?) {
        view?.findViewById<EditText>(R.id.edtName)?.setText(text)
        // Places the cursor at the end of the inserted text; null text puts it at position 0.
        view?.findViewById<EditText>(R.id.edtName)?.setSelection(text?.length?: 0)
        view?.findViewById<EditText>(R.id.edtContent)?.setText(content)
        view?.findViewById<EditText>(R.id.edtContent)?.setSelection(content?.length?: 0)
    }

    override fun updateTheme() {
        super.updateTheme()
        view?.findViewById<EditText>(R.id.edtName)
            ?.setBackgroundResource(if (isNight()) R.drawable.bg_edt_stroke_night else R.drawable.bg_edt_stroke)
        view?.findViewById<EditText>(R.id.edtContent)
            ?.setBackgroundResource(if (isNight()) R.drawable.bg_edt_stroke_night else R.drawable.bg_edt_stroke)

        // The colour lookup needs the activity, so without one the backgrounds above are still
        // switched but the text colours are left unchanged.
        val color = ContextCompat.getColor(
            activity ?: return,
            if (isNight()) R.color.white else R.color.content_text
        )
        view?.findViewById<EditText>(R.id.edtName)?.setTextColor(color)
        view?.findViewById<EditText>(R.id.edtContent)?.setTextColor(color)
    }

    override fun validText(isActive: Boolean) {
        view?.findViewById<TextView>(R.id.btnSend)?.isEnabled = isActive
    }

    override fun initListeners() {
        view?.findViewById<TextView>(R.id.btnSend)?.setOnClickListener { (presenter as InputPresenter?)?.sendText() }
        // Language setup runs here, so the spinner and the text watchers are attached together
        // with the send click listener.
        initLang()
    }
}
