package app.api

/**
 * The stored login can no longer be used; the user has to sign in again.
 */
class LoginExpiredException : Exception("Login expired")
