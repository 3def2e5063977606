package com.xu.vt.ui.screens

/**
 * 位置 content type 提供者，返回列表中指定索引的 content type
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
