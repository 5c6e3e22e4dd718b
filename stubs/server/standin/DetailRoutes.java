/*
 * Part of the backend stand-in (see BackendServer): the ad detail routes: favourites, comments, complaints, price history, analytics, logs.
 */
package standin;

class DetailRoutes {

    static void register(BackendServer s) {
    }
}
