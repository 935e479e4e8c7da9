package com.zennotia.mobile.data;

/**
 * Placeholder row put in front of a result list (e.g. to carry the list's header when nothing was
 * found); it holds no listing data.
 */
public class NullItem extends Item {
}
