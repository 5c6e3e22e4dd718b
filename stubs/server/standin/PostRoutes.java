/*
 * Part of the backend stand-in (see BackendServer): posting and editing ads, their photos and documents, and paid services.
 */
package standin;

class PostRoutes {

    static void register(BackendServer s) {
    }
}
