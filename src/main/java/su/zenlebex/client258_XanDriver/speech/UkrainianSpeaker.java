/*
 * Speaks an amount in Ukrainian, the uah word then kopecks, reusing the base number table with the
 * uk_ prefix so ids come from uk_d1 to uk_d900. The thousands count picks its word form from its
 * last part. A whole part of 0 returns an empty list before the kopecks are reached.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class UkrainianSpeaker extends CurrencySpeaker {

	public UkrainianSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}

	//////////////////////////////////////////////////////
	// standard Phrases implementation
	//////////////////////////////////////////////////////

	@Override
	public Integer getPriceId() {
		return R.raw.uk_price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.uk_hello;
	}

	@Override
	public Integer getThankId() {
		return R.raw.uk_thank;
	}

	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();

		Integer sum = (int)amount;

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
				items.add(getNumberId((d10000 / 100) * 100));
				d10000 = d10000 % 100;
			}
			if (d10000 > 19) {
				items.add(getNumberId((d10000 / 10) * 10));
				d10000 = d10000 % 10;
			}
			// Forms follow the last part of the count: 10 to 19, and 5 to 9 or 0 after the tens,
			// take uk_tisach; 1 takes uk_odna and uk_tysacha; 2 to 4 take uk_tysachi, with uk_dvi
			// used for 2.
			if (d10000 > 9 && d10000 < 20) {
				// 10 -> 19тис
				items.add(getNumberId(d10000));
				items.add(R.raw.uk_tisach);
			} else if (d10000 == 1) {
				// одна тисяча
				items.add(R.raw.uk_odna);
				items.add(R.raw.uk_tysacha);
			} else if (d10000 > 1 && d10000 < 5) {
				// дві-чотири тисячі

				if (d10000 == 2) {
					items.add(R.raw.uk_dvi);
				} else {
					items.add(getNumberId(d10000));
				}
				items.add(R.raw.uk_tysachi);
			} else {
				if (d10000 > 0) items.add(getNumberId(d10000));
				items.add(R.raw.uk_tisach);
			}
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000 * 100));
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

		// Only a last digit of 1 outside 11 to 19 takes uk_grivna; every other case takes
		// uk_griven.
		if (currency.equals("uah")) {
			if (d100 > 10 && d100 < 20)
				items.add(R.raw.uk_griven);
			else if (d1 == 1)
				items.add(R.raw.uk_grivna);
			else if (d1 > 1 & d1 < 5)
				items.add(R.raw.uk_griven);
			else
				items.add(R.raw.uk_griven);
		}

		// Kopecks are spoken for any currency: 21.03 gives round(2103) minus 2100, so 3, then
		// uk_kopeiki.
		Integer kopec = (int) (Math.round(amount * 100.0) - sum * 100);

		if (kopec > 0) {
			d1 = kopec % 10;
			d10 = kopec % 100 / 10;
			d100 = kopec;
			if (d10 >= 2) {
				items.add(getNumberId(d10 * 10));
				if (d1 > 0)
					items.add(getNumberId(d1));
			} else if (d10 >= 1) {
				if (d100 > 10 && d100 < 20)
					items.add(getNumberId(d100));
				else
					items.add(getNumberId(d10 * 10));
			} else if (d1 > 0) {
				items.add(getNumberId(d1));
			}

			// The kopeck word follows the base rubl rule: 11 to 19 take uk_kopeek, a last 1 takes
			// uk_kopeika, 2 to 4 take uk_kopeiki and the rest take uk_kopeek.
			if (d100 > 10 && d100 < 20)
				items.add(R.raw.uk_kopeek);
			else if (d1 == 1)
				items.add(R.raw.uk_kopeika);
			else if (d1 > 1 & d1 < 5)
				items.add(R.raw.uk_kopeiki);
			else
				items.add(R.raw.uk_kopeek);
		}
		return items;
	}

	/**
	 * Makes the base loadNumberIds build names such as uk_d5 and uk_d300.
	 */
	@Override
	protected String getPrefix() { return "uk_"; }

}
