package billing;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. It answers that
 * nothing is purchased.
 */
public class StoreBilling {
	public static boolean isPurchased(String sku) {
		return false;
	}

	// A purchase cannot be made here: the answer is whether the product was bought already.
	public static boolean purchase(String sku) {
		return isPurchased(sku);
	}
}
