/*
 * Shows one chat channel's messages as plain lines in a ListView the fragment builds itself.
 * reloadMessages rebuilds the whole list from the service and needs three things: the view, the
 * bound service and the channel from the arguments. A call made before all three exist does
 * nothing, so it is repeated from onCreateView, onServiceReady and the event listeners registered
 * in onResume.
 */
package su.zenlebex.client258_XanDriver.foreground.chat.messages;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client258_XanDriver.event.EventReceiver;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;

/**
 * The messages of one chat channel, used by the order chat and the global chat. Reloaded from the
 * service when the service is ready and on each message event of the "ChatEventStream".
 */
public class MessagesListFragment extends BaseFragment {
    private ChatChannel channel;
    private ArrayAdapter<String> adapter;
    private ListView listView;

    public static MessagesListFragment newInstance(ChatChannel channel) {
        MessagesListFragment fragment = new MessagesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the adapter and refills it on every call rather than appending, so repeated events
     * never duplicate lines; a remote failure keeps the old list.
     */
    public void reloadMessages() {
        if (adapter == null || service == null || channel == null) return;
        List<ChatMessage> messages;
        try {
            messages = service.getChatMessages(channel);
        } catch (RemoteException e) {
            e.printStackTrace();
            return;
        }
        adapter.clear();
        if (messages != null) {
            for (ChatMessage message : messages) {
                String sender = message.getSenderName();
                // Each line is the formatted time, then a space and the sender name when there is
                // one, then a line break and the text; with no sender, the time stands alone on
                // the first line.
                adapter.add(message.getFormattedTime() + (sender == null ? "" : " " + sender) + "\n" + message.getText());
            }
        }
        // Selects the last line so the newest message is in view.
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            channel = getArguments().getParcelable("channel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(requireContext());
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        reloadMessages();
        return listView;
    }

    @Override
    protected void onServiceReady() {
        reloadMessages();
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnActivity(() -> {
            // One callback serves both event codes 2 and 3 of the chat stream, and either reloads
            // the full list.
            EventReceiver.EventCallback reload = (code, data) -> reloadMessages();
            serviceEvents.listen("ChatEventStream", 2, reload);
            serviceEvents.listen("ChatEventStream", 3, reload);
        });
    }
}
