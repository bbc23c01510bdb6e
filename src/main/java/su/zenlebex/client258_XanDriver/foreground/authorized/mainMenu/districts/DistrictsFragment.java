/*
 * Shows the regions as a grid fed by a remote service callback, and lets the driver open region
 * actions, switch autoregistration and pick a profile. Service events arrive on regionsListener,
 * are posted to the main thread and change the shared RegionsAdapter, which redraws the grid.
 * onCreate builds the adapter, handler and listener. onCreateView inflates the grid, sizes its
 * cells from the "regionSize" preference and syncs the autoreg checkbox with stored flags.
 * onServiceReady and onServiceDisconnected register and unregister the listener, and preferences
 * such as "autoreg_activated", "autoreg_required" and "register_enable" decide what a tap or
 * toggle does.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Locale;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.Profile;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.service.RegionsCallback;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class DistrictsFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    Handler handler;
    View rootView;
    RegionsAdapter regionsAdapter;
    /**
     * Remote callback whose methods each hand their arguments to regionsAdapter on the main
     * looper, since binder calls arrive off the UI thread.
     */
    RegionsCallback.Stub regionsListener;

    public void createListener() {
        regionsListener = new RegionsCallback.Stub() {
            @Override
            public void onRegionsLoaded(final List<Region> regions) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the whole region list; the adapter keeps the list object it is
                        // given.
                        regionsAdapter.setRegions(regions);
                    }
                });
            }

            @Override
            public void onRegionSelected(final int regionId, final int freeOrderId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the region as registered and stores freeOrderId as the count shown
                        // first in its cell, as in "3/5:2". Button mode may then switch
                        // autoregistration off.
                        regionsAdapter.setRegistered(regionId, freeOrderId);

                        applyAutoregButtonMode();
                    }
                });
            }

            @Override
            public void onRegionRemoved(final int regionId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Flags the region for a short highlight, which the adapter clears by
                        // itself after highlightDuration.
                        regionsAdapter.highlight(regionId);
                    }
                });
            }

            @Override
            public void onRegionMoved(final int regionId, final int t, final int cycle) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // t becomes the region's car count and cycle its free order count.
                        regionsAdapter.updateRegion(regionId, t, cycle);
                    }
                });
            }

            @Override
            public void onRegionChanged(final int regionId, final int newCycle) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the free order count changes here; the car count stays.
                        regionsAdapter.setFreeOrders(regionId, newCycle);
                    }
                });
            }

            @Override
            public void onRegionsCleared() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the registered mark from every cell.
                        regionsAdapter.setRegisteredRegionId(null);
                    }
                });
            }

            @Override
            public void onRegionUpdated(final int regionId, final int carsCount) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        regionsAdapter.setCarsCount(regionId, carsCount);
                    }
                });
            }
        };
    }


    /**
     * Runs only after a region selection: in button mode, a registration ends autoregistration by
     * writing the flag false. The checkbox is not redrawn here; setupAutoregCheckbox reads the
     * flag again when the view is next created.
     */
    private void applyAutoregButtonMode() {
        // Если включен auto-reg button-mode и кнопка автореги нажата,
        // то переключается auto-reg в 0
        boolean buttonMode = prefs
                .getString("autoreg_button_mode", "0")
                .equals("1");
        boolean autoregOn = prefs.getBoolean("autoreg_activated", false);

        if (buttonMode && autoregOn) {
            CrashlyticsLogger.logDebug("DistrictsFragment", "Autoreg button mode is activated - disable autoregistry");

            prefs.edit().putBoolean("autoreg_activated", false).apply();
        }
    }


    public void applyRegionSize() {
        // 1. Читаем размер из настроек
        String sz = prefs.getString("regionSize", "normal");
        // A null value is treated like an unknown one and falls back to normal.
        if (sz == null)
            sz = "normal";

        float width;
        float fontSize;
        // Each size pairs a column width in dp with a font size in dp; for example "big" gives a
        // 135 dp column and 24 dp text.
        switch (sz) {
            case "micro":
                width = 60;
                fontSize = 10;
                break;
            case "small":
                width = 80;
                fontSize = 14;
                break;
            case "big":
                width = 135;
                fontSize = 24;
                break;
            case "large":
                width = 270;
                fontSize = 48;
                break;
            case "normal":
            default:
                width = 90;
                fontSize = 16;
                break;
        }

        // 2. Применем размеры
        int ww = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());

        // The width was converted to pixels above. At a display density of 2.0, "big" becomes 270
        // px, and the int cast drops any fraction.
        GridView grid = rootView.findViewById(R.id.regionsGrid);
        grid.setColumnWidth(ww);

        // The adapter converts this dp value to pixels itself and applies it when rows are next
        // bound.
        regionsAdapter.setTextSize(fontSize);
    }

    @SuppressLint("ApplySharedPref")
    public void onAutoregToggled(View checkbox) {
        // If the service is unavailable, the preference is not written.
        if (!checkServiceAvailable())
            return;

        // When autoregistration is required, setupAutoregCheckbox disables the checkbox, and this
        // check also keeps the flag from changing.
        if (prefs.getString("autoreg_required", "0")
                .equals("1"))
            return;

        // The click has already toggled the checkbox, so isChecked reports the new state.
        boolean checked = ((CheckBox)checkbox).isChecked();

        try {
            // commit writes synchronously, so the flag is stored before service.setPresent is
            // called.
            prefs.edit().putBoolean("autoreg_activated", checked).commit();
            // Called after the flag is stored. If the remote call fails, the new flag value stays
            // committed.
            service.checkRegionEntry(true);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists profiles from the service with their distance. A picked entry is passed to
     * service.acceptOrderAt by its id.
     */
    public void showProfilePicker() {
        if (!checkServiceAvailable())
            return;

        try {
            // 1. Создаем диалог
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.available_profiles);

            // 2. Создаем список
            final List<Profile> profiles = service.getProfiles();
            final String[] titles = new String[profiles.size()];
            // titles keeps the order of profiles, so the index i reported by the dialog maps
            // straight back to the same Profile.
            for (int i = 0; i < titles.length; i++) {
                Profile p = profiles.get(i);
                // Distance is in metres, so 2500 shows as 2.500 followed by the kilometers_short
                // string, using the default locale's decimal sign.
                if (p.getDistance() != null) {
                    // 1000m = 1 км
                    titles[i] = String.format(Locale.getDefault(), "%s (%.3f %s)", p.getCityName(), (double)p.getDistance() / 1000, getResources().getString(R.string.kilometers_short));
                } else {
                    // A profile with no known distance shows a question mark in place of the
                    // number.
                    titles[i] = String.format("%s (? %s)", p.getCityName(), getResources().getString(R.string.kilometers_short));
                }
            }

            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The picked profile's id goes to service.setProfile. A remote failure or
                        // a null reference shows profile_change_error instead of crashing the
                        // dialog.
                        service.setProfile(profiles.get(i).getId());
                    } catch (RemoteException | NullPointerException ex) {
                        // Сообщаем пользователю, что профиль не применен
                        ex.printStackTrace();
                        Toast.makeText(((AlertDialog) dialogInterface).getContext(), R.string.profile_change_error, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // 3. Показываем диалог
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    public void openFreeOrders(int regionId) {
        Bundle args = new Bundle();
        args.putInt("regionId", regionId);
        // Passes the region under the "regionId" key, the same key DistrictCarsFragment reads.
        navigateTo(R.id.action_districtsFragment_to_freeOrdersFragment, args);
    }


    public void updateProfileButton(String profileName, boolean canChange) {
        Button profileSelectButton = (Button)rootView.findViewById(R.id.profileSelectButton);
        // If the inflated view has no such button, nothing is updated.
        if (profileSelectButton == null)
            return;

        profileSelectButton.setText(profileName);
        // The name is always set, but the button is hidden when the service says the profile
        // cannot be changed.
        profileSelectButton.setVisibility(canChange ? View.VISIBLE : View.GONE);
    }




    // Обработчики событий

    public void setupAutoregCheckbox() {
        // 1. Читаем компоненты
        CheckBox autoregButton = (CheckBox) rootView.findViewById(R.id.autoregCheckbox);

        // 2. Ставим обработчик клика
        autoregButton.setEnabled(true);
        // This is a click listener, so the programmatic toggle calls below do not reach
        // onAutoregToggled and write no preferences.
        autoregButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAutoregToggled(view);
            }
        });

        // 3. Включаем чекбокс автореги
        boolean enable = PrefsReader.readFlag(prefs, "autoreg_enable");
        // autoreg_enable decides visibility; required mode below overrides it.
        autoregButton.setVisibility(enable ? View.VISIBLE : View.GONE);

        // 3.a. Подтягиваем включенный статус из настроек
        boolean autoregActivated = prefs.getBoolean("autoreg_activated", false);
        // Toggles only when the checkbox and the stored flag differ, which leaves the box matching
        // autoreg_activated.
        if (autoregActivated && !autoregButton.isChecked() || !autoregActivated && autoregButton.isChecked()) {
            autoregButton.toggle();
        }

        // 3.b. Если принудительная авторегистрация - включаем авторегистрацию и блокируем кнопку
        if (PrefsReader.readFlag(prefs, "autoreg_required")) {
            autoregButton.setVisibility(View.VISIBLE);
            // In required mode the box is shown, disabled and forced on; the stored flag itself is
            // not written here.
            autoregButton.setEnabled(false);

            // Если не включена авторегистрация - включаем ее
            if (!autoregButton.isChecked())
                autoregButton.toggle();
        }
    }


    // События BaseFragment

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The adapter, handler and listener are built before the base class's onCreate runs, and
        // onCreateView later attaches this same adapter to the grid.
        regionsAdapter = new RegionsAdapter(requireContext());
        handler = new Handler(requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_districts, container, false);

        // applyRegionSize and setupAutoregCheckbox below look views up in rootView and use
        // regionsAdapter, so they run only after inflation and setAdapter.
        GridView grid = rootView.findViewById(R.id.regionsGrid);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        grid.setAdapter(regionsAdapter);

        // Применяем размеры
        applyRegionSize();

        // Заполняем чекбокс автоматической регистрации
        setupAutoregCheckbox();

        // Заполняем заголовок с профилем
        Button profileSelectButton = (Button)rootView.findViewById(R.id.profileSelectButton);
        profileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfilePicker();
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // 1. Ищем нажатый регион
        Region r = (Region) regionsAdapter.getItem(position);

        // 2. Если регистрация закрыта, то показываем только свободные заказы на районе
        boolean canRegister = PrefsReader.readFlagWithDefault(prefs, "register_enable", true);
        // With registration closed (register_enable false, while a missing flag counts as true), a
        // tap skips the action dialog and goes straight to the region's free orders.
        if (!canRegister) {
            openFreeOrders(r.id);
            return;
        }

        // 3. Показываем диалог действий с районом
        RegionActionsDialog dialog = RegionActionsDialog.newInstance(r, regionsAdapter.isRegistered(r.id));

        try {
            // The dialog is told whether this region is the registered one. If showing it throws
            // because the fragment's state is already saved, the tap is dropped.
            dialog.show(getChildFragmentManager(), "region");
        } catch (IllegalStateException ex) {
            // Если окно уже закрывается, то попытка показа диалога
            // нарушает контракт FragmentManager и происходит исключение
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press does exactly what a tap does.
        onItemClick(parent, view, position, id);

        // Поглощаем событие, чтобы не вызывались
        // дополнительные обработчики
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // 1. Подписываемся на изменение профиля
                serviceEvents.listen("SkatServiceState", 3, new EventReceiver.EventCallback() {
                    @Override
                    public void onResult(int resultCode, Bundle resultData) {
                        String profileName = resultData.getString("profileName");
                        // A missing flag counts as false, which hides the profile button.
                        boolean canChange = resultData.getBoolean("profileChangeEnabled", false);
                        updateProfileButton(profileName, canChange);
                    }
                });
            }
        });
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // The base call may leave service null, and then no listener is registered.
        if (service == null)
            return;
        try {
            service.registerRegionsListener(regionsListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();
        // If the service is already gone, there is nothing to unregister from.
        if (service == null)
            return;
        try {
            service.unregisterRegionsListener(regionsListener);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }
}
