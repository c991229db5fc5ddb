/*
 * Runs a message center screen that shows one fragment at a time in a single container: a hub,
 * device messages, broadcast notifications, invitations, or a message detail view. Each screen is
 * opened with replace and pushed onto the back stack. The toolbar's title, left and right texts
 * and back button visibility are kept in step with whichever fragment is on top, found as the last
 * entry of supportFragmentManager.fragments. Edit mode and select-all live as activity flags and
 * are mirrored into the shared MessageViewModel before the visible adapter is told to re-bind.
 * Item callbacks copy the chosen message's fields into that view model before a
 * MessageDetailFragment is created without arguments, so those fields are the only way the chosen
 * message reaches it.
 */
package com.dorrinia.android.robohome.views.message_center

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import activity.BaseActivity
import app.binding.ActivityMessageCenterBinding
import app.broadcast.BroadcastMessageFragment
import app.broadcast.DeviceMessageFragment
import app.broadcast.InvitationFragment
import app.broadcast.MessageCenterFragment
import app.broadcast.MessageDetailFragment
import app.broadcast.MessageViewModel
import app.broadcast.MessageType
import app.feedback.AppUtils
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.tesla.android.vacuum.goog.R

/**
 * Acts as the toolbar delegate and as the callback target for every child fragment, so all
 * navigation and toolbar changes go through this class.
 */
class MessageCenterActivity : BaseActivity(), TitleBarListener,
    MessageCenterFragment.MessageCenterListener,
    DeviceMessageFragment.DeviceMessageInteraction,
    BroadcastMessageFragment.BroadcastInteractionListener, MessageDetailFragment.ContentInteraction {

    /**
     * Both lateinit fields are set in onCreate; a callback that arrived before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolBar: CenterToolbar
    private lateinit var messageViewModel: MessageViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMessageCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        toolBar = binding.toolbar
        // ViewModelProvider(this) scopes the view model to this activity, so the instance outlives
        // configuration changes and is the one shared state holder used by every handler below.
        messageViewModel = ViewModelProvider(this)[MessageViewModel::class.java]
        toolBar.setDelegate(this)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.message_center_root, MessageCenterFragment())
        // The hub is also put on the back stack, under "center", but back navigation never pops
        // it: updateToolbarForCurrentFragment finishes the activity when the hub is on top.
        transaction.addToBackStack("center")
        transaction.commit()
        toolBar.setRightButtonVisibility(true)
        toolBar.setTitle(resources.getString(R.string.fragment_message_center_title))
    }


    override fun onDestroy() {
        super.onDestroy()
        messageViewModel.onCleared()
    }
    /**
     * The edit flags are kept separately for each list, while selectAllChecked is shared by both;
     * every edit toggle and every pop of a list resets it to false.
     */
    private var deviceEditMode = false
    private var broadcastEditMode = false
    private var selectAllChecked = false

    /**
     * BACK takes the same route as the system back key, RIGHT_TEXT toggles edit mode on the top
     * list or acts on the detail view, and LEFT_TEXT toggles select-all.
     */
    override fun onTitleBarAction(element: TitleBarPart) {


        if (element == TitleBarPart.BACK) {
            updateToolbarForCurrentFragment()
        } else if (element == TitleBarPart.RIGHT_TEXT) {

            val fragments = supportFragmentManager.fragments
            // The most recently added fragment is treated as the visible one; with no fragments
            // the tap is ignored.
            val fragment = fragments.lastOrNull() ?: return

            if (fragment is MessageDetailFragment) {
                fragment.showContent()
            } else if (fragment is DeviceMessageFragment) {
                deviceEditMode = !deviceEditMode
                // requireAdapter returns a nullable adapter, so when it is null the flag still
                // flips and the toolbar still changes, but no adapter learns about the new mode.
                fragment.requireAdapter()?.setEditMode(deviceEditMode)
                if (deviceEditMode) {
                    // 显示按钮
                    toolBar.setBackButtonVisibility(false)
                    toolBar.setLeftButtonText(R.string.fragment_message_button_select_all)
                    toolBar.setRightButtonText(R.string.fragment_reset_pwd_done)
                    fragment.showActionButtons()
                    fragment.setSelectionMode(true)
                } else {
                    toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
                    toolBar.setBackButtonVisibility(true)
                    fragment.hideActionButtons()
                    fragment.setSelectionMode(false)
                }
                // Select-all is cleared on both entering and leaving edit mode, so each edit
                // session starts with nothing selected.
                messageViewModel.selectAllBroadcasts = false
                selectAllChecked = false
                fragment.requireAdapter()?.notifyDataSetChanged()
            } else if (fragment is BroadcastMessageFragment) {
                broadcastEditMode = !broadcastEditMode
                // Unlike the device list, getAdapter is used without a null check here.
                fragment.getAdapter().setEditMode(broadcastEditMode)

                if (broadcastEditMode) {
                    // 显示按钮
                    toolBar.setBackButtonVisibility(false)
                    toolBar.setLeftButtonText(R.string.fragment_message_button_select_all)
                    toolBar.setRightButtonText(R.string.fragment_reset_pwd_done)
                    fragment.showActionButtons()
                    fragment.setSelectionMode(true)
                } else {
                    toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
                    toolBar.setBackButtonVisibility(true)
                    fragment.hideActionButtons()
                    fragment.setSelectionMode(false)
                }
                messageViewModel.selectAllDevices = false
                selectAllChecked = false
                fragment.getAdapter().notifyDataSetChanged()
            } else if (fragment is InvitationFragment) {
                // 无操作
            }
        } else if (element == TitleBarPart.LEFT_TEXT) {
            // Example: the first tap turns false into true and shows the cancel label, and the
            // second tap turns it back and restores the select-all label. The label is updated
            // before the top fragment is checked, so it flips even when no list is visible.
            selectAllChecked = !selectAllChecked
            if (selectAllChecked) {
                toolBar.setLeftButtonText(android.R.string.cancel)
            } else {
                toolBar.setLeftButtonText(R.string.fragment_message_button_select_all)
            }
            val fragments = supportFragmentManager.fragments
            val fragment = fragments.lastOrNull() ?: return

            if (fragment is DeviceMessageFragment) {
                messageViewModel.selectAllBroadcasts = selectAllChecked
                fragment.requireAdapter()?.notifyDataSetChanged()
            } else if (fragment is BroadcastMessageFragment) {
                messageViewModel.selectAllDevices = selectAllChecked
                fragment.getAdapter().notifyDataSetChanged()
            }
        }
    }

    /**
     * popBackStackImmediate runs the pop synchronously, so the previous screen is already restored
     * when the toolbar is set for it. The type test uses the fragment that was on top before the
     * pop.
     */
    private fun updateToolbarForCurrentFragment() {
        val fragments = supportFragmentManager.fragments
        val fragment = fragments.lastOrNull()


        if (fragment is DeviceMessageFragment) {
            supportFragmentManager.popBackStackImmediate()
            // Clearing the flags after the pop means a list reopened later starts outside edit
            // mode, matching the fresh fragment that replace creates.
            deviceEditMode = false
            selectAllChecked = false
            messageViewModel.selectAllBroadcasts = false
            toolBar.setBackButtonVisibility(true)

            toolBar.setTitle(R.string.fragment_message_center_title)
            toolBar.setRightButtonVisibility(true)
        } else if (fragment is BroadcastMessageFragment) {
            supportFragmentManager.popBackStackImmediate()
            broadcastEditMode = false
            selectAllChecked = false
            messageViewModel.selectAllDevices = false
            toolBar.setBackButtonVisibility(true)
            toolBar.setTitle(R.string.fragment_message_center_title)
            toolBar.setRightButtonVisibility(true)
        } else if (fragment is InvitationFragment) {
            supportFragmentManager.popBackStackImmediate()
            toolBar.setTitle(R.string.fragment_message_center_title)
            toolBar.setRightButtonVisibility(true)
        } else if (fragment is MessageDetailFragment) {
            supportFragmentManager.popBackStackImmediate()
            // The title is chosen from the messageType stored when the detail view was opened; if
            // it is neither type, the title stays unchanged.
            if (messageViewModel.messageType == MessageType.DeviceMessage) {
                toolBar.setTitle(R.string.fragment_messages_devices_title)
            } else if (messageViewModel.messageType == MessageType.BroadcastMessage) {
                toolBar.setTitle(R.string.fragment_message_notification_title)
            }
            toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
            toolBar.setRightButtonVisibility(false)
        } else {
            // Any other top fragment, the hub included, or no fragment at all closes the screen
            // instead of popping.
            finish()
        }
    }

    /**
     * Only the device edit flag and the toolbar are reset here; selectAllChecked and the view
     * model flags keep their values.
     */
    override fun onSelectionCleared() {
        deviceEditMode = false
        toolBar.setBackButtonVisibility(true)
        toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
    }

    /**
     * super is not called, so the platform never pops the back stack by itself; every back press
     * goes through the type checks above, and pressing back on the hub finishes the activity.
     */
    override fun onBackPressed() {
        updateToolbarForCurrentFragment()
    }

    override fun onNotificationClick() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The same pair of animations is used for enter/exit and for popEnter/popExit, so the list
        // slides in from the right and slides back out to the right when popped.
        transaction.setCustomAnimations(
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right,
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right
        )
        transaction.replace(R.id.message_center_root, BroadcastMessageFragment())
        transaction.addToBackStack("broadcast")
        transaction.commit()
        toolBar.setTitle(R.string.fragment_message_notification_title)
        // The right button's state depends only on whether messageViewModel.deviceMessages is
        // empty when the list opens; it is not updated here when that list changes later.
        if (messageViewModel.deviceMessages.size > 0) {
            toolBar.setRightButtonVisibility(false)
            toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
        } else {
            toolBar.setRightButtonVisibility(true)
        }
    }

    override fun onDeviceClick() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right,
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right
        )
        transaction.replace(R.id.message_center_root, DeviceMessageFragment())
        transaction.addToBackStack("device")
        transaction.commit()
        toolBar.setTitle(R.string.fragment_messages_devices_title)
        // The right button's state depends only on whether messageViewModel.broadcastMessages is
        // empty when the list opens.
        if (messageViewModel.broadcastMessages.size > 0) {
            toolBar.setRightButtonVisibility(false)
            toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
        } else {
            toolBar.setRightButtonVisibility(true)
        }
    }

    /**
     * i indexes messageViewModel.broadcastMessages directly, so an index outside that list throws.
     * The detail view opens only when deviceContent, its messageType and its message are all
     * non-null; otherwise an alert is shown and nothing changes.
     */
    override fun onItemClicked(i: Int) {
        val deviceContent = messageViewModel.broadcastMessages[i].deviceContent
        if (deviceContent != null) {
            val type = deviceContent.messageType
            val s = deviceContent.message
            if (type != null && s != null) {
                val startId = messageViewModel.broadcastMessages[i].msgId
                val title = messageViewModel.broadcastMessages[i].title
                // resolveType runs on the selected entry before its fields are copied into the
                // view model.
                messageViewModel.broadcastMessages[i].resolveType()

                messageViewModel.keyword = s
                messageViewModel.startId = startId
                messageViewModel.userName =
                    messageViewModel.broadcastMessages[i].deviceContent?.createdTimeStr
                messageViewModel.deviceMessageType = type
                messageViewModel.deviceName = title
                // messageType is written last among the view model fields and later tells
                // updateToolbarForCurrentFragment which title to restore when the detail view is
                // popped.
                messageViewModel.messageType = MessageType.DeviceMessage

                val contentTransaction = supportFragmentManager.beginTransaction()
                contentTransaction.setCustomAnimations(
                    R.anim.fragment_from_right,
                    R.anim.fragment_leave_to_right,
                    R.anim.fragment_from_right,
                    R.anim.fragment_leave_to_right
                )
                contentTransaction.replace(R.id.message_center_root, MessageDetailFragment())
                contentTransaction.addToBackStack("content")
                contentTransaction.commit()
                toolBar.setTitle(R.string.fragment_messages_devices_title)
                toolBar.setRightButtonVisibility(false)
                // On the detail view the right button text becomes the delete label, and a
                // RIGHT_TEXT tap then calls showContent on that fragment.
                toolBar.setRightButtonText(R.string.fragment_content_delete)
            } else {
                AppUtils.showAlertDialog(this, R.string.fragment_message_warning_no_message_content)
            }
        } else {
            AppUtils.showAlertDialog(this, R.string.fragment_message_warning_no_message_content)
        }
    }

    /**
     * Mirrors onItemClicked for messageViewModel.deviceMessages: i is not range checked, and
     * broadcastType and data must both be non-null for the detail view to open. msgId is read
     * before the type check but is stored only when the check passes.
     */
    override fun onItemOpened(i: Int) {
        val broadcastContent = messageViewModel.deviceMessages[i].broadcastContent
        if (broadcastContent != null) {
            val type = broadcastContent.broadcastType
            val s = broadcastContent.data
            val endId = messageViewModel.deviceMessages[i].msgId
            if (type != null && s != null) {
                val title = messageViewModel.deviceMessages[i].title
                val deviceTitle = messageViewModel.deviceMessages[i].created
                messageViewModel.broadcastMessageType = type
                messageViewModel.endId = endId
                messageViewModel.deviceTitle = deviceTitle
                messageViewModel.messageSummary = s
                messageViewModel.broadcastTitle = title
                messageViewModel.messageType = MessageType.BroadcastMessage
                val fragmentManager = supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.fragment_from_right,
                    R.anim.fragment_leave_to_right,
                    R.anim.fragment_from_right,
                    R.anim.fragment_leave_to_right
                )
                transaction.replace(R.id.message_center_root, MessageDetailFragment())
                transaction.addToBackStack("content")
                transaction.commit()
                toolBar.setTitle(R.string.fragment_message_notification_title)
                toolBar.setRightButtonVisibility(false)
                toolBar.setRightButtonText(R.string.fragment_content_delete)
            } else {
                AppUtils.showAlertDialog(this, R.string.fragment_message_warning_no_message_content)
            }
        } else {
            AppUtils.showAlertDialog(this, R.string.fragment_message_warning_no_message_content)
        }
    }

    /**
     * Unlike the other screens, the right button is left as it was, and a RIGHT_TEXT tap on the
     * invitation screen does nothing.
     */
    override fun onShareClick() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right,
            R.anim.fragment_from_right,
            R.anim.fragment_leave_to_right
        )
        transaction.replace(R.id.message_center_root, InvitationFragment())
        transaction.addToBackStack("share")
        transaction.commit()
        toolBar.setTitle(R.string.fragment_invitation_messages_title)
    }

    /**
     * Only the broadcast edit flag and the toolbar are reset, leaving select-all state as it was.
     */
    override fun onSelectionModeExited() {
        broadcastEditMode = false
        toolBar.setBackButtonVisibility(true)
        toolBar.setRightButtonText(R.string.activity_device_center_button_edit)
    }

    /**
     * After a delete, this reuses back navigation: the detail view is popped and the list toolbar
     * is restored just as if the user had pressed back.
     */
    override fun onMessageDeleted() {
        updateToolbarForCurrentFragment()
    }
}
