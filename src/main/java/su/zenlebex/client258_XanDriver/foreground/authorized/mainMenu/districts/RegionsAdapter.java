/*
 * Backs the regions grid and draws each region as a title plus a counts line. It holds the Region
 * list given by setRegions, the registered region and its free order count, and a text size.
 * Update methods find a region by id, change its fields in place and call notifyDataSetChanged so
 * the grid rebinds its cells; ids not in the list are ignored. highlight marks a region and posts
 * a delayed clear on highlightHandler. No method locks its fields, and DistrictsFragment calls
 * them all through its main-looper handler.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.ui.widgets.SquareGridLayout;

public class RegionsAdapter extends BaseAdapter {
    /**
     * Milliseconds a region stays highlighted.
     */
    static int highlightDuration = 400;

    private Context context;
    private List<Region> regions;
    private Float textSize = null;
    private Integer registeredRegionId = null;
    private Integer registeredFreeOrders = null;




    /**
     * A no-argument Handler binds to the looper of the thread that constructs the adapter, and
     * DistrictsFragment builds it in onCreate.
     */
    final Handler highlightHandler = new Handler();

    public RegionsAdapter(Context context) {
        this.context = context;
        // Sets a theme-based default size that setTextSize later replaces.
        readTextSize();
    }


    // Закрытые методы

    private void clearHighlight(int regionId) {
        // Looks the region up again by id. This still works if setRegions replaced the list in the
        // meantime, and it does nothing if the region is gone.
        Region r = findRegion(regionId);
        if (r == null) return;
        r.highlighted = false;
        notifyDataSetChanged();
    }

    private RegionViewHolder createHolder(View view) {
        RegionViewHolder holder = new RegionViewHolder();
        holder.titleView = (TextView)view.findViewById(R.id.regionItemTitleText);
        holder.contentView = (TextView)view.findViewById(R.id.regionItemContentText);
        holder.layoutView = (SquareGridLayout)view.findViewById(R.id.regionItemLayoutView);
        return holder;
    }

    private void readTextSize() {
        TypedValue tv = new TypedValue();
        // Resolves the theme's textSize attribute and converts it to pixels with the default
        // display's metrics.
        context.getApplicationContext().getTheme().resolveAttribute(android.R.attr.textSize, tv, true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        this.textSize = tv.getDimension(displayMetrics);
    }

    /**
     * Находит регион по его идентификатору
     */
    public Region findRegion(int regionId) {
        if (regions == null)
            return null;

        // Linear scan; with duplicate ids the first match wins.
        for (Region r : regions)
            if (r.id == regionId)
                return r;

        return null;
    }

    /**
     * Возвращает true, если регион зарегистрирован
     */
    public boolean isRegistered(int regionId) {
        // False while no region is registered.
        return registeredRegionId != null && registeredRegionId == regionId;
    }


    // События адаптера

    public void highlight(final int regionId) {
        try {
            Region r = findRegion(regionId);
            if (r == null) return;

            r.highlighted = true;
            notifyDataSetChanged();

            // Включаем новые заказы
            // 1. Отсрочка снятия новых заказов
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    clearHighlight(regionId);
                }
            };
            // Each call posts its own clear. If a region is highlighted at 0 ms and again at 300
            // ms, both end at 400 ms, when the first clear runs.
            highlightHandler.postDelayed(run, highlightDuration);
        } catch (IndexOutOfBoundsException | NullPointerException ex) {
            // Ошибки подсветки игнорируются
        }
    }




    // Переопределяемые методы BaseAdapter

    @Override
    public int getCount() {
        // Zero until setRegions is called, so the grid shows nothing before the first list
        // arrives.
        return regions != null ? regions.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return regions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // 1. Извлекаем регион и холдер
        Region r = (Region)getItem(i);
        RegionViewHolder holder;

        // 2. Если представление пока не создано, то создаем его
        if (view == null) {
            // 2.1. Подготавливаем View
            /// 1. Создаем контейнер
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the grid adds the returned view itself.
            view = inflater.inflate(R.layout.item_regions, viewGroup, false);

            // 2.2. Находим элементы формы
            holder = createHolder(view);

            // 2.3. Сохраняем в холдере подключенные элементы
            view.setTag(holder);
        }
        else {
            // For a recycled view, reuse the holder stored in its tag instead of looking the views
            // up again.
            holder = (RegionViewHolder)view.getTag();
        }

        // 3. Проецируем данные на форму
        if (holder != null) {
            // equals is false while registeredRegionId is null, so no cell is marked then.
            boolean regionIsRegistered = r.id.equals(registeredRegionId);

            holder.titleView.setText(r.name);
            holder.layoutView.setHasNewOrders(r.highlighted);
            holder.layoutView.setHasfree(r.hasFree());
            holder.layoutView.setRegistered(regionIsRegistered);

            if (regionIsRegistered) {
                // A registered cell shows the free orders reported at registration before cars and
                // free orders: 3 with 5 cars and 2 free gives "3/5:2", while other cells show
                // "5:2".
                holder.contentView.setText(String.format("%s/%s:%s", registeredFreeOrders, r.cars, r.freeOrders));
            } else {
                holder.contentView.setText(String.format("%s:%s", r.cars, r.freeOrders));
            }

            if (textSize != null) {
                // Sizes are in pixels here, because readTextSize and setTextSize both store
                // pixels.
                holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                holder.contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }

        return view;
    }

    public void setCarsCount(int regionId, int count) {
        Region region = findRegion(regionId);
        if (region == null)
            return;

        region.cars = count;
        notifyDataSetChanged();
    }

    public void setFreeOrders(int regionId, int count) {
        Region region = findRegion(regionId);
        if (region == null)
            return;

        region.freeOrders = count;
        notifyDataSetChanged();
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
        notifyDataSetChanged();
    }

    public void updateRegion(int regionId, int t, int cycle) {
        Region r = findRegion(regionId);
        if (r == null)
            return;

        // t is stored as the car count and cycle as the free order count.
        r.cars = t;
        r.freeOrders = cycle;
        notifyDataSetChanged();
    }

    public void setRegistered(int regionId, int freeOrdersCount) {
        registeredRegionId = regionId;
        // Keeps the count from onRegionSelected to show in the registered cell's text.
        registeredFreeOrders = freeOrdersCount;
        notifyDataSetChanged();
    }

    public void setRegisteredRegionId(Integer regionId) {
        // Passing null clears the registration mark.
        this.registeredRegionId = regionId;
        notifyDataSetChanged();
    }

    public void setTextSize(float size) {
        // Переводим размер из dp в пиксели
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
    }


    // Внутренние классы

    static class RegionViewHolder
    {
        /**
         * Views found once per inflated cell and kept in the view's tag.
         */
        TextView titleView;
        TextView contentView;
        SquareGridLayout layoutView;
    }
}
