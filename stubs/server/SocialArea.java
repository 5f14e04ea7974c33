/*
 * Part of the stand-in for the app's backend (see ApiStandIn).
 */
package server;

final class SocialArea {
    private SocialArea() {
    }

    static void register(ApiStandIn.Routes r) {
    }
}
