/*
 * Runs a photo report as a sequence of steps whose captions come from the photo_description JSON
 * in prefs, or from three default strings. Each step launches the camera into a temp file from
 * TempFileManager; the shot is compressed on a worker thread and shown in the grid through
 * PhotoAdapter, and tapping a cell reshoots that step. A single button switches between start,
 * continue and send listeners as refreshShootingButton compares the adapter count with
 * storage.files and steps. Sending uploads one photo at a time through PhotoReportClient, each
 * success starting the next, and the last one calls confirmUpload. onSaveInstanceState and
 * restoreState carry the steps, files and current step across recreation.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenuAdvanced.photo_report;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.CrashlyticsLogger;

public class PhotoReportFragment extends BaseFragment {

    private PhotoReportClient presenter;
    private String uuid = null;
    /**
     * Set when a uuid arrives and cleared when the report cannot start. While it is false,
     * refreshShootingButton keeps the button disabled.
     */
    private boolean serverReady = false;
    /**
     * True from camera launch until its result, so refreshShootingButton keeps the file being shot
     * out of the adapter.
     */
    private boolean waitingPhoto = false;
    private boolean restartPending = false;

    private List<String> steps = new ArrayList<>();
    /**
     * The step the camera is shooting. The result callback and onPhotoCaptured read it to know
     * which temp file and grid position the photo belongs to.
     */
    private int currentStep = 0;
    private TempFileManager storage;
    private Toast toast;
    private PhotoAdapter adapter;
    private GridView gridView;
    private Button shootingButton;
    View rootView;

    private ActivityResultLauncher<Intent> cameraLauncher;

    protected View.OnClickListener startClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts over by wiping the temp files and the grid, then asks for a new uuid. The
            // button stays disabled until onUuidReceived.
            resetReport(true);
            clearUuid();
        }
    };

    /**
     * Resumes at the first unfilled step. Nothing happens once every step is done.
     */
    protected View.OnClickListener continueClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter.getCount() < steps.size()) {
                startCamera(adapter.getCount());
            }
        }
    };

    protected View.OnClickListener sendClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Uploads begin at step 0 and continue through onUploadSucceeded, and the button
                // stays disabled while they run.
                shootingButton.setEnabled(false);
                sendPhoto(uuid, adapter.getItemAt(0).file, 0);
            } catch (Exception e) {
                String mess = "Ошибка отправки изображений:\n" + e.getLocalizedMessage();
                CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
                showMessage(mess);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        adapter = new PhotoAdapter(requireContext());
        presenter = new PhotoReportClient(this, null);
        super.onCreate(savedInstanceState);

        toast = Toast.makeText(requireContext(), "", Toast.LENGTH_LONG);

        // Регистрация launcher для обработки результата
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    CrashlyticsLogger.logDebug("PhotoReportFragment", "Camera intent OK for step " + currentStep);
                    onPhotoCaptured();
                } else {
                    CrashlyticsLogger.logDebug("PhotoReportFragment", "Camera intent FAIL for step " + currentStep);
                    // A cancelled or failed new shot drops the entry it created (the one not yet
                    // in the adapter); a cancelled reshoot keeps the existing photo.
                    if (storage.files.size() > adapter.getCount())
                        storage.files.remove(storage.files.size() - 1);
                    // Resyncs the grid and re-enables the button so the user can retry the step.
                    refreshShootingButton(false);
                }
            }
        });

        // Temp storage is wiped only on a fresh start. On recreation the existing files are kept
        // for restoreState to re-add.
        resetReport(savedInstanceState == null);

        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo_report, container, false);

        gridView = rootView.findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter already holds this position, so onPhotoCaptured treats the result as
                // a reshoot rather than a new step.
                startCamera(position);
            }
        });

        shootingButton = rootView.findViewById(R.id.shootingButton);
        shootingButton.setOnClickListener(startClickListener);
        // Stays disabled until refreshShootingButton finds the server ready.
        shootingButton.setEnabled(false);

        refreshShootingButton(false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putString("uuid", uuid);
        outState.putBoolean("waitingPhoto", waitingPhoto);
        // steps is only ever assigned ArrayList instances, so this cast holds.
        outState.putStringArrayList("steps", (ArrayList<String>) steps);
        outState.putInt("currentStep", currentStep);
        // Saved apart from the file list because storage.files can hold one more, pending entry.
        // restoreState uses the difference to keep that entry out of the grid.
        outState.putInt("shotCount", adapter.getCount());
        ArrayList<String> files = new ArrayList<>();
        for (File file : storage.files) {
            files.add(file.getAbsolutePath());
        }
        outState.putStringArrayList("files", files);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // The base URL is set first, so the following authenticate call already uses it.
        presenter.setBaseUrl(getBaseUrl());
        authenticate();
    }

    private void startCamera(int step) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Permissions.check(requireContext(), Manifest.permission.CAMERA, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                try {
                    // Set before launch because the result callback reads currentStep instead of
                    // receiving the step.
                    currentStep = step;
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Файл, в который камера сохранит снимок шага
                    Uri photoUri = FileProvider.getUriForFile(
                            requireContext(),
                            "su.zenlebex.client258_XanDriver.fileProvider",
                            storage.getTempFile(step)
                    );
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1048576L);

                    // Логируем запуск камеры
                    CrashlyticsLogger.logDebug("PhotoReportFragment", "Запуск камеры для шага " + step);

                    showStepHint(step);
                    // Set just before launch so that any refresh while the camera is open leaves
                    // out this step's pending file.
                    waitingPhoto = true;
                    cameraLauncher.launch(cameraIntent);
                } catch (Exception e) {
                    String mess = "Ошибка запуска камеры: " + e.getLocalizedMessage();
                    // Cleared because the camera never opened.
                    waitingPhoto = false;
                    CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
                    showMessage(getString(R.string.insert_sd) + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                showMessage(getString(R.string.insufficient_permissions));
                // The report cannot go on without the camera, so the fragment is left.
                navController.popBackStack();
            }
        });
    }

    private void loadSteps() {
        steps.clear();
        String json = prefs.getString("photo_description", "");

        // A missing or empty preference, an empty array and a parse failure all fall back to the
        // defaults. setDefaultSteps clears the list first, so captions read before a failing
        // element are dropped.
        if (!json.equals("")) {
            try {
                CrashlyticsLogger.logDebug("PhotoReportFragment", "photo json " + json);
                JSONArray photos = new JSONArray(json);
                if(photos.length() == 0) {
                    setDefaultSteps();
                } else {
                    for(int i = 0; i < photos.length(); i++) {
                        steps.add(photos.getString(i));
                    }
                }
            } catch (Exception e) {
                CrashlyticsLogger.logError("PhotoReportFragment", "Ошибка при загрузке JSON для фотоотчета");
                setDefaultSteps();
            }
        } else {
            setDefaultSteps();
        }
    }

    private void resetReport(boolean clearInternalStorage) {
        currentStep = 0;
        loadSteps();
        storage = new TempFileManager(clearInternalStorage, requireContext());
        // Called from onCreate before onCreateView, when the button does not exist yet, hence the
        // null checks.
        if(adapter != null) {
            adapter.clearItems();
        }
        if(shootingButton != null) {
            shootingButton.setEnabled(false);
        }
    }

    private void setDefaultSteps() {
        steps.clear();
        steps.add(getString(R.string.default_photo_message_one));
        steps.add(getString(R.string.default_photo_message_two));
        steps.add(getString(R.string.default_photo_message_three));
    }

    private void showStepHint(int step) {
        toast.setText(steps.get(step));
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showMessage(String message) {
        toast.setText(message);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void authenticate() {
        presenter.authenticate(getLogin(), getPassword());
    }

    public void clearUuid() {
        // The button stays disabled until onUuidReceived refreshes it or onUuidError re-enables
        // it.
        shootingButton.setEnabled(false);
        uuid = null;
        presenter.requestUuid();
    }

    public void onReportStartFailed(String message) {
        serverReady = false;
        String mess = "Попробуйте сделать фотоотчет позже.\n" + message;
        CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
        showMessage(mess);
        navController.popBackStack();
    }

    public void onUuidReceived(String message) {
        // Only once this is set can refreshShootingButton enable the button.
        serverReady = true;
        refreshShootingButton(false);
        if (message != null) {
            showMessage(message);
        }
        if (restartPending) {
            clearUuid();
            restartPending = false;
        }
    }

    public void onCloseFailed(String message) {
        String mess = "Ошибка закрытия uuid:\n" + message;
        CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
        showMessage(mess);
        // Re-enabled so the user can press the button again.
        shootingButton.setEnabled(true);
    }

    public void onPhotoCaptured() {
        waitingPhoto = false;
        int step = currentStep;
        // A shot is new when it extends the sequence (step equals the adapter size) and a reshoot
        // when it lands on an existing cell. For example, with two photos in the grid, step 2 is
        // new and step 1 is a reshoot.
        boolean isNew = adapter.getItems().size() == step;
        final File file;
        try {
            file = storage.getTempFile(step);
        } catch (Exception e) {
            String mess = "Ошибка получения изображения от камеры: " + e.getLocalizedMessage();
            CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
            showMessage(getString(R.string.insert_sd) + e.getLocalizedMessage());
            return;
        }
        if (isNew) {
            try {
                // With waitingPhoto now false, this refresh moves the new file into the adapter
                // without a bitmap. The spinner then marks it as busy while it is compressed.
                refreshShootingButton(false);
                adapter.markUploading(step);
            } catch (Exception e) {
                String mess = "Ошибка добавления изображения в интерфейс:\n" + e.getLocalizedMessage();
                CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
                showMessage(mess);
                e.printStackTrace();
                return;
            }
        } else {
            // A reshoot shows the raw capture at once and stays marked busy until compression
            // ends.
            adapter.replaceItem(new PhotoItem(file), step);
            adapter.markUploading(step);
        }

        // Compression runs off the main thread, and the handler brings the result back to the main
        // looper, where the adapter is updated.
        final android.os.Handler handler = new android.os.Handler(requireContext().getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                storage.compressImage(requireContext().getContentResolver(), step);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The new PhotoItem has a fresh UploadState, so this redecode also clears
                        // the spinner set before compression.
                        adapter.replaceItem(new PhotoItem(file), step);
                        refreshShootingButton(false);
                    }
                });
            }
        }).start();
        // Advanced at once, without waiting for compression to finish.
        currentStep++;

        // Only new shots chain into the next step's camera. With three steps, step 0 opens the
        // camera for step 1, and after step 2 currentStep is 3 and the chain stops. A reshoot
        // never chains.
        if (isNew && currentStep < steps.size()) {
            startCamera(currentStep);
        } else {
            refreshShootingButton(false);
            // Stays disabled until compression of this photo finishes.
            shootingButton.setEnabled(false);
        }
    }

    public void onUploadFailed(int step, String message) {
        String mess = "Ошибка загрузки изображения на сервер для шага " + step + ": " + message;
        CrashlyticsLogger.logDebug("PhotoReportFragment", mess);

        // Re-enabling the button lets the user resend, and sending restarts from step 0.
        adapter.resetProgress(step);
        showMessage(mess);
        shootingButton.setEnabled(true);
    }

    public void onUploadProgress(int step, int progress) {
        // A progress of 42 is shown as "42%".
        adapter.setProgressText(step, String.format("%d%%", progress));
    }

    public void onUploadSucceeded(String uuid, int step) {
        adapter.resetProgress(step);
        // Uploads chain one step at a time. With three steps, success on step 1 sends step 2, and
        // success on step 2 confirms the upload with the same uuid.
        if (step + 1 < steps.size()) {
            try {
                int nextStep = step + 1;
                sendPhoto(uuid, adapter.getItemAt(nextStep).file, nextStep);
                shootingButton.setEnabled(false);
            } catch (Exception e) {
                String mess = "Ошибка отправки изображения: " + e.getLocalizedMessage();
                CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
                showMessage(mess);
                shootingButton.setEnabled(true);
            }
        } else {
            presenter.confirmUpload(uuid);
        }
    }

    public void restoreState(Bundle state) {
        CrashlyticsLogger.logDebug("PhotoReportFragment","onRestoreInstanceState");

        if(state == null) {
            return;
        }

        // These values replace the steps and step that resetReport loaded earlier in onCreate.
        uuid = state.getString("uuid");
        currentStep = state.getInt("currentStep");
        steps = state.getStringArrayList("steps");
        ArrayList<String> files = state.getStringArrayList("files");
        if (files != null) {
            for(String imgFilename : files) {
                File file = new File(imgFilename);
                storage.files.add(file);
            }
            // A new shot still pending in the camera stays out of the adapter until it returns.
            int shotCount = state.getInt("shotCount", files.size());
            // For example, three saved files with shotCount 2 means step 2 was still in the
            // camera. That file is taken off before the adapter is filled and put back afterwards,
            // so its index is unchanged.
            File pending = storage.files.size() > shotCount
                    ? storage.files.remove(storage.files.size() - 1) : null;
            // Runs before onCreateView, so only the adapter is filled, with bitmaps decoded, and
            // the null button makes the method return early.
            refreshShootingButton(true);
            if (pending != null) {
                storage.files.add(pending);
            }
        }
        // Read after the adapter is filled, so that every shot photo is added to it.
        waitingPhoto = state.getBoolean("waitingPhoto");
    }

    public void onReportSent(String message) {
        try {
            // getString throws IllegalStateException when the fragment is no longer attached, and
            // that case is ignored here.
            showMessage(getString(R.string.photoreport_sent_to_review));
            navController.popBackStack();
        } catch (IllegalStateException ex) {
            // ignore
        }
    }

    public void onUuidError(String message) {
        String mess = "Ошибка получения uuid:\n" + message;
        CrashlyticsLogger.logDebug("PhotoReportFragment", mess);
        showMessage(mess);
        // Re-enabled so the user can try to start again.
        shootingButton.setEnabled(true);
    }

    public void startReport(String uuid) {
        this.uuid = uuid;
        adapter.clearItems();
        storage.files.clear();
        // Refreshing between clearing and launching puts the button in its start state before the
        // camera opens for step 0.
        refreshShootingButton(false);
        startCamera(0);
    }

    public void refreshShootingButton(boolean decodeBitmaps) {
        // While the camera is open for a new step, its pending entry stays out of the adapter.
        int fileCount = storage.files.size();
        if (waitingPhoto && fileCount > adapter.getCount()) {
            fileCount--;
        }
        // This only grows the adapter. When it holds more items than files, nothing is removed.
        if(adapter.getCount() != fileCount) {
            if(adapter.getCount() == 0) {
                CrashlyticsLogger.logDebug("PhotoReportFragment", "fill all photos to adapter");
                for (File i : storage.files.subList(0, fileCount)) {
                    adapter.addItem(new PhotoItem(i), decodeBitmaps);
                }
            } else if(adapter.getCount() < fileCount) {
                CrashlyticsLogger.logDebug("PhotoReportFragment", "add photos to adapter");
                for (int i = adapter.getCount(); i < fileCount; i++) {
                    File file = storage.files.get(i);
                    adapter.addItem(new PhotoItem(file), decodeBitmaps);
                }
            }
        }

        if (shootingButton == null) {
            return;
        }
        // Past this check, the button mode follows the adapter count: no photos gives start, fewer
        // than the steps gives continue, and one per step gives send.
        if (!serverReady) {
            shootingButton.setEnabled(false);
            return;
        }
        if (adapter.getCount() == 0) {
            shootingButton.setOnClickListener(startClickListener);
            shootingButton.setText(R.string.start_capturing);
            CrashlyticsLogger.logDebug("PhotoReportFragment", "shootingBtnListener");
        }
        if (adapter.getCount() != 0 && adapter.getCount() < steps.size()) {
            shootingButton.setOnClickListener(continueClickListener);
            shootingButton.setText(R.string.continue_photoreport);
            CrashlyticsLogger.logDebug("PhotoReportFragment", "continueShootingBtnListener");
        }
        if (adapter.getCount() == steps.size()) {
            shootingButton.setOnClickListener(sendClickListener);
            shootingButton.setText(R.string.send_photos);
            CrashlyticsLogger.logDebug("PhotoReportFragment", "uploadBtnListener");
        }
        shootingButton.setEnabled(true);
    }

    public void sendPhoto(String uuid, File file, int step) {
        // The cell is marked busy before the request, so the progress callbacks update a visible
        // spinner.
        adapter.markUploading(step);
        presenter.uploadPhoto(uuid, file, step);
    }
}
