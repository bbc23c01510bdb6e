/*
 * Builds the list of raw audio resource ids that speak a whole amount in Armenian, keeping the
 * CurrencySpeaker flow of a number table built in the constructor and a currency reload on each
 * call. Amounts are split into thousands, hundreds, tens and units. Hundreds are spoken as a digit
 * clip followed by hy_d100, since the table stops at 90.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class ArmenianSpeaker extends CurrencySpeaker {

	public ArmenianSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}

	@Override
	public Integer getPriceId() {
		return R.raw.hy_price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.hy_hello;
	}

	@Override
	public Integer getThankId() {
		return R.raw.hy_thank;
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

		if (d10000 > 0) {
			if (d10000 > 99) {
				items.add(getNumberId(d10000 / 100));
				items.add(R.raw.hy_d100);
				d10000 = d10000 % 100;
				// A count of 1 left after the hundreds is spoken here, so 101000 gives 1, hy_d100,
				// 1, hy_d1000, while a lone count of 1 (1000 to 1999) gives only the hy_d1000
				// clip.
				if (d10000 == 1)
					items.add(getNumberId(d10000));
			}
			if (d10000 > 19) {
				items.add(getNumberId((d10000 / 10) * 10));
				d10000 = d10000 % 10;
				if (d10000 == 1)
					items.add(getNumberId(d10000));
			}
			if (d10000 > 1) {
				items.add(getNumberId(d10000));
			}
			items.add(R.raw.hy_d1000);
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000));
			items.add(R.raw.hy_d100);
		}
		if (d10 >= 2) {
			items.add(getNumberId(d10 * 10));
			if (d1 > 0)
				items.add(getNumberId(d1));
		} else if (d10 >= 1) {
			if (d100 > 10 && d100 < 20) {
				items.add(getNumberId(d100));
			} else {
				items.add(getNumberId(d10 * 10));
			}
		} else if (d1 > 0) {
			items.add(getNumberId(d1));
		}

		// Only amd adds a currency word; any other currency leaves the amount bare.
		if (currency.equals("amd")) {
			items.add(R.raw.hy_dram);
		}
		return items;

	}

	@Override
	void loadNumberIds() {
		if (currency == null)
			return;
		// Replaces the inherited table so ids come from hy_d1 to hy_d90, with no hundreds entries.
		this.numbers = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
				14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90 };
		for (int i : numbers) {
			numberIds.put(i,
					context.getResources().getIdentifier(String.format("hy_d%d", i),
							"raw", context.getPackageName()));
		}

	}

}
