/*
 * Static facade over the HoverApi, PlaneApi, LogApi and UpdateApi Retrofit interfaces, which are
 * taken from the application component when the class initializes. Each method forwards its
 * arguments and returns a Call that has not run yet, so the caller chooses between execute and
 * enqueue. checkUpdateFirm and requestHoverDialog unpack request objects into separate arguments,
 * and checkUpload logs its body before it builds the Call. BaseApplication's component must be
 * ready before any method here is first used.
 */
package com.galriro.core.network.utils;

import com.galriro.core.BaseApplication;
import com.galriro.core.network.api.HoverApi;
import com.galriro.core.network.api.LogApi;
import com.galriro.core.network.api.PlaneApi;
import com.galriro.core.network.api.UpdateApi;
import com.galriro.core.network.request.CheckUpdateFirmRequest;
import com.galriro.core.network.request.DeleteRequestBody;
import com.galriro.core.network.request.HoverDialogRequest;
import com.galriro.core.network.request.NetworkRequestBody;
import com.galriro.core.network.request.UploadCheckBody;
import com.galriro.core.network.response.CheckUpdateAppResponse;
import com.galriro.core.network.response.CheckUpdateFirmResponse;
import com.galriro.core.network.response.HoverDialogResponse;
import com.galriro.core.network.response.HoverLogResponse;
import com.galriro.core.network.response.HoverLogSizeResponse;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.response.MemoryResponseBody;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.response.ProblematicSN;
import com.galriro.core.network.response.UploadCheckResp;
import com.galriro.core.network.response.UploadResponse;
import com.galriro.core.util.LogWriter;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;

public class RetrofitInstance {

    /**
     * These initializers run when the class is first used. If getAppComponent throws or returns
     * null at that point, class initialization fails and every later use of RetrofitInstance
     * throws as well.
     */
    private static HoverApi sHoverApi = BaseApplication.getAppComponent().getHoverApi();
    private static PlaneApi sPlaneApi = BaseApplication.getAppComponent().getPlaneApi();
    private static LogApi sLogApi = BaseApplication.getAppComponent().getLogApi();
    private static UpdateApi sUpdateApi = BaseApplication.getAppComponent().getUpdateApi();

    public static Call<NoneResponseBody> submitSupportAndFeedback(NetworkRequestBody networkRequestBody) {
        return sHoverApi.submitSupportAndFeedback(networkRequestBody);
    }

    public static Call<MemoryResponseBody> getHoverMemory() {
        return sPlaneApi.getHoverMemory();
    }

    public static Call<NoneResponseBody> formatHover() {
        return sPlaneApi.formatHover();
    }

    /**
     * Forwards to getMediasFromHover; the wrapper's name differs from the API method's name.
     */
    public static Call<List<HoverSession>> getMediaItems() {
        return sPlaneApi.getMediasFromHover();
    }

    public static Call<NoneResponseBody> deleteItemsOnHover(List<DeleteRequestBody> items) {
        return sPlaneApi.deleteItemsOnHover(items);
    }

    /**
     * The name, size, type, replace and hide flags are forwarded as given. They must describe the
     * bytes in requestFile.
     */
    public static Call<UploadResponse> uploadItemsToHover(String name, long size, String type, String replace, String hide, RequestBody requestFile) {
        return sPlaneApi.uploadItemsToHover(name, size, type, replace, hide, requestFile);
    }

    public static Call<CheckUpdateFirmResponse> checkUpdateFirm(CheckUpdateFirmRequest checkUpdateFirm) {
        // Arguments go by position (roadmap, app platform, app version, firmware version, locale),
        // and their order must match the UpdateApi method.
        return sUpdateApi.checkUpdateFirm(checkUpdateFirm.getRoadmap(), checkUpdateFirm.getApp_platform(),
                checkUpdateFirm.getApp_version(), checkUpdateFirm.getFirmware_version(), checkUpdateFirm.getLocale());
    }

    public static Call<NoneResponseBody> postActivateInfo(String url) {
        // The url string is passed through as given.
        return sHoverApi.postActivateInfo(url);
    }

    public static Call<List<ProblematicSN>> getProblematicSNs() {
        return sHoverApi.getProblematicSNs();
    }

    public static Call<HoverDialogResponse> requestHoverDialog(HoverDialogRequest hoverDialogRequest) {
        // Unpacks the request the same way as checkUpdateFirm, without the roadmap.
        return sHoverApi.requestHoverDialog(hoverDialogRequest.getApp_platform(), hoverDialogRequest.getApp_version(),
                hoverDialogRequest.getFirmware_version(), hoverDialogRequest.getLocale());
    }

    public static Call<CheckUpdateAppResponse> checkUpdateApp() {
        return sUpdateApi.checkUpdateApp();
    }

    /**
     * 断点续传 check if can upload file
     */
    public static Call<UploadCheckResp> checkUpload(UploadCheckBody body) {
        // Runs when the Call is built, before any request is sent, so the body is logged even if
        // the Call is never executed.
        LogWriter.getInstance(BaseApplication.getAppContext()).writeLog(body.toString());
        return sPlaneApi.uploadCheck(body);
    }

    /**
     * 断点续传 upload file package
     */
    public static Call<UploadResponse> uploadPackage(String uploadId, long offset, long size, RequestBody body) {
        // uploadId, offset and size are forwarded unchecked. The caller keeps them
        // consistent with the bytes in body.
        return sPlaneApi.uploadPackage(uploadId, offset, size, body);
    }

    /**
     * 断点续传 clean upload package
     */
    public static Call<UploadResponse> uploadCleanPackage() {
        return sPlaneApi.uploadCleanPackage();
    }

    public static Call<List<HoverLogResponse>> getHoverLog(boolean zip, boolean needPic) {
        // zip and needPic pass through unchanged, and LogApi decides how they are sent.
        return sLogApi.getHoverLog(zip, needPic);
    }

    public static Call<HoverLogSizeResponse> getHoverLogSize() {
        return sLogApi.getHoverLogSize();
    }

    /**
     * Returns a new OkHttpClient with default settings on every call; nothing is cached.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .build();
    }

}
