/*
 * Part of the backend stand-in (see Server): the endpoints of the app's shell screens.
 */
package backend;

final class ShellApi {

    private ShellApi() {
    }

    static void register(Server server) {
    }
}
