/*
 * Builds fixed Polygon objects, each made of a closed ring of GeoPoints (the first point is
 * repeated as the last) and a list of Stop entries with a title, city, street, number and
 * coordinates. Each call creates new objects, and getAllRoutes collects the three built here into
 * a new list.
 */
package app.geo;

import java.util.ArrayList;
import java.util.List;

import points.GeoPoint;
import zones.Polygon;
import zones.Stop;

public class SampleRoutes {

    public static Polygon getAirportRoute() {

        // The ring is closed: the fifth point repeats the first.
        List<GeoPoint> gpList = new ArrayList<GeoPoint>();
        gpList.add(new GeoPoint(54.34895, 18.653119));
        gpList.add(new GeoPoint(54.348443, 18.656136));
        gpList.add(new GeoPoint(54.347699, 18.655444));
        gpList.add(new GeoPoint(54.348243, 18.652451));
        gpList.add(new GeoPoint(54.34895, 18.653119));

        List<Stop> stopList = new ArrayList<Stop>();

        Stop s = new Stop();
        s.setTitle("Ławnicza");
        s.setCity("Gdańsk");
        // The street is copied from the title, so setTitle must run before this line.
        s.setStreet(s.getTitle());
        s.setNumber("3");
        s.setLatitude(54.348);
        s.setLongitude(18.652171);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Piwna");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        s.setNumber("32");
        s.setLatitude(54.349473);
        s.setLongitude(18.652747);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Ogarna");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        s.setNumber("6");
        s.setLatitude(54.347117);
        s.setLongitude(18.654465);
        stopList.add(s);

        // The same display name is passed to getAirportTerminalRoute's polygon as well.
        return new Polygon("Lotnisko Gdańsk", gpList, stopList);
    }

    public static Polygon getAirportTerminalRoute() {

        // Six entries, with the last repeating the first, form a five-sided closed ring.
        List<GeoPoint> gpList = new ArrayList<GeoPoint>();
        gpList.add(new GeoPoint(54.384309, 18.462743));
        gpList.add(new GeoPoint(54.382900, 18.471016));
        gpList.add(new GeoPoint(54.377448, 18.482934));
        gpList.add(new GeoPoint(54.372986, 18.479061));
        gpList.add(new GeoPoint(54.379165, 18.454763));
        gpList.add(new GeoPoint(54.384309, 18.462743));

        List<Stop> stopList = new ArrayList<Stop>();

        Stop s = new Stop();
        s.setTitle("Lotnisko - Terminal T1");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        // The stops of this route have no house number, so an empty string is stored.
        s.setNumber("");
        s.setLatitude(54.380833);
        s.setLongitude(18.468574);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Lotnisko - Terminal T2");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        s.setNumber("");
        s.setLatitude(54.382655);
        s.setLongitude(18.465749);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Lotnisko - hotel Hampton by Hilton");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        s.setNumber("");
        s.setLatitude(54.382828);
        s.setLongitude(18.469191);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Lotnisko - PLL LOT s.a.");
        s.setCity("Gdańsk");
        s.setStreet(s.getTitle());
        s.setNumber("");
        s.setLatitude(54.380912);
        s.setLongitude(18.473169);
        stopList.add(s);

        return new Polygon("Lotnisko Gdańsk", gpList, stopList);
    }

    /**
     * Order: market square first, then the airport terminal, then the airport route. Every call
     * builds fresh polygons.
     */
    public static List<Polygon> getAllRoutes() {
        List<Polygon> list = new ArrayList<Polygon>();
        list.add(getMarketSquareRoute());
        list.add(getAirportTerminalRoute());
        list.add(getAirportRoute());
        return list;
    }

    public static Polygon getMarketSquareRoute() {

        List<GeoPoint> gpList = new ArrayList<GeoPoint>();
        // The four distinct corners form an axis-aligned rectangle between latitudes 51.1088 and
        // 51.11119 and longitudes 17.03003 and 17.034.
        gpList.add(new GeoPoint(51.111190, 17.030030));
        gpList.add(new GeoPoint(51.111190, 17.034000));
        gpList.add(new GeoPoint(51.108800, 17.034000));
        gpList.add(new GeoPoint(51.108800, 17.030030));
        gpList.add(new GeoPoint(51.111190, 17.030030));

        List<Stop> stopList = new ArrayList<Stop>();

        Stop s = new Stop();
        s.setTitle("Plac Solny obok Guinnessa");
        s.setCity("Wrocław");
        // Here street and title differ, so the street is set explicitly rather than copied.
        s.setStreet("Plac Solny");
        s.setNumber("6");
        s.setLatitude(51.109832);
        s.setLongitude(17.029010);
        stopList.add(s);

        s = new Stop();
        s.setTitle("Skrzyżowanie ulic św. Mikołaja i Kiełbaśniczej");
        s.setCity("Wrocław");
        s.setStreet("św. Mikołaja");
        s.setNumber("7");
        s.setLatitude(51.111285);
        s.setLongitude(17.029540);
        stopList.add(s);

        return new Polygon("Rynek Wrocław", gpList, stopList);
    }
}
