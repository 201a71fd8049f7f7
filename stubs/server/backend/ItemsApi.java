/*
 * Part of the backend stand-in (see Server): the endpoints of the app's items screens.
 */
package backend;

final class ItemsApi {

    private ItemsApi() {
    }

    static void register(Server server) {
    }
}
