/*
 * Maps a price amount and fixed phrases to Android raw resource ids for voice clips, with the
 * currency word chosen from the "currency" preference. The constructor reads that preference and
 * fills numberIds once through loadNumberIds. Subclasses override loadNumberIds, and the override
 * runs while this constructor runs, so it cannot rely on subclass fields set by initializers.
 * getAmountIds re-reads the preference on each call, so the currency word follows later changes
 * while the number table stays as built.
 */
package su.zenlebex.client258_XanDriver.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client258_XanDriver.App;
import su.zenlebex.client258_XanDriver.R;
import su.zenlebex.client258_XanDriver.SoundPlayer;

public class CurrencySpeaker implements Phrases {

	final Context context;
	/**
	 * Maps each spoken number to its raw resource id; a missing file yields id 0 from
	 * getIdentifier, and a missing key yields 0 from get.
	 */
	SparseIntArray numberIds = new SparseIntArray();
	int[] numbers = { 	1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 30, 40, 50, 60, 70, 80, 90,
			100, 200, 300, 400, 500, 600, 700, 800, 900
	};

	private SharedPreferences prefs;

	String currency;
	
	public CurrencySpeaker(Context context, SoundPlayer soundPlayer) {
		this.context = context;

		prefs = App.getPreferences();
		currency = prefs.getString("currency", "rur");

		loadNumberIds();
	}

	//////////////////////////////////////////////////////
	// standard Phrases implementation
	//////////////////////////////////////////////////////

	@Override
	public Integer getPriceId() {
		if (currency.equals("kzt")) return R.raw.price_kzt;
		return R.raw.price;
	}

	@Override
	public Integer getHelloId() {
		return R.raw.hello;
	}

	@Override
	public Integer getThankId() {
		if (currency.equals("kzt")) return R.raw.thank_kzt;
		return R.raw.thank;
	}

	@Override
	public List<Integer> getAmountIds(double amount) {
		reloadCurrency();

		// The cast truncates toward zero, so 0.99 becomes 0 and gives an empty list.
		Integer sum = (int)amount; // at the moment we don't support kopeeks

		List<Integer> items = new ArrayList<Integer>();

		if (sum == 0) return items;
		
		// Example: 2345 gives d1 5, d10 4, d100 45, d1000 3 and d10000 2, traced as two, tysachi,
		// 300, 40, 5, rubley.
		int d1 = sum % 10;
		int d10 = sum % 100 / 10;
		int d100 = sum % 100;
		int d1000 = sum % 1000 / 100;
		int d10000 = sum/1000;
		
		if (d10000 > 0) {
			// Thousand counts are split into hundreds, tens and a last part, e.g. 125 gives 100,
			// 20, then 5 with tysach.
			if (d10000 > 99) {
				items.add(getNumberId((d10000 / 100) * 100));
				d10000 = d10000 % 100;
			}
			if (d10000 > 19) {
				items.add(getNumberId((d10000 / 10) * 10));
				d10000 = d10000 % 10;
			}
			if (d10000 > 9 && d10000 < 20) {
				// 10 -> 19
				items.add(getNumberId(d10000));
				items.add(R.raw.tysach); 
			} 
			else if (d10000 == 1) {
				// 1
				items.add(R.raw.one);
				items.add(R.raw.tysacha);
			}
			else if (d10000 > 1 && d10000 < 5) {
				// 2, 3, 4
				if (d10000 == 2) {
					items.add(R.raw.two);
				}
				else {
					items.add(getNumberId(d10000));
				}
				items.add(R.raw.tysachi);
			}
			else {
				// 0 and 5 -> 9 after the tens
				if (d10000 > 0) items.add(getNumberId(d10000));
				items.add(R.raw.tysach);
			}
		}
		if (d1000 > 0) {
			items.add(getNumberId(d1000*100));
		}
		if (d10 >= 2) {
			items.add(getNumberId(d10*10));
			if (d1 > 0) items.add(getNumberId(d1)); 
		}
		else if (d10 >=1 ) {
			// With a tens digit of 1, 11 to 19 take their own clip and d1 is not spoken, while 10
			// takes the 10 clip.
			if (d100 > 10 && d100 < 20) {
				items.add(getNumberId(d100));				
			}
			else {
				items.add(getNumberId(d10*10));
			}
		}
		else if (d1 > 0) {
			items.add(getNumberId(d1));
		}
		
		if (currency.equals("tjs")) items.add(R.raw.somoni);
		else if (currency.equals("rur")) {
			// The rur word follows the last two digits: 11 to 19 and last digits 0 or 5 to 9 take
			// rubley, a last 1 takes rubl, and 2 to 4 take rublya, so 21 gives rubl and 13 gives
			// rubley.
			if (d100 > 10 && d100 < 20) items.add(R.raw.rubley);
			else if (d1 == 1) items.add(R.raw.rubl);
			else if (d1 > 1 & d1 < 5) items.add(R.raw.rublya);
			else items.add(R.raw.rubley);
		}
		else if (currency.equals("kzt")) { 
			items.add(R.raw.kzt); // no ticks for the name of the currency 
		}
		else if (currency.equals("amd")) {
			if (d100 > 10 && d100 < 20) items.add(R.raw.hy_dramov);
			else if (d1 == 1) items.add(R.raw.hy_dram);
			else if (d1 > 1 & d1 < 5) items.add(R.raw.hy_drama);
			else items.add(R.raw.hy_dramov);
		}
		
		return items;
	}
	
	//////////////////////////////////////////////////
	// numbers
	//////////////////////////////////////////////////
	
	Integer getNumberId(int number) {
		return numberIds.get(number);
	}
	
	void loadNumberIds() {
		if (currency == null) return;
		for (int i: numbers) {
			numberIds.put(i, context.getResources().getIdentifier(String.format("%sd%d%s", getPrefix(), i, ""), "raw", context.getPackageName()));		
		}
	}

	public void reloadCurrency() {
		currency = prefs.getString("currency", "rur");
	}


	protected String getPrefix() { return ""; }

}
