// Stand-in for the phone's billing service, which is not rebuilt here: it answers every purchase
// request unpaid. Nothing in the game, no setting, key or start option sets it to paid; only a
// test's own call may.
public class Billing
{
	static boolean paid = false;

	/** Asks the billing service for a purchase; true only when it was paid. */
	static boolean request(int item)
	{
		return paid;
	}
}
