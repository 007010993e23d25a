/*
 * Builds fixed menus of golf rental packages for groups of two, three or four golfers. Each
 * package is a JSONObject with a display label under Nombre and four integer counts: Caddies,
 * Carritos, Carretas and eCart. The constructor creates every package once and places the same
 * instances into paquetes2, paquetes3 and paquetes4, so a change to one shared object shows in
 * every array that holds it. getPaquetes selects an array by golfer count. Every array starts with
 * the empty package and lists the solo vehicle options before the caddie combinations, in
 * ascending caddie count.
 */
package com.alvivo.android.crcc.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaquetesGolf {

    /**
     * Public and non-final, so callers can read or replace the arrays directly.
     */
    public JSONObject[] paquetes2, paquetes3, paquetes4;

    /**
     * Every package is built inside one try block. JSONObject.put returns the same object, so each
     * package is a single chained expression.
     */
    public PaquetesGolf() {
        try {

            // The no-package choice, with label " - " and all four counts zero. It is the first
            // entry of every array, so index 0 always means nothing rented.
            JSONObject nada = new JSONObject()
                    .put("Nombre", " - ")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // Carritos-only packages run from 1 to 4, and their labels state the count. carri1 and
            // carri2 appear in all three arrays, carri3 in paquetes3 and paquetes4, and carri4
            // only in paquetes4.
            JSONObject carri1 = new JSONObject()
                    .put("Nombre", "1 Carrito")
                    .put("Caddies", 0)
                    .put("Carritos", 1)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject carri2 = new JSONObject()
                    .put("Nombre", "2 Carritos")
                    .put("Caddies", 0)
                    .put("Carritos", 2)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject carri3 = new JSONObject()
                    .put("Nombre", "3 Carritos")
                    .put("Caddies", 0)
                    .put("Carritos", 3)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject carri4 = new JSONObject()
                    .put("Nombre", "4 Carritos")
                    .put("Caddies", 0)
                    .put("Carritos", 4)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // Carretas-only entries share the label "Solo Carretas". The count lives only in the
            // Carretas field: 2, 3 and 4 for carre2, carre3 and carre4.
            JSONObject carre2 = new JSONObject()
                    .put("Nombre", "Solo Carretas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 2)
                    .put("eCart", 0);

            // Each Carretas-only entry is used by exactly one array, the one whose golfer count
            // equals its Carretas value: carre2 in paquetes2, carre3 in paquetes3 and carre4 in
            // paquetes4.
            JSONObject carre3 = new JSONObject()
                    .put("Nombre", "Solo Carretas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 3)
                    .put("eCart", 0);

            JSONObject carre4 = new JSONObject()
                    .put("Nombre", "Solo Carretas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 4)
                    .put("eCart", 0);

            // Electric-cart-only entries share one label. Their eCart counts are 2, 3 and 4 for
            // eCart2, eCart3 and eCart4.
            JSONObject eCart2 = new JSONObject()
                    .put("Nombre", "Solo Carretas Eléctricas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 2);

            // Likewise, eCart2, eCart3 and eCart4 sit only in paquetes2, paquetes3 and paquetes4
            // respectively.
            JSONObject eCart3 = new JSONObject()
                    .put("Nombre", "Solo Carretas Eléctricas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 3);

            JSONObject eCart4 = new JSONObject()
                    .put("Nombre", "Solo Carretas Eléctricas")
                    .put("Caddies", 0)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 4);

            // One caddie with no vehicle, listed in all three arrays.
            JSONObject caddie1 = new JSONObject()
                    .put("Nombre", "1 Caddie")
                    .put("Caddies", 1)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // In most combination labels, "N Caddie(s) + vehicle" gives the caddie count but not
            // the vehicle count, which lives only in the numeric field. caddie1c1, caddie1c3 and
            // caddie1c4 all read "1 Caddie + Carritos" but carry 1, 3 and 4 Carritos.
            JSONObject caddie1c1 = new JSONObject()
                    .put("Nombre", "1 Caddie + Carritos")
                    .put("Caddies", 1)
                    .put("Carritos", 1)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // caddie1c1, caddie1c3 and caddie1c4 each sit in one array only, paquetes2, paquetes3
            // and paquetes4 in that order, so their Carritos count follows the golfer count.
            JSONObject caddie1c3 = new JSONObject()
                    .put("Nombre", "1 Caddie + Carritos")
                    .put("Caddies", 1)
                    .put("Carritos", 3)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie1c4 = new JSONObject()
                    .put("Nombre", "1 Caddie + Carritos")
                    .put("Caddies", 1)
                    .put("Carritos", 4)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // caddie1cr2 is shared by paquetes2 and paquetes3, so the three-golfer menu offers one
            // caddie with 2 Carretas rather than 3. caddie1cr4 is used only by paquetes4.
            JSONObject caddie1cr2 = new JSONObject()
                    .put("Nombre", "1 Caddies + Carretas")
                    .put("Caddies", 1)
                    .put("Carritos", 0)
                    .put("Carretas", 2)
                    .put("eCart", 0);

            JSONObject caddie1cr4 = new JSONObject()
                    .put("Nombre", "1 Caddie + Carretas")
                    .put("Caddies", 1)
                    .put("Carritos", 0)
                    .put("Carretas", 4)
                    .put("eCart", 0);

            // The eClub packages set the eCart field, not Carretas. caddie1eClub2 serves paquetes2
            // and paquetes3, and caddie1eClub4 serves only paquetes4.
            JSONObject caddie1eClub2 = new JSONObject()
                    .put("Nombre", "1 Caddies + Carretas Eléctricas")
                    .put("Caddies", 1)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 2);

            JSONObject caddie1eClub4 = new JSONObject()
                    .put("Nombre", "1 Caddie + Carretas Eléctricas")
                    .put("Caddies", 1)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 4);

            // caddie2 appears in paquetes2 and paquetes4. paquetes3 has no two-caddie entry
            // without a vehicle.
            JSONObject caddie2 = new JSONObject()
                    .put("Nombre", "2 Caddies")
                    .put("Caddies", 2)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // caddie2c2 is only in paquetes2. paquetes3 uses caddie2c3 instead, and paquetes4 uses
            // caddie2c4.
            JSONObject caddie2c2 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carritos")
                    .put("Caddies", 2)
                    .put("Carritos", 2)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie2c3 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carritos")
                    .put("Caddies", 2)
                    .put("Carritos", 3)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie2c4 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carritos")
                    .put("Caddies", 2)
                    .put("Carritos", 4)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // caddie2cr2 and caddie2eClub2 are shared by paquetes2 and paquetes3, while their
            // 4-count variants below serve only paquetes4.
            JSONObject caddie2cr2 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carretas")
                    .put("Caddies", 2)
                    .put("Carritos", 0)
                    .put("Carretas", 2)
                    .put("eCart", 0);

            JSONObject caddie2cr4 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carretas")
                    .put("Caddies", 2)
                    .put("Carritos", 0)
                    .put("Carretas", 4)
                    .put("eCart", 0);

            JSONObject caddie2eClub2 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carretas Eléctricas")
                    .put("Caddies", 2)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 2);

            JSONObject caddie2eClub4 = new JSONObject()
                    .put("Nombre", "2 Caddies + Carretas Eléctricas")
                    .put("Caddies", 2)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 4);

            // caddie3 is listed only in paquetes4, like caddie3c4, caddie3cr4 and caddie3eClub4.
            // paquetes3 uses the three-count variants caddie3c3, caddie3cr3 and caddie3eClub3
            // instead.
            JSONObject caddie3 = new JSONObject()
                    .put("Nombre", "3 Caddies")
                    .put("Caddies", 3)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie3c3 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carritos")
                    .put("Caddies", 3)
                    .put("Carritos", 3)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie3c4 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carrito")
                    .put("Caddies", 3)
                    .put("Carritos", 4)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie3cr3 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carretas")
                    .put("Caddies", 3)
                    .put("Carritos", 0)
                    .put("Carretas", 3)
                    .put("eCart", 0);

            JSONObject caddie3cr4 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carretas")
                    .put("Caddies", 3)
                    .put("Carritos", 0)
                    .put("Carretas", 4)
                    .put("eCart", 0);

            JSONObject caddie3eClub3 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carretas Eléctricas")
                    .put("Caddies", 3)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 3);

            JSONObject caddie3eClub4 = new JSONObject()
                    .put("Nombre", "3 Caddies + Carretas Eléctricas")
                    .put("Caddies", 3)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 4);

            // Four-caddie packages exist only for paquetes4, and each has either no vehicle or 4
            // of a single vehicle kind.
            JSONObject caddie4 = new JSONObject()
                    .put("Nombre", "4 Caddies")
                    .put("Caddies", 4)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            // The only combination label that also states the vehicle count.
            JSONObject caddie4c4 = new JSONObject()
                    .put("Nombre", "4 Caddies + 4 Carritos")
                    .put("Caddies", 4)
                    .put("Carritos", 4)
                    .put("Carretas", 0)
                    .put("eCart", 0);

            JSONObject caddie4cr4 = new JSONObject()
                    .put("Nombre", "4 Caddies + Carretas")
                    .put("Caddies", 4)
                    .put("Carritos", 0)
                    .put("Carretas", 4)
                    .put("eCart", 0);

            JSONObject caddie4eClub4 = new JSONObject()
                    .put("Nombre", "4 Caddies + Carretas Eléctricas")
                    .put("Caddies", 4)
                    .put("Carritos", 0)
                    .put("Carretas", 0)
                    .put("eCart", 4);

            // Two golfers: 13 entries, with every count at most 2.
            paquetes2= new JSONObject[] {
                    nada,
                    carri1,
                    carri2,
                    carre2,
                    eCart2,
                    caddie1,
                    caddie1c1,
                    caddie1cr2,
                    caddie1eClub2,
                    caddie2,
                    caddie2c2,
                    caddie2cr2,
                    caddie2eClub2
            };

            // Three golfers: 16 entries with counts up to 3. Options for one or two caddies come
            // with 3 Carritos, but with only 2 Carretas or 2 electric carts.
            paquetes3 = new JSONObject[]{
                    nada,
                    carri1,
                    carri2,
                    carri3,
                    carre3,
                    eCart3,
                    caddie1,
                    caddie1c3,
                    caddie1cr2,
                    caddie1eClub2,
                    caddie2c3,
                    caddie2cr2,
                    caddie2eClub2,
                    caddie3c3,
                    caddie3cr3,
                    caddie3eClub3
            };

            // Four golfers: 23 options with counts up to 4, and this is the only group listing
            // caddie-only options from 1 to 4.
            paquetes4 = new JSONObject[]{
                    nada,
                    carri1,
                    carri2,
                    carri3,
                    carri4,
                    carre4,
                    eCart4,
                    caddie1,
                    caddie1c4,
                    caddie1cr4,
                    caddie1eClub4,
                    caddie2,
                    caddie2c4,
                    caddie2cr4,
                    caddie2eClub4,
                    caddie3,
                    caddie3c4,
                    caddie3cr4,
                    caddie3eClub4,
                    caddie4,
                    caddie4c4,
                    caddie4cr4,
                    caddie4eClub4
            };
        } catch (JSONException e) {
            // A JSONException leaves all three arrays null, since they are assigned only after
            // every package is built, and getPaquetes then returns null.
            e.printStackTrace();
        }

    }

    /**
     * Counts 2, 3 and 4 select their own array. Any other count, such as 1 or 5, falls back to the
     * two-golfer list.
     */
    public JSONObject[] getPaquetes(int golferCount) {
        switch (golferCount) {
            case 2:
                return paquetes2;
            case 3:
                return paquetes3;
            case 4:
                return paquetes4;
            default:
                return paquetes2;
        }
    }

}
