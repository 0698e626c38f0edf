/*
 * Checks the generated data binding for frag_error_dialog: each field must hold the very view
 * found under its id in the inflated root. Binding a view inflated from another layout, pop_tips,
 * must throw a RuntimeException.
 */
package com.galriro.hover.databinding;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;

import com.galriro.hover.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingLookupTest {

    @Test
    public void inflatedLayoutFillsEachFieldWithTheViewOfItsId() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // With a null parent and attachToParent false, the root is the layout's own top view.
        FragErrorDialogBinding binding = DataBindingUtil.inflate(inflater, R.layout.frag_error_dialog, null, false);
        View root = binding.getRoot();
        assertSame(root.findViewById(R.id.circle_progress), binding.circleProgress);
        assertSame(root.findViewById(R.id.title), binding.title);
        assertSame(root.findViewById(R.id.desc), binding.desc);
        // The field name differs from the id: cancelButton holds the view with id cancel.
        assertSame(root.findViewById(R.id.cancel), binding.cancelButton);
        // the layout tag is consumed, and binding the root again gives the same binding
        assertNull(root.getTag());
        assertSame(binding, DataBindingUtil.bind(root));
    }

    @Test(expected = RuntimeException.class)
    public void viewOfAnotherLayoutIsRefused() {
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.pop_tips, null);
        // The second argument, the binding component, is null; the refusal comes from the view's
        // layout.
        FragErrorDialogBinding.bind(view, null);
    }
}
