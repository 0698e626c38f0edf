/*
 * Declares one callback that receives an integer height when a texture is ready.
 */
package com.galriro.filter.callback;

public interface PreviewHeightListener {
    void onTextureReady(int height);
}
