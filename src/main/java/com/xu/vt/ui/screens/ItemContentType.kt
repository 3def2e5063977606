/*
 * Maps a grid index to the content type of the item there.
 */
package com.xu.vt.ui.screens

internal class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
