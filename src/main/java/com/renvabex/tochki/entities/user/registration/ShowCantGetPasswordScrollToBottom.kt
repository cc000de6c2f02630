/*
 * When invoked, smoothly scrolls svContent vertically to an offset equal to its own height, the
 * same as OnChangeFormStateScrollToBottom.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.databinding.ActivityUserRegisterationBinding

class ShowCantGetPasswordScrollToBottom(
    private val binding: ActivityUserRegisterationBinding
): () -> Unit {
    override fun invoke(){
        binding.svContent.smoothScrollTo(0, binding.svContent.height)
    }
}
