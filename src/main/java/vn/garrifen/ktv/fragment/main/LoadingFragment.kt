/*
 * Drives a loading screen with a message, spinner, retry and cancel buttons, description and
 * version label, which OKtv updates through a registered LoadingCallback. Once the view exists,
 * onViewCreated forwards database-update progress events to OKtv, wires retry to restart loading,
 * registers the callback and may start loading. Show helpers post view changes to the main-thread
 * handler, and each posted block checks the fragment state again when it runs.
 */
package vn.garrifen.ktv.fragment.main

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import org.slf4j.LoggerFactory
import vn.garrifen.ktv.LoadingCallback
import vn.garrifen.ktv.MyApp
import vn.garrifen.ktv.OKtv
import vn.garrifen.ktv.OnButtonClickListener
import vn.garrifen.ktv.R
import vn.garrifen.ktv.databinding.FragmentLoadingBinding
import vn.garrifen.ktv.getPermissionLaunchersRegistered
import vn.garrifen.ktv.onDbUpdateProgress
import vn.garrifen.ktv.registerCallback
import vn.garrifen.ktv.startLoading
import vn.garrifen.rx.RxBus
import vn.garrifen.rx.RxEvent

class LoadingFragment : Fragment() {
    private val logger = LoggerFactory.getLogger("LoadingFragment")

    /**
     * Set in onCreateView and cleared in onDestroy; every access uses ?. so calls made while it is
     * null do nothing.
     */
    private var mBinding: FragmentLoadingBinding? = null

    /**
     * Bound to the main looper; posted blocks run later, so each one rechecks the fragment state
     * before touching views.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mBinding = FragmentLoadingBinding.inflate(layoutInflater, container, false)
        return mBinding!!.root
    }

    override fun onDestroy() {
        super.onDestroy()
        mBinding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set local variables
        initVars()

        // retry button
        mBinding?.btnRetry?.setOnClickListener {
            logger.debug("btnRetry click")
            // Uses the four-flag showMessage: loading text, spinner on, both buttons hidden.
            showLoadingMessage(MyApp.instance.getString(R.string.loading))
            OKtv.instance.startLoading()
        }

        // register callback
        logger.debug("LoadingFragment onViewCreated => register callback")
        // Registered before startLoading below, so the callback is in place when loading begins.
        OKtv.instance.registerCallback(loadingCallback)

        // start core
        if (OKtv.instance.getPermissionLaunchersRegistered()) {
            OKtv.instance.startLoading()
        }
    }

    /**
     * Called from onViewCreated because viewLifecycleOwner can only be read once the view exists;
     * null events are dropped and the four fields are passed unchanged to OKtv.
     */
    private fun initVars() {
        // db update progress event
        RxBus.listen(RxEvent.DbUpdateProgressEvent::class.java)
            .observe(viewLifecycleOwner) {
                val event = it ?: return@observe
                OKtv.instance.onDbUpdateProgress(
                    dbName = event.dbName,
                    state = event.state,
                    step = event.step,
                    message = event.message
                )
            }
    }

    /**
     * Each method forwards to this fragment's helpers; plain messages go through
     * showLoadingMessage, so the spinner keeps running.
     */
    private val loadingCallback = object : LoadingCallback {
        override fun showMessage(msg: String) {
            showLoadingMessage(msg)
        }

        override fun showConfirm(
            msg: String,
            listener: OnButtonClickListener,
            confirmButtonText: String?,
            cancelButtonText: String?
        ) {
            // The label is needed, since a bare showConfirm here would call this callback's own
            // method and recurse.
            this@LoadingFragment.showConfirm(msg, listener, confirmButtonText, cancelButtonText)
        }

        override fun showDescription(msg: String) {
            this@LoadingFragment.showDescription(msg)
        }

        override fun showRetry(
            msg: String,
            listener: OnButtonClickListener,
            retryButtonText: String?
        ) {
            this@LoadingFragment.showRetry(msg, listener, retryButtonText)
        }

        override fun onCoreServiceReady() {
            // show app version
            if (isAdded) {
                try {
                    val cacheAppVersion = OKtv.instance.cacheAppVersion
                    // With name 1.2, code 12 and build 3, and isM15i false, the label reads A40
                    // 1.2 (123), because code and build are joined with no separator.
                    val projectName = if (OKtv.instance.isM15i) "M15i" else "A40"

                    mBinding?.tvVersion?.text =
                        "$projectName ${cacheAppVersion.name} (${cacheAppVersion.code}${cacheAppVersion.build})"
                } catch (e: Exception) {
                    logger.error("app version", e)
                }
            }
        }
    }

    /**
     * Confirm reuses the retry button, reporting 0, labelled confirmButtonText or R.string.yes;
     * cancel reports 1 and falls back to R.string.no. The spinner is hidden.
     */
    private fun showConfirm(
        msg: String,
        listener: OnButtonClickListener,
        confirmButtonText: String? = null,
        cancelButtonText: String? = null
    ) {
        if (!isAdded) { // if fragment is not attached
            return
        }

        // log
        logger.debug("show confirm $msg")

        // on confirm click
        mBinding?.btnRetry?.setOnClickListener {
            listener.onClick(0)
        }
        mBinding?.btnCancel?.setOnClickListener {
            listener.onClick(1)
        }

        // show message
        showMessage(
            msg,
            showRetryButton = true,
            retryButtonText = confirmButtonText ?: getString(R.string.yes),
            showCancelButton = true,
            cancelButtonText = cancelButtonText
        )
    }

    private fun showRetry(msg: String) {
        // show message
        showMessage(msg, stopLoadingSpinner = true, showRetryButton = true)
    }

    private fun showRetry(
        msg: String,
        listener: OnButtonClickListener,
        retryButtonText: String? = null
    ) {
        // show message
        showMessage(
            msg,
            showRetryButton = true,
            retryButtonText = retryButtonText
        )

        // A click first clears the text, shows the spinner and hides both buttons through the
        // four-flag overload, then reports 0.
        if (isAdded) { // if fragment is attached
            try {
                // on retry click
                mBinding?.btnRetry?.setOnClickListener {
                    showMessage("", stopLoadingSpinner = false, showRetryButton = false) // hide message
                    listener.onClick(0)
                }
            } catch (e: Exception) {
                logger.error("show retry", e)
            }
        }
    }

    /**
     * Kotlin picks this overload whenever stopLoadingSpinner is named; it sets only text and
     * visibility, never button labels or focus.
     */
    private fun showMessage(
        msg: String,
        stopLoadingSpinner: Boolean = true,
        showRetryButton: Boolean = false,
        showCancelButton: Boolean = false
    ) {
        // show on ui thread
        handler.post {
            if (mBinding?.tvLoadingMessage == null) { // if fragment is not ready
                return@post
            }

            mBinding?.tvLoadingMessage?.text = msg
            mBinding?.pgbLoading?.visibility = if (stopLoadingSpinner) View.GONE else View.VISIBLE
            mBinding?.btnRetry?.visibility = if (showRetryButton) View.VISIBLE else View.GONE
            mBinding?.btnCancel?.visibility = if (showCancelButton) View.VISIBLE else View.GONE
        }
    }

    private fun showLoadingMessage(msg: String) {
        // show message, with the spinner while loading goes on
        showMessage(msg, stopLoadingSpinner = false)
    }

    /**
     * Default overload for calls that name button texts: the spinner is hidden unless requested,
     * and both button labels are reset on every call.
     */
    private fun showMessage(
        msg: String,
        showLoadingSpinner: Boolean = false,
        showRetryButton: Boolean = false,
        retryButtonText: String? = null,
        showCancelButton: Boolean = false,
        cancelButtonText: String? = null
    ) {
        // show on ui thread
        handler.post {
            // check fragment is attached
            if (!isAdded) { // if fragment is not attached
                return@post
            } else if (mBinding?.tvLoadingMessage == null) { // if fragment is not ready
                return@post
            }

            try {
                mBinding?.tvLoadingMessage?.text = msg
                mBinding?.pgbLoading?.visibility = if (showLoadingSpinner) View.VISIBLE else View.GONE

                // store old visibility
                var oldVisibility = mBinding?.btnRetry?.visibility

                // set new visibility
                mBinding?.btnRetry?.visibility = if (showRetryButton) View.VISIBLE else View.GONE
                // Focus moves only on a hidden-to-visible change, so repeated calls while retry is
                // already shown do not pull focus back.
                if (oldVisibility == View.GONE && mBinding?.btnRetry?.visibility == View.VISIBLE) {
                    // request focus
                    mBinding?.btnRetry?.requestFocus()
                }

                // set text
                mBinding?.btnRetry?.text = retryButtonText ?: getString(R.string.retry)

                // set visibility
                mBinding?.btnCancel?.visibility = if (showCancelButton) View.VISIBLE else View.GONE

                // set text
                mBinding?.btnCancel?.text = cancelButtonText ?: getString(R.string.no)
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Posted like the message updates, and skipped if the fragment is detached or has no bound
     * description view.
     */
    private fun showDescription(text: String) {
        // show on ui thread
        handler.post {
            // check fragment is attached
            if (!isAdded) { // if fragment is not attached
                return@post
            } else if (mBinding?.tvDescription == null) { // if fragment is not ready
                return@post
            }

            // show content
            mBinding?.tvDescription?.text = text ?: ""
        }
    }
}
