/*
 * Part of the backend stand-in (see BackendServer): balance, payments, promo codes, House Plus and reviews.
 */
package standin;

class BalanceRoutes {

    static void register(BackendServer s) {
    }
}
