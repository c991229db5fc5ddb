package app.mqtt

/**
 * Represents the state of an MQTT topic subscription.
 */
enum class SubscriptionState {

    /**
     * The topic is subscribed.
     */
    SUBSCRIBED,

    /**
     * A subscription request has been sent but not yet confirmed.
     */
    SUBSCRIBING,

    /**
     * The topic is not subscribed.
     */
    NOT_SUBSCRIBED
}
