/*
 * Maps a grid index to the key of the item there.
 */
package com.xu.vt.ui.screens

internal class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
