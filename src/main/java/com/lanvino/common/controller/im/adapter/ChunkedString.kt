package com.lanvino.common.controller.im.adapter

/**
 * A String split into chunks, each carrying an arbitrary tag which allows customizing every chunk
 * of text in the View.
 */
data class ChunkedString<TTag>(private val chunks: List<Chunk<TTag>>) : Iterable<ChunkedString.Chunk<TTag>> {
    data class Chunk<TTag>(val text: String, val tag: TTag)

    /**
     * Yields the chunks in list order without exposing the list itself.
     */
    override fun iterator(): Iterator<Chunk<TTag>> = chunks.iterator()
}
