/*
 * Part of the backend stand-in (see BackendServer): sign-in, the cabinet, the user's ads, profile settings and favourites.
 */
package standin;

class AccountRoutes {

    static void register(BackendServer s) {
    }
}
