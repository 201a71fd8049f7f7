/*
 * Part of the backend stand-in (see Server): the endpoints of the app's account screens.
 */
package backend;

final class AccountApi {

    private AccountApi() {
    }

    static void register(Server server) {
    }
}
