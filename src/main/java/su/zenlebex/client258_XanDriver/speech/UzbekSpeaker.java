/*
 * Speaks a whole amount in Uzbek with a uz_d table covering 1 to 19, the tens and the hundreds. It
 * follows the same CurrencySpeaker flow of a table built in the constructor and a currency reload
 * on each call. The thousands count comes before uz_d1000, and the rest of the amount follows it.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class UzbekSpeaker extends CurrencySpeaker{
	public UzbekSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}

	@Override
	public Integer getPriceId() {
		return R.raw.uz_price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.uz_hello;
	}

	@Override
	public Integer getThankId() {
		return R.raw.uz_thank;
	}

	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();
		Integer sum = (int) amount;

		List<Integer> items = new ArrayList<Integer>();
		if (sum == 0)
			return items;

		// Example: 21350 gives d10000 21, spoken 20, 1, uz_d1000, 300, 50, then uz_som for uzs.
		int d1 = sum % 10;
		int d10 = sum % 100 / 10;
		int d100 = sum % 100;
		int d1000 = sum % 1000 / 100;
		int d10000 = sum / 1000;

		if (d10000 > 0) {
			// A count of one thousand speaks only the thousand word. Counts above 19 are split
			// into hundreds, tens and units.
			if (d10000 > 1) {
				if (d10000 > 99) {
					items.add(getNumberId((d10000 / 100) * 100));
					d10000 = d10000 % 100;
				}
				if (d10000 > 19) {
					items.add(getNumberId((d10000 / 10) * 10));
					d10000 = d10000 % 10;
				}
				if (d10000 > 0) items.add(getNumberId(d10000));
			}
			items.add(R.raw.uz_d1000);
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000*100));
		}
		if (d10 >= 2) {
			items.add(getNumberId(d10 * 10));
			if (d1 > 0)
				items.add(getNumberId(d1));
		} else if (d10 >= 1) {
			// 11 to 19 take their own clip and the units digit is skipped, while 10 takes the 10
			// clip.
			if (d100 > 10 && d100 < 20) {
				items.add(getNumberId(d100));
			} else {
				items.add(getNumberId(d10 * 10));
			}
		} else if (d1 > 0) {
			items.add(getNumberId(d1));
		}
		// Only uzs adds the som clip.
		if (currency.equals("uzs")) {
			items.add(R.raw.uz_som);
		}
		return items;

	}
	
	@Override
	void loadNumberIds() {
		if (currency == null)
			return;
		// Replaces the inherited number table so names use the uz_ prefix instead of the base
		// format.
		this.numbers = new int[] { 	1, 2, 3, 4, 5, 6, 7, 8, 9,
				10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
				20, 30, 40, 50, 60, 70, 80, 90,
				100, 200, 300, 400, 500, 600, 700, 800, 900 };
		for (int i : numbers) {
			numberIds.put(i, context.getResources().getIdentifier(String.format("uz_d%d", i), "raw", context.getPackageName()));
		}
	}
}
