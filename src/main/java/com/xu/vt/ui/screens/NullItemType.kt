/*
 * A content-type function that returns null for any item given.
 */
package com.xu.vt.ui.screens

object NullItemType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
