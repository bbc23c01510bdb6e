/*
 * Compose screen for chat messages, addressed either to the operators (recipient 0) or to one
 * driver by code (recipient 1). The typed text and driver code live in the EditTexts; the fields
 * driverCode and message only carry them across recreation: onSaveInstanceState fills them,
 * onCreate reads them back and onCreateView writes them into the new views. Sending reads the
 * current inputs and sends through the bound service, and only on success clears the text and pops
 * back to the previous screen. A template picked in TemplatesDialogFragment is placed in the
 * message box for editing rather than sent.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.mainMenu.messages;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.foreground.BaseFragment;
import su.zenlebex.client258_XanDriver.model.ChatChannel;
import su.zenlebex.client258_XanDriver.model.ChatMessage;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class GlobalChatWriteFragment extends BaseFragment
    implements TemplatesDialogFragment.TemplateSelectionListener
{
    /**
     * Hold the saved text between onSaveInstanceState and the next onCreateView; they are not kept
     * in step with typing.
     */
    String driverCode;
    String message;

    /**
     * 0 means operators and 1 means a single driver; updateRecipientButtons handles only these two
     * values.
     */
    int recipient = 0;

    View.OnFocusChangeListener focusListener;
    View.OnClickListener recipientClickListener;

    /**
     * Views are looked up through the activity, so this and the getters below work only while this
     * fragment's layout is attached.
     */
    public void clearMessage() {
        EditText text = requireActivity().findViewById(R.id.messageText);
        text.setText("");
    }

    public String getDriverCode() {
        EditText text = requireActivity().findViewById(R.id.driverCodeText);
        return text.getText().toString();
    }

    public String getMessage() {
        EditText text = requireActivity().findViewById(R.id.messageText);
        return text.getText().toString();
    }

    public int getRecipient() {
        return recipient;
    }

    /**
     * Same flow as on the channel screen: there is no dialog when the service is unavailable or
     * returns no list, and the child fragment manager makes this fragment the dialog's parent
     * listener.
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

    /**
     * Reads recipient, code and text at the moment of pressing. If sending fails, the text stays
     * in the box and the screen stays open, so the user can retry.
     */
    public void send() {
        if (!checkServiceAvailable()) return;

        int recipient = getRecipient();
        String driverCode = getDriverCode();
        String message = getMessage();

        if (!trySendMessage(message, recipient, driverCode)) return;
        clearMessage();

        navController.popBackStack();
    }

    /**
     * Public entry that discards the success flag, so calling it never clears the text or
     * navigates.
     */
    public void sendMessage(String message, int recipient, String driverCode) {
        trySendMessage(message, recipient, driverCode);
    }

    /**
     * Returns false when the service is not bound or the remote call throws; only the second case
     * shows a toast. For recipient 1, the driver code becomes the channel id exactly as typed.
     */
    private boolean trySendMessage(String message, int recipient, String driverCode) {
        if (service == null) return false;

        ChatChannel channel = ChatChannel.createGlobal();

        if (recipient == 1) {
            channel.setId(driverCode);
        }

        ChatMessage chatMessage = new ChatMessage(channel, message);

        try {
            service.sendChatMessage(channel, chatMessage, false);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), R.string.chat_unavailable, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void setMessage(String message) {
        EditText text = requireActivity().findViewById(R.id.messageText);
        text.setText(message);
    }

    public void setRecipient(int recipient) {
        this.recipient = recipient;
    }

    /**
     * Checks one button and unchecks the other; a recipient value other than 0 or 1 leaves both
     * untouched.
     */
    public void updateRecipientButtons(View rootView) {
        RadioButton operatorsButton = rootView.findViewById(R.id.recipientOperators);
        RadioButton driverButton = rootView.findViewById(R.id.recipientDriver);

        switch (recipient) {
            case 0:
                operatorsButton.setChecked(true);
                driverButton.setChecked(false);
                break;

            case 1:
                driverButton.setChecked(true);
                operatorsButton.setChecked(false);
                break;
        }
    }

    /**
     * Replaces whatever was typed with the template text, leaving the recipient as it was.
     */
    @Override
    public void onTemplateSelected(String template) {
        setMessage(template);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typing a driver code switches the recipient to that driver
        focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) return;
                setRecipient(1);
                updateRecipientButtons(requireView());
            }
        };

        // Only records the choice in recipient; unlike the focus listener, it does not re-sync the
        // buttons.
        recipientClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton button = (RadioButton) v;

                int id = button.getId();
                if (id == R.id.recipientOperators) {
                    setRecipient(0);
                } else if (id == R.id.recipientDriver) {
                    setRecipient(1);
                }
            }
        };

        // On first creation the defaults stay: operators as recipient and no saved text.
        if (savedInstanceState == null) return;

        // Missing keys give 0 and null, the same as a fresh start.
        recipient = savedInstanceState.getInt("recipient");
        message = savedInstanceState.getString("message");
        driverCode = savedInstanceState.getString("driverCode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_write_message, container, false);

        if (!CommonUtils.isEmpty(driverCode)) {
            EditText text = rootView.findViewById(R.id.driverCodeText);
            text.setText(driverCode);
        }

        if (!CommonUtils.isEmpty(message)) {
            EditText text = rootView.findViewById(R.id.messageText);
            text.setText(message);
        }

        // Applies the recipient restored in onCreate to the newly inflated buttons.
        updateRecipientButtons(rootView);

        RadioButton button = rootView.findViewById(R.id.recipientOperators);
        button.setOnClickListener(recipientClickListener);

        button = rootView.findViewById(R.id.recipientDriver);
        button.setOnClickListener(recipientClickListener);

        EditText text = rootView.findViewById(R.id.driverCodeText);
        text.setOnFocusChangeListener(focusListener);

        Button sendButton = rootView.findViewById(R.id.send);
        sendButton.setOnClickListener(v -> send());

        Button selectTemplateButton = rootView.findViewById(R.id.selectTemplate);
        selectTemplateButton.setOnClickListener(v -> showTemplatePicker());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the live text into the fields first, so the bundle holds what is on screen; when
        // a view cannot be found, the previously stored value is written again.
        Activity activity = requireActivity();
        EditText text = null;

        text = activity.findViewById(R.id.driverCodeText);
        if (text != null) {
            driverCode = text.getText().toString();
        }

        text = activity.findViewById(R.id.messageText);
        if (text != null) {
            message = text.getText().toString();
        }

        outState.putString("driverCode", driverCode);
        outState.putString("message", message);
        outState.putInt("recipient", recipient);

        super.onSaveInstanceState(outState);
    }
}
