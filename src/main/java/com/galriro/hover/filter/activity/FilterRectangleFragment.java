/*
 * An empty support-library Fragment with no members or behavior of its own.
 */
package com.galriro.hover.filter.activity;

import android.support.v4.app.Fragment;

public class FilterRectangleFragment extends Fragment {
}
