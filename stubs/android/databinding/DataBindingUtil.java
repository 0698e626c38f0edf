// Stand-in for the data binding runtime's DataBindingUtil: finds a layout's binding class from the root's "layout/<name>_0" tag, as the generated mapper does.
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Maps a root's layout tag to a binding class by reflection, trying com.galriro.hover.databinding
 * and then com.app.combine.databinding, where the data binding library uses its generated mapper
 * instead.
 */
public class DataBindingUtil {

    /** The modules whose layouts have binding classes, in <module>.databinding. */
    private static final String[] MODULES = {"com.galriro.hover", "com.app.combine"};

    /**
     * Stays null, since nothing in this class assigns it; the library lets setDefaultComponent
     * change it.
     */
    private static DataBindingComponent sDefaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (attachToParent) {
            view = parent.getChildAt(parent.getChildCount() - 1);
        }
        return bind(view, bindingComponent);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bind(content.getChildAt(content.getChildCount() - 1), sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T bind(View root) {
        return bind(root, sDefaultComponent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root, DataBindingComponent bindingComponent) {
        synchronized (ViewDataBinding.BOUND_ROOTS) {
            ViewDataBinding bound = ViewDataBinding.BOUND_ROOTS.get(root);
            if (bound != null) {
                return (T) bound;
            }
        }
        Object tag = root.getTag();
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/")) {
            throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
        }
        String layout = ((String) tag).substring("layout/".length(), ((String) tag).lastIndexOf('_'));
        String className = bindingClassName(layout);
        for (String module : MODULES) {
            Class<?> type;
            try {
                type = Class.forName(module + ".databinding." + className);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Method bind = type.getMethod("bind", View.class, DataBindingComponent.class);
                return (T) bind.invoke(null, root, bindingComponent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot bind " + layout, e);
            }
        }
        throw new IllegalArgumentException("no binding class for layout " + layout);
    }

    /** activity_video_editing gives ActivityVideoEditingBinding. */
    static String bindingClassName(String layout) {
        StringBuilder name = new StringBuilder();
        for (String part : layout.split("_")) {
            if (!part.isEmpty()) {
                name.append(part.substring(0, 1).toUpperCase(Locale.US)).append(part.substring(1));
            }
        }
        return name.append("Binding").toString();
    }
}
