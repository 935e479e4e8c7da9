/*
 * Serializable data holder for four fields: a map from integer keys to integer lists, a list of
 * long ids, a subject and a content string. Each field has a plain getter and setter, and toString
 * prints them all by reflection.
 */
package com.zennotia.mobile.ui;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

@Deprecated
public class OptsDat implements Serializable {

    Map<Integer, List<Integer>> cond;
    List<Long> id;
    String subject;
    String content;

    public Map<Integer, List<Integer>> getCond() {
        return cond;
    }

    public String getContent() {
        return content;
    }

    public List<Long> getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public void setCond(Map<Integer, List<Integer>> cond) {
        this.cond = cond;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setId(List<Long> id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String toString() {
        // ReflectionToStringBuilder reads the fields reflectively, so a field added later appears
        // here without editing this method.
        return new ReflectionToStringBuilder(this).toString();
    }
}
