/*
 * Speaks a whole amount in Hindi from a table holding a separate clip for every number 1 to 99, so
 * two-digit groups need no split into tens and units.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class HindiSpeaker extends CurrencySpeaker {

	public HindiSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}

	@Override
	public Integer getPriceId() {
		return R.raw.hi_price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.hi_hello;
	}

	@Override
	public Integer getThankId() {
		return R.raw.hi_happy;
	}

	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();

		Integer sum = (int) amount; // at the moment we don't support kopeeks

		List<Integer> items = new ArrayList<Integer>();
		if (sum == 0)
			return items;
		
		int d1 = sum % 10;
		int d10 = sum % 100 / 10;
		int d100 = sum % 100;
		int d1000 = sum % 1000 / 100;
		int d10000 = sum / 1000;

		// Example: 4567 gives 4, hi_hadjar, 5, hi_so, 67, then hi_ruppey; the thousands count is
		// looked up as one entry.
		if (d10000 > 0) {
			items.add(getNumberId(d10000));
			items.add(R.raw.hi_hadjar);
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000));
			items.add(R.raw.hi_so);
		}

		if (d100 > 0) {
			items.add(getNumberId(d100));
		}

		// The rupee clip is added for every nonzero amount, whatever the currency preference.
		items.add(R.raw.hi_ruppey);
		return items;
	}
	
	@Override
	void loadNumberIds() {
		if (currency == null)
			return;
		// Replaces the inherited table, loading hi_d1 to hi_d99.
		for (int i = 1; i <= 99; i++) {
			numberIds.put(
					i,
					context.getResources().getIdentifier(String.format("hi_d%d", i), "raw",
							context.getPackageName()));
		}
	}
	
}
