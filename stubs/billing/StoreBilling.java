package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. It answers that
 * nothing is purchased; only a test's own call to setPurchasedForTest marks a product as bought.
 */
public class StoreBilling {
	private static final Set<String> sPurchased = new HashSet<String>();

	public static boolean isPurchased(String sku) {
		return sPurchased.contains(sku);
	}

	// A purchase cannot be made here: the answer is whether the product was bought already.
	public static boolean purchase(String sku) {
		return isPurchased(sku);
	}

	public static void setPurchasedForTest(String sku, boolean purchased) {
		if (purchased)
			sPurchased.add(sku);
		else
			sPurchased.remove(sku);
	}
}
