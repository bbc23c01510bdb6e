/*
 * Supplies raw resource ids of the clips for greeting, price, thanks and amounts.
 */
package su.zenlebex.client258_XanDriver.speech;

import java.util.List;

public interface Phrases {
	public Integer getPriceId();
	
	public Integer getHelloId();
	
	public Integer getThankId();

	public List<Integer> getAmountIds(double amount);
}
