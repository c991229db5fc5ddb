/*
 * Exception with a fixed message, raised when building Retrofit fails.
 */
package com.dorrinia.android.cloudservice.exceptions

class CreateRetrofitException : Exception("Failed to create retrofit.")
