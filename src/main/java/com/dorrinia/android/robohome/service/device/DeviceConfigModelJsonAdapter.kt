/*
 * Parses JSON into DeviceConfigModel and writes it back out. All four keys must be present and
 * non-null. An explicit null fails as soon as it is read. A missing key fails after the object
 * ends. fixedFeatures is neither read nor written, so each parsed model starts with it null.
 */
package com.dorrinia.android.robohome.service.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DeviceConfigModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceConfigModel>() {
    /**
     * selectName returns the position of a name in this list, and the when branches in fromJson
     * are numbered to match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("model_id", "model", "type",
        "features")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "modelId")

    /**
     * The same String adapter reads and writes both model and type.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "modelName")

    /**
     * Types.arrayOf builds the String[] type needed to read the features array.
     */
    private val arrayOfStringAdapter: JsonAdapter<Array<String>> =
        moshi.adapter(Types.arrayOf(String::class.java), emptySet(), "features")

    override fun fromJson(reader: JsonReader): DeviceConfigModel {
        var _reader = reader
        var modelId: Int? = null
        var modelName: String? = null
        var type: String? = null
        var features: Array<String>? = null
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    _reader.skipValue()
                }
                // An explicit JSON null reports unexpectedNull at the reader's position. That is a
                // different error from the missingProperty error raised when the key is absent.
                0 -> {
                    val _temp = intAdapter.fromJson(_reader)
                    if (_temp == null) {
                        throw Util.unexpectedNull("modelId", "model_id", _reader)
                    } else {
                        modelId = _temp
                    }
                }
                1 -> {
                    val _temp = stringAdapter.fromJson(_reader)
                    if (_temp == null) {
                        throw Util.unexpectedNull("modelName", "model", _reader)
                    } else {
                        modelName = _temp
                    }
                }
                2 -> {
                    val _temp = stringAdapter.fromJson(_reader)
                    if (_temp == null) {
                        throw Util.unexpectedNull("type", "type", _reader)
                    } else {
                        type = _temp
                    }
                }
                3 -> {
                    val _temp = arrayOfStringAdapter.fromJson(_reader)
                    if (_temp == null) {
                        throw Util.unexpectedNull("features", "features", _reader)
                    } else {
                        features = _temp
                    }
                }
            }
        }
        _reader.endObject()
        // The checks run in argument order, so only the first absent key is reported. For example,
        // {"model_id":1,"model":"x","type":"y"} fails with a missingProperty error for features.
        return DeviceConfigModel(
            modelId = modelId ?: throw Util.missingProperty("modelId", "model_id", _reader),
            modelName = modelName ?: throw Util.missingProperty("modelName", "model", _reader),
            type = type ?: throw Util.missingProperty("type", "type", _reader),
            features = features ?: throw Util.missingProperty("features", "features", _reader)
        )
    }

    /**
     * Writes the four keys in a fixed order. The cached fixedFeatures list is not written.
     */
    override fun toJson(writer: JsonWriter, value: DeviceConfigModel?) {
        var _writer = writer
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        _writer.beginObject()
        _writer.name("model_id")
        intAdapter.toJson(_writer, value.modelId)
        _writer.name("model")
        stringAdapter.toJson(_writer, value.modelName)
        _writer.name("type")
        stringAdapter.toJson(_writer, value.type)
        _writer.name("features")
        arrayOfStringAdapter.toJson(_writer, value.features)
        _writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(DeviceConfigModel)" }
}
