package com.galriro.core.config;

/**
 * Where the drone and the app's web services are, read here alone. Each address defaults to the
 * one the app was made for; a run or a test points it at this machine through the system property
 * of the same name.
 */
public final class Hosts {

    private Hosts() {
    }

    /** The drone's address on its own Wi-Fi. */
    public static String droneHost() {
        return System.getProperty("hover.drone.host", "192.168.1.1");
    }

    /** The drone's TCP control link. */
    public static int droneControlPort() {
        return Integer.getInteger("hover.drone.control.port", 33520);
    }

    /** The drone's HTTP media server, ending with a slash. */
    public static String droneUrl() {
        return url(Integer.getInteger("hover.drone.http.port", 80));
    }

    /** The drone's HTTP log server, ending with a slash. */
    public static String droneLogUrl() {
        return url(Integer.getInteger("hover.drone.log.port", 8081));
    }

    /** The UDP port the app receives the drone's video on. */
    public static int videoPort() {
        return Integer.getInteger("hover.video.port", 7078);
    }

    /** The app's web service. */
    public static String webServiceUrl() {
        return System.getProperty("hover.web.url", "https://app-service.example");
    }

    /** The app's update service. */
    public static String updateServiceUrl() {
        return System.getProperty("hover.update.url", "http://release.app-service.example");
    }

    /** The service of the home screen's preview items, ending with a slash. */
    public static String previewApiUrl() {
        return System.getProperty("hover.preview.url", "https://preview-api.example/");
    }

    /** The object storage the app uploads logs and videos to; endpoint is the code's own. */
    public static String ossEndpoint(String endpoint) {
        return System.getProperty("hover.oss.url", endpoint);
    }

    /** The service that hands out video upload ids and links; url is the code's own. */
    public static String videoUploadUrl(String url) {
        return System.getProperty("hover.upload.url", url);
    }

    /** The page shared videos are watched on. */
    public static String shareHostUrl() {
        return System.getProperty("hover.share.url", "http://video.share-host.example:10101");
    }

    private static String url(int port) {
        return "http://" + droneHost() + (port == 80 ? "" : ":" + port) + "/";
    }
}
