/*
 * Shows a dialog built from a HoverDialogResponse that the launching intent carries under
 * getBodyKey(). onCreate inflates the layout first, then bindResponse fills in the title, message
 * and image, and shows the checkbox row and the detail button when the response asks for them. The
 * close icon only finishes the activity, while the detail button opens WebViewActivity with the
 * stored url and then finishes. The checkbox state is kept only in a field until onStop, which
 * then writes the dialog id to Preferences.
 */
package com.galriro.hover.newui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galriro.core.network.response.HoverDialogResponse
import com.galriro.core.util.Preferences
import com.galriro.hover.R
import com.galriro.hover.WebViewActivity

class HoverDialogActivity : Activity(),
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {

        /**
         * Extras key under which the launcher must put the serialized response; it is read back
         * through getBodyKey().
         */
        private var bodyKey: String = "hover_home_dialog_body"

        fun getBodyKey() = bodyKey
    }

    private var url: String? = null
    private var checked: Boolean = false
    private var dialogId:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_hover_dialog)
        // Taps outside are ignored, so the dialog closes only through the close icon or the detail
        // button.
        setFinishOnTouchOutside(false)

        bindResponse()
    }

    private fun bindResponse() {

        // Throws if the extra is missing or holds another type.
        val response : HoverDialogResponse = intent.getSerializableExtra(getBodyKey()) as HoverDialogResponse
        val image_alerts = findViewById<ImageView>(R.id.img_pop_hover_dialog)!!
        val check_layout = findViewById<FrameLayout>(R.id.check_layout_pop_hover_dialog)!!
        val check_box = findViewById<CheckBox>(R.id.check_box_pop_hover_dialog)!!
        val btn_detail = findViewById<Button>(R.id.btn_detail_pop_hover_dialog)!!
        findViewById<TextView>(R.id.txt_pop_hover_dialog_title)!!.text = response.title
        findViewById<TextView>(R.id.txt_pop_hover_dialog_msg)!!.text = response.message

        dialogId = response.id

        Glide.with(this).load(response.image)
                .placeholder(R.mipmap.n5_pic_home_alerts_default)
                .into(image_alerts)

        if(response.isCheckBox){
            check_layout.visibility = View.VISIBLE
        }

        val action = response.action
        // Without an action url, the button keeps its layout visibility and url stays null.
        if(action != null && !TextUtils.isEmpty(action.url)){
            btn_detail.visibility = View.VISIBLE
            btn_detail.text = action.title
            url = action.url
        }

        findViewById<ImageView>(R.id.img_hover_dialog_close)!!.setOnClickListener(this)
        btn_detail.setOnClickListener(this)
        check_box.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_hover_dialog_close -> {
                finish()
            }
            R.id.btn_detail_pop_hover_dialog -> {
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", url)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        checked = isChecked
    }

    override fun onStop() {
        // The id is saved on stop whichever way the dialog was left, as long as the box is checked
        // at that moment.
        if(checked){
            Preferences.setString(this, "key_hover_dialog_id", dialogId)
        }
        super.onStop()
    }
}
