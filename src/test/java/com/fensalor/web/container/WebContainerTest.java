/*
 * Loads the test web application from src/test/webapp under context /webapp and queries its
 * deployment model directly, without a server. It checks servlet URL mapping order, error page
 * choice by exception class and status, and which URIs are marked for caching.
 */
package com.fensalor.web.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class WebContainerTest {
    private final WebContainer ctx;

    public WebContainerTest() throws Exception {
        ctx = new WebContainer(new File("src/test/webapp"), "/webapp");
    }

    @Test
    public void mapsExactThenLongestPrefixThenExtensionThenDefault() {
        // A higher rank is a better match: exact beats prefix, a longer prefix beats a shorter
        // one, prefix beats extension, and extension beats the default. -1 means no match.
        assertTrue(WebContainer.rank("/a/b", "/a/b") > WebContainer.rank("/a/*", "/a/b"));
        assertTrue(WebContainer.rank("/a/b/*", "/a/b/c") > WebContainer.rank("/a/*", "/a/b/c"));
        assertTrue(WebContainer.rank("/a/*", "/a/x.do") > WebContainer.rank("*.do", "/a/x.do"));
        assertTrue(WebContainer.rank("*.do", "/x.do") > WebContainer.rank("/", "/x.do"));
        assertEquals(-1, WebContainer.rank("/a/*", "/ab"));
        assertEquals(-1, WebContainer.rank("*.do", "/x.jsp"));
        // Results are servlet name, servlet path and path info; path info is null on an exact
        // match, and the whole result is null when nothing matches.
        assertArrayEquals(new String[] { "test", "/t", "/x/y" }, ctx.map("/t/x/y"));
        assertArrayEquals(new String[] { "test", "/t", null }, ctx.map("/t"));
        assertNull(ctx.map("/other"));
    }

    @Test
    public void choosesTheErrorPageOfTheNearestExceptionClass() {
        assertEquals("/t/errorpage", ctx.getErrorPageLocation(new IllegalStateException()));
        // ClosedSelectorException extends IllegalStateException, so the page of its nearest mapped
        // superclass is used.
        assertEquals("/t/errorpage", ctx.getErrorPageLocation(new java.nio.channels.ClosedSelectorException()));
        assertNull(ctx.getErrorPageLocation(new RuntimeException()));
        assertEquals("/t/errorpage", ctx.getErrorPageLocation(404));
        assertNull(ctx.getErrorPageLocation(500));
    }

    @Test
    public void cachesOnlyTheListedPatterns() {
        // Takes the full URI including the context path.
        assertTrue(ctx.isCache("/webapp/t/cached/a"));
        assertFalse(ctx.isCache("/webapp/t/other"));
    }
}
