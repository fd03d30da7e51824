/*
 * Hosts two child pages in R.id.adminContainer. Two buttons swap them through the child fragment
 * manager, and the overview page is shown first.
 */
package vn.garrifen.ktv.fragment.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import vn.garrifen.ktv.R

/** The admin screen: its pages, overview and system, side by side with their buttons. */
class AdminFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_admin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The non-null assertions throw if fragment_admin lacks either button id.
        view.findViewById<View>(R.id.btnAdminOverview)!!.setOnClickListener { showPage(AdminOverviewFragment()) }
        view.findViewById<View>(R.id.btnAdminSystem)!!.setOnClickListener { showPage(AdminSystemFragment()) }
        // Only on first creation. After recreation, the child fragment manager restores the page
        // that was showing, and adding one here would replace it.
        if (savedInstanceState == null) showPage(AdminOverviewFragment())
    }

    private fun showPage(page: Fragment) {
        // replace drops whichever page was in the container, so each tap builds a fresh page
        // instance.
        childFragmentManager.beginTransaction().replace(R.id.adminContainer, page).commit()
    }
}
