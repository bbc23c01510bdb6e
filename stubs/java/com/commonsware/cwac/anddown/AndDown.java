/*
 * Stand-in for CWAC-AndDown (com.commonsware.cwac.anddown), which no package registry serves.
 * Only the member the app calls; the markdown work is handed on to commonmark.
 */
package com.commonsware.cwac.anddown;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown to HTML.
 */
public class AndDown {

    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public String markdownToHtml(String markdown) {
        return renderer.render(parser.parse(markdown));
    }
}
