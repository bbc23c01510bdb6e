/*
 * Shows the global chat channel as an embedded message list, with buttons to open the compose
 * screen or to pick a ready-made template. A template chosen in TemplatesDialogFragment comes back
 * through onTemplateSelected and is sent at once to the operators, with no editing step. When the
 * stored preference chat_templates_only is "1", the compose button is disabled, so only templates
 * can be sent. The message list is a child fragment found by tag, so after recreation the restored
 * instance is reused rather than replaced by a new one.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.chat.messages.MessagesListFragment;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;

public class GlobalChatChannelFragment extends BaseFragment
    implements TemplatesDialogFragment.TemplateSelectionListener
{
    /**
     * Channel handed to the message list; sendMessage builds its own channel and does not use this
     * one.
     */
    ChatChannel channel = ChatChannel.createGlobal();

    MessagesListFragment messagesListFragment;
    boolean templatesOnly = false;

    /**
     * Fetches templates from the bound service; if the call throws or returns null, no dialog is
     * shown. Showing the dialog through the child fragment manager makes this fragment its parent,
     * which is how the dialog finds the listener to call back.
     */
    public void showTemplatePicker() {
        if (!checkServiceAvailable()) return;

        List<String> templates = null;

        try {
            templates = service.getSmsTemplates();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (templates == null) return;

        TemplatesDialogFragment dialog = TemplatesDialogFragment.newInstance(
            (ArrayList<String>) templates
        );
        dialog.show(getChildFragmentManager(), "templates");
    }

    public void openWriteMessage() {
        navigateTo(R.id.action_messagesFragment_to_writeMessageFragment);
    }

    /**
     * Recipient 0 sends to the global channel as created; 1 readdresses the channel to driverCode.
     * A missing service makes this a silent no-op, while a failed remote call shows a short toast.
     */
    public void sendMessage(String message, int recipient, String driverCode) {
        if (service == null) return;

        ChatChannel channel = ChatChannel.createGlobal();

        if (recipient == 1) {
            channel.setId(driverCode);
        }

        ChatMessage chatMessage = new ChatMessage(channel, message);

        try {
            service.sendChatMessage(channel, chatMessage, false);
        } catch (RemoteException e) {
            Toast.makeText(requireContext(), R.string.chat_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTemplateSelected(String template) {
        sendMessage(template, 0, null);
    }

    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once per fragment creation; any value other than the string "1", including a
        // missing key, leaves free-text sending enabled.
        templatesOnly = Objects.equals(prefs.getString("chat_templates_only", "0"), "1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_global_chat_channel, container, false);

        Button sendButton = rootView.findViewById(R.id.chatSendButton);
        sendButton.setEnabled(!templatesOnly);
        sendButton.setOnClickListener(v -> openWriteMessage());

        Button selectTemplateButton = rootView.findViewById(R.id.selectTemplate);
        selectTemplateButton.setOnClickListener(v -> showTemplatePicker());

        messagesListFragment = (MessagesListFragment)
            getChildFragmentManager().findFragmentByTag("MessagesListFragment");

        if (messagesListFragment == null) {
            messagesListFragment = MessagesListFragment.newInstance(channel);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(
                R.id.messagesListFragment, messagesListFragment, "MessagesListFragment"
            );
            transaction.commit();
        }

        return rootView;
    }
}
