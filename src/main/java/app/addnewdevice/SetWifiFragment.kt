/*
 * Collects a Wi-Fi network name and an optional password, hands them to the shared DeviceBinder to
 * start binding, and tells the hosting activity to move on. The name field is prefilled from the
 * constructor argument when that is not blank. The password starts visible, and the eye icon
 * toggles between visible and masked input. A note about 5 GHz is shown only when the binder
 * reports no 5G support. The click handlers reach the views through weak references, and the
 * fields are cleared in onDestroyView.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.SetWifiSubviewBinding
import app.feedback.AppUtils
import com.tesla.android.vacuum.goog.R
import app.logging.Logger
import util.text.StringUtils
import java.lang.ref.WeakReference

/**
 * SetWifiFragment is for user to input wifi name and password.
 */
class SetWifiFragment(private val wifiName: String = "") : Fragment() {

    private lateinit var viewModel: DeviceBinder
    private var passwordVisible: Boolean = false
    private var nameInput: EditText? = null
    private var passwordInput: EditText? = null
    private var listenerRef: WeakReference<WifiStepListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listenerRef = WeakReference(requireActivity() as WifiStepListener)
        } catch (e: ClassCastException) {
            // A host that is not a WifiStepListener is only logged here. listenerRef then stays
            // null, and the next and back clicks notify nobody.
            Logger.log("${requireActivity()} must implement ISetWifiFragmentListener.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = SetWifiSubviewBinding.inflate(inflater, container, false)
        nameInput = binding.inputWifiName
        passwordInput = binding.inputWifiPwd

        val weakImagePwdEye = WeakReference(binding.imagePwdEye)
        val weakInputName = WeakReference(nameInput)
        val weakInputPwd = WeakReference(passwordInput)
        passwordInput?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // Kept in step with the inputType set just above. The eye toggle flips this flag first and
        // derives both the input type and the icon from it.
        passwordVisible = true

        // Register an onClick listener
        binding.imagePwdEye.setOnClickListener { view ->
            passwordVisible = !passwordVisible
            weakInputPwd.get()?.apply {
                inputType = if (passwordVisible) {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                } else {
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
            val imgEye = if (passwordVisible)
                R.mipmap.activity_register_eye_opened
            else
                R.mipmap.activity_register_eye_closed
            weakImagePwdEye.get()?.setImageResource(imgEye)
        }

        // Register an onClick listener
        // Called when the user taps the next button.
        val weakContext = WeakReference(requireContext())
        binding.buttonNext.setOnClickListener { view ->
            // Get wifi name and password.
            val nameText = weakInputName.get()?.text
            val pwdText = weakInputPwd.get()?.text
            // Check input wifi name.
            if (nameText == null || nameText.toString().isEmpty()) {
                weakContext.get()?.let { context ->
                    AppUtils.showMessage(context, R.string.activity_add_new_device_warning_fill_ssid_and_password)
                }
                return@setOnClickListener
            }
            // The keyboard is hidden only after the name passes the check, so a failed attempt
            // leaves it open.
            passwordInput?.let { input -> AppUtils.hideKeyboard(requireContext(), input) }
            // Check input password, allow password to be empty.
            val pwd = pwdText?.toString()
            submitWifi(nameText.toString(), pwd)
        }

        // Register an onClick listener
        binding.buttonPrevious.setOnClickListener(this::onCancelClicked)

        // Only a name that is non-empty and not blank per StringUtils is written into the field.
        nameInput?.let { // Set initial wifi name when non-empty
            input -> if (wifiName.isNotEmpty() && !StringUtils.isBlank(wifiName)) {
                input.setText(wifiName)
            }
        }

        // Showing and hide 5G not supported according the device information.
        binding.textNotSupport5g.visibility = if (viewModel.supports5GWifi()) {
            View.GONE
        } else {
            View.VISIBLE
        }
        return binding.root
    }

    override fun onDestroyView() {
        nameInput?.clearFocus()
        passwordInput?.clearFocus()
        nameInput = null
        passwordInput = null

        super.onDestroyView()
    }

    private fun submitWifi(name: String, password: String?) {
        // An empty password is passed on as null: "" becomes null, while "abc" is passed
        // unchanged.
        viewModel.startBind(name, password.takeUnless { it.isNullOrEmpty() })
        listenerRef?.get()?.onWifiStepNext()
    }

    private fun onCancelClicked(view: View) {
        listenerRef?.get()?.onWifiStepBack()
    }

}
