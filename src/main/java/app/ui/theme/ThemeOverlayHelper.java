package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Wraps a view's context with the theme overlay resolved from its attributes.
 */
public abstract class ThemeOverlayHelper {

    /** android:theme and the app's theme attribute, in this order. */
    private static final int[] viewThemeAttrs = {
            android.R.attr.theme,
            R.attr.theme,
    };

    /** The theme overlay attribute. */
    private static final int[] materialThemeOverlayAttrs = {
            R.attr.materialThemeOverlay,
    };

    /** Returns the first non-zero theme resource from the attrs. */
    private static int getViewThemeRes(Context context, AttributeSet attrs) {
        // Indices 0 and 1 follow the order of viewThemeAttrs, so android:theme is taken before the
        // app's theme attribute when both are set.
        TypedArray a = context.obtainStyledAttributes(attrs, viewThemeAttrs);
        int themeRes = a.getResourceId(0, 0);
        int appThemeRes = a.getResourceId(1, 0);
        a.recycle();
        return themeRes != 0 ? themeRes : appThemeRes;
    }

    /** Returns the theme overlay resource resolved from the attrs and default style, or 0. */
    private static int getMaterialThemeOverlayRes(Context context, AttributeSet attrs,
                                       int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, materialThemeOverlayAttrs,
                defStyleAttr, defStyleRes);
        // 0 means no overlay is set on the view, its default style or defStyleAttr.
        int materialThemeOverlayRes = a.getResourceId(0, 0);
        a.recycle();
        return materialThemeOverlayRes;
    }

    /**
     * Wraps {@code baseContext} with the resolved theme overlay unless there is none
     * or the context already is a wrapper with that theme.
     * Returns the original context when no overlay is needed.
     */
    public static Context wrapWithThemeOverlay(Context baseContext, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
        int materialThemeOverlayRes = getMaterialThemeOverlayRes(baseContext, attrs, defStyleAttr, defStyleRes);

        // Avoids stacking the same overlay when the context already wraps that theme. Only
        // androidx ContextThemeWrapper is recognised.
        boolean sameStyle = baseContext instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) baseContext).getThemeResId() == materialThemeOverlayRes;

        // With no overlay, the view's own theme attribute is not applied here either.
        if (materialThemeOverlayRes == 0 || sameStyle) {
            return baseContext;
        }

        Context wrapped = new ContextThemeWrapper(baseContext, materialThemeOverlayRes);

        // apply the view's own theme attribute on top of the overlay
        int viewThemeRes = getViewThemeRes(baseContext, attrs);
        if (viewThemeRes != 0) {
            // force=true lets the view's theme values replace the overlay's where both define an
            // attribute.
            wrapped.getTheme().applyStyle(viewThemeRes, true);
        }

        return wrapped;
    }
}
