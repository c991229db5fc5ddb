/*
 * Mutable retry count that starts at zero, with a fixed limit of five.
 */
package app.device

class RetryCounter internal constructor() {
    val limit = 5
    var count = 0
}
