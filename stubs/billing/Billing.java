/*
 * Stand-in for the billing service through which the game sells its paid offers. The real
 * service is not part of this project. This stand-in charges nothing and answers every request
 * as not paid, so no paid offer is ever granted. Nothing in the game sets paid; only test code
 * changes it.
 */
package billing;

public class Billing {

    private static boolean paid;

    /**
     * Asks for the payment of the offer code; true when it went through.
     */
    public static boolean pay(int code) {
        return paid;
    }
}
