package com.renvabex.tochki.entities.tasks.taskActivity

import androidx.core.view.isGone

import com.renvabex.tochki.databinding.ActivityTaskBinding
import com.renvabex.tochki.util.onSizeChange

class FooterSizeChangeSetup(private val binding: ActivityTaskBinding,
                       private val activity: TaskActivity) : () -> Unit {
    override fun invoke() {
        // Hide the footer spacer whenever the footer reports it no longer fits the parent
        binding.root.onSizeChange {
            // isGone follows the result both ways, so a false result shows the spacer again.
            binding.inFooter.clFooterDistance.isGone =
                activity.mFooter.onParentSizeChange(binding.root)
        }
    }
}
