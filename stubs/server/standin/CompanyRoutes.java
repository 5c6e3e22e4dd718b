/*
 * Part of the backend stand-in (see BackendServer): companies, buildings and builders.
 */
package standin;

class CompanyRoutes {

    static void register(BackendServer s) {
    }
}
