/*
 * When invoked, smoothly scrolls svContent vertically to an offset equal to its own height, moving
 * the form toward its bottom.
 */
package com.renvabex.tochki.entities.user.registration

import com.renvabex.tochki.databinding.ActivityUserRegisterationBinding

class OnChangeFormStateScrollToBottom(
    private val binding: ActivityUserRegisterationBinding
): () -> Unit {
    override fun invoke(){
        binding.svContent.smoothScrollTo(0, binding.svContent.height)
    }
}
