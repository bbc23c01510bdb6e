/*
 * Speaks an amount in Georgian, lari then tetri, using a ka_d table that covers 1 to 19, the tens
 * and the hundreds. Unlike the integer-only speakers, it splits off the fractional part, so
 * amounts below one still produce speech.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class GeorgianSpeaker extends CurrencySpeaker implements Phrases {

	public GeorgianSpeaker(Context context, SoundPlayer soundPlayer) {
		super(context, soundPlayer);
	}
	
	@Override
	public Integer getPriceId() {
		return R.raw.ka_price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.ka_hello;
	}

	@Override
	public Integer getThankId() {
		return R.raw.ka_thank;
	}
	
	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();
		
		List<Integer> items = new ArrayList<Integer>();
		// The zero test is on the double, so 0.5 continues with sum 0 and kopec 50. It speaks only
		// 50 and ka_tetri, because items is still empty when the lari check runs.
		if (amount == 0)
			return items;
		Integer sum = (int) amount; // lari
		// Rounding the scaled value absorbs binary error: 12.34 times 100 is just under 1234,
		// round gives 1234, and subtracting 1200 leaves 34.
		Integer kopec = (int) (Math.round(amount * 100.0) - sum * 100); // teteris
		
		int d1 = sum % 10;
		int d10 = sum % 100 / 10;
		int d100 = sum % 100;
		int d1000 = sum % 1000 / 100;
		int d10000 = sum / 1000;

		if (d10000 > 0) {
			// A count of exactly one thousand speaks only ka_d1000.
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
			items.add(R.raw.ka_d1000);
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000*100));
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
		
		// Add currency name if number greater than zero
		if (items.size() > 0 && currency.equals("gel")) {
			items.add(R.raw.ka_lari);
		}
		
		// Add kopecks
		if (kopec > 0) {
			d1 = kopec % 10;
			d10 = kopec % 100 / 10;
			d100 = kopec;
			// The two-digit kopeck value reuses the units and tens logic, e.g. 34 gives 30, 4,
			// then ka_tetri, whatever the currency.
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
			items.add(R.raw.ka_tetri);
		}
		return items;

	}
	
	@Override
	void loadNumberIds() {
		if (currency == null)
			return;
		this.numbers = new int[] { 	1, 2, 3, 4, 5, 6, 7, 8, 9,
				10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
				20, 30, 40, 50, 60, 70, 80, 90,
				100, 200, 300, 400, 500, 600, 700, 800, 900 };
		for (int i : numbers) {
			numberIds.put(i, context.getResources().getIdentifier(String.format("ka_d%d", i), "raw", context.getPackageName()));
		}
	}

}
