/*
 * A function that ignores its argument and always returns null.
 */
package online.galnonex.desktop.ui

object WorkspaceListItemsNullKey : Function1<Any?, Any?> {
  override fun invoke(value: Any?): Any? = null
}
