/*
 * Reads a web application's WEB-INF/web.xml once, in the constructor, into package-visible
 * collections that WebContainer reads directly. These hold context parameters, servlet classes,
 * url-pattern mappings, error pages, locale encodings and session tracking modes. When the file is
 * absent, every collection stays empty. Lookups use DOM getElementsByTagName, which searches all
 * descendants rather than direct children, so element nesting is not checked. The text helper
 * takes the trimmed text of the first matching descendant.
 */
package com.fensalor.web.container;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.SessionTrackingMode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A web application's WEB-INF/web.xml.
 */
public class WebModule {
    /**
     * A LinkedHashMap, so getInitParameterNames lists parameters in declaration order.
     */
    final Map<String, String> contextParams = new LinkedHashMap<String, String>();
    final Map<String, String> servletClasses = new HashMap<String, String>();
    /** {url-pattern, servlet-name} */
    final List<String[]> mappings = new ArrayList<String[]>();
    /**
     * Keyed by numeric status, as parsed from error-code.
     */
    final Map<Integer, String> errorCodePages = new HashMap<Integer, String>();
    final Map<String, String> exceptionPages = new HashMap<String, String>();
    /**
     * Keeps declaration order, so getLocaleFromCharset returns the first locale declared for a
     * charset.
     */
    final Map<String, String> localeEncodings = new LinkedHashMap<String, String>();
    /**
     * Empty means WebContainer falls back to the COOKIE and URL defaults.
     */
    final Set<SessionTrackingMode> trackingModes = EnumSet.noneOf(SessionTrackingMode.class);
    private final Application application = new Application();

    public WebModule(File webXml) throws Exception {
        // A missing web.xml is not an error; the module simply declares nothing.
        if (!webXml.isFile())
            return;
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml)
            .getDocumentElement();
        // A repeated param-name replaces the earlier value.
        for (Element e : elements(root, "context-param"))
            contextParams.put(text(e, "param-name"), text(e, "param-value"));
        for (Element e : elements(root, "servlet"))
            servletClasses.put(text(e, "servlet-name"), text(e, "servlet-class"));
        // One servlet-mapping may list several url-patterns, and each becomes its own {pattern,
        // servlet-name} entry.
        for (Element e : elements(root, "servlet-mapping")) {
            for (Element p : elements(e, "url-pattern"))
                mappings.add(new String[] { p.getTextContent().trim(), text(e, "servlet-name") });
        }
        // An error-page with an error-code goes to the status map; otherwise it is filed under its
        // exception-type. A non-numeric code makes Integer.valueOf throw, failing the constructor.
        for (Element e : elements(root, "error-page")) {
            String code = text(e, "error-code");
            if (code != null)
                errorCodePages.put(Integer.valueOf(code), text(e, "location"));
            else
                exceptionPages.put(text(e, "exception-type"), text(e, "location"));
        }
        for (Element e : elements(root, "locale-encoding-mapping"))
            localeEncodings.put(text(e, "locale"), text(e, "encoding"));
        // The text must be an enum name such as COOKIE, URL or SSL, or valueOf throws
        // IllegalArgumentException.
        for (Element e : elements(root, "tracking-mode"))
            trackingModes.add(SessionTrackingMode.valueOf(e.getTextContent().trim()));
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        // Matches descendants at any depth, in document order.
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++)
            list.add((Element)nl.item(i));
        return list;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = elements(parent, tag);
        // Null when no such element exists, which lets callers test for optional elements such as
        // error-code.
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    /**
     * The locale whose locale-encoding-mapping names this charset, or null.
     */
    public Locale getLocaleFromCharset(String charset) {
        for (Map.Entry<String, String> e : localeEncodings.entrySet()) {
            // Charsets compare case-insensitively; a key "ja_JP" becomes the language tag "ja-JP".
            if (e.getValue().equalsIgnoreCase(charset))
                return Locale.forLanguageTag(e.getKey().replace('_', '-'));
        }
        return null;
    }

    public Application getApplication() {
        return application;
    }
}
