/*
 * Inflates the home layout through its binding, and publishes a navigation event when the
 * online-search view is tapped.
 */
package vn.garrifen.ktv.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import vn.garrifen.ktv.R
import vn.garrifen.ktv.databinding.FragmentHomeBinding
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

/** The home screen; its online search opens the YouTube screen. */
class HomeFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var mBinding: FragmentHomeBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mBinding = FragmentHomeBinding.inflate(inflater, container, false)
        return mBinding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding?.tvHomeSearchOnline?.setOnClickListener {
            // The tap only publishes an event on RxBus; whatever listens for EventNavFragment
            // performs the switch to R.id.youtubeFragment.
            RxBus.publish(RxEvent.EventNavFragment(R.id.youtubeFragment))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed views be released while the fragment lives on;
        // onCreateView makes a new one.
        mBinding = null
    }
}
