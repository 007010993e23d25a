/* Stand-in backend (see Backend): bookings endpoints (courts, classes, restaurants, events, gym, calendar) and their GET data paths. */
package backend;

class ReservasApi {

    static void register() {
    }
}
