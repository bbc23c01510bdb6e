/*
 * Dialog that lists the chat templates passed in through its arguments and reports the tapped one
 * to its parent fragment. newInstance puts the list in the arguments bundle, onCreate copies it
 * into an ArrayAdapter, and onCreateView binds the adapter to a ListView that shows an empty view
 * when there are no rows. A tap reads the row's text and hands it to the parent if the parent
 * implements TemplateSelectionListener.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseDialogFragment;

public class TemplatesDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    public interface TemplateSelectionListener {
        void onTemplateSelected(String template);
    }

    /**
     * Passing the list through arguments rather than a field lets it survive the dialog being
     * recreated.
     */
    public static TemplatesDialogFragment newInstance(ArrayList<String> templates) {
        TemplatesDialogFragment fragment = new TemplatesDialogFragment();

        Bundle args = new Bundle();
        args.putStringArrayList("templates", templates);

        fragment.setArguments(args);

        return fragment;
    }

    ArrayAdapter<String> adapter;
    List<String> templates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created even without arguments, so the list view always has an adapter and then shows
        // the empty view.
        adapter = new ArrayAdapter<>(requireContext(), R.layout.item_list_string);

        Bundle arguments = getArguments();
        if (arguments == null) return;

        templates = arguments.getStringArrayList("templates");
        adapter.addAll(templates);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
            R.layout.fragment_global_chat_templates_dialog,
            container,
            false
        );

        ListView listView = view.findViewById(R.id.templatesList);
        listView.setEmptyView(view.findViewById(R.id.emptyList));
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View s, int index, long id) {
        // The text is taken from the tapped row view itself, which requires item_list_string to
        // inflate to a TextView.
        returnSelection(((TextView) s).getText().toString());
    }

    /**
     * The dialog closes whether or not a listener was found, so a parent that does not implement
     * the interface loses the choice.
     */
    public void returnSelection(String template) {
        Fragment fragment = getParentFragment();

        if (fragment instanceof TemplateSelectionListener) {
            ((TemplateSelectionListener) fragment).onTemplateSelected(template);
        }

        dismiss();
    }
}
