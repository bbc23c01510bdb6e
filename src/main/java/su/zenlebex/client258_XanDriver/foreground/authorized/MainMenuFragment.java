package su.zenlebex.client258_XanDriver.foreground.authorized;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.util.NavOptionsHelper;

/**
 * Start screen of the inner graph: the way to the screens that nothing else opens — districts,
 * free orders, articles and the photo report.
 */
public class MainMenuFragment extends BaseFragment {

    /**
     * Asks for confirmation, then stops the service and closes the app.
     */
    public static void showExitDialog(StatusPanelFragment fragment) {
        new AlertDialog.Builder(fragment.requireContext())
                .setTitle(R.string.confirmation)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> fragment.activity.exitApp())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void open(int destinationId, Bundle args) {
        navigateTo(destinationId, args, NavOptionsHelper.defaultNavOptions());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        rootView.findViewById(R.id.mainMenuDistrictsButton).setOnClickListener(v -> open(R.id.districtsFragment, null));
        // Without a region the free orders screen asks for region 0.
        rootView.findViewById(R.id.mainMenuFreeOrdersButton).setOnClickListener(v -> open(R.id.freeOrdersFragment, new Bundle()));
        rootView.findViewById(R.id.mainMenuArticlesButton).setOnClickListener(v -> open(R.id.articlesListFragment, null));
        rootView.findViewById(R.id.mainMenuPhotoReportButton).setOnClickListener(v -> open(R.id.photoReportFragment, null));
        return rootView;
    }
}
