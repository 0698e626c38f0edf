/*
 * Bundles an int type, a content string and a RequestInfo into one request body, made either
 * directly or step by step through the nested Builder.
 */
package com.galriro.core.network.request;

public class NetworkRequestBody {

    private int type;
    private String content;
    private RequestInfo info;

    public NetworkRequestBody(int type, String content, RequestInfo info) {
        this.type = type;
        this.content = content;
        this.info = info;
    }

    /**
     * Mutable staging copy of the three fields; any left unset reach build() at Java defaults:
     * type 0, content and info null.
     */
    public static class Builder {
        private int type;
        private String content;
        private RequestInfo info;

        public NetworkRequestBody build() {
            return new NetworkRequestBody(type, content, info);
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setInfo(RequestInfo info) {
            this.info = info;
        }
    }

}
