/*
 * Shows one message, either a device message or a broadcast message as chosen by the
 * activity-scoped MessageViewModel, and lets the user delete it. onCreateView binds the views,
 * then picks a branch by messageType and content type. That branch fills either the text container
 * (title, date, body) or the web container (inline HTML or a loaded URL). showContent opens a
 * confirmation dialog; on OK the matching id is wrapped in a MessageDeleteMoshi and sent through
 * the ViewModel's delete call, observed on the main thread. Both outcomes close the loading
 * dialog, then either notify the host through ContentInteraction or show a warning. View fields
 * are nulled in onDestroyView, so each use goes through ?. and becomes a no-op afterwards.
 */
package app.broadcast

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.binding.MessageContentBinding
import app.ui.ProgressDialog as LoadingDialog
import app.logging.Logger
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.alexa.ErrorMapper
import app.api.ApiErrorCode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import retrofit2.HttpException as ApiException

import com.dorrinia.android.common_models.moshi.MessageContentMoshi.BroadcastMessageContentType
import com.dorrinia.android.common_models.moshi.MessageContentMoshi.DeviceMessageContentType
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.tesla.android.vacuum.goog.R

import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The host must implement ContentInteraction, and the ViewModel must already hold the message
 * type, ids and fields before the view is created.
 */
class MessageDetailFragment : Fragment() {
    private var progressBar: ProgressBar? = null
    private var webView: WebView? = null
    /**
     * Shared by the delete requests and URL loading; each finish path dismisses it and resets it
     * to null, so the next request builds a fresh one.
     */
    private var loadingDialog: LoadingDialog? = null
    private var webContainer: ConstraintLayout? = null
    private var textContainer: ConstraintLayout? = null
    private var titleText: TextView? = null
    /**
     * Bound to the binding's contentTime view; in the TEXT cases it receives the converted date
     * string.
     */
    private var bodyText: TextView? = null
    /**
     * Bound to the binding's contentDesc view; in the TEXT cases it receives keyword or
     * messageSummary.
     */
    private var timeText: TextView? = null
    /**
     * Obtained in onCreate from the activity's ViewModelProvider, so it is the same instance other
     * users of that provider get; reading it before onCreate throws.
     */
    private lateinit var messageViewModel: MessageViewModel
    /**
     * A weak reference does not keep the host from being collected; if get() returns null, the
     * deleted notification is skipped silently.
     */
    private lateinit var contentInteraction: WeakReference<ContentInteraction>
    /**
     * Holds the delete subscriptions; onDestroyView clears them so results arriving after the view
     * is gone are dropped.
     */
    private val disposables = CompositeDisposable()

    // Callbacks
    interface ContentInteraction {
        // Called on the main thread after a successful delete of either message kind.
        fun onMessageDeleted()
    }

    /**
     * Starts deletion by opening the confirm dialog that matches messageType; a type that is
     * neither does nothing.
     */
    fun showContent() {
        if (messageViewModel.messageType === MessageType.DeviceMessage) {
            confirmDeleteDevice()
        } else { // Broadcast messages
            if (messageViewModel.messageType === MessageType.BroadcastMessage) {
                confirmDeleteBroadcast()
            }
        }
    }

    /**
     * The response list is ignored; only successful completion matters here.
     */
    private fun onDeleteDeviceSuccess(@Suppress("UNUSED_PARAMETER") msgVoid: List<*>) {
        Logger.info("delete device message success")

        loadingDialog?.dismiss()
        loadingDialog = null

        contentInteraction.get()?.onMessageDeleted()
    }

    private fun onDeleteDeviceFailed(error: Throwable) {
        Logger.error("delete device message failed")

        loadingDialog?.dismiss()
        loadingDialog = null

        // An HTTP error is mapped to an ApiErrorCode. The three listed server codes get the server
        // warning. Any other code, or a null mapping (?.code gives null), falls to else and gets
        // the network warning.
        if (error is ApiException) {
            when (ErrorMapper.map(error)?.code) {
                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY ->
                    AppUtils.showWarning(requireContext(), R.string.warning_server_error)

                else ->
                    AppUtils.showWarning(requireContext(), R.string.warning_network_error)
            }

        } else if (error is SocketTimeoutException) {
            // Timeouts and ConnectException share the timeout warning, while UnknownHostException
            // shares the network warning.
            AppUtils.showWarning(requireContext(), R.string.warning_network_timeout)

        } else if (error is UnknownHostException) {
            AppUtils.showWarning(requireContext(), R.string.warning_network_error)

        } else if (error is ConnectException) {
            AppUtils.showWarning(requireContext(), R.string.warning_network_timeout)

        } else {
            // Any throwable not matched above gets the internal-error warning.
            AppUtils.showWarning(requireContext(), R.string.warning_internal_error)
        }
    }

    /**
     * Same flow as the device success handler, for broadcast deletes.
     */
    private fun onDeleteBroadcastSuccess(@Suppress("UNUSED_PARAMETER") msgVoid: List<*>) {
        Logger.info("delete broadcast message success")

        loadingDialog?.dismiss()
        loadingDialog = null

        contentInteraction.get()?.onMessageDeleted()
    }

    /**
     * Same error-to-warning mapping as onDeleteDeviceFailed.
     */
    private fun onDeleteBroadcastFailed(error: Throwable) {
        Logger.error("delete broadcast message failed")

        loadingDialog?.dismiss()
        loadingDialog = null

        if (error is ApiException) {
            when (ErrorMapper.map(error)?.code) {
                ApiErrorCode.SERVER_INTERNAL_ERROR, ApiErrorCode.SERVER_NOT_IMPLEMENTED, ApiErrorCode.SERVER_BAD_GETAWAY ->
                    AppUtils.showWarning(requireContext(), R.string.warning_server_error)

                else ->
                    AppUtils.showWarning(requireContext(), R.string.warning_network_error)
            }

        } else if (error is SocketTimeoutException) {
            AppUtils.showWarning(requireContext(), R.string.warning_network_timeout)

        } else if (error is UnknownHostException) {
            AppUtils.showWarning(requireContext(), R.string.warning_network_error)

        } else if (error is ConnectException) {
            AppUtils.showWarning(requireContext(), R.string.warning_network_timeout)

        } else {
            AppUtils.showWarning(requireContext(), R.string.warning_internal_error)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // The cast fails unless the host context implements ContentInteraction, and that
            // failure is rethrown, so attaching to any other context crashes.
            contentInteraction = WeakReference(context as ContentInteraction)
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Scoped to the activity rather than this fragment, so the message data outlives this
        // fragment's own lifecycle.
        messageViewModel = ViewModelProvider(activity).get(MessageViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with attachToParent false; the returned root is added to container by the
        // fragment framework.
        val fragView = MessageContentBinding.inflate(inflater, container, false)

        progressBar = fragView.contentProgressBar
        webView = fragView.contentWebView
        webContainer = fragView.contentWebViewConstraint
        titleText = fragView.contentTitle
        // bodyText gets contentTime and timeText gets contentDesc; the show methods write the date
        // into bodyText accordingly.
        bodyText = fragView.contentTime
        timeText = fragView.contentDesc
        textContainer = fragView.contentConstraint

        // Content is filled once per view creation; a type matching neither value leaves both
        // containers as the layout defines them.
        if (messageViewModel.messageType === MessageType.DeviceMessage) {
            showDeviceContent()

        } else { // Broadcast messages
            if (messageViewModel.messageType === MessageType.BroadcastMessage) {
                showBroadcastContent()
            }
        }

        return fragView.root
    }

    /**
     * After this, the WebChromeClient's progress updates and any view writes find null and do
     * nothing.
     */
    override fun onDestroyView() {
        webView = null
        progressBar = null
        webContainer = null
        textContainer = null
        titleText = null
        bodyText = null
        timeText = null

        if (loadingDialog != null) {
            loadingDialog = null
        }

        // clear disposes pending deletes but keeps the container usable, so a recreated view can
        // add new subscriptions.
        disposables.clear()

        super.onDestroyView()
    }

    /**
     * TEXT uses deviceName as title, userName as the date passed to the dash converter, and
     * keyword as the text; HTML and LINK read keyword as markup or URL.
     */
    private fun showDeviceContent() {
        when (messageViewModel.deviceMessageType) {
            DeviceMessageContentType.TEXT -> {
                webContainer?.visibility = View.GONE

                titleText?.text = messageViewModel.deviceName

                val time = messageViewModel.userName

                // A null date writes an empty string, so the view never keeps placeholder text.
                if (time != null) {
                    bodyText?.text = DateUtils.convertDashDateTimeToDot(time)
                } else {
                    bodyText?.text = ""
                }

                timeText?.text = messageViewModel.keyword
            }

            DeviceMessageContentType.HTML -> {
                textContainer?.visibility = View.GONE
                webContainer?.visibility = View.VISIBLE

                val content = messageViewModel.keyword

                // A null keyword leaves the web container visible but loads nothing.
                if (content != null) {
                    loadHtmlData(content)
                }
            }

            DeviceMessageContentType.LINK -> {
                textContainer?.visibility = View.GONE
                webContainer?.visibility = View.VISIBLE

                val url = messageViewModel.keyword

                if (url != null) {
                    loadWebPage(url)
                }
            }

            else -> {}
        }
    }

    /**
     * TEXT uses broadcastTitle as title, deviceTitle as the date passed to the ISO converter, and
     * messageSummary as the text; HTML and LINK read messageSummary.
     */
    private fun showBroadcastContent() {
        when (messageViewModel.broadcastMessageType) {
            BroadcastMessageContentType.TEXT -> {
                webContainer?.visibility = View.GONE

                titleText?.text = messageViewModel.broadcastTitle

                val time = messageViewModel.deviceTitle

                if (time != null) {
                    // Broadcast dates go through the ISO converter, while device dates use the
                    // dash converter.
                    bodyText?.text = DateUtils.convertIsoToDotDateTime(time)
                } else {
                    bodyText?.text = ""
                }

                timeText?.text = messageViewModel.messageSummary
            }

            BroadcastMessageContentType.HTML -> {
                textContainer?.visibility = View.GONE
                webContainer?.visibility = View.VISIBLE

                val content = messageViewModel.messageSummary

                // A null summary leaves the web container visible but empty.
                if (content != null) {
                    loadHtmlData(content)
                }
            }

            BroadcastMessageContentType.LINK -> {
                textContainer?.visibility = View.GONE
                webContainer?.visibility = View.VISIBLE

                val url = messageViewModel.messageSummary

                if (url != null) {
                    loadWebPage(url)
                }
            }

            else -> {}
        }
    }

    /**
     * Relative links and resources in content resolve against about:blank; the null last argument
     * gives no history URL.
     */
    private fun loadHtmlData(content: String) {
        webView?.loadDataWithBaseURL(
            "about:blank",
            content,
            "text/html",
            "utf-8",
            null
        )
    }

    private fun loadWebPage(url: String) {
        // A dialog that is showing is dismissed before replacement; one that is not showing is
        // simply overwritten.
        if (loadingDialog != null) {
            if (loadingDialog!!.isShowing) {
                loadingDialog?.dismiss()
                loadingDialog = null
            }
        }
        loadingDialog = LoadingDialog.Builder(requireContext()).create()

        webView?.settings?.javaScriptEnabled = true
        // Sets the fallback text encoding for pages that do not declare their own charset.
        webView?.settings?.defaultTextEncodingName = "GBK"
        // Overview mode with a wide viewport fits the page width to the screen.
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        webView?.loadUrl(url)

        // The client keeps followed links inside this WebView instead of handing them to another
        // app.
        webView?.webViewClient = MessageWebViewClient()
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                progressBar?.progress = newProgress
                // At 100 the page has finished loading; the dialog is dismissed and cleared, so
                // later progress events from followed links find null.
                if (newProgress == 100) {
                    loadingDialog?.run {
                        dismiss()
                    }
                    loadingDialog = null
                }
            }
        }
    }

    /**
     * OK runs the device delete; the cancel handler does nothing, leaving the message in place.
     */
    private fun confirmDeleteDevice() {
        AppUtils.showDialogWithButtons(
            requireContext(),
            R.string.fragment_message_warning_confirm_delete,
            android.R.string.ok,
            android.R.string.cancel,
            { dialog, id -> onDeleteDeviceConfirmed(dialog, id) },
            { dialog, id -> ignoreDeviceDeleteCancel(dialog, id) }
        )
    }

    private fun confirmDeleteBroadcast() {
        AppUtils.showDialogWithButtons(
            requireContext(),
            R.string.fragment_message_warning_confirm_delete,
            android.R.string.ok,
            android.R.string.cancel,
            { dialog, id -> onDeleteBroadcastConfirmed(dialog, id) },
            { dialog, id -> ignoreBroadcastDeleteCancel(dialog, id) }
        )
    }

    /**
     * Cancel handlers are empty; the dialog's own button handling is all that happens.
     */
    private fun ignoreDeviceDeleteCancel(dialog: DialogInterface?, id: Int) {}

    private fun ignoreBroadcastDeleteCancel(dialog: DialogInterface?, id: Int) {}

    /**
     * Device deletes send startId in the messages list; a null startId sends no request and gives
     * no feedback.
     */
    private fun onDeleteDeviceConfirmed(dialog: DialogInterface?, id: Int) {
        // Request HTTP resource
        val messages = MessageDeleteMoshi()
        val messageId = ArrayList<Long>()

        val startId = messageViewModel.startId

        if (startId != null) {
            messageId.add(startId)
            messages.messages = messageId

            // An existing dialog is reused rather than stacking a second one.
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.Builder(requireContext())
                    .setMessage(R.string.warning_loading)
                    .create()
            }

            // The request runs on whatever scheduler the ViewModel sets; only the results move to
            // the main thread, because the handlers touch dialogs and views.
            val subscription = messageViewModel
                .deleteDeviceMessage(messages)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { msg -> onDeleteDeviceSuccess(msg) },
                    { error -> onDeleteDeviceFailed(error) }
                )
            // Tracked so onDestroyView can dispose the request if the view goes away first.
            disposables.add(subscription)
        }
    }

    /**
     * Broadcast deletes send endId in the broadcasts list; a null endId sends nothing.
     */
    private fun onDeleteBroadcastConfirmed(dialog: DialogInterface?, id: Int) {
        // Request HTTP resource
        val messages = MessageDeleteMoshi()
        val messageId = ArrayList<Long>()

        val endId = messageViewModel.endId

        if (endId != null) {
            messageId.add(endId)
            messages.broadcasts = messageId

            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.Builder(requireContext())
                    .setMessage(R.string.warning_loading)
                    .create()
            }

            // Handled like the device delete: results are observed on the main thread and the
            // subscription is added to disposables.
            val subscription = messageViewModel
                .deleteBroadcastMessage(messages)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { msg -> onDeleteBroadcastSuccess(msg) },
                    { error -> onDeleteBroadcastFailed(error) }
                )
            disposables.add(subscription)
        }
    }

    /**
     * Returning true after loadUrl means every navigation is loaded by this same WebView.
     */
    private class MessageWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }
}
