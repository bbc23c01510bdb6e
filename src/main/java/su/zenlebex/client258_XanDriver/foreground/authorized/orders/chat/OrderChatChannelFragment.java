/*
 * Shows the chat for one order. The order id comes from the fragment arguments, or from saved
 * state when there is any. That id becomes a channel named after it, which is replaced by the
 * service's own copy when the service knows one. Once the service is ready the order is fetched:
 * its pickup address fills the sub-header and its chat flag turns sending on or off. The send
 * button reads the text box, clears it and hands the text to sendMessage, while the message list
 * itself lives in a child MessagesListFragment.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.chat;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.foreground.chat.messages.MessagesListFragment;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.model.Order;
import su.zenlebex.client258_XanDriver.util.CommonUtils;
import su.zenlebex.client258_XanDriver.util.ThrottledClickListener;

public class OrderChatChannelFragment extends BaseFragment {
    /**
     * Saved under "orderId" so a re-created fragment shows the same order; it is 0 when neither
     * the arguments nor the saved state hold one.
     */
    int orderId;
    Order order;
    ChatChannel channel;
    /**
     * Kept apart from the button so a send state set before the view exists can still be applied
     * in onCreateView.
     */
    boolean sendEnabled;

    View rootView;

    MessagesListFragment messagesFragment;

    /**
     * Does nothing until the service is bound, and onServiceReady calls it again at that point; a
     * failed remote call leaves the current order in place.
     */
    protected void reloadOrder() {
        if (service == null)
            return;

        try {
            setOrder(service.getOrder(orderId));
        } catch (RemoteException e) {
            // Ignore
        }
    }

    /**
     * Replaces the id taken from the arguments with the saved one; with no saved state the
     * argument id stays.
     */
    public void restoreOrderId(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        int orderId = savedInstanceState.getInt("orderId", 0);
        setOrderId(orderId);
    }

    /**
     * The checks run in this order, so a disabled chat shows its own toast even for empty text.
     * The caller clears the input field before sending; a failed service call puts the text back.
     */
    public void sendMessage(String text) {
        if (!sendEnabled) {
            Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        if (CommonUtils.isEmpty(text)) {
            Toast.makeText(requireContext(), getResources().getText(R.string.enter_message), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            ChatMessage outgoingMessage = new ChatMessage(channel, text);
            service.sendChatMessage(channel, outgoingMessage, false);
        } catch (RemoteException e) {
            Toast.makeText(requireContext(), getResources().getText(R.string.chat_unavailable), Toast.LENGTH_SHORT).show();
            if (rootView != null) {
                EditText messageEditText = rootView.findViewById(R.id.messageEditText);
                messageEditText.setText(text);
            }
        }
    }

    protected void setChannel(ChatChannel channel) {
        // Compares the new id against the old one, or against "" when there is no old channel, so
        // the first call never counts as the same channel; for example 42 after no channel gives
        // false, and 42 after 42 gives true.
        boolean isSameChannel = channel.getId().equals(this.channel != null ? this.channel.getId() : "");

        this.channel = channel;

        if (service != null) {
            try {
                // Prefers the service's own channel object with this id and keeps the freshly
                // built one when none is found or the call fails.
                ChatChannel channelFound = service.getChannelByName(channel.getId());
                if (channelFound != null)
                    this.channel = channelFound;
            } catch (RemoteException e) {
                // Ignore
            }
        }

        reloadOrder();

        // Messages reload only when the same channel is set again and the list already exists,
        // which is never the case before onCreateView.
        if (isSameChannel && messagesFragment != null)
            messagesFragment.reloadMessages();
    }

    public void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;

        if (rootView == null)
            return;

        Button sendButton = rootView.findViewById(R.id.sendMessageButton);
        sendButton.setEnabled(enabled);
    }

    public void setOrder(Order order) {
        this.order = order;

        if (rootView == null)
            return;

        TextView label = rootView.findViewById(R.id.chatOrderSubHeader);
        // Empty when there is no order or the order has no pickup point.
        label.setText(this.order != null && this.order.hasFrom() ? this.order.getFrom().formatAddress(requireContext()) : "");

        // A null order, as before the service has answered, leaves sending allowed.
        setSendEnabled(this.order == null || this.order.hasChat());
    }

    protected void setOrderId(int orderId) {
        this.orderId = orderId;
        setChannel(new ChatChannel(String.valueOf(orderId), "order"));
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The id is set before super.onCreate; if the service is not bound yet, the order loads
        // later through onServiceReady.
        setOrderId(requireArguments().getInt("orderId", 0));
        super.onCreate(savedState);
        restoreOrderId(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        rootView = inflater.inflate(R.layout.fragment_order_chat_channel, container, false);

        Button sendMessageButton = rootView.findViewById(R.id.sendMessageButton);

        // Clicks within 1000 ms of the last accepted one are dropped. The field is cleared on
        // every accepted click, even when sendMessage refused the text.
        sendMessageButton.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public boolean onThrottledClick(View view) {
                EditText messageEditText = rootView.findViewById(R.id.messageEditText);
                String text = messageEditText.getText().toString();
                messageEditText.setText("");
                sendMessage(text);
                return true;
            }
        });

        FragmentManager manager = getChildFragmentManager();
        // Reuses the list the child manager restored after re-creation instead of adding a second
        // one under the same tag.
        messagesFragment = (MessagesListFragment) manager.findFragmentByTag("MessagesListFragment");

        if (messagesFragment == null) {
            messagesFragment = MessagesListFragment.newInstance(channel);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.messagesListFragment, messagesFragment, "MessagesListFragment");
            transaction.commit();
        }

        // Applies the send state that setOrder may have stored before the button existed.
        setSendEnabled(sendEnabled);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("orderId", orderId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        // Runs reloadOrder again because any earlier call returned while the service was still
        // null.
        reloadOrder();
    }
}
