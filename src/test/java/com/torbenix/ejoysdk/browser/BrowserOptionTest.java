/*
 * Checks how BrowserOption turns its JSON option string into public fields. It covers the defaults
 * for null input, the parsing of each snake_case or camelCase key, the defaults kept when the JSON
 * is malformed, and a Parcel round trip through CREATOR.
 */
package com.torbenix.ejoysdk.browser;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrowserOptionTest {
    @Test
    public void emptyOptionGivesDefaults() {
        // A null string leaves every field at its default and fills the HTTP error intercept set
        // with 40 built-in codes, 404 among them.
        BrowserOption option = new BrowserOption(null);
        assertTrue(option.statOpen && option.statError && option.enableLoading && option.useCustomErrorPage);
        assertFalse(option.compactMode || option.hideCloseBtn || option.preload || option.useFragment);
        assertEquals("", option.fallbackUrl);
        assertNull(option.toolbarConfig);
        assertEquals(40, option.customHttpErrorIntercept.size());
        assertTrue(option.customHttpErrorIntercept.contains(404));
    }

    @Test
    public void keysAreParsedAndCustomErrorsAdded() {
        // The custom_http_error entries are added to the 40 defaults: 302 is new and the
        // non-number "x" lands as 0, so the set grows to 42.
        BrowserOption option = new BrowserOption("{\"compactMode\":true,\"hide_close_btn\":true,\"stat_open\":false,"
                + "\"fallback_url\":\"https://f\",\"toolbar\":{\"a\":1},\"enable_loading\":false,\"custom_error\":false,"
                + "\"screen_orientation\":\"landscape\",\"custom_http_error\":[302,\"x\"]}");
        assertTrue(option.compactMode && option.hideCloseBtn);
        assertFalse(option.statOpen || option.enableLoading || option.useCustomErrorPage);
        assertEquals("https://f", option.fallbackUrl);
        assertEquals(1, option.toolbarConfig.optInt("a"));
        assertEquals("landscape", option.screenOrientation);
        assertEquals(42, option.customHttpErrorIntercept.size());
        assertTrue(option.customHttpErrorIntercept.contains(302) && option.customHttpErrorIntercept.contains(0));
    }

    @Test
    public void malformedJsonKeepsEveryDefault() {
        // Malformed JSON keeps the boolean defaults but, unlike null input, leaves
        // customHttpErrorIntercept null, so readers of that set must allow for null.
        BrowserOption option = new BrowserOption("{compactMode:");
        assertFalse(option.compactMode);
        assertTrue(option.statOpen && option.enableLoading);
        assertNull(option.customHttpErrorIntercept);
    }

    @Test
    public void parcelRoundTripKeepsOptions() {
        BrowserOption option = new BrowserOption("{\"compactMode\":true,\"webview_id\":\"w1\",\"custom_http_error\":[302]}");
        Parcel parcel = Parcel.obtain();
        option.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads back what writeToParcel wrote.
        parcel.setDataPosition(0);
        BrowserOption copy = BrowserOption.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.compactMode);
        assertEquals("w1", copy.webViewId);
        assertEquals(option.customHttpErrorIntercept, copy.customHttpErrorIntercept);
    }
}
