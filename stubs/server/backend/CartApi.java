/*
 * Part of the backend stand-in (see Server): the endpoints of the app's cart screens.
 */
package backend;

final class CartApi {

    private CartApi() {
    }

    static void register(Server server) {
    }
}
