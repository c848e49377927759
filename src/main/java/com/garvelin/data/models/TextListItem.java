package com.garvelin.data.models;

/**
 * A row of a sectioned list: a title and an optional subtitle (null hides it).
 */
public interface TextListItem {
    String getTitle();

    String getSubtitle();
}
