package com.lanvino.common.uireusable.datatypes;

/**
 * A list item with an identifier that stays the same across reloads (for selection and diffs).
 */
public interface IdentifiableDataItem {
    String getUniqueIdentifier();
}
