/* Stand-in backend (see Backend): Express and To Go orders, bills, guests, invitations and chat. */
package backend;

class CommerceApi {

    static void register() {
    }
}
