// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: verification codes sent by e-mail and SMS
// (/api/email, /api/sms, /api/check-pin).
package standin.cloud

import java.security.SecureRandom

class Pins {
    /** A code the service has sent, to an account (e-mail) or a phone number. */
    class Message(val to: String, val purpose: String, val code: String, val language: String?)

    /** Every code sent, oldest first: the mailbox and phone of the people using the service. */
    val sent = mutableListOf<Message>()

    private val pending = HashMap<String, String>()
    private val verifiedPhones = HashSet<String>()
    private val random = SecureRandom()

    /** Sends a new six-digit code for the purpose; it replaces the one sent before. */
    fun send(to: String, purpose: String, language: String?): String {
        val code = String.format("%06d", random.nextInt(1_000_000))
        pending["$purpose:$to"] = code
        sent += Message(to, purpose, code, language)
        return code
    }

    fun matches(to: String?, purpose: String, code: String?): Boolean =
        to != null && code != null && pending["$purpose:$to"] == code

    fun consume(to: String, purpose: String) {
        pending.remove("$purpose:$to")
    }

    fun verify(phone: String) {
        verifiedPhones += phone
    }

    fun isVerified(phone: String): Boolean = phone in verifiedPhones

    companion object {
        const val ACTIVATE = "activate"
        const val RESET_PASSWORD = "resetpassword"
        const val SMS = "sms"
    }
}

/** A mainland mobile number: 11 digits starting with 1. */
fun isPhone(text: String): Boolean = Regex("1\\d{10}").matches(text)

fun Router.verificationRoutes(state: CloudState) {
    // func=activate or resetpassword; the code goes to the user of the account.
    route("GET", "/api/email") { request ->
        state.authorize(request)
        val func = request.query["func"]
        if (func != Pins.ACTIVATE && func != Pins.RESET_PASSWORD) apiError(400, "BAD_REQUEST", "Unknown func: $func")
        val user = state.users.findByAccount(request.query["account"] ?: "") ?: apiError(404, "NOT_FOUND", "User not found")
        state.pins.send(user["account"] as String, func, request.query["lang"])
        Reply(200)
    }

    route("GET", "/api/sms/([^/]+)") { request ->
        state.authorize(request)
        val phone = request.params[0]
        if (!isPhone(phone)) apiError(400, "BAD_REQUEST", "Failed to send verification code to $phone")
        state.pins.send(phone, Pins.SMS, null)
        Reply(200)
    }

    // A matching code marks the phone verified; it stays valid for the request that uses it.
    route("GET", "/api/check-pin/([^/]+)/([^/]+)") { request ->
        state.authorize(request)
        val (phone, code) = request.params
        if (!state.pins.matches(phone, Pins.SMS, code)) apiError(400, "BAD_REQUEST", "Invalid pin", BodyCodes.INVALID_PIN)
        state.pins.verify(phone)
        Reply(200)
    }
}
