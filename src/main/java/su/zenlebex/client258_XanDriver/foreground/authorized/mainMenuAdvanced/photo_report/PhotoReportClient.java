/*
 * Talks to the photo report server over HTTP and reports each outcome to the PhotoReportFragment
 * on the main thread. authenticate posts the login and password, and on status authenticated it
 * gives the fragment a possible note about the previous report. requestUuid fetches a report uuid
 * and passes it to fragment.startReport. uploadPhoto sends one photo per step index with that uuid
 * and leaves the reply to UploadCallback, and confirmUpload posts the uuid to close the report.
 * All calls share one OkHttpClient whose cookie jar keeps server cookies between requests, and
 * every reply is handed to the fragment through mainHandler.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import android.os.Handler;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report.progress.ProgressRequestBody;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class PhotoReportClient {
    /**
     * Built once in the constructor and shared by every request, so cookies stored from one reply,
     * such as the authentication reply, are sent with the later uuid, upload and done requests.
     */
    private OkHttpClient client = null;
    /**
     * Content type of the photo part sent by uploadPhoto.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("image/jpg");

    /**
     * Each path is appended to baseUrl as is, with no separator handling, so baseUrl must not end
     * with a slash: a base B gives B/photos/mobile/auth/.
     */
    public static String AUTH_PATH = "/photos/mobile/auth/";
    public static String UUID_PATH = "/photos/mobile/uuid/";
    public static String UPLOAD_PATH = "/photos/mobile/uuid/upload/";
    public static String DONE_PATH = "/photos/mobile/uuid/done/";

    /**
     * Bound to the main looper because OkHttp runs enqueue callbacks on a background thread, while
     * the fragment must be called on the UI thread.
     */
    final Handler mainHandler;
    PhotoReportFragment fragment;
    private String baseUrl;

    public PhotoReportClient(PhotoReportFragment fragment, String baseUrl) {
        super();
        this.fragment = fragment;
        this.baseUrl = baseUrl;

        // requireContext throws IllegalStateException when the fragment is not attached, so the
        // client must be built while it is attached.
        mainHandler = new Handler(fragment.requireContext().getMainLooper());

        CookieManager msCookieManager = new CookieManager();
        // ACCEPT_ALL stores every cookie the server sends, not only cookies from the original
        // server as the default policy does.
        msCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(new JavaNetCookieJar(msCookieManager));

        client = builder.build();
    }

    /**
     * Each error helper posts to mainHandler and targets its own fragment callback, so the
     * fragment can tell which stage failed: start, close, upload or uuid.
     */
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
     * Package-private rather than private so UploadCallback can report a failure for its own step
     * index.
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
                // Unlike the other helpers, this one puts a fixed prefix in front of the message.
                fragment.onUuidError("Неожиданный ответ сервера: " + message);
            }
        });
    }

    /**
     * Sends the credentials as a multipart form POST, and the status field of the JSON reply picks
     * the outcome. authenticated leads to fragment.onUuidReceived, while unauthenticated or any
     * other status leads to onReportStartFailed with a fixed text.
     */
    public void authenticate(String login, String pwd) {
        CrashlyticsLogger.logInfo("su.zenlebex.client258_XanDriver.photo", "Аутентификация");

        final String url = this.baseUrl + AUTH_PATH;

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("username", login);
        builder.addFormDataPart("password", pwd);
        MultipartBody requestBody = builder.build();

        Request request;
        // Only Request.Builder.url can throw here: a URL it cannot parse raises
        // IllegalArgumentException, which becomes an auth error instead of escaping to the caller.
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
        } catch (IllegalArgumentException exc) {
            showAuthError(String.format("Не удалось авторизоваться на сервере. Неверный адрес %s", url));
            return;
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx code reports the HTTP status message, and close releases the
                // connection because the body is never read on this path.
                if (!response.isSuccessful()) {
                    showAuthError(response.message());
                    response.close();
                    return;
                }

                JSONObject obj;
                String status;
                try {
                    // A body that is not JSON, or that has no status field, lands in the catch,
                    // and the parser's message is reported.
                    obj = new JSONObject(response.body().string());
                    status = obj.getString("status");
                } catch (Exception exc) {
                    showAuthError(exc.getMessage());
                    return;
                }

                if (status == null) {
                    showAuthError("Неожиданный ответ сервера");
                    return;
                }

                if (status.equals("authenticated")) {
                    String message = null;
                    try {
                        // Worked cases: is_checked true with is_accepted false gives a note ending
                        // in reject_reason, and true with true leaves the note null. is_checked
                        // false stops with an auth error, so onUuidReceived is never called. A
                        // missing data object also leaves the note null.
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
                    // Copied into a final local because message is reassigned above, and the
                    // anonymous Runnable can only capture effectively final values.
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
            public void onFailure(Call call, IOException e) {
                showAuthError(e.getMessage());
            }
        });
    }

    /**
     * Closes the report for uuid with a multipart POST: status done calls
     * fragment.onReportSent(uuid), and any other reply or failure calls onCloseFailed. The URL is
     * built without a guard here, so a base URL that cannot be parsed throws
     * IllegalArgumentException to the caller.
     */
    public void confirmUpload(final String uuid) {
        final String url = this.baseUrl + DONE_PATH;

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("uuid", uuid);
        MultipartBody postData = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(postData);
        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    showDoneError(response.message());
                    response.close();
                    return;
                }

                String status;
                try {
                    JSONObject obj = new JSONObject(response.body().string());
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
            public void onFailure(Call call, final IOException e) {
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
     * Fetches a new report uuid with a GET, the Request.Builder default method. Only status ok
     * together with a string uuid reaches fragment.startReport. Any other status string becomes
     * the error text itself, so a status x reaches onUuidError as the fixed prefix followed by x.
     */
    public void requestUuid() {
        CrashlyticsLogger.logInfo("su.zenlebex.client258_XanDriver.photo", "Получение uuid");

        final String url = this.baseUrl + UUID_PATH;

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    showUuidError(response.message());
                    response.close();
                    return;
                }

                JSONObject obj;
                String status;
                try {
                    obj = new JSONObject(response.body().string());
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
                } else {
                    showUuidError(status);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                showUuidError(e.getMessage());
            }
        });
    }

    /**
     * Affects only requests built afterwards; calls already enqueued keep the URL they were built
     * with.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Uploads one step's photo as a multipart form with the fields uuid, index and file, and the
     * file part is named after the index, so index 2 is sent as 2.jpg. The same index goes to the
     * progress, success and failure callbacks so the fragment can tell steps apart.
     */
    public void uploadPhoto(String uuid, File photoFile, final int index) {
        CrashlyticsLogger.logInfo("su.zenlebex.client258_XanDriver.photo", "Загрузка фото на сервер для шага " + index);

        final String url = this.baseUrl + UPLOAD_PATH;

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("uuid", uuid);
        bodyBuilder.addFormDataPart("index", String.valueOf(index));

        // Wraps the raw file body so that each percentage the listener reports is posted to
        // fragment.onUploadProgress for this index.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(RequestBody.create(MEDIA_TYPE, photoFile), new ProgressRequestBody.ProgressListener() {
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

        bodyBuilder.addFormDataPart("file", String.valueOf(index) + ".jpg", progressRequestBody);
        MultipartBody postData = bodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(postData);
        Request request = requestBuilder.build();

        // UploadCallback handles the reply and posts a ReceivedNotifier when the server answers
        // received.
        client.newCall(request).enqueue(new UploadCallback(this, index, uuid));
    }

}
