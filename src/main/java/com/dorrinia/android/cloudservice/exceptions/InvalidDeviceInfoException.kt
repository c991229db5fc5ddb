/*
 * Exception with a fixed message for invalid device information.
 */
package com.dorrinia.android.cloudservice.exceptions

class InvalidDeviceInfoException : Exception("Invalid Device Info Exception")
