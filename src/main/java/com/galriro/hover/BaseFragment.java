/*
 * Adds nothing to the support-library Fragment; subclasses inherit its behavior unchanged.
 */
package com.galriro.hover;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
