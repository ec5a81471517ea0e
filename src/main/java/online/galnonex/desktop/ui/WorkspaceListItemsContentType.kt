/*
 * Maps a list index to the content type of the item there.
 */
package online.galnonex.desktop.ui

class WorkspaceListItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
