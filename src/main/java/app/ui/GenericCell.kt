/*
 * A settings-row view that inflates one shared layout (title, description, arrow, red dot, switch)
 * and reconfigures it for one of many row types. bind hides the title, description, arrow, red dot
 * and switch, then applies the look for the chosen CellType, using obj for device names, red-dot
 * flags or a description. Taps on the row and switch toggles are passed, with the current
 * cellType, to a weakly held CellListener. Arrow and description visibility are kept in flags that
 * the update helpers push to the views. onMeasure sizes the row by cellType alone.
 */
package app.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.tesla.android.vacuum.goog.R.styleable as ResourceIds
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class GenericCell : RelativeLayout {
    /**
     * Type of cell
     */
    enum class CellType {
        /**
         * Each value selects one branch in bind; DIVIDER is also the default type and the only
         * value that onMeasure treats differently.
         */
        DIVIDER, AVATAR, NICKNAME, BIRTHDAY, GENDER, BIND_ACCOUNT, RESET_PASSWORD, LANGUAGE, PUSH_NOTIFICATION, GUIDE, HELP, ABOUT, CONTACT_US, USER_TERM, PRIVACY, DELETE_ACCOUNT, LOGOUT, DEVICE_NAME, DEVICE_INFO, FIRMWARE_UPDATE, SWEEP_RESULT, CONSUMABLE, DEVICE_VOICE, PERSONALISE, SCHEDULE, DO_NOT_DISTURB, CHILD_SAFETY_LOCK, SMART_PRESSURIZATION, SWEEP_PARTITION, FIND_ME, LOAD_MAP, CLEAR_MAP, SHARE_DEVICE, UNBIND, CHANGE_UNIT, CHECK_APP_UPDATE, GOOGLE_HOME, REPORT_BUG, GOOGLE_ASSISTANT
    }

    /**
     * Type of arrow image
     */
    enum class ArrowDirection {
        NONE, LEFT, TOP, RIGHT, BOTTOM;

        companion object {
            /**
             * Maps an integer attribute to a direction in declaration order, so 3 gives RIGHT; any
             * value outside 0 to 4, such as 7 or -1, falls back to NONE.
             */
            fun fromIndex(index: Int): ArrowDirection {
                return when (index) {
                    0 -> NONE
                    1 -> LEFT
                    2 -> TOP
                    3 -> RIGHT
                    4 -> BOTTOM
                    else -> NONE
                }
            }
        }
    }

    /**
     * The requested description visibility. Only updateDescriptionVisibility reads it, while
     * setDescriptionText and some bind branches set the view's visibility directly, so whichever
     * call runs last decides what is shown.
     */
    private var descriptionVisible = false
    private lateinit var parentLayout: RelativeLayout
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var arrowView: ImageView
    private lateinit var redDot: ImageView
    private lateinit var switchButton: Switch
    /**
     * Mirrors the text in titleView; setTitle updates both together.
     */
    private var title = ""
    /**
     * Null until setDescriptionText stores plain text. The CHANGE_UNIT branch writes the view
     * directly, so after it this field stays null.
     */
    private var description: String? = null
    /**
     * Gates updateArrowImage: while false, direction changes are stored but not drawn.
     */
    private var arrowVisible = false
    /**
     * Held weakly, so this view does not keep the listener alive; once it is collected, clicks and
     * toggles are dropped silently.
     */
    private var listenerRef: WeakReference<CellListener>? = null

    private var arrowDirection = ArrowDirection.NONE

    /**
     * Type of this cell
     *
     * @return cell type
     */
    var cellType = CellType.DIVIDER
        /**
         * Only bind changes the type. Until bind runs it stays DIVIDER, so an unbound cell
         * measures at divider height and its callbacks report DIVIDER.
         */
        private set

    /**
     * Passes null attributes, so the title is empty, the description is null and the arrow is
     * hidden.
     */
    constructor(context: Context) : this(context, null)
    /**
     * Attributes are read from the GenericCell styleable. The layout is inflated afterwards.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // With no attributes the field defaults are kept.
        if (attrs != null) {
            var typedArray: TypedArray? = null
            try {
                typedArray = context.theme.obtainStyledAttributes(
                    attrs, ResourceIds.GenericCell, 0, 0
                )
                // A missing title attribute gives an empty string rather than null.
                title = typedArray.getString(R.styleable.GenericCell_cellTitle) ?: ""
                description = typedArray.getString(R.styleable.GenericCell_cellDescription)
                arrowVisible = typedArray.getBoolean(R.styleable.GenericCell_cellArrowVisible, false)
                // A missing direction attribute reads as 0, which is NONE.
                arrowDirection = ArrowDirection.fromIndex(typedArray.getInt(R.styleable.GenericCell_cellArrowDirection, 0))
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                typedArray?.recycle()
            }
        }
        // Inflating with this view as the root attaches the layout as its children; it must come
        // before the findViewById calls, which only find views that already exist.
        LayoutInflater.from(context).inflate(R.layout.view_generic_cell, this)
        // Each lookup throws if the layout lacks that id.
        parentLayout = findViewById<RelativeLayout>(R.id.generic_cell_parent)!!
        titleView = findViewById<TextView>(R.id.generic_cell_title)!!
        redDot = findViewById<ImageView>(R.id.generic_cell_reddot)!!
        descriptionView = findViewById<TextView>(R.id.generic_cell_description)!!
        arrowView = findViewById<ImageView>(R.id.generic_cell_arrow)!!
        switchButton = findViewById<Switch>(R.id.switch_button)!!
        titleView.text = title
        descriptionView.text = description
        // The red dot starts hidden; only the FIRMWARE_UPDATE and CONSUMABLE branches in bind can
        // show it.
        redDot.visibility = INVISIBLE
        // The click listener sits on the inner parent layout, so the row's taps reach onRowClicked
        // through it, not through a listener on this view.
        parentLayout.setOnClickListener { view: View -> this.onRowClicked(view) }
        switchButton.setOnCheckedChangeListener { view: CompoundButton, b: Boolean ->
            this.onSwitchChanged(view, b)
        }
        // Applies the attribute flags. descriptionVisible is still false here, so a description
        // given as an attribute stays hidden until setDescriptionVisible(true) or
        // setDescriptionText is called.
        updateArrowVisibility()
        updateDescriptionVisibility()
    }

    /**
     * Picks the arrow image from the stored direction; nothing is drawn while the arrow is hidden,
     * and setArrowVisible(true) calls back here later.
     */
    private fun updateArrowImage() {
        if (!arrowVisible) {
            return
        }
        when (arrowDirection) {
            ArrowDirection.LEFT -> arrowView.setImageResource(R.mipmap.arrow_go_right)
            ArrowDirection.TOP -> arrowView.setImageResource(R.mipmap.arrow_go_up)
            ArrowDirection.RIGHT -> arrowView.setImageResource(R.mipmap.arrow_go_right)
            ArrowDirection.BOTTOM -> arrowView.setImageResource(R.mipmap.arrow_go_down)
            // With no direction chosen, the right-pointing image is used.
            ArrowDirection.NONE -> arrowView.setImageResource(R.mipmap.arrow_go_right)
        }
    }

    /**
     * Shows or hides the arrow from the stored flag and, when showing, refreshes its image so a
     * direction set earlier takes effect.
     */
    private fun updateArrowVisibility() {
        if (arrowVisible) {
            arrowView.visibility = VISIBLE
            updateArrowImage()
        } else {
            arrowView.visibility = INVISIBLE
        }
    }

    private fun updateDescriptionVisibility() {
        if (descriptionVisible) {
            descriptionView.visibility = VISIBLE
        } else {
            descriptionView.visibility = INVISIBLE
        }
    }

    /**
     * Shows the description view only for non-blank text; for example, null, "" or "  " all hide
     * it, ignoring descriptionVisible.
     */
    private fun hideDescriptionIfEmpty() {
        if (description.isNullOrBlank()) {
            descriptionView.visibility = INVISIBLE
        } else {
            descriptionView.visibility = VISIBLE
        }
    }

    /**
     * Reset the cell's internal state and configure it for the given type
     *
     * @param type type of cell
     * @param obj type-specific data, such as the device name or whether the red dot is shown
     */
    fun bind(type: CellType, obj: Any? = null) {
        // Resets everything first, so a cell rebound from one type to another loses the old type's
        // title, arrow, red dot, switch visibility and background.
        cellType = type
        arrowVisible = false
        description = null
        arrowDirection = ArrowDirection.NONE
        // The title stays hidden unless the chosen branch calls setTitle, which makes it visible
        // again.
        titleView.visibility = INVISIBLE
        titleView.setTextColor(Color.WHITE)
        redDot.visibility = INVISIBLE
        descriptionView.visibility = INVISIBLE
        arrowView.visibility = INVISIBLE
        switchButton.visibility = INVISIBLE
        // Also replaces the divider background resource that an earlier DIVIDER binding may have
        // set.
        setBackgroundColor(Color.WHITE)
        val SDK_INT = Build.VERSION.SDK_INT
        // The two-argument getColor overload exists only from API 23 (M); older devices use the
        // one-argument form.
        if (SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextColor(resources.getColor(R.color.textBlack, null))
        } else {
            titleView.setTextColor(resources.getColor(R.color.textBlack))
        }
        // Runs the setters so that the stored flags match the hidden views, not only the views
        // themselves.
        setArrowVisible(false)
        setDescriptionVisible(false)
        when (type) {
            // AVATAR, NICKNAME, GENDER and LOGOUT add nothing, so these rows keep the reset state
            // with no visible title.
            CellType.AVATAR -> {
            }
            CellType.NICKNAME -> {
            }
            CellType.BIRTHDAY -> {
                setTitle(R.string.activity_account_item_birthday)
                // The description view is shown, but its text is whatever the view already held,
                // since description was just set to null without updating descriptionView.
                setDescriptionVisible(true)
                setArrowVisible(true)
                setArrowDirection(ArrowDirection.RIGHT)
            }
            CellType.GENDER -> {
            }
            // Only the title color changes; no setTitle call is made, so the title stays hidden.
            CellType.BIND_ACCOUNT -> {
                if (SDK_INT >= Build.VERSION_CODES.M) {
                    titleView.setTextColor(
                        resources.getColor(
                            R.color.textGray, null
                        )
                    )
                } else {
                    titleView.setTextColor(resources.getColor(R.color.textGray))
                }
            }
            CellType.RESET_PASSWORD -> {
                setTitle(R.string.activity_account_item_reset_password)
                setArrowVisible(true)
            }
            CellType.LANGUAGE -> {
                setTitle(R.string.activity_language_title)
                setArrowVisible(true)
            }
            CellType.PUSH_NOTIFICATION -> {
                setTitle(R.string.activity_account_item_push_notifications)
                // This is the only branch that shows the switch; its checked state is set
                // separately through setSwitchState.
                switchButton.setVisibility(VISIBLE)
            }
            // A title with no arrow.
            CellType.GUIDE -> {
                setTitle(R.string.activity_account_reset_guide)
            }
            CellType.HELP -> {
                setTitle(R.string.activity_account_item_help)
                setArrowVisible(true)
            }
            CellType.ABOUT -> {
                setTitle(R.string.activity_account_item_about)
                setArrowVisible(true)
            }
            CellType.CONTACT_US -> {
                setTitle(R.string.activity_account_item_contact_us)
                setArrowVisible(true)
            }
            CellType.USER_TERM -> {
                setTitle(R.string.activity_account_item_user_term)
                setArrowVisible(true)
            }
            CellType.PRIVACY -> {
                setTitle(R.string.activity_account_item_privacy_policy)
                setArrowVisible(true)
            }
            CellType.DELETE_ACCOUNT -> {
                setTitle(R.string.activity_account_item_delete_account)
                setArrowVisible(true)
            }
            CellType.LOGOUT -> {
            }
            CellType.DEVICE_NAME -> {
                setTitle(R.string.activity_device_setting_item_device_name)
            }
            CellType.DEVICE_INFO -> {
                setTitle(R.string.activity_device_setting_item_device_info)
                // Calling setArrowDirection before or after setArrowVisible gives the same image,
                // since both paths end in updateArrowImage once the arrow is visible.
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.SWEEP_RESULT -> {
                setTitle(R.string.activity_device_setting_item_sweep_history)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.FIRMWARE_UPDATE -> {
                setTitle(R.string.activity_device_setting_item_firmwar_update)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
                // Only a Boolean true shows the red dot; null, false or the string "true" keep it
                // hidden.
                redDot.visibility = if (obj == true) VISIBLE else INVISIBLE
            }
            CellType.CONSUMABLE -> {
                setTitle(R.string.activity_device_setting_item_consumables_status)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
                redDot.visibility = if (obj == true) VISIBLE else INVISIBLE
            }
            CellType.DEVICE_VOICE -> {
                setTitle(R.string.activity_device_setting_item_device_voice)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.PERSONALISE -> {
                setTitle(R.string.activity_device_setting_item_personalise_map)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.SCHEDULE -> {
                setTitle(R.string.activity_device_setting_item_schedule_sweep)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.DO_NOT_DISTURB -> {
                setTitle(R.string.activity_device_setting_item_do_not_disturb)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.CHILD_SAFETY_LOCK -> {
                setTitle(R.string.activity_device_setting_item_kids_mode)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.SMART_PRESSURIZATION -> {
                setTitle(R.string.activity_device_setting_item_adaptive_floor_detection)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.SWEEP_PARTITION -> {
                setTitle(R.string.activity_sweep_partition_title)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.FIND_ME -> {
                // A String obj is used as the device name; anything else, including null, uses the
                // default name, which fills the placeholder in the find-me title.
                val devName =
                    if (obj is String) obj else context.getString(R.string.activity_device_center_default_device_name)
                var str = context.getString(R.string.activity_device_setting_item_find_me)
                str = String.format(str, devName)
                setTitle(str)
                // setDescriptionText makes a non-blank description visible, so the next line hides
                // it again, leaving the text loaded but not shown.
                setDescriptionText(R.string.activity_device_setting_item_detail_finding)
                descriptionView.visibility = INVISIBLE
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.LOAD_MAP -> {
                setTitle(R.string.activity_device_setting_item_load_map)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.CLEAR_MAP -> {
                setTitle(R.string.activity_device_setting_item_clear_map)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.SHARE_DEVICE -> {
                setTitle(R.string.activity_device_setting_item_share_device)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.UNBIND -> {
                val deviceName =
                    if (obj is String) obj else context.getString(R.string.activity_device_center_default_device_name)
                val str2 = context.getString(R.string.activity_device_setting_item_unbind_device)
                // This local title shadows the field, but setTitle still updates the field.
                val title = String.format(str2, deviceName)
                setTitle(title)
                // Set after setTitle so that the red color replaces the black applied during the
                // reset.
                titleView.setTextColor(Color.RED)
            }
            CellType.DIVIDER -> {
                // Combined with onMeasure, this gives a thin row filled with the divider color and
                // no visible content.
                setBackgroundResource(R.color.dividerCellBackground)
            }
            CellType.CHANGE_UNIT -> {
                setTitle(R.string.activity_account_item_area_unit)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
                // A String obj is written straight to the view and shown; otherwise the
                // description stays hidden.
                if (obj is String) {
                    descriptionView.setText(obj)
                    descriptionView.visibility = VISIBLE
                }
            }
            CellType.CHECK_APP_UPDATE -> {
                setTitle(R.string.activity_account_item_check_update)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.GOOGLE_HOME -> {
                setTitle(R.string.activity_device_setting_item_google_home)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.REPORT_BUG -> {
                setTitle(R.string.activity_contact_us_text_technical_support)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            CellType.GOOGLE_ASSISTANT -> {
                setTitle(R.string.activity_google_assistant_title)
                setArrowDirection(ArrowDirection.RIGHT)
                setArrowVisible(true)
            }
            else -> {
            }
        }
    }

    /**
     * Stores the flag and applies it at once, including the arrow image when shown.
     */
    fun setArrowVisible(visible: Boolean) {
        arrowVisible = visible
        updateArrowVisibility()
    }

    /**
     * Only this flag path honors descriptionVisible; setDescriptionText can override it
     * afterwards.
     */
    fun setDescriptionVisible(visible: Boolean) {
        descriptionVisible = visible
        updateDescriptionVisibility()
    }

    /**
     * Divider cells use the divider height, all others the default cell height
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super measures the children against the incoming specs; the row's own height is then
        // replaced with a fixed dimension, ignoring content height and heightMeasureSpec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (cellType == CellType.DIVIDER) {
            setMeasuredDimension(
                widthMeasureSpec, resources
                    .getDimensionPixelSize(R.dimen.generic_cell_divider_height)
            )
        } else {
            setMeasuredDimension(
                widthMeasureSpec, resources
                    .getDimensionPixelSize(R.dimen.generic_cell_default_height)
            )
        }
    }

    /**
     * The new image is only drawn if the arrow is currently visible.
     */
    fun setArrowDirection(direction: ArrowDirection) {
        arrowDirection = direction
        updateArrowImage()
    }

    /**
     * Loads the resource text and passes it to the CharSequence overload.
     */
    fun setDescriptionText(resId: Int) {
        val charSequence = context.getText(resId)
        setDescriptionText(charSequence)
    }

    /**
     * Shows the view for non-blank text and hides it otherwise, whatever descriptionVisible says.
     */
    fun setDescriptionText(text: CharSequence) {
        // toString keeps only the plain characters, so any styling in the given text is dropped.
        description = text.toString()
        hideDescriptionIfEmpty()
        descriptionView.text = description
    }

    /**
     * Makes the title visible, undoing the hidden state that bind sets; toString drops styling
     * here as well.
     */
    fun setTitle(text: CharSequence) {
        titleView.visibility = VISIBLE
        title = text.toString()
        titleView.text = title
    }

    fun setTitle(resId: Int) {
        val charSequence = context.getText(resId)
        setTitle(charSequence)
    }

    /**
     * Callback when the overall cell is clicked
     *
     * @param view the overall cell
     */
    private fun onRowClicked(view: View) {
        // No listener is called if none was set or the weak reference has been cleared.
        val listener = if (listenerRef == null) null else listenerRef!!.get()
        listener?.onCellClicked(cellType)
    }

    /**
     * Callback when the inner switch is toggled
     *
     * @param compoundButton the switch
     * @param isChecked      state of the switch
     */
    private fun onSwitchChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        val listener = if (listenerRef == null) null else listenerRef!!.get()
        // The listener receives the current cellType, so a single listener can serve many cells.
        listener?.onSwitchToggled(cellType, isChecked)
    }

    /**
     * Assigns a listener who would be notified when some action is performed
     *
     * @param listener the listener to be notified
     */
    fun setListener(listener: CellListener) {
        // Replaces any earlier listener; only one is held at a time.
        listenerRef = WeakReference(listener)
    }

    /**
     * Change the state of the inner switch
     *
     * @param isChecked state of the switch
     */
    fun setSwitchState(isChecked: Boolean) {
        // CompoundButton calls the checked-change listener on programmatic changes too, so this
        // triggers onSwitchToggled whenever the state actually changes.
        switchButton.isChecked = isChecked
    }

    /**
     * Listener to monitor the user's action
     */
    interface CellListener {
        /**
         * [CellListener.onCellClicked], the user has clicked on the
         * cell
         * @param cellType type of cell that was clicked
         */
        fun onCellClicked(cellType: CellType)

        /**
         * [CellListener.onSwitchToggled], the user has toggled the
         * inner switch
         * @param cellType type of cell
         * @param isChecked state of the inner switch
         */
        fun onSwitchToggled(cellType: CellType, isChecked: Boolean)
    }
}
