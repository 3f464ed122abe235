/*
 * Checks three library pieces on their own. For the r0.MapsKt helpers, it checks which map they
 * return for empty, one-entry and larger inputs and how they resolve duplicate keys. For
 * LineHeightTextView, it checks that the line height comes from the view's attributes, its text
 * appearance, its style or a later setTextAppearance, unless a Material theme overlay turns it
 * off. It also checks that StrategyFactory builds a distinct DefaultValidationStrategy on each
 * call.
 */
package ru.galralix.medonline.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.factory.StrategyFactory;
import app.ui.text.LineHeightTextView;
import kotlin.Pair;
import r0.MapsKt;
import validation.DefaultValidationStrategy;

/** The r0 map helpers, LineHeightTextView with ThemeOverlayHelper, and StrategyFactory. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void mapHelpersShrinkSmallMapsAndLastDuplicateWins() {
        Map<String, Integer> empty = MapsKt.emptyMap();
        assertTrue(empty.isEmpty());
        // An empty input is replaced by the very instance emptyMap returns, one entry by a map of
        // the singletonMap class, and two or more entries come back as the same object.
        assertSame(empty, MapsKt.optimizeReadOnlyMap(new HashMap<String, Integer>()));
        Map<String, Integer> one = MapsKt.optimizeReadOnlyMap(new HashMap<>(Map.of("a", 1)));
        assertEquals(Collections.singletonMap("a", 1).getClass(), one.getClass());
        Map<String, Integer> two = new HashMap<>(Map.of("a", 1, "b", 2));
        assertSame(two, MapsKt.optimizeReadOnlyMap(two));

        List<Pair<String, Integer>> pairs = List.of(new Pair<>("z", 1), new Pair<>("a", 2), new Pair<>("z", 3));
        Map<String, Integer> map = MapsKt.toMap(pairs);
        // z keeps the position of its first pair but takes the value 3 of its last pair, so the
        // result prints as {z=3, a=2}.
        assertEquals("{z=3, a=2}", map.toString());
        assertSame(empty, MapsKt.toMap(List.<Pair<String, Integer>>of()));
        // A lambda Iterable is not a Collection, so this checks toMap with an input whose size is
        // not known; one pair must still give {k=9}.
        Iterable<Pair<String, Integer>> notCollection = () -> List.of(new Pair<>("k", 9)).iterator();
        assertEquals(Collections.singletonMap("k", 9), MapsKt.toMap(notCollection));
        Map<String, Integer> into = new HashMap<>(Map.of("q", 0));
        // With a destination map, toMap adds to the entries already there and returns that same
        // map.
        assertSame(into, MapsKt.toMap(pairs, into));
        assertEquals(Map.of("q", 0, "z", 3, "a", 2), into);
    }

    /** Attributes as a layout gives them: attribute id, value, ...; 0 stands for the view's style. */
    private static int lineHeight(Activity screen, Object... attrs) {
        AttributeSetBuilder set = Robolectric.buildAttributeSet();
        // attrs alternates ids and values: lineHeight(screen, android.R.attr.textAppearance,
        // "@style/X") adds one attribute, while an id of 0 sets the view's style instead.
        for (int i = 0; i < attrs.length; i += 2) {
            if ((int) attrs[i] == 0) set.setStyleAttribute((String) attrs[i + 1]);
            else set.addAttribute((int) attrs[i], (String) attrs[i + 1]);
        }
        return new LineHeightTextView(screen, set.build()).getLineHeight();
    }

    @Test
    public void lineHeightFromViewStyleOrAppearanceWhenThemeEnablesIt() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        int appearance = android.R.attr.textAppearance;
        String withHeight = "@style/TestStyleWithLineHeight"; // lineHeight 200px
        int plain = lineHeight(screen, appearance, "@style/TestStyleWithoutLineHeight");
        // The baseline must differ from 200; otherwise the later results of 200 would prove
        // nothing about where the height came from.
        assertTrue(plain != 200);
        assertEquals(200, lineHeight(screen, appearance, withHeight));
        assertEquals(200, lineHeight(screen, 0, "@style/TestStyleWithLineHeightAppearance"));
        // the view's own line height wins over the appearance
        assertEquals(50, lineHeight(screen, appearance, withHeight, android.R.attr.lineHeight, "50px"));
        // a theme overlay that disables it
        assertEquals(plain, lineHeight(screen, appearance, withHeight,
                R.attr.materialThemeOverlay, "@style/TestThemeWithLineHeightDisabled"));
        // a later text appearance applies its line height
        LineHeightTextView later = new LineHeightTextView(screen, null);
        later.setTextAppearance(screen, R.style.TestStyleWithLineHeight);
        assertEquals(200, later.getLineHeight());
    }

    @Test
    public void strategyFactoryMakesANewDefaultStrategyEachCall() {
        StrategyFactory factory = new StrategyFactory();
        assertTrue(factory.createDefaultStrategy() instanceof DefaultValidationStrategy);
        assertNotSame(factory.createDefaultStrategy(), factory.createDefaultStrategy());
    }
}
