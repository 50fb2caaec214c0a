package com.lanvino.common.uireusable.datatypes

/**
 * A row of the account template list: a section header (optionally with a progress indicator
 * while its templates load), an information line, or a template to pick.
 */
sealed class AccountTemplateListItemData {

    data class Header(val text: String) : AccountTemplateListItemData()

    data class HeaderWithProgress(val text: String, val showProgressIndicator: Boolean) : AccountTemplateListItemData()

    data class Info(val text: String) : AccountTemplateListItemData()

    /**
     * [id] names the account template the row stands for. [iconUri] is either the name of a
     * bundled icon or the address of one to load.
     */
    data class Template(val id: String, val text: String, val iconUri: String) : AccountTemplateListItemData()
}
