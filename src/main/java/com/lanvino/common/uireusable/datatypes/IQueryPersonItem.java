package com.lanvino.common.uireusable.datatypes;

/**
 * A person found by a search: the field that matched the query and the kind of that field (e.g.
 * "Email"), shown in the row instead of the presence note.
 */
public interface IQueryPersonItem extends IPersonListItem {
    String getQueryData();

    String getQueryDataType();
}
