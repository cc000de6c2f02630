/*
 * Binds a provider's contact block. update fills in the site, email, address and phone rows from a
 * ProviderInfo and shows or hides each row. init attaches click handlers that turn a row's current
 * text into a URI and launch an external app. Handlers read the TextViews at click time, so they
 * use whatever update last wrote. Every launch goes through checkAndStartActivity, which shows a
 * toast from the given string resource when tryToStart returns false.
 */
package com.renvabex.tochki.entities.provider

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvabex.tochki.R
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.formatPhone
import com.renvabex.tochki.util.toEmailUri
import com.renvabex.tochki.util.toPhoneUri
import com.renvabex.tochki.util.toUrlUri
import com.renvabex.tochki.util.tryToStart
import com.renvabex.tochki.util.ui.Dialog

object Contacts {

	object UI {

		/**
		 * Looks up all rows and text views by id on each construction; the non-null properties
		 * require every id to exist under rootView.
		 */
		class ContactsViews(rootView: View) {
			val groupSite: View = rootView.findViewById(R.id.groupSite)
			val groupEmail: View = rootView.findViewById(R.id.groupEmail)
			val groupAddress: View = rootView.findViewById(R.id.groupAddress)
			val groupPhone: View = rootView.findViewById(R.id.groupPhone)

			val providerWebSite: TextView = rootView.findViewById(R.id.providerWebSite)
			val providerEmail: TextView = rootView.findViewById(R.id.providerEmail)
			val providerPhone: TextView = rootView.findViewById(R.id.providerPhone)
			val tvProviderInfo: TextView = rootView.findViewById(R.id.tvProviderInfo)
		}

		private fun checkAndStartActivity(context: Context, intent: Intent, strResId: Int) {
			if ( !intent.tryToStart(context)) {
				val msg: String = context.getString(strResId)
				MainApplication.oneToast(msg, true)
			}
		}

		/**
		 * Handlers capture views from this call, so this rootView must be the layout that update
		 * later fills.
		 */
		fun init(rootView: View) {
			val views = ContactsViews(rootView)

			views.groupSite.setOnClickListener { view ->
				val siteUrlUri = views.providerWebSite.text.toString().toUrlUri()
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(siteUrlUri))
				checkAndStartActivity(view.context, intent,
					R.string.msg_not_found_browser_activity)
			}
			views.groupEmail.setOnClickListener { view ->
				val emailUriUri = views.providerEmail.text.toString().toEmailUri()
				val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(emailUriUri))
				checkAndStartActivity(view.context, intent,
					R.string.msg_not_found_email_activity)
			}
			views.groupAddress.setOnClickListener { view ->
				val addressStr = views.tvProviderInfo.text
				// Coordinates 0,0 with an encoded query make a map app search by the text, e.g.
				// "Main St 5" becomes geo:0,0?q=Main%20St%205.
				val uri = "geo:0,0?q=${Uri.encode(addressStr.toString())}"
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
				checkAndStartActivity(view.context, intent,
					R.string.msg_not_found_map_activity)
			}
			views.groupPhone.setOnClickListener { view ->
				val phoneStr = views.providerPhone.text.toString()
				// Semicolons separate several numbers. The check runs on the text written through
				// formatPhone in update. With no semicolon, that number is dialed directly.
				if (-1 == phoneStr.indexOf(";")) {
					runDialer(view, phoneStr)
				} else {
					// more than one phone, select ...
					val phones = phoneStr.split(";")
					val items = phones.toTypedArray()
					// The lambda captures this variable, which holds the dialog once
					// selectFromList returns, so a selection can close it.
					var alertDialog: AlertDialog? = null
					alertDialog = Dialog.selectFromList(
						title = view.context.getString(R.string.select_phone),
						list = items,
						context = view.context,
					) { position ->
						// onSelect
						alertDialog?.dismiss()
						// Positions outside the list, such as a negative value, are ignored rather
						// than indexing phones.
						if (position in 0..items.lastIndex) {
							runDialer(view, phones[position])
						}
					}
				}
			}
		}

		private fun runDialer(view: View, phoneStr: String) {
			val phonest = phoneStr.toPhoneUri()
			val intent = Intent(Intent.ACTION_DIAL, Uri.parse(phonest))
			checkAndStartActivity(view.context, intent,
				R.string.msg_not_found_dial_activity)
		}

		/**
		 * A null provider or a blank value hides a row with GONE; its old text stays but is not
		 * visible.
		 */
		fun update(rootView: View, provider: Provider.ProviderInfo?) {
			val views = ContactsViews(rootView)

			val site = provider?.site
			if ((provider != null) && !site.isNullOrBlank()) {
				views.groupSite.visibility = View.VISIBLE
				views.providerWebSite.text = site
			} else {
				views.groupSite.visibility = View.GONE
			}

			val email = provider?.email
			if ((provider != null) && !email.isNullOrBlank()) {
				views.groupEmail.visibility = View.VISIBLE
				views.providerEmail.text = email
			} else {
				views.groupEmail.visibility = View.GONE
			}

			val address = provider?.address
			if ((provider != null) && !address.isNullOrBlank()) {
				views.groupAddress.visibility = View.VISIBLE
				views.tvProviderInfo.text = address
			} else {
				views.groupAddress.visibility = View.GONE
			}

			val phone = provider?.phone
			if ((provider != null) && !phone.isNullOrBlank()) {
				views.groupPhone.visibility = View.VISIBLE
				views.providerPhone.text = formatPhone(phone)
			} else {
				views.groupPhone.visibility = View.GONE
			}
		}
	}
}
