/* Stand-in backend (see Backend): golf endpoints, the golf GET data paths. */
package backend;

class GolfApi {

    static void register() {
    }
}
