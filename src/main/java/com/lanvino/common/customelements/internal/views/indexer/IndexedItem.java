package com.lanvino.common.customelements.internal.views.indexer;

/**
 * An item of an alphabetically indexed list: the letter under which the index groups it.
 */
public interface IndexedItem {
    char getIndexLetter();
}
