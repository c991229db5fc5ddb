// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: everything the service knows, in memory, one
// part per area. Every answer of the endpoints is read from or written to these parts.
package standin.cloud

class CloudState {
    val users = Users()
    val tokens = Tokens()
    val pins = Pins()
    val notifications = Notifications()
    val messages = Messages()
    val apps = MobileApps()
    val devices = Devices()
    val schedules = Schedules()
    val tasks = Tasks()
    val maps = Maps()
    val supplies = Supplies()
    val voices = Voices()
    val firmwares = Firmwares()
    val sharing = Sharing()
    val trials = Trials()
}
