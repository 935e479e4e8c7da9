/*
 * Builds styled text pieces as HTML strings and converts them to a Spanned with Html.fromHtml.
 * Each builder renders its text, wrapped in a font tag when a color or a positive size is set and
 * in a b tag when bold. Chaining append collects pieces in children, with the head piece stored
 * first. toSpanned and the static join methods concatenate the pieces' HTML and parse the result
 * once.
 */
package com.zennotia.mobile.util;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class HtmlTextBuilder {

    public static final Logger log = LoggerFactory.getLogger(HtmlTextBuilder.class);

    public final String text;
    public boolean bold = false;
    public String color;
    public int size;
    public List<HtmlTextBuilder> children = new ArrayList<>();

    public HtmlTextBuilder(String text) {
        this.text = text;
    }

    public static Spanned combineToSpanned(List<HtmlTextBuilder> list) {
        List<HtmlTextBuilder> flatten = new ArrayList<>();
        for(HtmlTextBuilder item : list) {
            // Flattens one level only: an item with children contributes its children list, which
            // already starts with the item itself.
            if(item.children.isEmpty()) flatten.add(item);
            else flatten.addAll(item.children);
        }
        return joinToSpanned(flatten);
    }

    public static Spanned joinToSpanned(List<HtmlTextBuilder> list) {
        String text = "";
        for(HtmlTextBuilder item : list) {
            // Each entry is rendered through toString, so the children of a child are not
            // expanded. The head's self entry in its own children does not recurse either.
            text = String.format("%s%s", text, item.toString());
        }
        return Html.fromHtml(text);
    }

    public HtmlTextBuilder append(HtmlTextBuilder text) {
        if(this.children.isEmpty()) {
            // On the first append the builder inserts itself, so a chain a.append(b) renders a
            // then b.
            this.children.add(this);
        }

        if(text != null) {
            this.children.add(text);
        }
        return this;
    }

    public Spanned toSpanned() {
        if(this.children.isEmpty()) {
            return Html.fromHtml(this.toString());
        }

        return joinToSpanned(this.children);
    }

    public HtmlTextBuilder bold() {
        return this.setBold(true);
    }

    public HtmlTextBuilder setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public HtmlTextBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public HtmlTextBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    @Override
    public String toString() {
        String html = this.text;
        boolean hasColor = StringUtils.isNotEmpty(this.color);
        boolean hasSize = this.size > 0;

        // Example: text "Hi" with color "#f00" and bold gives <b><font color="#f00"
        // >Hi</font></b>. The unused size slot leaves an extra space in the tag.
        if(hasColor || hasSize) {
            html = String.format("<font %s %s>%s</font>",
                hasColor ? String.format("color=\"%s\"", this.color) : "",
                hasSize ? String.format("size=\"%s\"", this.size) : "",
                html
            );
        }

        if(this.bold) {
            html = String.format("<b>%s</b>", html);
        }

        return html;
    }
}
