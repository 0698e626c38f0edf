/*
 * Adds nothing to the support-library DialogFragment; subclasses inherit its behavior unchanged.
 */
package com.galriro.core.base;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
