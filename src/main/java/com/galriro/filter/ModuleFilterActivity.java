/*
 * Activity that only inflates its module_filter layout when created, with no state or logic of its
 * own.
 */
package com.galriro.filter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

public class ModuleFilterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_filter_activity_module_filter);
    }
}
