/*
 * Speaks a whole amount in English through the shared CurrencySpeaker flow. The constructor builds
 * an en_d table of 1 to 19 and the tens, and getAmountIds reloads the currency before building the
 * list. Hundreds, both in the amount and in the thousands count, are a digit clip plus en_hundred.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class EnglishSpeaker extends CurrencySpeaker {

	public EnglishSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}
	
	@Override
	public Integer getPriceId() {
		return R.raw.en_price;
	}
	
	@Override
	public Integer getHelloId() {
		return R.raw.en_hello;
	}
	
	@Override
	public Integer getThankId() {
		return R.raw.en_thank;
	}

	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();
		Integer sum = (int) amount; // at the moment we don't support cent
									// values
		List<Integer> items = new ArrayList<Integer>();

		if (sum == 0)
			return items;
		else {
			int d1 = sum % 10;
			int d10 = sum % 100 / 10;
			int d100 = sum % 100;
			int d1000 = sum % 1000 / 100;
			int d10000 = sum / 1000;

			// Example: 121305 gives d10000 121, spoken 1, en_hundred, 20, 1, en_thousand, then 3,
			// en_hundred, then 5.
			if (d10000 > 0) {
				if (d10000 > 99) {
					items.add(getNumberId(d10000 / 100));
					items.add(R.raw.en_hundred);
					d10000 = d10000 % 100;
				}
				if (d10000 > 19) {
					items.add(getNumberId((d10000 / 10) * 10));
					d10000 = d10000 % 10;
				}
				if (d10000 > 0) items.add(getNumberId(d10000));
				items.add(R.raw.en_thousand);
			}
			if (d1000 > 0) {
				items.add(getNumberId(d1000));
				items.add(R.raw.en_hundred);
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

			// The singular word is chosen only when the whole amount is 1; currencies other than
			// usd and eur add no word.
			if (currency.equals("usd")) {
				if (sum > 1)
					items.add(R.raw.en_dollars);
				else
					items.add(R.raw.en_dollar);
			}
			if (currency.equals("eur")) {
				if (sum > 1)
					items.add(R.raw.en_euros);
				else
					items.add(R.raw.en_euro);
			}

			return items;

		}
	}

	@Override
	void loadNumberIds() {
		if (currency == null)
			return;
		// Overrides the base table to load en_d1 through en_d90 only.
		this.numbers = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
				14, 15, 16, 17, 18, 19, 20, 30, 40, 50, 60, 70, 80, 90 };
		for (int i : numbers) {
			numberIds.put(
					i,
					context.getResources().getIdentifier(String.format("en_d%d", i), "raw",
							context.getPackageName()));
		}
	}

}
