/*
 * Shows up to four trial devices in a two-column grid, fetched through AppContextHolder and
 * filtered against device IDs passed in the launching intent. loadTrialDevices is the single entry
 * point: onCreate calls it once, the retry layout calls it after resetting the view model's
 * tryCount, and it calls itself after empty replies. After a successful fetch, the activity's
 * trialDevices and the adapter's devices are one list object, so removing entries from it changes
 * both what the grid shows and what a tapped position indexes. Tapping a card asks for
 * confirmation, requests a trial of that device, and closes the activity on success. All
 * subscriptions go into one CompositeDisposable that is cleared in onDestroy.
 */
package com.dorrinia.android.robohome.views.device_trial

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.device.DeviceCatalog
import app.device.DeviceColor

import com.dorrinia.android.common_models.moshi.TrialDeviceMoshi
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

import activity.BaseActivity

import app.ui.TitleBarListener
import app.ui.TitleBarPart
import app.feedback.AppUtils
import app.feedback.DateUtils
import app.alexa.ErrorMapper

import java.net.SocketTimeoutException

import viewmodel.AppContextHolder

import app.api.ApiErrorCode

import app.logging.Logger

import app.binding.ActivityRandomtryBinding

/**
 * Acts as its own title-bar delegate, so the toolbar's back element closes the screen.
 */
class DeviceTrialListActivity : BaseActivity(), TitleBarListener {
    private lateinit var toolbar: CenterToolbar

    private lateinit var recyclerView: RecyclerView
    private lateinit var randomTryLayout: ConstraintLayout
    private lateinit var emptyView: TextView
    private lateinit var adapter: TrialDeviceAdapter
    private lateinit var viewModel: AppContextHolder
    /**
     * Milliseconds of the last non-empty fetch. It is 0 until then, so the first age check sees a
     * huge age and forces a network fetch.
     */
    private var lastFetchTime = 0L
    /**
     * IDs read from the launch extras under the key isTrial; devices whose deviceId equals any of
     * them are dropped from each fetched list. Stays null when the intent carried no extras or no
     * such entry.
     */
    private var excludedIds:ArrayList<String>? = null

    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Cached device list. After a fetch it is the very list handed to the adapter, and it is
     * shortened in place to page through the results.
     */
    private var trialDevices: ArrayList<TrialDeviceMoshi> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityRandomtryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if(intent.extras!=null)
        {
            excludedIds = intent.extras?.getStringArrayList("isTrial")
        }
        toolbar = binding.toolbar
        toolbar.setDelegate(this)

        viewModel = ViewModelProvider(this)[AppContextHolder::class.java]

        recyclerView = binding.recyclerviewRandomTry
        randomTryLayout = binding.constraintRandomTry
        emptyView = binding.textDeviceTrialEmpty

        randomTryLayout.setOnClickListener {
            onRetryClick()
        }

        adapter = TrialDeviceAdapter(this, this.TrialItemClickListener())
        recyclerView.adapter = adapter
        // Two vertical columns, so the at most four shown items fill two rows.
        val gridLayoutManager = object : GridLayoutManager(this, 2, RecyclerView.VERTICAL, false) {
            override fun canScrollVertically(): Boolean {
                return true
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        loadTrialDevices()
    }

    override fun onDestroy() {
        // Clearing before super disposes pending fetch and trial requests, so their callbacks no
        // longer run against the views of a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    override fun onTitleBarAction(element: TitleBarPart) {
        if (element == TitleBarPart.BACK) {
            finish()
        }
    }

    /**
     * Either pages through the cache or fetches. Example: a fetch at minute 0 returns 10 devices
     * and the grid shows the first 4. A retry at minute 3 finds an age of 3, under 10, and 10 > 4,
     * so it drops four and shows the next 4 of the remaining 6. The next retry leaves 2. After
     * that the size is no longer above 4, so the server is asked again.
     */
    private fun loadTrialDevices() {
        // Shortly after a fetch, page through the cached list instead of asking the server again
        if (isCacheExpired() && trialDevices.size > 4) {
            // The list shrunk here is also the adapter's list, so notifying the adapter is enough
            // to bring the next entries into the four visible slots.
            this.removeFirstFour()
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
            return
        }
        // Results are delivered on the main thread because both callbacks change views.
        val disposable = viewModel.fetchTrialDevices()
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ devices ->
                if (devices.isNullOrEmpty()) {
                    // An empty result is retried up to 3 times before giving up
                    if (viewModel.tryCount < 3) {
                        // Each empty reply raises the view model's counter and recurses. Starting
                        // from 0, the counter goes 0→1→2→3, so there are at most four fetches
                        // before the warning.
                        viewModel.tryCount++
                        loadTrialDevices()
                    } else {
                        // After the last empty reply, the grid is hidden and the empty text shown.
                        AppUtils.showToast(this,R.string.activity_random_try_warning_no_trial_devices)
                        recyclerView.visibility = View.GONE
                        emptyView.visibility = View.VISIBLE
                    }

                } else {
                    // Only non-empty replies stamp the time, so empty replies never enable cache
                    // paging.
                    lastFetchTime = System.currentTimeMillis()
                    // The cast keeps the same list object rather than copying it, and the adapter
                    // receives this same list below.
                    trialDevices = devices as ArrayList<TrialDeviceMoshi>
                    if(excludedIds!=null && excludedIds!!.size>0)
                    {
                        // Filtering happens in place on the shared list, so the adapter also sees
                        // the reduced list. An ID passed in that matches no device changes
                        // nothing.
                        trialDevices.removeAll { e -> excludedIds!!.any { s -> e.deviceId.equals(s) } }
                    }
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    adapter.setData(devices)
                    adapter.notifyDataSetChanged()
                }
            }, { e ->

                if (e is retrofit2.HttpException) {
                    // Maps the HTTP failure to an API error. A null result matches none of the
                    // codes and falls through to the final else, which shows the network message.
                    val error = ErrorMapper.toApiError(e)
                    if (error?.code == ApiErrorCode.SERVER_INTERNAL_ERROR ||
                        error?.code == ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                        error?.code ==  ApiErrorCode.SERVER_BAD_GETAWAY
                    ) {
                        AppUtils.showToast(this,R.string.warning_server_error)
                    } else if (error?.code ==  ApiErrorCode.INVALID_USER_ID ||
                        error?.code ==  ApiErrorCode.INVALID_REFRESH_TOKEN || error?.code ==  ApiErrorCode.NO_LOGIN_INFO)
                    {
                        showLoginExpiredWarning()
                    } else {
                        // Codes not listed above still count as server errors when the status is
                        // 500 or more. For example, 503 shows the server message and 404 the
                        // network message.
                        if (error != null && error.statusCode >= 500) {
                            AppUtils.showToast(this,R.string.warning_server_error)
                        } else {
                            AppUtils.showToast(this,R.string.warning_network_error)
                        }
                    }

                } else if (e is SocketTimeoutException) {
                    AppUtils.showToast(this,R.string.warning_network_timeout)
                } else {
                    AppUtils.showToast(this,R.string.warning_internal_error)
                }

                // Any failure hides the grid, even if cached devices were on screen before.
                emptyView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            })
        disposables.add(disposable)
    }

    private fun onRetryClick() {
        // Resetting the counter gives every tap a fresh round of up to four fetches for empty
        // replies.
        viewModel.tryCount = 0
        loadTrialDevices()
    }

    /**
     * Drops up to four entries from the front, stopping early when the list runs out. For example,
     * a list of 6 keeps its last 2, and a list of 3 ends empty.
     */
    private fun removeFirstFour() {
        for (i in 0..3) {
            if (trialDevices.size == 0) return
            trialDevices.removeAt(0)
        }
    }

    // True while the last fetch is less than 10 minutes old
    private fun isCacheExpired(): Boolean {
        // The age is truncated to whole minutes: 9 min 59 s gives 9 and counts as recent, while
        // exactly 10 min gives 10 and does not.
        return ((System.currentTimeMillis() - lastFetchTime) / 60 / 1000).toInt() < 10
    }

    /**
     * Binds each device into a card. Being inner, it can use the activity's resources directly,
     * and it holds by reference the list set through setData.
     */
    @SuppressLint("NotifyDataSetChanged")
    inner class TrialDeviceAdapter(context: Context, itemClick: OnItemClickListener) :
        RecyclerView.Adapter<TrialDeviceAdapter.ViewHolder>() {
        private val context: Context
        private val itemClick: OnItemClickListener

        private var devices: ArrayList<TrialDeviceMoshi> = arrayListOf()

        /**
         * Reads the position that onBindViewHolder stored in the item's tag and forwards it, so
         * the tag must hold an Int set during binding.
         */
        inner class ItemViewClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
                val itemPosition = v?.tag as Int
                itemClick.onItemClick(v, itemPosition)
            }
        }

        init {
            this.context = context
            this.itemClick = itemClick
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]

            // Only the first authority decides the card's style. Exactly VIEW gives the view-only
            // icon, text and buttonMainNormal colour; any other value gives the clean icon,
            // operate text and buttonSendNormal.
            val permissions = device.authorities
            val isView = ("VIEW" == permissions[0])
            if (isView) {
                holder.getTrialImage().setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.mipmap.activity_device_trial_status_can_view
                    )
                )
                holder.getStatusText().text = context.resources.getString(
                    R.string.activity_random_try_text_permission_view
                )
                // Before API 23, getColor takes no theme argument, so the single-argument form is
                // used there. Both branches apply the same colour to the time and status texts.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    holder.getTimeText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonMainNormal
                        )
                    )
                    holder.getStatusText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonMainNormal
                        )
                    )
                } else {
                    holder.getTimeText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonMainNormal, null
                        )
                    )
                    holder.getStatusText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonMainNormal, null
                        )
                    )
                }
            } else {
                holder.getTrialImage().setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.mipmap.activity_device_trial_status_can_clean
                    )
                )
                holder.getStatusText().text = context.resources.getString(
                    R.string.activity_random_try_text_permission_operate
                )
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    holder.getTimeText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonSendNormal
                        )
                    )
                    holder.getStatusText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonSendNormal
                        )
                    )
                } else {
                    holder.getTimeText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonSendNormal, null
                        )
                    )
                    holder.getStatusText().setTextColor(
                        BaseApplication.Companion.getInstance().resources.getColor(
                            R.color.buttonSendNormal, null
                        )
                    )
                }
            }

            holder.getNameText().text = device.deviceName

            // Start and end are minutes of the day. DateUtils converts each, the two are joined by
            // a hyphen, and then a space and the time-limit text formatted with
            // expirationInMinutes are appended.
            val start = device.startMinuteOfDay
            val end = device.endMinuteOfDay
            val timeInterval = DateUtils.minutesToLocalTime(start) + "-" +
                DateUtils.minutesToLocalTime(end)

            holder.getTimeText().text =
                timeInterval + " " + String.format(
                    resources.getString(R.string.activity_random_try_text_trial_time_limit),
                    device.expirationInMinutes
                )

            // The picture comes from the device catalog by manufacturer, model and the color
            // property. Properties may be null, in which case a null label goes to
            // DeviceColor.fromLabel.
            val bitmap = DeviceCatalog.instance.getDeviceBitmap(
                device.manufacturerId,
                device.modelId,
                DeviceColor.fromLabel(device.properties?.get("color"))
            )
            holder.getIconImage().setImageBitmap(bitmap)

            // Stored for ItemViewClickListener. Rebinding a recycled view overwrites it with the
            // new position.
            holder.itemView.tag = position
        }

        /**
         * One click listener is made per created view. It serves any position because the position
         * is read from the tag at click time.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(context)
                .inflate(R.layout.device_trail_recyclerview_item, parent, false)
            itemView.setOnClickListener(ItemViewClickListener())

            return ViewHolder(itemView)
        }

        /**
         * Looks up every child view once, when the holder is made. The !! makes a layout missing
         * any of these ids fail here rather than during binding.
         */
        inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {


            private val itemRoot: View = item

            private val nameTextView: TextView = item.findViewById(R.id.text_trail_device_name)!!

            private val timeTextView: TextView = item.findViewById(R.id.text_trail_device_time)!!

            private val iconImageView: ImageView = item.findViewById(R.id.iv_device_icon)!!

            private val statusTextView: TextView = item.findViewById(R.id.text_device_trail_status)!!

            private val trialImageView: ImageView = item.findViewById(R.id.iv_device_trail)!!

            fun getNameText(): TextView {
                return nameTextView
            }

            fun getIconImage(): ImageView {
                return iconImageView
            }

            fun getTrialImage(): ImageView {
                return trialImageView
            }

            fun getStatusText(): TextView {
                return statusTextView
            }

            fun getTimeText(): TextView {
                return timeTextView
            }

            fun getItemView(): View {
                return itemRoot
            }
        }

        // At most 4 devices are shown at a time
        override fun getItemCount(): Int {
            // The list itself may hold more. Paging in loadTrialDevices removes the first four, so
            // the following entries move into these slots.
            return if (devices.size > 4) 4 else devices.size
        }

        /**
         * Keeps the given list by reference, without copying, and does not refresh the grid; the
         * caller notifies the adapter afterwards.
         */
        fun setData(data: ArrayList<TrialDeviceMoshi>) {
            devices = data
        }

        /**
         * Ids equal positions, so an id refers to a different device after each paging step.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    /**
     * Receives the clicked item view and its adapter position.
     */
    interface OnItemClickListener {
        fun onItemClick(holder: View, pos: Int)
    }

    /**
     * Asks for confirmation, then requests a trial of the device at that position in trialDevices.
     * This is the device on the card because the adapter shows the front of that same list. Cancel
     * only dismisses the dialog.
     */
    inner class TrialItemClickListener : OnItemClickListener {
        override fun onItemClick(holder: View, pos: Int) {
            AlertDialog.Builder(this@DeviceTrialListActivity)
                .setMessage(R.string.activity_random_try_warning_try_trial)
                .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                    val disposable = viewModel.tryDevice(trialDevices[pos].deviceId)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ body ->
                            Logger.info("try device success")
                            // A successful trial request closes the list screen at once.
                            finish()
                        }, { e ->
                            Logger.error("try device failed")
                            if (e is retrofit2.HttpException) {
                                val error = ErrorMapper.toApiError(e)
                                // Bad-request errors, a refusal outside the trial hours among them,
                                // get their own trial-specific messages before the login checks.
                                if (error?.code ==  ApiErrorCode.BAD_REQUEST || error?.code == ApiErrorCode.TRIAL_NOT_ALLOWED_AT_CURRENT_TIME) {
                                    if(error?.code == ApiErrorCode.TRIAL_NOT_ALLOWED_AT_CURRENT_TIME) {
                                        AppUtils.showToast(this@DeviceTrialListActivity,R.string.activity_random_try_warning_not_allowed_now)
                                    }
                                    else
                                    {
                                        AppUtils.showToast(this@DeviceTrialListActivity,R.string.activity_random_try_warning_trial_request_error)
                                    }
                                } else if (error?.code ==  ApiErrorCode.INVALID_USER_ID
                                    || error?.code ==  ApiErrorCode.INVALID_REFRESH_TOKEN
                                    || error?.code ==  ApiErrorCode.NO_LOGIN_INFO
                                )
                                {
                                    // Missing or expired login details show the login warning
                                    // instead of a toast.
                                    showLoginExpiredWarning()
                                }
                                else if (error?.code ==  ApiErrorCode.INVALID_USER_ID) {
                                    AppUtils.showToast(this@DeviceTrialListActivity,R.string.activity_device_trial_invalid_user_id_tip)
                                }
                                else if (error?.code ==  ApiErrorCode.SERVER_INTERNAL_ERROR ||
                                    error?.code ==  ApiErrorCode.SERVER_NOT_IMPLEMENTED ||
                                    error?.code ==  ApiErrorCode.SERVER_BAD_GETAWAY
                                ){
                                    AppUtils.showToast(this@DeviceTrialListActivity,R.string.warning_server_error)
                                } else {
                                    // Any other HTTP error, including one that cannot be mapped,
                                    // is reported as a network error. Unlike the list fetch, no
                                    // 5xx status check is made here.
                                    AppUtils.showToast(this@DeviceTrialListActivity,R.string.warning_network_error)
                                }
                            }  else if (e is SocketTimeoutException) {
                                AppUtils.showToast(this@DeviceTrialListActivity,R.string.warning_network_timeout)
                            } else {
                                AppUtils.showToast(this@DeviceTrialListActivity,R.string.warning_internal_error)
                            }
                        })

                    // Added to the same composite, so closing the activity also disposes a pending
                    // trial request.
                    disposables.add(disposable)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                }
                .show()
        }
    }

}
