/*
 * Static wrappers over the hover, plane and update services, each taken once from the application
 * component. Every public method only forwards its arguments and returns the Call unexecuted,
 * leaving execution and threading to the caller.
 */
package com.galriro.hover.network;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import com.galriro.core.BaseApplication;
import com.galriro.hover.HoverApplication;
import com.galriro.hover.network.request.CheckUpdateFirmRequest;
import com.galriro.hover.network.request.DeleteRequestBody;
import com.galriro.hover.network.request.NetworkRequestBody;
import com.galriro.hover.network.request.UploadCheckBody;
import com.galriro.hover.network.response.CheckUpdateAppResponse;
import com.galriro.hover.network.response.CheckUpdateFirmResponse;
import com.galriro.hover.network.response.HoverSession;
import com.galriro.hover.network.response.MemoryResponseBody;
import com.galriro.hover.network.response.NoneResponseBody;
import com.galriro.hover.network.response.UploadCheckResp;
import com.galriro.hover.network.response.UploadResponse;

import retrofit2.Call;

import java.util.List;

public class RetrofitInstance {

    /**
     * Initialized at class load, so the application component has to be reachable before any
     * wrapper here is first called.
     */
    private static HoverApi sHoverApi = BaseApplication.getAppComponent().getHoverApi();
    private static PlaneApi sPlaneApi = BaseApplication.getAppComponent().getPlaneApi();
    private static UpdateApi sUpdateApi = BaseApplication.getAppComponent().getUpdateApi();

    /**
     * Goes through the hover service, unlike the memory, format, media, upload and delete
     * wrappers, which use the plane service.
     */
    public static Call<NoneResponseBody> postActivateInfo(String sn) {
        return sHoverApi.postActivateInfo(sn);
    }

    public static Call<MemoryResponseBody> getHoverMemory() {
        return sPlaneApi.getHoverMemory();
    }

    public static Call<NoneResponseBody> formatHover() {
        return sPlaneApi.formatHover();
    }

    public static Call<List<HoverSession>> getMediaItems() {
        return sPlaneApi.getMediasFromHover();
    }

    public static Call<UploadResponse> uploadCleanPackage() {
        return sPlaneApi.uploadCleanPackage();
    }

    public static Call<UploadCheckResp> checkUpload(UploadCheckBody uploadCheckBody) {
        return sPlaneApi.uploadCheck(uploadCheckBody);
    }

    /**
     * The arguments are forwarded unchanged into the uploadid, offset and size headers, with
     * requestBody as the payload; a ProgressRequestBody can be passed here to report progress.
     */
    public static Call<UploadResponse> uploadPackage(String uploadid, long offset,
                                                     long size, RequestBody requestBody) {
        return sPlaneApi.uploadPackage(uploadid, offset, size, requestBody);
    }

    /**
     * replace and hide are sent as header strings exactly as given, with no conversion or
     * defaulting here.
     */
    public static Call<UploadResponse> uploadItemsToHover(String name, long size,
                                                          String type, String replace,
                                                          String hide, RequestBody requestBody) {
        return sPlaneApi.uploadItemsToHover(name, size, type, replace, hide, requestBody);
    }
    public static Call<NoneResponseBody> deleteItemsOnHover(List<DeleteRequestBody> deleteRequestBodyList) {
        return sPlaneApi.deleteItemsOnHover(deleteRequestBodyList);
    }

    /**
     * The body is serialized by the converter of the Retrofit that backs the hover service.
     */
    public static Call<NoneResponseBody> submitSupportAndFeedback(NetworkRequestBody networkRequestBody) {
        return sHoverApi.submitSupportAndFeedback(networkRequestBody);
    }

    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .build();
    }

    public static Call<CheckUpdateFirmResponse> checkUpdateFirm(CheckUpdateFirmRequest request) {
        // Unpacks the request object into five query parameters in this order: roadmap,
        // app_platform, app_version, firmware_version, locale.
        return sUpdateApi.checkUpdateFirm(request.getRoadmap(), request.getApp_platform(), request.getApp_version(), request.getFirmware_version(), request.getLocale());
    }

    /**
     * Takes no arguments; the request carries only the fixed path.
     */
    public static Call<CheckUpdateAppResponse> checkUpdateApp() {
        return sUpdateApi.checkUpdateApp();
    }
}
