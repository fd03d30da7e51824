package vn.garrifen.ktv

import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    fun openAdminForRecovery() {
    }
}
