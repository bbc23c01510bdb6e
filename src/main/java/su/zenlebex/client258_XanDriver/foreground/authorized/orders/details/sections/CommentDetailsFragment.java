/*
 * Fills a details section with the order extras, an optional registration time and a combined
 * comment block built from the note and other order fields. Each part hides itself when it is
 * empty. updateViews runs on view creation and on each new order from the base class.
 */
package su.zenlebex.client258_XanDriver.foreground.authorized.orders.details.sections;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.settings.PrefsReader;
import su.zenlebex.client258_XanDriver.util.CommonUtils;

public class CommentDetailsFragment extends DetailsSectionFragment {
    @SuppressLint("SimpleDateFormat")
    private final static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

    @Override
    public void updateViews() {
        if (rootView == null)
            return;

        TextView extras = rootView.findViewById(R.id.orderExtras);
        if (extras != null) {
            extras.setText(order.getExtrasText());
            extras.setVisibility(!CommonUtils.isBlank(extras.getText()) ? View.VISIBLE : View.GONE);
        }

        TextView regTime = rootView.findViewById(R.id.orderRegTime);
        if (regTime != null) {
            boolean sendRegTime_mode = PrefsReader.readFlag(prefs, "order_sendregtime");
            String txtRegTime = getString(R.string.registered_time);
            // Shown only when the order_sendregtime preference is set and the order has a
            // registration time.
            if (sendRegTime_mode && !CommonUtils.isEmpty(order.getRegistered() != null ? order.getRegistered().toString() : null)) {
                String htmlRegTime = txtRegTime + " " + timeFormat.format(order.getRegistered());
                regTime.setText(htmlRegTime);
                regTime.setVisibility(View.VISIBLE);
            } else {
                regTime.setVisibility(View.GONE);
            }
        }

        TextView comment = rootView.findViewById(R.id.orderComment);
        if (comment != null) {
            // Each later step prepends a line, so the final order from top to bottom is service
            // name, phone, payment details, priority, then the note; for example, note Gate 3 with
            // priority VIP becomes VIP above Gate 3.
            String textComment = order.getNote();

            if (order.hasPriority())
                textComment = String.format("%s\n%s", order.getPriority().getName(), textComment);

            if (order.hasClient()) {
                String flagsText = order.getPaymentDetails(requireContext());
                // Payment details are added only for orders with a client, and skipped when they
                // come back null.
                if (flagsText != null)
                    textComment = String.format("%s\n%s", flagsText, textComment);
            }

            if ((order.hasClient()) && order.getClient().hasPhone())
                textComment = String.format("%s\n%s", String.format(getString(R.string.phone_number), order.getClient().getPhone()), textComment);

            if (order.hasService()) {
                if (!CommonUtils.isEmpty(order.getService().getName()))
                    textComment = String.format("%s\n%s", order.getService().getName(), textComment);
            }

            comment.setText(textComment);
            comment.setVisibility(!CommonUtils.isEmpty(textComment) ? View.VISIBLE : View.GONE);

            // Make phone-like digit sequences callable
            Linkify.addLinks(comment, Pattern.compile("(?<![0-9])\\+?[0-9]{4,}(?![0-9])"), "tel:");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_details_comment, container, false);

        updateViews();

        return rootView;
    }
}
