// Stand-in for React Native's LifecycleEventListener: told when the activity in front resumes, pauses or goes.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
