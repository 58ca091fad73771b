package io.landaria.player.Dialogs

import kotlin.reflect.KDeclarationContainer

/**
 * Callable reference to TagsDialog.onClickPref. Name, owner and signature must match that method.
 */
class PrefClickReference(
        private val dialog: TagsDialog
) : Function1<Int, Boolean>, kotlin.jvm.internal.FunctionReference(1, dialog) {
    override fun invoke(p1: Int): Boolean = onPrefClicked(p1)

    private fun onPrefClicked(ind: Int) = dialog.onClickPref(ind)

    override val name: String
        get() = "onClickPref"

    override fun getOwner(): KDeclarationContainer = TagsDialog::class

    /**
     * JVM descriptor: one Int parameter, Boolean result.
     */
    override fun getSignature(): String = "onClickPref(I)Z"
}
