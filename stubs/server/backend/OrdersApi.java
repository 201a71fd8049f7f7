/*
 * Part of the backend stand-in (see Server): the endpoints of the app's orders screens.
 */
package backend;

final class OrdersApi {

    private OrdersApi() {
    }

    static void register(Server server) {
    }
}
