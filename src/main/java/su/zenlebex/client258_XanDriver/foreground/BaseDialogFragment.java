/*
 * Base for dialog fragments that borrow the service binding from their host. onAttach copies the
 * service reference from a parent BaseFragment, or from the BaseActivity when the parent is a
 * NavHostFragment. onCreate then calls the onServiceReady hook only if a reference was found. The
 * dialog is built without a title bar and is stretched to full width each time it resumes.
 */
package su.zenlebex.client258_XanDriver.foreground;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Objects;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.service.ISkatService;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Returns true when a service reference is held. Otherwise it shows a short toast and returns
     * false, swallowing the IllegalStateException that requireContext throws when the fragment has
     * no context.
     */
    public boolean checkServiceAvailable() {
        if(service != null) return true;

        try {
            Toast.makeText(requireContext(), R.string.skat_service_not_run, Toast.LENGTH_SHORT).show();
        } catch(IllegalStateException ignored) {}
        return false;
    }
    protected NavController navController;
    public ISkatService service;

    protected void setDialogSize() {
        Objects.requireNonNull(Objects.requireNonNull(getDialog()).getWindow()).setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();
        if(parentFragment instanceof BaseFragment) {
            service = ((BaseFragment) parentFragment).service;
        } else {
            if(parentFragment instanceof NavHostFragment) {
                // The cast succeeds only when the activity hosting the NavHostFragment is a
                // BaseActivity.
                service = ((BaseActivity) parentFragment.requireActivity()).service;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(service != null) {
            onServiceReady();
        }
        navController = NavHostFragment.findNavController(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why it is called
        // while the dialog is being created.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing runs on every resume, once the dialog window exists: full parent width, height
        // wrapped to content.
        setDialogSize();
    }

    protected void onServiceReady() {}
}
