/*
 * An immutable record of one media item's display state: its media, visibility, enabled flag,
 * string resource and scene type. It is filled through the nested Builder and read through getters
 * only, so nothing can change its fields after build.
 */
package com.galriro.hover.newui.session.end;

import android.support.annotation.StringRes;

import com.galriro.hover.domain.Media;

public class SessionEndInfo {
    private Media media;
    private boolean visible;
    private boolean enabled;
    /**
     * Holds an Android string resource id; the annotation lets lint check that callers pass one.
     */
    @StringRes
    private int textRes;
    private long sceneType;

    /**
     * Copies each builder value once, so changing or reusing the Builder afterwards leaves this
     * instance as built. The Media reference is shared, not copied.
     */
    private SessionEndInfo(Builder builder) {
        media = builder.media;
        visible = builder.visible;
        enabled = builder.enabled;
        textRes = builder.textRes;
        sceneType = builder.sceneType;
    }

    public Media getMedia() {
        return media;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTextRes() {
        return textRes;
    }

    public long getSceneType() {
        return sceneType;
    }


    /**
     * Unset fields keep Java defaults: media null, both flags false, textRes and sceneType 0.
     * build() does no checks.
     */
    public static final class Builder {
        private Media media;
        private boolean visible;
        private boolean enabled;
        private int textRes;
        private long sceneType;

        public Builder setMedia(Media val) {
            media = val;
            return this;
        }

        public Builder setVisible(boolean val) {
            visible = val;
            return this;
        }

        public Builder setEnabled(boolean val) {
            enabled = val;
            return this;
        }

        public Builder setTextRes(@StringRes int val) {
            textRes = val;
            return this;
        }

        public Builder setSceneType(long val) {
            sceneType = val;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one builder can produce
         * several.
         */
        public SessionEndInfo build() {
            return new SessionEndInfo(this);
        }
    }
}
