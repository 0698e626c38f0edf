// Stand-in for the BlurBehind library's OnBlurCompleteListener (com.faradaj:blurbehind, not served): told when the screen behind is blurred.
package com.faradaj.blurbehind;

public interface OnBlurCompleteListener {
    void onBlurComplete();
}
