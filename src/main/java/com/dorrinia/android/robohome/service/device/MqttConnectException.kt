/*
 * Exception that carries the MQTT connection failure reason for callers.
 */
package com.dorrinia.android.robohome.service.device

import app.device.ConnectFailure as MqttConnectError

class MqttConnectException(
    /**
     *  MQTT 连接错误码
     */
    val reason: MqttConnectError
): Exception("Mqtt Connect Exception")
