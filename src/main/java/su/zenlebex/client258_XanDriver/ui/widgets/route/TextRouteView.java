/*
 * Lays out a route as a vertical list of text blocks (the source place, then the waypoints, then
 * the destination), each with a marker on a vertical line drawn along the left edge. One routine,
 * drawRoute, does the layout twice. onMeasure calls it with no canvas to compute the used bounds,
 * and onDraw calls it with a canvas to paint text, line and markers. Every setter calls reset when
 * something changed, which drops the cached bounds and asks for a new layout and redraw. The
 * marker centres from the last painted pass are kept so a touch, recorded by the touch listener,
 * can be mapped back to a Place. When a current position exists and showPosition is on, a dot is
 * drawn between the nearest marker and a neighbouring one.
 */
package su.zenlebex.client258_XanDriver.ui.widgets.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Place;
import su.zenlebex.client258_XanDriver.util.GeoPoint;
import su.zenlebex.client258_XanDriver.util.Point;
import su.zenlebex.client258_XanDriver.util.ThemeUtils;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

import static su.zenlebex.client258_XanDriver.util.CommonUtils.equalsNullSafe;
import static su.zenlebex.client258_XanDriver.util.CommonUtils.isEmpty;

public class TextRouteView extends View implements RouteHost {

    /**
     * Starts non-null, so the position-dot logic can run before any setPosition call; setPosition
     * with a null longitude or latitude sets it to null.
     */
    private GeoPoint currentPosition = new GeoPoint(53.273735d, 56.8681171d);
    private Place src = null;
    private Place dst = null;
    private List<Place> waypoints = new ArrayList<>();
    /**
     * Marker centres from the last painted pass: index 0 is src, then one entry for each waypoint
     * with a name or address, then dst. Measure-only passes do not replace it.
     */
    private List<Point> routePoints = new ArrayList<>();

    /**
     * Set on every ACTION_DOWN by the touch listener; callers can pass it to nearestPlace.
     */
    public Point touchPoint = new Point();

    /**
     * должен ли быть показан курсор / значок позиции на маршруте
     */
    private boolean showPosition = false;

    /**
     * Large paints are used for src and small ones for waypoints and dst; note paints draw names,
     * and text paints draw addresses. largeTextPaint also draws the route line and markers, and
     * largeNotePaint draws the position dot.
     */
    Paint largeTextPaint;
    Paint largeNotePaint;
    Paint smallTextPaint;
    Paint smallNotePaint;

    /**
     * Area used by the last layout pass. drawRoute sets it at its start and grows it through
     * unions. Null means onMeasure must lay out again.
     */
    Rect bounds = null;

    /**
     * Measure specs of the last layout pass; onMeasure skips a new layout while all four match and
     * bounds is set.
     */
    Integer lastWidthMode = null;
    Integer lastWidth = null;
    Integer lastHeightMode = null;
    Integer lastHeight = null;

    /**
     * Paints depend on theme attributes, so they are built once here from the view's context.
     */
    public TextRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }



    /**
     * Null sizes make drawRoute use the view's current width and height.
     */
    private void drawAll(Canvas canvas) {
        drawRoute(canvas, null, null);
    }

    /**
     * Lays out src, waypoints and dst top to bottom inside a moving rectangle. After each text
     * block its top is moved to the bottom of everything used so far. A null canvas means measure
     * only: sizes are computed and bounds is filled, but nothing is painted and routePoints is
     * kept.
     */
    private void drawRoute(final Canvas canvas, Integer availableWidth, Integer availableHeight) {

        if (src == null) {
            return;
        }

        // TextBlockPainter only touches its canvas when onlyMeasure is false, so a null canvas is
        // allowed here.
        boolean measureOnly = canvas == null;
        if (availableWidth == null) {
            availableWidth = getWidth();
        }
        if (availableHeight == null) {
            availableHeight = getHeight();
        }
        final TextBlockPainter largeNotePrinter = new TextBlockPainter(canvas, largeNotePaint);
        final TextBlockPainter largeTextPrinter = new TextBlockPainter(canvas, largeTextPaint);
        TextBlockPainter smallNotePrinter = new TextBlockPainter(canvas, smallNotePaint);
        TextBlockPainter smallTextPrinter = new TextBlockPainter(canvas, smallTextPaint);
        // All geometry scales with the large note line height. For example, a height of 40 gives
        // marker radii 10 and 6, leftMargin round(20 + 10) = 30, markerX 10 and verticalGap 14.
        float largeMarkerRadius = largeNotePrinter.lineHeight() * 0.25f;
        float smallMarkerRadius = largeNotePrinter.lineHeight() * 0.15f;

        int leftMargin = Math.round(largeNotePrinter.lineHeight() * 0.5f + largeMarkerRadius);
        int markerX = Math.round(largeMarkerRadius);
        int verticalGap = Math.round(largeNotePrinter.lineHeight() * 0.35f);
        // A size of 0 means unlimited. Right is availableWidth minus leftMargin and left is
        // leftMargin, so with width 300 and margin 30 a text block may be 240 px wide.
        int availableWidthNow = availableWidth == 0 ? Integer.MAX_VALUE : availableWidth - leftMargin;
        int availableHeightNow = availableHeight == 0 ? Integer.MAX_VALUE : 0 + availableHeight;

        Rect available = new Rect(leftMargin, 0, availableWidthNow, availableHeightNow); // current left, top for drawing
        List<Point> summaryPoints = new ArrayList<>();

        // bounds points to this same object, so every union below is visible to onMeasure after
        // the call.
        Rect usedBounds = new Rect(0, 0, leftMargin, 0);
        // занятая область нужна в onMeasure
        bounds = usedBounds;
        Place plc = getSrc();

        /* стартовая точка маршрута, обозначается кружком */

        summaryPoints.add(new Point(markerX,
                available.top + Math.round(largeNotePrinter.lineHeight() * 0.5f)));
        // Place name first, in the note paint; the next block starts at the bottom of what is used
        // so far.
        if (!isEmpty(plc.getName())) {
            Rect nowUsed = largeNotePrinter.drawBlock(plc.getName(), available, true, measureOnly);
            usedBounds.union(nowUsed);
            available.set(available.left, usedBounds.bottom, available.right, available.bottom);
        }
        // A non-empty toString decides whether the address is shown, but the text drawn comes from
        // formatAddress. If both name and toString are empty, a placeholder string for a
        // coordinates-only point is shown, so src always gets at least one line.
        if (!isEmpty(plc.toString())) {
            Rect nowUsed = largeTextPrinter.drawBlock(plc.formatAddress(TextRouteView.this.getContext()), available, true, measureOnly);
            usedBounds.union(nowUsed);
            available.set(available.left, usedBounds.bottom, available.right, available.bottom);
        } else if (isEmpty(plc.getName())) {
            String addrStr = getContext().getString(R.string.point_has_coordinates_only);
            Rect nowUsed = largeTextPrinter.drawBlock(addrStr, available, true, measureOnly);
            usedBounds.union(nowUsed);
            available.set(available.left, usedBounds.bottom, available.right, available.bottom);
        }
        // Gap between the src block and the next place.
        available.set(available.left, available.top + verticalGap, available.right, available.bottom);

		/* промежуточные точки маршрута */

        if (waypoints != null && waypoints.size() > 0) {
            // A waypoint with an empty name and an empty toString gets no marker and no space.
            // nearestPlace and the position logic skip the same waypoints, so marker indices stay
            // aligned with places.
            for (int i = 0; i < waypoints.size(); i++) {
                plc = waypoints.get(i);
                if (!isEmpty(plc.getName()) || !isEmpty(plc.toString())) {
                    summaryPoints.add(new Point(markerX, available.top + Math.round(smallNotePrinter.lineHeight() * 0.5f)));
                }
                if (!isEmpty(plc.getName())) {
                    Rect nowUsed = smallNotePrinter.drawBlock(plc.getName(), available, true, measureOnly);
                    usedBounds.union(nowUsed);
                    available.set(available.left, usedBounds.bottom, available.right, available.bottom);
                }
                if (!isEmpty(plc.toString())) {
                    Rect nowUsed = smallTextPrinter.drawBlock(plc.formatAddress(TextRouteView.this.getContext()), available, true, measureOnly);
                    usedBounds.union(nowUsed);
                    available.set(available.left, usedBounds.bottom, available.right, available.bottom);
                }
                if (!isEmpty(plc.getName()) || !isEmpty(plc.toString())) {
                    available.set(available.left, available.top + verticalGap, available.right, available.bottom);
                }
            }
        }

        // Same rules as for waypoints, but with no trailing gap because dst is last.
        if (dst != null) {
            plc = getDst();
            if (!isEmpty(plc.getName()) || !isEmpty(plc.toString())) {
                summaryPoints.add(new Point(markerX, available.top + Math.round(smallNotePrinter.lineHeight() * 0.5f)));
            }
            if (!isEmpty(plc.getName())) {
                Rect nowUsed = smallNotePrinter.drawBlock(plc.getName(), available, true, measureOnly);
                usedBounds.union(nowUsed);
                available.set(available.left, usedBounds.bottom, available.right, available.bottom);
            }
            if (!isEmpty(plc.toString())) {
                Rect nowUsed = smallTextPrinter.drawBlock(plc.formatAddress(TextRouteView.this.getContext()), available, true, measureOnly);
                usedBounds.union(nowUsed);
                available.set(available.left, usedBounds.bottom, available.right, available.bottom);
            }
        }
        // Only the painting pass draws the route line and markers and records routePoints.
        if (!measureOnly) {
            // рисуем линию маршрута
            if (summaryPoints.size() > 1) {
                // рисуем линию
                Point start = summaryPoints.get(0);
                // One line from the first to the last marker, drawn three times one pixel apart to
                // make it 3 px wide.
                Point end = summaryPoints.get(summaryPoints.size() - 1);
                canvas.drawLine(start.x, start.y, end.x, end.y, largeTextPaint);
                canvas.drawLine(start.x - 1, start.y, end.x - 1, end.y, largeTextPaint);
                canvas.drawLine(start.x + 1, start.y, end.x + 1, end.y, largeTextPaint);
                // рисуем маркер первой точки
                canvas.drawCircle(start.x, start.y, largeMarkerRadius, largeTextPaint);
                // рисуем маркеры остальных точек
                summaryPoints.remove(0);
                for (Point p : summaryPoints) {
                    canvas.drawCircle(p.x, p.y, smallMarkerRadius, largeTextPaint);
                }
                summaryPoints.add(0, start);

                // отрисовываем кружок в позиции положения
                if (currentPosition != null) {
                    // список адресов готовим для сортировки
                    List<Place> uniquePlaces = new ArrayList<>();
                    // Built with the same filters as the markers above, so index i here is the
                    // place of summaryPoints entry i. src is non-null here because drawRoute
                    // returned early otherwise.
                    if (src != null) {
                        uniquePlaces.add(src);
                    }
                    if (waypoints != null && waypoints.size() > 0) {
                        for (Place p : waypoints) {
                            if (p != null && (!isEmpty(p.toString()) || !isEmpty(p.getName()))) {
                                uniquePlaces.add(p);
                            }
                        }
                    }
                    if (dst != null && (!isEmpty(dst.toString()) || !isEmpty(dst.getName()))) {
                        uniquePlaces.add(dst);
                    }
                    // At least two places are needed to place a dot between two markers.
                    if (uniquePlaces.size() > 1 && currentPosition != null) {
                        List<Place> sortedPlaces =
                                new ArrayList<>(uniquePlaces);
                        // сортируем по удаленности до текущей позиции
                        Collections.sort(sortedPlaces, new Comparator<Place>() {
                            @Override
                            public int compare(Place lhs, Place rhs) {
                                // Places are ordered by squared distance to the current position,
                                // nearest first.
                                double dist1 = lhs.squaredDistanceTo(currentPosition);
                                double dist2 = rhs.squaredDistanceTo(currentPosition);
                                if (dist1 == dist2) return 0;
                                return dist1 < dist2 ? -1 : 1;
                            }
                        });
                        // ищем два ближайших адреса
                        int fallbackIndex1 = -1;
                        int fallbackIndex2 = -1;
                        // By default, the second place is the second nearest place overall.
                        Place closestPlace = sortedPlaces.get(0);
                        Place secondPlace = sortedPlaces.get(1);

                        // Looks at the route neighbours of the nearest place and keeps their ranks
                        // in the sorted list. If both neighbours exist, the one with the lower
                        // rank, meaning the nearer one, becomes the second place. If only the next
                        // one exists, it is used. If only the previous one exists, the default
                        // stays. For example, with route A,B,C,D and order B,D,A,C: the neighbours
                        // of B are A (rank 2) and C (rank 3), so A is chosen.
                        int supposedIndex = uniquePlaces.indexOf(closestPlace);
                        if (supposedIndex > 0) {
                            // попробуем выяснить не предыдущую ли точку маршрута мы пытаемся показать
                            fallbackIndex1 = sortedPlaces.indexOf(uniquePlaces.get(supposedIndex - 1));
                        }
                        if (supposedIndex < uniquePlaces.size() - 1) {
                            // попробуем выяснить не следующую ли точку маршрута мы пытаемся показать
                            fallbackIndex2 = sortedPlaces.indexOf(uniquePlaces.get(supposedIndex + 1));
                        }
                        if (fallbackIndex1 > -1 && fallbackIndex2 > -1) {
                            // если определены оба соседних адреса, берём ближайший из них
                            secondPlace = sortedPlaces.get(Math.min(fallbackIndex1, fallbackIndex2));
                        } else if (fallbackIndex1 == -1 && fallbackIndex2 > -1) {
                            // если определён только следующий адрес, берём его
                            secondPlace = sortedPlaces.get(fallbackIndex2);
                        }
                        supposedIndex = uniquePlaces.indexOf(closestPlace);

                        // выясняем расстояние до этих мест и координаты точек
                        int placeIdx = supposedIndex;
                        // supposedIndex comes from uniquePlaces, so it also indexes the matching
                        // marker in summaryPoints.
                        Point closestPoint = placeIdx > -1 ? summaryPoints.get(placeIdx) : null;
                        // The dot is drawn only when showPosition was switched on through
                        // setShowPosition.
                        if (showPosition && closestPoint != null) {
                            // вычисляем расстояние до первой точки, если она найдена
                            double dist1 = closestPlace.squaredDistanceTo(currentPosition);
                            CrashlyticsLogger.logInfo("TextRouteView", "Distance to closest place " + dist1);
                            // и до второй, если такая имеется
                            if (secondPlace != null) {
                                double dist2 = secondPlace.squaredDistanceTo(currentPosition);
                                CrashlyticsLogger.logInfo("TextRouteView", "Distance to second closest place " + dist2);
                                CrashlyticsLogger.logInfo("TextRouteView", "Closest place is " + uniquePlaces.get(placeIdx).toString());
                                // рисуем круг между точками со сдвигом, пропорциональным доле расстояния до ближайшей точки
                                int secondIndex = uniquePlaces.indexOf(secondPlace);
                                if (secondIndex != -1) {
                                    CrashlyticsLogger.logInfo("TextRouteView", "Second closest place is " + uniquePlaces.get(secondIndex).toString());
                                    Point secondPoint = summaryPoints.get(secondIndex);
                                    // Uses squared distances, so the share is of squared lengths.
                                    // For example, 4 and 12 give 25%, and with markers 80 px apart
                                    // the dot moves 20 px toward the second marker. If both are 0
                                    // the result is NaN, and Math.round turns it into a shift of
                                    // 0.
                                    double percentDist1FromClosest = dist1 * 100 / (dist1 + dist2);
                                    CrashlyticsLogger.logInfo("TextRouteView", "Distance in percent from closest place " + percentDist1FromClosest + "%");
                                    // The shift keeps the sign of the marker difference, so the
                                    // dot moves up when the second place's marker is above the
                                    // nearest one.
                                    int shiftY = (int) Math.round(percentDist1FromClosest * (secondPoint.y - closestPoint.y) / 100);
                                    canvas.drawCircle(closestPoint.x, closestPoint.y + shiftY, smallMarkerRadius, largeNotePaint);
                                } else {
                                    CrashlyticsLogger.logInfo("TextRouteView", "Second closest place does not exists");
                                }
                            } else {
                                // Without a second place, the dot sits on the nearest marker.
                                canvas.drawCircle(closestPoint.x, closestPoint.y, smallMarkerRadius, largeNotePaint);
                            }

                        }
                    }
                }
            } else if (summaryPoints.size() > 0) {
                // A single marker needs no line, only the large start circle.
                Point start = summaryPoints.get(0);
                canvas.drawCircle(start.x, start.y, largeMarkerRadius, largeTextPaint);
            }
            // Published for nearestPlace, with the start marker already restored at index 0.
            routePoints = summaryPoints;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    private void initPaints() {
        // Colours and sizes come from theme attributes, so they follow the active theme; note
        // colours go through the adjusted lookup.
        largeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeTextPaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        largeTextPaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.largeFontSize, false) * 1.0f);

        largeNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeNotePaint.setColor(ThemeUtils.getThemeColorAdjusted(getContext(), R.attr.noteFontColor, true));
        largeNotePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.largeFontSize, false) * 1.0f);

        smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallTextPaint.setColor(ThemeUtils.getThemeColor(getContext(), R.attr.baseFontColor));
        smallTextPaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.baseFontSize, false) * 1.0f);

        smallNotePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallNotePaint.setColor(ThemeUtils.getThemeColorAdjusted(getContext(), R.attr.noteFontColor, true));
        smallNotePaint.setTextSize(ThemeUtils.getDimension(getContext(), R.attr.baseFontSize, false) * 1.0f);

        setOnTouchListener(new OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press position is stored. Returning false leaves the event to the
                // view's other handlers, such as click listeners.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPoint.set((int)event.getX(), (int)event.getY());
                }

                return false;
            }
        });



        // In the layout editor, sample places are loaded so the preview shows a route.
        if (isInEditMode())
            fillSampleData();
    }

    /*
     * сравнение двух точек, чтобы решить, нужно ли пересоздать
     * маршрут при изменении этой точки в интерфейсе
     */
    private boolean samePlace(Place p1, Place p2) {
        // result becomes true on any difference in street, house, entrance or name, or when
        // exactly one place is null. The method returns its negation. Two nulls count as the same,
        // and places that differ only in fields outside these four are also treated as the same,
        // so the setter keeps the old object.
        boolean result = false;
        if (p1 != null && p2 != null) {
            result |= !equalsNullSafe(p1.getStreet(), p2.getStreet());
            result |= !equalsNullSafe(p1.getHouse(), p2.getHouse());
            result |= !equalsNullSafe(p1.getEntrance(), p2.getEntrance());
            result |= !equalsNullSafe(p1.getName(), p2.getName());
        } else {
            result = p1 != null || p2 != null;
        }
        return !result;
    }

    /**
     * установить текущие координаты
     */
    @Override
    public void setPosition(Double lon, Double lat, Double alt) {
        // Both longitude and latitude are needed. An existing GeoPoint is updated in place instead
        // of being replaced; otherwise the position is cleared and the dot is no longer drawn.
        if (lon != null && lat != null) {
            if (currentPosition == null) {
                currentPosition = new GeoPoint(lat, lon, alt);
            } else {
                currentPosition.setLocation(lon, lat, alt);
            }
        } else {
            currentPosition = null;
        }
        // Any position change forces a new layout and redraw.
        reset();
    }

    @Override
    public void reset() {
        // Clearing bounds makes onMeasure lay out again even if the measure specs are unchanged.
        bounds = null;
        invalidate();
        requestLayout();
    }

    public void clearWaypoints() {
        waypoints.clear();
        reset();
    }

    /**
     * Uses markers from the last draw. Returns null when nothing has been drawn yet or when the
     * nearest marker is 1000 px or more from the touch. Marker index 0 is src, the following
     * markers map in order to the waypoints that have a name or an address, and the rest to dst.
     */
    public Place nearestPlace(final Point touch) {
        // Nothing is drawn until the first painted pass with src set, so routePoints is empty
        // before then.
        if (routePoints == null || routePoints.size() == 0) {
            return null;
        }
        List<Point> testPoints = new ArrayList<>(routePoints);
        Collections.sort(testPoints, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                double dist1 = p1.distanceSquared(touch);
                double dist2 = p2.distanceSquared(touch);
                // Orders markers by their distanceSquared to the touch; only the first after
                // sorting is used.
                return dist1 < dist2 ? -1 : 1;
            }
        });
        Point nearest = testPoints.get(0);
        // The threshold applies to the value of distanceSquared, not to a plain pixel distance.
        if (touch.distanceSquared(nearest) < 1000) {
            // Each waypoint that has a marker uses one step of idx. For example, idx 2 returns the
            // second such waypoint, and an idx past all of them returns dst.
            int idx = routePoints.indexOf(nearest);
            if (idx == 0) {
                return src;
            }
            for (Place p : waypoints) {
                if (!isEmpty(p.getName()) || !isEmpty(p.toString())) {
                    if (--idx == 0) {
                        return p;
                    }
                }
            }
            return dst;
        }
        return null;
    }

    @Override
    public Place getDst() {
        return dst;
    }

    @Override
    public GeoPoint getPosition() {
        return currentPosition;
    }

    @Override
    public Place getSrc() {
        return src;
    }

    protected int getThemeId() {
        // The layout editor has no app settings to read, so a fixed default style is used there.
        if (isInEditMode()) {
            return R.style.SkatTheme_Default;
        } else {
            return ThemeUtils.getThemeResource(getContext());
        }
    }

    @Override
    public List<Place> getWaypoints() {
        return waypoints;
    }


    /**
     * Goes through the setters, so each change triggers reset just as runtime data would.
     */
    public void fillSampleData() {
        Place p = new Place(52.39555d, 55.748767d);
        p.setName("Музей экологии и охраны природы");
        p.setStreet("Шамиля Усманова");
        p.setHouse("31/13");
        setSrc(p);
        p = new Place(52.429633d, 55.740521d);
        p.setName("Электротехника в быту");
        p.setStreet("Холмогорова");
        p.setHouse("70");
        setDst(p);
        List<Place> pl = new ArrayList<>();
        p = new Place(53.213089d, 56.872344d);
        p.setStreet("Майская");
        p.setHouse("15");
        pl.add(p);
        p = new Place(52.416501d, 55.731484d);
        p.setName("Велик");
        p.setStreet("Орджоникизде");
        p.setHouse("22");
        pl.add(p);
        p = new Place(53.200055d, 56.851623d);
        p.setStreet("Оружейника Драгунова");
        p.setHouse("68");
        pl.add(p);
        setWaypoints(pl);
    }

    public void clearRoute() {
        // Nulls are accepted by both setters; with src null the view draws nothing and measures to
        // 0 when not exactly sized.
        setSrc(null);
        setDst(null);
        clearWaypoints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a source place there is no route to show.
        if (src == null) {
            return;
        }
        drawAll(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Layout reruns only when bounds was cleared or any mode or size differs from the last
        // pass. For UNSPECIFIED, null is passed, so drawRoute uses the current size, and a size of
        // 0 means unlimited.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // перемеряем, если параметры изменились
        if (bounds == null || lastWidthMode == null || lastWidth == null || lastHeightMode == null
                || lastHeight == null || lastWidthMode != widthMode || lastWidth != widthSize
                || lastHeightMode != heightMode || lastHeight != heightSize) {

            drawRoute(null,
                    (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ? widthSize : null),
                    (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ? heightSize : null)
            );

            lastWidthMode = widthMode;
            lastWidth = widthSize;
            lastHeightMode = heightMode;
            lastHeight = heightSize;
        }

        // The wanted size adds the left and top offsets of the used area to its right and bottom
        // edges. If drawRoute returned before setting bounds, both are 0.
        int desiredWidth = bounds != null ? bounds.left + bounds.right : 0;
        int desiredHeight = bounds != null ? bounds.top + bounds.bottom : 0;
        int measuredWidth = widthSize;
        int measuredHeight = heightSize;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measuredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            measuredWidth = Math.min(widthSize, desiredWidth);
        } else {
            // Be whatever you want
            measuredWidth = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            measuredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            measuredHeight = Math.min(heightSize, desiredHeight);
        } else {
            // Be whatever you want
            measuredHeight = desiredHeight;
        }

        setMeasuredDimension(measuredWidth,
                measuredHeight);
    }

    @Override
    public void setDst(Place dst) {
        // An equal place, by samePlace, is ignored, so no relayout or redraw happens.
        if (samePlace(this.dst, dst)) return;
        this.dst = dst;
        reset();
    }

    public void setShowPosition(boolean showPosition) {
        // Neither invalidates nor relayouts, so the change shows on the next draw.
        this.showPosition = showPosition;
    }

    @Override
    public void setSrc(Place src) {
        if (samePlace(this.src, src)) return;
        this.src = src;
        reset();
    }

    @Override
    public void setWaypoints(List<Place> waypoints) {
        // A null list clears the stored waypoints, and reset is called only if there were any.
        if (waypoints == null && this.waypoints != null && this.waypoints.size() > 0) {
            this.waypoints.clear();
            reset();
        }
        if (waypoints == null) return;

        // The given places are copied into this view's own list, so later changes to the caller's
        // list do not reach this view. With equal sizes, places are compared pairwise by street
        // and name only, and the first difference replaces the whole list.
        if (waypoints.size() != this.waypoints.size()) {
            this.waypoints.clear();
            this.waypoints.addAll(waypoints);
            reset();
        } else {
            boolean isChanged = false;
            for (int i = 0; i < waypoints.size(); i++) {
                Place p1 = this.waypoints.get(i);
                Place p2 = waypoints.get(i);
                isChanged = !equalsNullSafe(p1.getStreet(), p2.getStreet())
                        || !equalsNullSafe(p1.getName(), p2.getName());
                if (isChanged) {
                    this.waypoints.clear();
                    this.waypoints.addAll(waypoints);
                    reset();
                    return;
                }
            }
        }
    }

    /**
     * Wraps one paint and a canvas; the canvas may be null when only measuring.
     */
    private class TextBlockPainter {

        private Paint paint;
        private Canvas canvas;

        public TextBlockPainter(Canvas canvas, Paint paint) {
            this.canvas = canvas;
            this.paint = paint;
        }

        /**
         * Разбивает строку переносами слов таким образом, чтобы не выйти за заданную ширину
         * @param str Соответствующая строка
         * @param width Ширина в пикселах
         */
        private List<String> splitLines(String str, int width) {
            List<String> result = new ArrayList<>();
            if (isEmpty(str)) {
                result.add(str);
                return result;
            }
            // Greedy word wrap on whitespace runs. An empty text or a single word is returned as
            // one line, even if it is wider than the limit.
            String[] words = str.split("\\s+");

            if (words.length < 2) {
                result.add(str);
                return result;
            }

            // For example, if "ab cd" fits but "ab cd ef" does not, the lines are "ab cd" and
            // "ef". When the last word fits, compLine equals nowLine, so either can be added.
            String nowLine = words[0];
            String compLine = "";
            boolean lastPushed = false;
            for (int i = 1; i < words.length; i++) {
                String word = words[i];
                compLine = nowLine + " " + word;
                if (measureWidth(compLine) > width) {
                    // переносим
                    result.add(nowLine);
                    lastPushed = true;
                    nowLine = word;
                } else {
                    lastPushed = false;
                    nowLine = compLine;
                }
            }
            if (!lastPushed) {
                result.add(compLine);
            } else {
                result.add(nowLine);
            }
            return result;
        }

        private Rect drawLine(String line, int x, int y, boolean onlyMeasure) {
            int height = lineHeight();
            // The baseline is estimated at 75% of the line height instead of using the font
            // ascent.
            int ascent = Math.round(height * 0.75f);
            int usedBottom = y + height;
            if (!onlyMeasure) {
                canvas.drawText(line, x, y + ascent, paint);
            }
            int usedRight = x + measureWidth(line);
            // Reports the area this line occupies, so callers can union it into the block area.
            return new Rect(x, y, usedRight, usedBottom);
        }

        private int measureWidth(String line) {
            return Math.round(paint.measureText(line));
        }

        /**
         * Отрисовывает в заданном прямоугольнике блок текста с переносом по словам
         * @param text текст
         * @param available доступный прямоугольник
         * @return фактически использованный прямоугольник
         */
        public Rect drawBlock(String text, final Rect available, boolean multiline, boolean onlyMeasure) {
            Rect result;
            // Wrapping width is the width of the available rectangle.
            List<String> lines = splitLines(text, available.width());
            // An empty first line yields a zero-size rectangle at the top-left corner, so nothing
            // moves down.
            if (isEmpty(lines.get(0))) {
                result = new Rect(available.left, available.top, available.left, available.top);
            } else {
                result = drawLine(lines.get(0), available.left, available.top, onlyMeasure);
                int usedHeight = lineHeight();
                // Lines after the first are drawn only in multiline mode; drawing stops at the
                // first empty line.
                if (multiline) {
                    for (int i = 1; i < lines.size(); i++) {
                        String line = lines.get(i);
                        Rect lineRect;
                        if (!isEmpty(line)) {
                            lineRect = drawLine(line, available.left, available.top + usedHeight, onlyMeasure);
                            result.union(lineRect);
                            usedHeight += lineHeight();
                        } else {
                            break;
                        }
                        if (lines.size() <= i + 1) {
                            break;
                        }
                    }
                }
            }
            return result;
        }

        public int lineHeight() {
            // The font's integer line spacing, given the paint's settings, plus 5 px of padding.
            return Math.round(paint.getFontMetricsInt(null) * 1f + 5f);
        }
    }

}
