/*
 * Holds a user record read from and written to JSON, with each property bound to a JSON key
 * through @Json. Every property is nullable and defaults to null, so a key that is absent from the
 * input leaves its property null rather than failing. The class is otherwise plain data and has no
 * logic beyond a hand-written toString.
 */
package com.dorrinia.android.common_models.moshi

import com.dorrinia.android.common_models.enums.GenderEnum
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserMoshi(
    @Json(name = "user_id")
    var userId: String? = null,
    @Json(name = "account")
    var account: String? = null,
    @Json(name = "enabled")
    var enabled: Boolean? = null,
    @Json(name = "password")
    var password: String? = null,
    @Json(name = "gender")
    var gender: GenderEnum? = null,
    @Json(name = "roles")
    var roles: List<String>? = null,
    @Json(name = "type")
    var type: String? = null,
    @Json(name = "display_name")
    var nickname: String? = null,
    @Json(name = "first_name")
    var firstName: String? = null,
    @Json(name = "last_name")
    var lastName: String? = null,
    @Json(name = "birthday")
    var birthday: String? = null,
    @Json(name = "email")
    var email: String? = null,
    @Json(name = "phone")
    var phone: String? = null,
    @Json(name = "pin")
    var pin: String? = null,
    @Json(name = "icon")
    var icon: String? = null,
    @Json(name = "created")
    var created: String? = null,
    @Json(name = "last_updated")
    var lastUpdated: String? = null,
    @Json(name = "binding_accounts")
    var bindingAccounts: Any? = null,
    @Json(name = "union_id")
    var unionId: String? = null,
    @Json(name = "head_img_url")
    var wechatImgUrl: String? = null,
    @Json(name = "nickname")
    var wechatNickname: String? = null,
    @Json(name = "country")
    val country: String? = null,
    @Json(name = "province")
    val province: String? = null,
    @Json(name = "city")
    val city: String? = null,
    @Json(name = "language")
    var language: String? = null

) {
    // This lists the properties by hand in declaration order. A newly added property is absent
    // from the output until it is added here.
    override fun toString(): String {
        // Each value is interpolated with its own toString. An unset property prints as "null",
        // for example "userId=null", and roles prints as a list such as "[a, b]".
        return "UserMoshi(" +
                "userId=$userId, " +
                "account=$account, " +
                "enabled=$enabled, " +
                "password=$password, " +
                "gender=$gender, " +
                "roles=$roles, " +
                "type=$type, " +
                "nickname=$nickname, " +
                "firstName=$firstName, " +
                "lastName=$lastName, " +
                "birthday=$birthday, " +
                "email=$email, " +
                "phone=$phone, " +
                "pin=$pin, " +
                "icon=$icon, " +
                "created=$created, " +
                "lastUpdated=$lastUpdated, " +
                "bindingAccounts=$bindingAccounts, " +
                "unionId=$unionId, " +
                "wechatImgUrl=$wechatImgUrl, " +
                "wechatNickname=$wechatNickname, " +
                "country=$country, " +
                "province=$province, " +
                "city=$city, " +
                "language=$language" +
                ")"
    }
}
