/*
 * Turns an index into a key by passing items[index] to the key function.
 */
package com.xu.vt.ui.screens

/**
 * 位置 key 提供者，返回列表中指定索引的 key
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
