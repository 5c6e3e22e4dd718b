/*
 * Part of the backend stand-in (see BackendServer): the magazine, price pages, the realty check and its reports, notifications.
 */
package standin;

class PagesRoutes {

    static void register(BackendServer s) {
    }
}
