// STAND-IN for Play Billing (its test switch), not the real library: written for this project from its callers.
package stubs.billing;

/**
 * STAND-IN switch of the Play Billing stand-in (com.android.billingclient.api). It answers UNPAID
 * (no product, no price, no purchase). Only tests set PAID (product details exist for the ids
 * asked, a launched purchase completes) or CANCELED (a launched purchase is cancelled by the user).
 */
public final class BillingStandIn {

	public enum Answer {
		UNPAID, PAID, CANCELED
	}

	/** The formatted price of every product while the stand-in is not UNPAID. */
	public static final String PRICE = "99,00 руб.";

	private static volatile Answer sAnswer = Answer.UNPAID;

	private BillingStandIn() {
	}

	/** For tests only. */
	public static void setAnswerForTests(Answer answer) {
		sAnswer = answer;
	}

	public static Answer getAnswer() {
		return sAnswer;
	}
}
