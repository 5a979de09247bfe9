/*
 * Decoded answer of TmaApi.getCities; the list starts empty rather than null.
 */
package app.tma.api.model;

import java.util.ArrayList;

import cart.model.CatalogCity;

public class CityList {
    public ArrayList<CatalogCity> cities = new ArrayList<>();
}
