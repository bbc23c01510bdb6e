package su.zenlebex.client258_XanDriver.ui.widgets.route;

import java.util.List;

import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.util.GeoPoint;

/**
 * Contract for route views. setPosition takes longitude before latitude. reset drops cached layout
 * so the route is recomputed from scratch.
 */
public interface RouteHost {

    /**
     * установить адрес начального пункта (src - source), который
     * будет использоваться и показываться на маршруте
     */
    void setSrc(Place place);

    /**
     * установить адрес конечного пункта (dst - destination), который
     * будет использоваться и показываться на маршруте
     */
    void setDst(Place place);

    /**
     * задать промежуточные точки маршрута
     */
    void setWaypoints(List<Place> points);

    /**
     * вернуть текущий адрес пункта назначения (dst - destination)
     */
    Place getDst();

    /**
     * получить текущую позицию
     */
    GeoPoint getPosition();

    /**
     * вернуть адрес загрузки (src - source)
     */
    Place getSrc();

    /**
     * вернуть текущие промежуточные точки
     */
    List<Place> getWaypoints();

    /**
     * установить текущие координаты
     */
    void setPosition(Double lon, Double lat, Double alt);

    /**
     * сбросить внутреннее состояние маршрута. Маршрут пересчитается с нуля
     */
    void reset();

}
