package com.galriro.hover.newui.home

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import cn.zz.rnlib.MainActivity
import com.galriro.core.camera.HoverController
import com.galriro.core.network.request.HoverDialogRequest
import com.galriro.core.network.response.HoverDialogResponse
import com.galriro.core.network.utils.RetrofitInstance
import com.galriro.core.tutorial.ShotMode
import com.galriro.core.util.CommonUtils
import com.galriro.core.util.Preferences
import com.galriro.hover.CameraActivity
import com.galriro.hover.HoverApplication
import com.galriro.hover.SettingsBaseActivity
import com.galriro.hover.TutorialVideoActivity
import com.galriro.hover.album2.Album2Activity
import com.galriro.hover.download2.TutorialPreferences
import com.galriro.hover.event.AppEvents
import com.galriro.hover.newui.model.SelectableItem
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Home screen: the React Native home page, with the home presenter's checks and messages behind
 * it. The JS side reaches the screens from here through HoverNativeModule.
 */
class HomeActivity : MainActivity(), HomeContract.HomeView {

    companion object {
        private const val TAG = "HomeActivity"

        /**
         * Preference key of the time the firmware update check last found an update.
         */
        val lastCheckTimeKey = "last_firmware_upadte_hint_time_new"
    }

    private var presenter: HomeContract.HomePresenter? = null
    private var selectableItems: ArrayList<SelectableItem> = ArrayList()
    private var imuNotices: Disposable? = null
    private var homeDialogCall: Call<HoverDialogResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scenes a shot can be taken in, the first one selected.
        val scenes = ShotMode.values().filter { it != ShotMode.UNCERTAIN }.map { it.toString() }
        accept(HomePresenterImpl(this, this, scenes.toTypedArray()))
        presenter?.run()
        presenter?.fetchProblematicSns()
        imuNotices = AppEvents.observeKeyValue()
            .filter { it.key == "imu_notice_red" }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { refreshSettingRedPoint() }
        requestHomeDialog()
    }

    override fun onStart() {
        super.onStart()
        presenter?.start()
    }

    override fun onResume() {
        super.onResume()
        refreshSettingRedPoint()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        homeDialogCall?.cancel()
        imuNotices?.dispose()
        presenter?.destroy()
    }

    /**
     * Settings show a red point while a new firmware or app version waits or the sensors need
     * calibrating.
     */
    private fun refreshSettingRedPoint() {
        listener?.setSettingRedPoint(CommonUtils.hasNewHoverFirmware(this)
                || CommonUtils.hasNewAppVersion(this) || HoverApplication.imuNoticeShown)
    }

    /**
     * Shows the service's home dialog unless it is the one the user asked not to see again.
     */
    private fun requestHomeDialog() {
        val request = HoverDialogRequest(this, CommonUtils.getAppVersionName(this),
                HoverController.getInstance(this).firmwareVersion)
        homeDialogCall = RetrofitInstance.requestHoverDialog(request).apply {
            enqueue(object : Callback<HoverDialogResponse> {
                override fun onResponse(call: Call<HoverDialogResponse>, response: Response<HoverDialogResponse>) {
                    val dialog = response.body() ?: return
                    if (dialog.id != null
                            && dialog.id != Preferences.getString(this@HomeActivity, "key_hover_dialog_id", null)) {
                        startActivity(Intent(this@HomeActivity, HoverDialogActivity::class.java)
                                .putExtra(HoverDialogActivity.getBodyKey(), dialog))
                    }
                }

                override fun onFailure(call: Call<HoverDialogResponse>, t: Throwable) {
                    Log.w(TAG, "home dialog request failed", t)
                }
            })
        }
    }

    fun onAlbumClickedOnUi() {
        startActivity(Intent(this, Album2Activity::class.java))
    }

    /**
     * The scene is named as its shot mode prints. Its tutorial comes first unless the user chose
     * to skip it; then the presenter's checks decide whether the camera opens.
     */
    fun selectScene(category: String) {
        val mode = ShotMode.values().firstOrNull { it.toString() == category }
        if (mode == null) {
            Log.w(TAG, "unknown scene $category")
            return
        }
        presenter?.step = mode
        if (!TutorialPreferences.isTutorialSkipped(this, mode)) {
            TutorialVideoActivity.launch(this, mode, false)
        } else if (presenter?.isPrepared == true) {
            startActivity(Intent(this, CameraActivity::class.java).putExtra("key_camera_mode", mode.value))
        }
    }

    fun onSettingsClickedOnUi() {
        startActivity(Intent(this, SettingsBaseActivity::class.java)
                .putExtra("com.galriro.hover.setting_category", 0))
    }

    fun onCustomerServiceClickedOnUi() {
        startActivity(MQIntentBuilder(this).build())
    }

    override fun accept(result: HomeContract.HomePresenter) {
        presenter = result
    }

    /**
     * The presenter also tells of drone messages from the link's thread.
     */
    override fun showMessage(message: Int) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * The first label's button runs the second callback, the second label's the first, as the
     * presenter pairs them.
     */
    override fun showDialog(content: Int, negative: Int, positive: Int,
                            positiveCallback: Runnable?, negativeCallback: Runnable?) {
        AlertDialog.Builder(this)
                .setMessage(content)
                .setNegativeButton(negative) { _, _ -> negativeCallback?.run() }
                .setPositiveButton(positive) { _, _ -> positiveCallback?.run() }
                .show()
    }

    override fun showSelectableItems(items: ArrayList<SelectableItem>) {
        selectableItems = items
    }
}
