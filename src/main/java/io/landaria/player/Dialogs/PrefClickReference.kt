package io.landaria.player.Dialogs

import kotlin.reflect.KDeclarationContainer

/**
 * Callable reference to TagsDialog.onGenreSelected. Name, owner and signature must match that method.
 */
class PrefClickReference(
        private val dialog: TagsDialog
) : Function1<Int, Boolean> {
    override fun invoke(p1: Int): Boolean = onPrefClicked(p1)

    private fun onPrefClicked(ind: Int) = dialog.onGenreSelected(ind)

    val name: String
        get() = "onGenreSelected"

    fun getOwner(): KDeclarationContainer = TagsDialog::class

    /**
     * JVM descriptor: one Int parameter, Boolean result.
     */
    fun getSignature(): String = "onGenreSelected(I)Z"
}
