/*
 * Dialog of actions for one region: register in it, open its free orders, open its car list, or
 * leave the queue. newInstance packs the region's fields into arguments. onCreate reads the id and
 * name back along with the autoreg_activated flag, and onCreateView fills the title and wires the
 * four buttons to onClick. onClick dismisses the dialog first, then checks the autoregistration
 * preferences at click time before calling the service or navigating with the region id under
 * "regionId".
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.districts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.model.Region;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class RegionActionsDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Read once in onCreate, it decides whether the register button is shown at all.
     */
    boolean autoregActive;

    int regionId;
    String regionName;


    /**
     * The region's fields travel as fragment arguments, so they are restored if the dialog
     * fragment is recreated.
     */
    public static RegionActionsDialog newInstance(Region r, boolean isRegistered) {
        RegionActionsDialog dialog = new RegionActionsDialog();
        Bundle args = new Bundle();
        args.putInt("id", r.id);
        args.putString("name", r.name);
        args.putInt("cars", r.cars);
        args.putInt("freeOrders", r.freeOrders);
        args.putBoolean("isRegistered", isRegistered);
        dialog.setArguments(args);
        return dialog;
    }

    // Обработчики событий BaseDialogFragment
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        autoregActive = App.getPreferences(requireContext()).getBoolean("autoreg_activated", false);

        // 1. Читаем данные из аргументов
        Bundle args = getArguments();
        // Without arguments the id stays 0 and the name stays null.
        if (args == null)
            return;
        regionId = args.getInt("id");
        regionName = args.getString("name");
        final int cars = args.getInt("cars");
        final int freeOrders = args.getInt("freeOrders");
        final boolean isRegistered = args.getBoolean("isRegistered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 1. Получаем заготовку диалога
        View v = inflater.inflate(R.layout.fragment_region_actions_dialog, container, false);

        // 2. Ставим заголовок
        TextView titleText = (TextView)v.findViewById(R.id.regionActionsTitle);
        titleText.setText(regionName);

        // 3. Устанавливаем обработчики кликов на кнопках
        Button registerButton = (Button)v.findViewById(R.id.regionActionsRegister);
        registerButton.setOnClickListener(this);
        // Visibility looks only at autoreg_activated, and the click handler repeats the fuller
        // check with the required and enabled flags.
        registerButton.setVisibility(autoregActive ? View.GONE : View.VISIBLE);

        Button ordersButton = (Button)v.findViewById(R.id.regionActionsOrdersList);
        ordersButton.setOnClickListener(this);

        Button carsButton = (Button)v.findViewById(R.id.regionActionsCarsList);
        carsButton.setOnClickListener(this);

        Button unregButton = (Button)v.findViewById(R.id.regionActionsUnregister);
        unregButton.setOnClickListener(this);

        return v;
    }




    // Обработчики событий нажатия
    @Override
    public void onClick(View v) {
        // Скрываем диалог; если это невозможно, нажатие не обрабатываем
        try {
            // Dismissing first means each action below runs with the dialog already closing. If
            // dismiss throws, the click is dropped and nothing else happens.
            dismiss();
        } catch (IllegalStateException ex) {
            return;
        }

        // 1. Читаем компоненты
        SharedPreferences prefs = App.getPreferences();

        boolean autoregRequired = PrefsReader.readFlag(prefs, "autoreg_required");
        boolean autoregEnabled = PrefsReader.readFlag(prefs, "autoreg_enable");
        boolean autoregActivated = prefs.getBoolean("autoreg_activated", false);
        // Ordinary autoregistration counts only when the feature is enabled and also switched on;
        // enabled but not activated still lets manual registration through.
        boolean smartRegEnabled = autoregEnabled && autoregActivated;

        // 2. Обрабатываем нажатие
        int id = v.getId();

        if (id == R.id.regionActionsRegister) {
            // 2.1. Отловка авторегистрации
            if (autoregRequired || smartRegEnabled) {
                CrashlyticsLogger.logDebug("RegionActionsDialogFragment", "Игнорируем кнопку регистрации на районе, т.к. включена авторегистрация");
                Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                return;
            }

            // 2.2. Регистрируемся на район
            if (!checkServiceAvailable())
                return;

            try {
                // Registers by the region id read from the arguments in onCreate.
                service.registerInRegion(regionId);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        else if (id == R.id.regionActionsOrdersList) {
            // 3.1. Создаем параметры запроса
            Bundle args = new Bundle();
            args.putInt("regionId", regionId);

            // 3.2. Переходим к списку заказов
            try {
                // This action only exists from the districts screen. From any other destination
                // navigate throws, and the click then does nothing.
                navController.navigate(R.id.action_districtsFragment_to_freeOrdersFragment, args);
            } catch (IllegalArgumentException ex) {
                // Переход недоступен из текущего пункта навигации
            }
        }
        else if (id == R.id.regionActionsCarsList) {
            // 4.1. Создаем параметры запроса
            Bundle args = new Bundle();
            args.putInt("regionId", regionId);

            // 4.2. Переходим к списку машин
            try {
                // The car list screen reads its region from the "regionId" argument set above.
                navController.navigate(R.id.action_districtsFragment_to_districtCarsFragment, args);
            } catch (IllegalArgumentException ex) {
                // Переход недоступен из текущего пункта навигации
            }
        }
        else if (id == R.id.regionActionsUnregister) {
            // 5.1 Отлавливаем авторегистрацию
            if (autoregRequired) {
                // Only required mode blocks leaving; ordinary autoregistration is instead switched
                // off once the driver confirms.
                CrashlyticsLogger.logDebug("RegionActionsDialogFragment", "Игнорируем кнопку снятия регистрации на районе, т.к. включена принудительная авторегистрация");
                Toast.makeText(requireContext(), R.string.auto_register_enabled, Toast.LENGTH_SHORT).show();
                return;
            }

            // 5.2. Запрашиваем подтверждение и выходим из очереди
            if (!checkServiceAvailable())
                return;

            // Диалог подтверждения
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            // Nothing is sent until the driver confirms, and the negative button just closes the
            // dialog.
            builder.setTitle(R.string.confirmation)
                    .setMessage(R.string.unreg_confirm)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Если идет обычная авторегистрация
                    if (smartRegEnabled) {
                        // Отключаем авторегистрацию
                        CrashlyticsLogger.logDebug("RegionActionsDialogFragment", "Снимаем автоматическую регистрацию (пользователь нажал 'Сняться с регистрации')");
                        // smartRegEnabled was computed when the action was clicked, not when Yes
                        // is pressed, and the flag is cleared before the unregister packet goes
                        // out.
                        prefs.edit()
                                .putBoolean("autoreg_activated", false)
                                .apply();
                    }

                    // The service is checked again because the driver may answer long after the
                    // dialog opened.
                    if (!checkServiceAvailable())
                        return;

                    // Снимаемся с регистрации
                    try {
                        // Unregistering goes through sendPacket with the literal "$UNREG".
                        service.sendPacket("$UNREG");
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
        }
    }
}
