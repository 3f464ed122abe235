// Access to the app's strings and colours from code that holds no Context (adapters, helpers).
package util;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

public final class ResourceUtils {
    private static Resources resources;

    private ResourceUtils() {
    }

    /** Called once from the Application with its resources. */
    public static void init(Resources res) {
        resources = res;
    }

    public static String getString(int id) {
        return resources.getString(id);
    }

    /** The string resource used as a format, filled with args. */
    public static String getString(int id, Object... args) {
        return resources.getString(id, args);
    }

    public static int getColor(int id) {
        return ResourcesCompat.getColor(resources, id, null);
    }
}
