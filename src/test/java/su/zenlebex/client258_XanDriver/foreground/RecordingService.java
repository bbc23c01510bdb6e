package su.zenlebex.client258_XanDriver.foreground;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;

import org.robolectric.Shadows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import su.zenlebex.client258_XanDriver.service.ISkatService;
import su.zenlebex.client258_XanDriver.service.SkatService;

/**
 * Test double of the bound service: records each ISkatService call as "name(args)" and answers
 * from {@link #answers} (by method name), otherwise with null/0/false. BaseActivity binds it as
 * SkatService through Robolectric's bindService.
 */
public class RecordingService {
    final Binder binder = new Binder();
    public final List<String> calls = new ArrayList<>();
    public final Map<String, Object> answers = new HashMap<>();
    public final Map<String, Object[]> lastArgs = new HashMap<>();

    public final ISkatService service = (ISkatService) Proxy.newProxyInstance(
            ISkatService.class.getClassLoader(), new Class<?>[]{ISkatService.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                if (method.getName().equals("asBinder")) return binder;
                StringBuilder call = new StringBuilder(method.getName()).append('(');
                for (int i = 0; args != null && i < args.length; i++) call.append(i > 0 ? "," : "").append(args[i]);
                calls.add(call.append(')').toString());
                lastArgs.put(method.getName(), args);
                if (answers.containsKey(method.getName())) return answers.get(method.getName());
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == long.class) return 0L;
                if (type == double.class) return 0d;
                return null;
            });

    public RecordingService(Application app) {
        binder.attachInterface(service, "su.zenlebex.client258_XanDriver.service.ISkatService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SkatService.class), binder);
    }
}
