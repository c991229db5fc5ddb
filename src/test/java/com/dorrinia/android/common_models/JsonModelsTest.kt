/*
 * Parses DeviceUserMoshi with Moshi: snake_case JSON names map to the model's properties, and a
 * missing required field throws.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonModelsTest {
    private val adapter = Moshi.Builder().build().adapter(DeviceUserMoshi::class.java)

    @Test
    fun deviceUserParsesWithItsRequiredFieldsAndRejectsAMissingOne() {
        val user = adapter.fromJson("""{"user_id":"u1","account":"a@b.c","owner":true,"display_name":"Ann"}""")!!
        assertEquals("u1", user.userId)
        // display_name lands in nickname.
        assertEquals("Ann", user.nickname)
        val error = assertThrows(JsonDataException::class.java) {
            adapter.fromJson("""{"user_id":"u1","owner":true}""")
        }
        // The second input lacks account, so the error names it.
        assertEquals(true, error.message!!.contains("account"))
    }
}
