/*
 * Part of the backend stand-in (see BackendServer): the search routes: suggestions, map clusters and geocoding, saved searches.
 */
package standin;

class SearchRoutes {

    static void register(BackendServer s) {
    }
}
