/*
 * Exception with a fixed message for invalid authentication information.
 */
package com.dorrinia.android.cloudservice.exceptions

class InvalidAuthInfoException : Exception("Invalid Auth Info Exception")
