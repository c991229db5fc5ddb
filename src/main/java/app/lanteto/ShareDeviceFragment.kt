/*
 * Shows the sharing options for the device held by the activity-scoped LanteToViewModel and passes
 * taps on them to the host activity. onCreateView builds the list and starts two Rx requests, for
 * the trial config and the share count. It then fills the manage and random-share rows from values
 * the view model already holds, and the request results later overwrite those rows. The adapter
 * keeps three row descriptors in fixed slots: 0 for manage, 1 for share to user, 2 for random
 * share. Every subscription goes into one CompositeDisposable, which is cleared when the view is
 * destroyed.
 */
package app.lanteto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.ErrorMapper
import app.binding.ShareDeviceBinding
import app.config.AppConfig
import app.api.ApiErrorCode
import app.feedback.AppUtils
import retrofit2.HttpException as ApiException
import app.logging.Logger
import com.tesla.android.vacuum.goog.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class ShareDeviceFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreateView; every update goes through adapter?, so updates made while it is
     * still null are dropped.
     */
    private var adapter: ShareDeviceAdapter? = null
    private lateinit var iShareDeviceInteraction: IShareDeviceInteraction
    /**
     * Decoded on each onCreateView; the index of each bitmap is the row position it is drawn for,
     * and the list size sets the row count in editions not named in getItemCount.
     */
    private var icons: List<Bitmap>? = null

    /**
     * Cleared rather than disposed in onDestroyView, so it can take new subscriptions when the
     * view is created again.
     */
    private val disposables = CompositeDisposable()

    /**
     * Implemented by the host activity; each method matches one row position, as mapped in
     * FragmentClickListener.
     */
    interface IShareDeviceInteraction {
        fun onManageShare()
        fun onShareToUser()
        fun onLanteTo()
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    private lateinit var viewModel: LanteToViewModel

    /**
     * Does nothing when there is no device or it has no deviceId. On success, row 2 reads on when
     * authorities is non-null and off otherwise; a failure is logged and also shows off.
     */
    private fun loadTrialDevice() {
        val device = viewModel.getDevice()
        device?.deviceId?.let { sn ->
            disposables.add(
                    viewModel.fetchTrialConfig(sn)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    { trialDevice ->
                                        if (trialDevice.authorities != null) {
                                            adapter?.setRandomItem(TypeDescriptor(
                                                    getResources().getString(R.string.fragment_random_share_title),
                                                    getResources().getString(R.string.fragment_device_share_text_random_share_on)))
                                        } else {
                                            adapter?.setRandomItem(TypeDescriptor(
                                                    getResources().getString(R.string.fragment_random_share_title),
                                                    getResources().getString(R.string.fragment_device_share_text_random_share_off)))
                                        }
                                    },
                                    { error ->
                                        Logger.error("get user trial device failed" + error.message)
                                        adapter?.setRandomItem(TypeDescriptor(
                                                getResources().getString(R.string.fragment_random_share_title),
                                                getResources().getString(R.string.fragment_device_share_text_random_share_off)))
                                    }))
        }
    }

    /**
     * Same device guard as loadTrialDevice; the count and any failure are both handled on the main
     * thread.
     */
    private fun loadShareCount() {
        val device = viewModel.getDevice()
        device?.deviceId?.let { sn ->
            disposables.add(
                    viewModel.loadCounts(sn)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onShareCountLoaded,
                                    this::onShareCountError))
        }
    }

    /**
     * A count of zero or less reads as not shared and clears showShareCount. For example,
     * totalCount 3 formats the user-count text with 3 and sets showShareCount, which selects the
     * normal manager icon in the partner edition.
     */
    private fun onShareCountLoaded(totalCount: Int) {
        if (totalCount <= 0) {
            adapter?.setManageItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_share_management_title),
                    getResources().getString(R.string.fragment_device_share_text_not_shared)), false)
        } else {
            adapter?.setManageItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_share_management_title),
                    String.format(getResources().getString(R.string.fragment_device_share_text_share_user_count), totalCount)), true)
        }
    }

    /**
     * Picks exactly one alert by the failure's type, checked in the order written; only HTTP
     * errors are looked into further, through ErrorMapper.
     */
    private fun onShareCountError(e: Throwable) {
        Logger.error("get share number failed" + e.message)

        when (e) {
            is UnknownHostException -> {
                AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_no_internet_connection)
            }
            is ApiException -> {
                val apiError = ErrorMapper.map(e)
                // A null mapping result or any unlisted code falls to the generic network-error
                // message.
                when (apiError?.code) {
                    ApiErrorCode.SERVER_INTERNAL_ERROR,
                    ApiErrorCode.SERVER_NOT_IMPLEMENTED,
                    ApiErrorCode.SERVER_BAD_GETAWAY -> {
                        AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_server_error)
                    }
                    ApiErrorCode.INVALID_REFRESH_TOKEN,
                    ApiErrorCode.INVALID_USER_ID,
                    ApiErrorCode.NO_LOGIN_INFO -> {
                        AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_failed_to_connect_the_server)
                    }
                    else -> {
                        AppUtils.showAlertDialog(
                                requireContext(),
                                R.string.warning_network_error)
                    }
                }
            }
            is SocketTimeoutException -> {
                AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout)
            }
            is ConnectException -> {
                AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_network_timeout)
            }
            else -> {
                AppUtils.showAlertDialog(
                        requireContext(),
                        R.string.warning_internal_error)
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Turns a failed cast into a RuntimeException, so a host that lacks the interface fails
        // here at attach and not on the first tap.
        try {
            iShareDeviceInteraction = requireActivity() as IShareDeviceInteraction
        } catch (e: ClassCastException) {
            throw RuntimeException("type conversion failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment reads the same device, count and authorities
        // that other code on that activity sees.
        viewModel = ViewModelProvider(requireActivity()).get(LanteToViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = ShareDeviceBinding.inflate(inflater, container, false)
        recyclerView = binding.shareDeviceRecycler
        // The order here fixes which icon each row shows: manager, to user, random.
        icons = listOf(
                BitmapFactory.decodeResource(getResources(), R.mipmap.fragment_share_device_manager_icon),
                BitmapFactory.decodeResource(getResources(), R.mipmap.fragment_share_device_to_user_icon),
                BitmapFactory.decodeResource(getResources(), R.mipmap.fragment_share_device_random_icon))
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(activity, LinearLayoutManager.VERTICAL))
        adapter = ShareDeviceAdapter(requireActivity(), icons!!, FragmentClickListener())
        recyclerView.adapter = adapter
        // The results are posted to the main thread, so they arrive after this method returns and
        // replace the cached values that updateShareViews sets below.
        loadTrialDevice()
        loadShareCount()
        // Row 1 gets an empty description; binding hides that row's description view in any case.
        adapter?.setToUserItem(TypeDescriptor(
                getResources().getString(R.string.fragment_device_share_text_share_to_account), ""))
        updateShareViews()
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposes the pending requests, so their callbacks do not touch the adapter or call
        // requireContext after the view is gone.
        disposables.clear()
    }

    /**
     * The position comes from the row's tag; any value other than 0, 1 or 2 does nothing.
     */
    inner class FragmentClickListener : OnItemClickListener {
        override fun onItemClick(v: View, position: Int) {
            when (position) {
                0 -> iShareDeviceInteraction.onManageShare()
                1 -> iShareDeviceInteraction.onShareToUser()
                2 -> iShareDeviceInteraction.onLanteTo()
            }
        }

    }

    inner class ShareDeviceAdapter(
            private var mContext: Context,
            private var icons: List<Bitmap>,
            private var itemClick: OnItemClickListener
    ) : RecyclerView.Adapter<ShareDeviceAdapter.ItemViewHolder>() {

        /**
         * Reads the position that onBindViewHolder stored as the view's tag; a missing tag or one
         * that is not an Int is ignored.
         */
        inner class ItemClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
                var tag = v?.tag
                if (v != null && tag is Int) {
                    itemClick.onItemClick(v, tag)
                }
            }

        }

        /**
         * Set only by setManageItem; it is read only for row 0 in the partner edition, to choose
         * between the normal icon and the no-message icon.
         */
        private var showShareCount = false

        /**
         * Three empty descriptors until the setters fill them; the index is the row position.
         */
        private var items = arrayOf(TypeDescriptor(), TypeDescriptor(), TypeDescriptor())

        /**
         * Row 0's icon depends on the edition and on showShareCount; rows 1 and 2 use their bitmap
         * from icons. The descriptor text is applied by position.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            if (position == 0) {
                if (AppConfig.FeatureFlags.instance.isPartnerEdition) {
                    if (showShareCount) {
                        holder.icon.setImageBitmap(icons[position])
                    } else {
                        // Decoded again on every bind of row 0 while nothing is shared.
                        holder.icon.setImageBitmap(BitmapFactory.decodeResource(resources, R.mipmap.fragment_share_manager_no_msg_icon))
                    }
                } else {
                    holder.icon.setImageBitmap(icons[position])
                }
            } else {
                holder.icon.setImageBitmap(icons[position])
            }
            // A null name leaves whatever text the recycled view already shows.
            if (items[position].getTypeName() != null) {
                holder.typeText.setText(items[position].getTypeName())
            }
            if (position == 0) {
                holder.descText.setText(items[position].getDesc())
            } else if (position == 1) {
                holder.descText.visibility = View.GONE
            } else if (position == 2) {
                holder.descText.setText(items[position].getDesc())
            }
            // Stores the position so ItemClickListener can recover which row was tapped.
            holder.view.setTag(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(mContext).inflate(R.layout.fragment_share_device_recyclerview_item, parent, false)
            view.setOnClickListener(ItemClickListener())
            return ItemViewHolder(view)
        }

        fun setRandomItem(item: TypeDescriptor) {
            items[2] = item
            // Rebinds every visible row, not just slot 2; the same holds for the other two
            // setters.
            this.notifyDataSetChanged()
        }

        fun setToUserItem(item: TypeDescriptor) {
            items[1] = item
            this.notifyDataSetChanged()
        }

        fun setManageItem(item: TypeDescriptor, show: Boolean) {
            showShareCount = show
            items[0] = item
            // showShareCount is set before the refresh, so the rebind of row 0 sees the new icon
            // choice.
            this.notifyDataSetChanged()
        }

        // These editions leave out the random share item.
        override fun getItemCount(): Int {
            // Any one of these five flags gives 2 rows, manage and share to user; otherwise the
            // count is icons.size, which is 3 as built in onCreateView.
            return if (AppConfig.FeatureFlags.instance.isOemEdition
                    || AppConfig.FeatureFlags.instance.isRetailEdition
                    || AppConfig.FeatureFlags.instance.isMarketplaceEdition
                    || AppConfig.FeatureFlags.instance.isResellerEdition
                    || AppConfig.FeatureFlags.instance.isPartnerEdition) 2 else icons.size
        }

        override fun getItemId(position: Int): Long {
            // The id is simply the position, which the fixed row layout keeps unique.
            return position.toLong()
        }

        inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Each holder looks up its three views once, when it is created.
             */
            var icon: ImageView = view.findViewById(R.id.iv_share_device_icon)!!
            var typeText: TextView = view.findViewById(R.id.text_share_device_type)!!
            var descText: TextView = view.findViewById(R.id.text_share_device_desc)!!
        }
    }

    /**
     * Fills rows 0 and 2 from values the view model already holds, with no network call. Random
     * share reads on when getAuthorities() is non-empty; the manage row follows the same rules as
     * onShareCountLoaded.
     */
    fun updateShareViews() {
        val anyAuthorized = viewModel.getAuthorities().isNotEmpty()
        if (anyAuthorized) {
            adapter?.setRandomItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_random_share_title),
                    getResources().getString(R.string.fragment_device_share_text_random_share_on)))
        } else {
            adapter?.setRandomItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_random_share_title),
                    getResources().getString(R.string.fragment_device_share_text_random_share_off)))
        }

        // For example, totalCount 0 gives the not-shared text with false, while 2 gives the
        // formatted count with true.
        if (viewModel.totalCount <= 0) {
            adapter?.setManageItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_share_management_title),
                    getResources().getString(R.string.fragment_device_share_text_not_shared)), false)
        } else {
            adapter?.setManageItem(TypeDescriptor(
                    getResources().getString(R.string.fragment_share_management_title),
                    String.format(getResources().getString(R.string.fragment_device_share_text_share_user_count),
                            viewModel.totalCount)), true)
        }
    }

}
