package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import android.os.Handler;

import d.a0;
import d.b0;
import d.c0;
import d.e_2;
import d.f;
import d.u;
import d.v;
import d.w;
import d.x;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report.progress.ProgressRequestBody;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

/**
 * Drives the photo report exchange: authenticate, get a uuid, upload each photo by index, then
 * confirm with the uuid. Every outcome reaches the fragment through mainHandler, so fragment
 * methods always run on the main looper thread.
 */
public class PhotoReportClient {
    private x client = null;
    private static final v MEDIA_TYPE = v.d("image/jpg");

    /**
     * Upload and done share the uuid path prefix, but the uuid itself travels as a form field, not
     * in the path.
     */
    public static String AUTH_PATH = "/photos/mobile/auth/";
    public static String UUID_PATH = "/photos/mobile/uuid/";
    public static String UPLOAD_PATH = "/photos/mobile/uuid/upload/";
    public static String DONE_PATH = "/photos/mobile/uuid/done/";

    final Handler mainHandler;
    PhotoReportFragment fragment;
    private String baseUrl;

    public PhotoReportClient(PhotoReportFragment fragment, String baseUrl) {
        super();
        this.fragment = fragment;
        this.baseUrl = baseUrl;

        // Bound to the fragment's main looper. The fragment must be attached when this client is
        // built, since requireContext throws otherwise.
        mainHandler = new Handler(fragment.requireContext().getMainLooper());

        // Every request goes through the single client built here, so whatever this cookie manager
        // stores during one call is kept for the calls after it.
        CookieManager msCookieManager = new CookieManager();
        msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        x.b_2 builder = new x.b_2();
        builder.b(new u(msCookieManager));

        client = builder.a();
    }

    private void showAuthError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onReportStartFailed(message);
            }
        });
    }

    private void showDoneError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onCloseFailed(message);
            }
        });
    }

    /**
     * Package-private so UploadCallback can report failures. It posts, so it may be called from
     * any thread and the fragment still sees it on the main looper.
     */
    final void showUploadError(final int index, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.onUploadFailed(index, message);
            }
        });
    }

    private void showUuidError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every uuid error gets this fixed prefix here, so callers pass only the detail.
                fragment.onUuidError("Неожиданный ответ сервера: " + message);
            }
        });
    }

    public void authenticate(String login, String pwd) {
        CrashlyticsLogger.log("su.zenlebex.client258_XanDriver.photo", "Аутентификация");

        // baseUrl is joined verbatim; a trailing slash on it yields a double slash before the
        // path.
        final String url = this.baseUrl + AUTH_PATH;

        w.a_2 builder = new w.a_2();
        builder.e(w.f_3);
        builder.a("username", login);
        builder.a("password", pwd);
        w requestBody = builder.d();

        a0 request;
        // A malformed baseUrl surfaces as IllegalArgumentException while the request is built. It
        // is reported through onReportStartFailed instead of being thrown.
        try {
            a0.a_2 requestBuilder = new a0.a_2();
            requestBuilder.g(url);
            requestBuilder.e(requestBody);
            request = requestBuilder.a();
        } catch (IllegalArgumentException exc) {
            showAuthError(String.format("Не удалось авторизоваться на сервере. Неверный адрес %s", url));
            return;
        }

        client.r(request).m(new f() {
            @Override
            public void a(e_2 call, c0 response) throws IOException {
                if (!response.x()) {
                    showAuthError(response.F());
                    return;
                }

                // Any parse failure, including a missing "status" key, ends in onReportStartFailed
                // with the exception message.
                JSONObject obj;
                String status;
                try {
                    obj = new JSONObject(response.h().t());
                    status = obj.getString("status");
                } catch (Exception exc) {
                    showAuthError(exc.getMessage());
                    return;
                }

                if (status == null) {
                    showAuthError("Неожиданный ответ сервера");
                    return;
                }

                // Outcomes for "authenticated": if the previous report was checked and rejected,
                // its rejection text goes to onUuidReceived. If it is not yet checked, the start
                // fails. If it was accepted, or "data" is missing or malformed, onUuidReceived
                // gets null.
                if (status.equals("authenticated")) {
                    String message = null;
                    try {
                        JSONObject data = obj.getJSONObject("data");
                        if (data != null) {
                            Boolean isChecked = data.getBoolean("is_checked");
                            Boolean isAccepted = data.getBoolean("is_accepted");
                            if (isChecked && !isAccepted) {
                                message = "Ваш предыдущий фотоотчет отклонен:\n" + data.getString("reject_reason");
                            }
                            if (!isChecked) {
                                message = "Ваш предыдущий фотоотчет еще не проверен";

                                showAuthError("Ваш предыдущий фотоотчет еще не проверен");
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // malformed report data is ignored
                    }
                    // Copied into a final local so the posted Runnable can capture it.
                    final String reportReason = message;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onUuidReceived(reportReason);
                        }
                    });
                } else if (status.equals("unauthenticated")) {
                    showAuthError("Не удалось авторизоваться на сервере по одной из причин:\n" +
                            "Неверный логин или пароль\n" +
                            "Пользователь неактивен");
                } else {
                    showAuthError("Не удалось авторизоваться на сервере по неизвестной причине");
                }
            }

            @Override
            public void b(e_2 call, IOException e) {
                showAuthError(e.getMessage());
            }
        });
    }

    /**
     * Closes the report for uuid. On "done", onReportSent gets the same uuid back; any other
     * status goes to onCloseFailed.
     */
    public void confirmUpload(final String uuid) {
        final String url = this.baseUrl + DONE_PATH;

        w.a_2 builder = new w.a_2();
        builder.e(w.f_3);
        builder.a("uuid", uuid);
        w postData = builder.d();

        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.g(url);
        requestBuilder.e(postData);
        a0 request = requestBuilder.a();

        client.r(request).m(new f() {
            @Override
            public void a(e_2 call, c0 response) throws IOException {
                if (!response.x()) {
                    showDoneError(response.F());
                    return;
                }

                String status;
                try {
                    JSONObject obj = new JSONObject(response.h().t());
                    status = obj.getString("status");
                } catch (Exception exc) {
                    showDoneError(exc.getMessage());
                    return;
                }

                if (status == null) {
                    showDoneError("Неожиданный ответ сервера");
                    return;
                }

                if (status.equals("done")) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.onReportSent(uuid);
                        }
                    });
                } else {
                    showDoneError("Неожиданный ответ сервера");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }

            @Override
            public void b(e_2 call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDoneError(e.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Asks for a new report uuid with a request that has no body. Only status "ok" with a "uuid"
     * string leads to startReport.
     */
    public void requestUuid() {
        CrashlyticsLogger.log("su.zenlebex.client258_XanDriver.photo", "Получение uuid");

        final String url = this.baseUrl + UUID_PATH;

        a0.a_2 builder = new a0.a_2();
        builder.g(url);
        a0 request = builder.a();

        client.r(request).m(new f() {
            @Override
            public void a(e_2 call, c0 response) throws IOException {
                if (!response.x()) {
                    showUuidError(response.F());
                    return;
                }

                JSONObject obj;
                String status;
                try {
                    obj = new JSONObject(response.h().t());
                    status = obj.getString("status");
                } catch (Exception exc) {
                    showUuidError(exc.getMessage());
                    return;
                }

                if (status == null) {
                    showUuidError("Неожиданный ответ сервера");
                    return;
                }

                if (status.equals("ok")) {
                    String uuid;
                    try {
                        uuid = obj.getString("uuid");
                    } catch (JSONException exc) {
                        showUuidError(exc.getMessage());
                        return;
                    }
                    if (uuid != null) {
                        final String _uuid = uuid;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fragment.startReport(_uuid);
                            }
                        });
                    } else {
                        showUuidError("Неожиданный ответ сервера");
                    }
                }
            }

            @Override
            public void b(e_2 call, IOException e) {
                showUuidError(e.getMessage());
            }
        });
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Sends one photo as form fields uuid, index and file. The index tags both progress and result
     * so the fragment can map them to its step.
     */
    public void uploadPhoto(String uuid, File photoFile, final int index) {
        CrashlyticsLogger.log("su.zenlebex.client258_XanDriver.photo", "Загрузка фото на сервер для шага " + index);

        final String url = this.baseUrl + UPLOAD_PATH;

        w.a_2 bodyBuilder = new w.a_2();
        bodyBuilder.e(w.f_3);
        bodyBuilder.a("uuid", uuid);
        bodyBuilder.a("index", String.valueOf(index));

        // Each progress report is posted to the main looper separately, with the step index
        // attached.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(b0.c(MEDIA_TYPE, photoFile), new ProgressRequestBody.ProgressListener() {
            @Override
            public void onProgress(final int percentage) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.onUploadProgress(index, percentage);
                    }
                });
            }
        });

        // The server-side file name comes from the index, e.g. index 2 is sent as "2.jpg"; the
        // local temp file name is not used.
        bodyBuilder.b("file", String.valueOf(index) + ".jpg", progressRequestBody);
        w postData = bodyBuilder.d();

        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.g(url);
        requestBuilder.e(postData);
        a0 request = requestBuilder.a();

        // UploadCallback keeps index and uuid so the asynchronous result can be matched to this
        // step.
        client.r(request).m(new UploadCallback(this, index, uuid));
    }

}
