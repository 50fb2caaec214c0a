package com.lanvino.common.controller.im.articles

/** Told on the main thread when [ArticleExtractor] has read a link preview. */
interface OnArticleExtractedListener {
    fun onArticleExtracted(result: ArticleResult)
}
