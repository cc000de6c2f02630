/*
 * A screen of recovery actions: buttons to send the log or the database through LogSender dialogs,
 * to check for an app update, or to restart the app. The view binding is created in onCreateView,
 * used in onViewCreated to wire the click listeners, and cleared in onDestroyView, so it is only
 * non-null while the view exists. A single DialogHelper tied to this fragment is shared by every
 * dialog-producing button. Restarting first updates the crash statistics, then, through
 * runDelayed, launches MainActivity and ends the process.
 */
package com.renvabex.tochki.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvabex.tochki.app.AppUpdater
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.databinding.FragmentSafeModeBinding
import com.renvabex.tochki.util.DialogHelper
import com.renvabex.tochki.util.log.LogSender
import com.renvabex.tochki.util.runDelayed

class SafeModeFragment : Fragment() {

    /**
     * Nullable because the fragment can outlive its view; every access goes through ?. so calls
     * made after onDestroyView do nothing.
     */
    private var binding: FragmentSafeModeBinding? = null


    /**
     * Created with the fragment itself and reused by all three dialog buttons.
     */
    private val dialogHelper = DialogHelper(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSafeModeBinding.inflate(inflater, container, false)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        binding?.apply {
            btSendLog.setOnClickListener {
                LogSender.showDialog(dialogHelper, view.context, LogSender.SendDataType.Log)
            }
            btSendDB.setOnClickListener {
                LogSender.showDialog(dialogHelper, view.context, LogSender.SendDataType.DB)
            }
            btCheckAppUpdate.setOnClickListener {
                AppUpdater.checkForUpdate(view.context, dialogHelper, 21)
            }
            btRestart.setOnClickListener {


                // Runs immediately on tap, before the delayed relaunch, so it finishes while the
                // process is still alive and ahead of the exit below.
                MainApplication.CrashStatistics.setIgnoreCrashTimesForRestart(it.context)

                // restart the app by relaunching the main activity and killing the process
                runDelayed(1000) {
                    val intent = Intent(activity, MainActivity::class.java)
                    startActivity(intent)
                    Runtime.getRuntime().exit(0)
                }

            }
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Drops the reference to the destroyed view hierarchy so the fragment does not keep it
        // alive.
        binding = null
        super.onDestroyView()
    }


}
