package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import app.ui.theme.ThemeOverlayHelper;

/**
 * TextView that applies a line height taken from its own attributes or from
 * its text appearance, as long as the theme enables it.
 */
public class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Delegate theme-overlay wrapping to the shared helper.
        super(ThemeOverlayHelper.wrapWithThemeOverlay(context, attrs, defStyleAttr, 0),
                attrs, defStyleAttr);

        // Runs after super so getContext() returns the overlay-wrapped context, and theme lookups
        // see the overlay. defStyleRes is always 0 here.
        applyLineHeightFromAttrs(attrs, defStyleAttr, 0);
    }

    private void applyLineHeightFromAttrs(AttributeSet attrs,
                                                 int defStyleAttr, int defStyleRes) {
        Context ctx = getContext();
        if (!isLineHeightEnabled(ctx)) return;

        Resources.Theme theme = ctx.getTheme();
        // A line height set on the view or its style wins over the text appearance, so the
        // appearance is consulted only when neither is present.
        if (hasLineHeightAttr(ctx, theme, attrs, defStyleAttr, defStyleRes)) return;

        int textAppearanceRes = getTextAppearanceRes(theme, attrs, defStyleAttr, defStyleRes);
        // -1 means no textAppearance was resolved from the view's attributes or default style.
        if (textAppearanceRes != -1) {
            applyLineHeight(theme, textAppearanceRes);
        }
    }

    /** Apply line-height from a style resource to this TextView. */
    private void applyLineHeight(Resources.Theme theme, int textAppearanceRes) {
        TypedArray a = theme.obtainStyledAttributes(textAppearanceRes, R.styleable.MaterialTextAppearance);
        int lineHeight = findFirstLineHeight(getContext(), a,
                R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
        // Values are read before recycle, since a recycled TypedArray must not be used again.
        a.recycle();
        // A result of 0 counts as found and is applied; only -1 means neither attribute resolved.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    /** Check if line-height is enabled via the theme's boolean attribute (enabled by default). */
    private static boolean isLineHeightEnabled(Context ctx) {
        return MaterialAttributes.resolveBoolean(ctx, R.attr.textAppearanceLineHeightEnabled, true);
    }

    /** Returns the text appearance resource id set for the view, or -1 if there is none. */
    private static int getTextAppearanceRes(Resources.Theme theme,
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
                defStyleAttr, defStyleRes);
        int res = a.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        a.recycle();
        return res;
    }

    /** Returns the first non-negative value found for the given attribute indices, in order. */
    private static int findFirstLineHeight(Context ctx, TypedArray a, int... attrIds) {
        int lineHeight = -1;
        // Stops at the first non-negative value, so android:lineHeight beats the app attribute.
        // Example: android attribute absent (-1), app attribute 24px, result 24.
        for (int i = 0; i < attrIds.length && lineHeight < 0; i++) {
            lineHeight = MaterialResources.getDimensionPixelSize(ctx, a, attrIds[i], -1);
        }
        return lineHeight;
    }

    /** Returns true if a line height is set directly on the view's attributes or style. */
    private static boolean hasLineHeightAttr(Context ctx, Resources.Theme theme,
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.MaterialTextView,
                defStyleAttr, defStyleRes);
        int lineHeight = findFirstLineHeight(ctx, a,
                R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        a.recycle();
        return lineHeight != -1;
    }

    @Override
    public void setTextAppearance(Context ctx, int resid) {
        // super runs first so this line height replaces whatever super applied. Unlike
        // construction, the view's own line height is not checked, so a later appearance overrides
        // one set in XML.
        super.setTextAppearance(ctx, resid);

        if (isLineHeightEnabled(ctx)) {
            applyLineHeight(ctx.getTheme(), resid);
        }
    }
}
