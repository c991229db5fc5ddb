/*
 * Builds the account settings list: the constructor fills cellTypes once with ten fixed cells,
 * followed by cells chosen by AppConfig flags. RecyclerView then reads that list through the item
 * count, view type, create and bind methods. Profile rows read whichever UserManager instance
 * userStore picks, while unit and push rows read AppConfigUtil. The adapter listens to its avatar,
 * gender, logout and generic cell holders and forwards each event to the AccountListener, except
 * push switch toggles, which it handles itself.
 */
package account.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.alexa.AppConfigUtil
import app.alexa.AreaUnit
import app.config.AppConfig
import app.state.UserManager
import app.ui.GenericCell
import com.dorrinia.android.common_models.enums.GenderEnum
import com.tesla.android.vacuum.goog.R
import push.PushManagerImpl

internal class AccountAdapter(
  private val context: Context,
  private val listener: AccountListener
) : RecyclerView.Adapter<BaseViewHolder>(), AvatarListener, GenericCell.CellListener,
  GenderListener,
  LogoutListener {

  /**
   * Fixed at construction; userStore consults it on every access.
   */
  private val useAlternateEnv: Boolean = with(UserManager.Instances) {
    !secondaryUser.hasValidEmail() && secondaryUser.migrated
  }

  private val cellTypes: MutableList<GenericCell.CellType> = ArrayList()

  /**
   * True picks primaryUser, false picks secondaryUser.
   */
  private val userStore: UserManager
    get() = if (useAlternateEnv) {
      UserManager.Instances.primaryUser
    } else {
      UserManager.Instances.secondaryUser
    }

  init {
    // The first ten entries are always added in this order, so getItemViewType and
    // onBindViewHolder can special-case positions 0 to 9 by number.
    cellTypes.add(GenericCell.CellType.AVATAR)
    cellTypes.add(GenericCell.CellType.NICKNAME)
    cellTypes.add(GenericCell.CellType.BIRTHDAY)
    cellTypes.add(GenericCell.CellType.GENDER)
    cellTypes.add(GenericCell.CellType.BIND_ACCOUNT)
    cellTypes.add(GenericCell.CellType.RESET_PASSWORD)
    cellTypes.add(GenericCell.CellType.DIVIDER)
    cellTypes.add(GenericCell.CellType.CHANGE_UNIT)
    cellTypes.add(GenericCell.CellType.LANGUAGE)
    cellTypes.add(GenericCell.CellType.PUSH_NOTIFICATION)
    if (AppConfig.instance.isStandardModel)
      cellTypes.add(GenericCell.CellType.GUIDE)
    if (!AppConfig.instance.replacesHelpWithContact)
      cellTypes.add(GenericCell.CellType.HELP)
    cellTypes.add(GenericCell.CellType.ABOUT)
    // && binds before ||, so CONTACT_US is added when offersContactUs holds and the other flag is
    // off, or whenever replacesHelpWithContact is set, in which case HELP was skipped above.
    if (AppConfig.instance.offersContactUs && !AppConfig.instance.isGoogle || AppConfig.instance.replacesHelpWithContact) {
      cellTypes.add(GenericCell.CellType.CONTACT_US)
    }
    if (!AppConfig.instance.omitsUserTerms && !AppConfig.instance.skipsUserTerms && !AppConfig.instance.hidesUserTerms)
      cellTypes.add(GenericCell.CellType.USER_TERM)
    cellTypes.add(GenericCell.CellType.PRIVACY)
    if (!AppConfig.instance.isGoogle)
      cellTypes.add(GenericCell.CellType.CHECK_APP_UPDATE)

    // LOGOUT is always last. With every optional flag off there are 14 cells, so LOGOUT is at
    // position 13.
    cellTypes.add(GenericCell.CellType.DELETE_ACCOUNT)
    cellTypes.add(GenericCell.CellType.LOGOUT)
  }

  override fun getItemCount() = cellTypes.size

  // View types: 1 avatar, 2 gender, 3 logout, 4 generic cell, 5 divider
  override fun getItemViewType(position: Int): Int {
    // The list has at least 14 cells, so the last position never collides with 0, 3 or 6.
    return when (position) {
      0 -> 1
      3 -> 2
      6 -> 5
      cellTypes.size - 1 -> 3
      else -> 4
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
    val vh: BaseViewHolder = when (viewType) {
      1 -> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.view_account_avatar, parent, false)
        AvatarViewHolder(view, this)
      }
      2 -> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.view_account_gender, parent, false)
        GenderViewHolder(view, this)
      }
      3 -> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.view_account_logout, parent, false)
        LogoutViewHolder(view, this)
      }
      else -> CellViewHolder(GenericCell(context).apply {
        setListener(this@AccountAdapter)
      })
    }
    return vh
  }

  override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
    when (position) {
      0 -> {
        val viewHolder = holder as? AvatarViewHolder
        viewHolder?.let { avatarHolder ->
          val avatar = userStore.avatar
          if (avatar == null || avatar.isEmpty()) {
            val bitmap = BitmapFactory.decodeResource(
              context.resources,
              R.mipmap.default_user_avatar
            )
            avatarHolder.setAvatar(bitmap)
          } else {
            // decodeByteArray returns null for bytes it cannot decode; then setAvatar isn't called
            // and the image keeps its previous content.
            BitmapFactory.decodeByteArray(avatar, 0, avatar.size)?.let { bitmap ->
              avatarHolder.setAvatar(bitmap)
            }
          }
        }
      }
      1 -> if (holder is CellViewHolder) {
        holder.cell.bind(GenericCell.CellType.NICKNAME)
        // Falls back from name to region to language; if all three are null, no title is set here.
        when {
          userStore.name != null -> {
            holder.cell.setTitle(userStore.name!!)
          }
          userStore.region != null -> {
            holder.cell.setTitle(userStore.region!!)
          }
          userStore.language != null -> {
            holder.cell.setTitle(userStore.language!!)
          }
        }
      }
      2 -> if (holder is CellViewHolder) {
        holder.cell.bind(GenericCell.CellType.BIRTHDAY)
        holder.cell.setDescriptionText(userStore.birthday!!)
      }
      3 -> if (holder is GenderViewHolder) {
        holder.setGender(userStore.gender)
      }
      4 -> if (holder is CellViewHolder) {
        holder.cell.bind(GenericCell.CellType.BIND_ACCOUNT)
        // For example, label "Bound" and account "abc" give "Bound abc"; a null account leaves the
        // label and a trailing space.
        holder.cell.setTitle(StringBuilder()
          .append(context.getText(R.string.activity_account_item_bind_account))
          .append(' ')
          .append(userStore.account ?: "")
          .toString())
      }
      7 -> if (holder is CellViewHolder) {
        // As an expression this when must cover every AreaUnit value; the chosen label goes to
        // bind for display.
        val unitMeasure = when (AppConfigUtil.instance.areaUnit) {
          AreaUnit.UNIT_METER -> context.getString(R.string.activity_account_item_area_unit_meter)
          AreaUnit.UNIT_FEET -> context.getString(R.string.activity_account_item_area_unit_ft)
        }
        holder.cell.bind(GenericCell.CellType.CHANGE_UNIT, unitMeasure)
      }
      9 -> {
        if (holder is CellViewHolder) {
          holder.cell.bind(GenericCell.CellType.PUSH_NOTIFICATION)
          holder.cell.setSwitchState(AppConfigUtil.instance.pushEnabled)
        }
      }
      else -> if (holder is CellViewHolder) {
        // Other rows, including the divider and every optional cell, only get their type bound.
        holder.cell.bind(cellTypes[position])
      }
    }
  }

  /**
   * Avatar and logout taps reach AccountListener as ordinary cell selections.
   */
  override fun onAvatarClick() {
    listener.onCellSelected(GenericCell.CellType.AVATAR)
  }

  override fun onGenderSelected(gender: GenderEnum) {
    listener.onGenderSelected(gender)
  }

  override fun onLogoutClick() {
    listener.onCellSelected(GenericCell.CellType.LOGOUT)
  }

  /**
   * Stores the new push preference, then turns the push channel on or off to match; toggles from
   * other cell types are ignored.
   */
  override fun onSwitchToggled(type: GenericCell.CellType, enabled: Boolean) {
    when (type) {
      GenericCell.CellType.PUSH_NOTIFICATION -> {
        AppConfigUtil.instance.pushEnabled = enabled
        if (enabled) {
          PushManagerImpl.turnOnChannel()
        } else {
          PushManagerImpl.turnOffChannel()
        }
      }
      else -> {}
    }
  }

  override fun onCellClicked(type: GenericCell.CellType) {
    listener.onCellSelected(type)
  }

}
