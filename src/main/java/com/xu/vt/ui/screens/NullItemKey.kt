/*
 * Function object that returns null for any input item.
 */
package com.xu.vt.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
